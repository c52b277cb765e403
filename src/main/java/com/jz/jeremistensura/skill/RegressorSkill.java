/*
 * Keeps a player's Regressor record as a compound under PlayerPersisted/JeremisRegressor in the
 * entity's persistent data and builds the REGRESSOR list menus from it. Each mutator takes a copy
 * with data, edits it, writes it back with save and then reopens the matching menu so the change
 * shows at once. Until the Confirmed flag is set, the player can cycle a race and toggle
 * per-category selections under Archive. confirmArchive seals those selections, appends a
 * worldline snapshot and flattens them into the Transmission list. prioritizeTransmission can
 * reorder that list, and openTransmissionMenu labels each entry with its MP or EP threshold.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.gui.RegressorTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Regressor: the permanent worldline skill (guidebook I.3.8 / I.3.8a) and its Regression Archive and
 * Transmission menus (TensuraListMenu Kind.REGRESSOR). The archive (the base race and the abilities of each category
 * chosen for the next life), the recorded worldlines and the transmission order are kept under PlayerPersisted.
 */
public class RegressorSkill extends Skill {
    /**
     * The order matters: confirmArchive concatenates selections in this order, so resistance picks
     * open the initial transmission order and ultimate picks close it. toggleArchiveSelection only
     * accepts a skill whose category() result equals the category it is filed under.
     */
    public static final List<String> CATEGORIES = List.of("resistance", "intrinsic", "common", "extra", "battlewill", "magic", "unique", "ultimate");
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String KEY = "JeremisRegressor";

    public RegressorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/regressor.png");
    }

    /** Opens the Regression Archive. */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Once the archive is confirmed, openInitialArchive shows the worldline archive instead.
        if (entity instanceof ServerPlayer player) openInitialArchive(player);
    }

    /** The player's Regressor record; change it, then {@link #save} it. */
    public static CompoundTag data(ServerPlayer player) {
        // Returns a copy, so edits take effect only after save writes them back; a missing record
        // yields an empty compound.
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(KEY).copy();
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        // getCompound on an absent key returns a new empty tag that isn't attached to the root, so
        // putting PlayerPersisted back is what stores it on the first save.
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        persisted.put(KEY, data);
        root.put(PLAYER_PERSISTED, persisted);
    }

    /** The archive category of an ability: battlewill, magic or its skill type; blank for none. */
    public static String category(ManasSkill skill) {
        if (skill instanceof Battlewill) return "battlewill";
        if (skill instanceof Magic) return "magic";
        // Battlewill and Magic are tested before the skill type; any ManasSkill that is not a
        // Tensura Skill gets a blank category, which matches no archive category.
        return skill instanceof Skill tensuraSkill ? tensuraSkill.getType().name().toLowerCase(Locale.ROOT) : "";
    }

    public static List<String> selection(CompoundTag data, String category) {
        List<String> ids = new ArrayList<>();
        // A missing Archive or category yields an empty list, as does a list whose elements are
        // not strings.
        ListTag list = data.getCompound("Archive").getList(category, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) ids.add(list.getString(i));
        return ids;
    }

    private static List<String> strings(CompoundTag data, String key) {
        List<String> ids = new ArrayList<>();
        ListTag list = data.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) ids.add(list.getString(i));
        return ids;
    }

    private static ListTag list(List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        return list;
    }

    /** Cycles the archive's value for the category; the Race selector redraws the archive at once. */
    public static void cycleArchiveCategory(ServerPlayer player, String category) {
        // Only the race selector is handled here; any other category is ignored.
        if (!"race".equals(category)) return;
        CompoundTag data = data(player);
        // A confirmed archive can no longer change its race.
        if (data.getBoolean("Confirmed")) return;
        List<ResourceLocation> races = new ArrayList<>(RaceAPI.getRaceRegistry().getIds());
        if (races.isEmpty()) return;
        // indexOf gives -1 for an unset or unknown race, so the first click picks index 0, and the
        // last race wraps to the first. For example, with 3 races and the current one at index 2,
        // the next index is (2 + 1) % 3 = 0.
        int next = (races.indexOf(ResourceLocation.tryParse(data.getString("Race"))) + 1) % races.size();
        data.putString("Race", races.get(next).toString());
        save(player, data);
        openInitialArchive(player);
    }

    /** Seals the chosen race and abilities as this worldline's archive and sets the transmission order. */
    public static void confirmArchive(ServerPlayer player) {
        CompoundTag data = data(player);
        // A second confirm only prints the message, so the worldline and the transmission order
        // are recorded once per archive.
        if (data.getBoolean("Confirmed")) {
            player.sendSystemMessage(Component.literal("This worldline's archive is already sealed.").withStyle(ChatFormatting.RED));
            return;
        }
        List<String> order = new ArrayList<>();
        // Flattens the selections in CATEGORIES order; the order's size is the count shown in the
        // sealing message.
        for (String category : CATEGORIES) order.addAll(selection(data, category));
        CompoundTag worldline = new CompoundTag();
        worldline.putString("Race", data.getString("Race"));
        worldline.put("Archive", data.getCompound("Archive").copy());
        // Each confirm appends one worldline; the list is put back because getList on an absent
        // key returns a detached empty list.
        ListTag worldlines = data.getList("Worldlines", Tag.TAG_COMPOUND);
        worldlines.add(worldline);
        data.put("Worldlines", worldlines);
        // The transmission order is replaced wholesale by the flattened selections.
        data.put("Transmission", list(order));
        data.putBoolean("Confirmed", true);
        save(player, data);
        player.sendSystemMessage(Component.literal("The Regression Archive is sealed: " + order.size()
                + " abilities will be transmitted.").withStyle(ChatFormatting.DARK_AQUA));
        openWorldlineArchive(player);
    }

    public static void openInitialArchive(ServerPlayer player) {
        CompoundTag data = data(player);
        if (data.getBoolean("Confirmed")) {
            openWorldlineArchive(player);
            return;
        }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        String race = data.getString("Race");
        // A blank race reads "unchosen"; the "cycle_race" action leads to the race cycle.
        entries.add(new TensuraListMenu.Entry("Race: " + (race.isBlank() ? "unchosen" : race), "Click to cycle", "cycle_race"));
        for (String category : CATEGORIES) {
            // Categories whose configured limit is 0 or less get no entry at all.
            int limit = RegressorConfig.archiveLimit(category);
            if (limit <= 0) continue;
            // With 2 chosen and a limit of 5, the entry reads "2/5 selected".
            entries.add(new TensuraListMenu.Entry(title(category), selection(data, category).size() + "/" + limit + " selected",
                    "open_category|" + category));
        }
        entries.add(new TensuraListMenu.Entry("Confirm the archive", "Seal this worldline's selection", "confirm"));
        entries.add(new TensuraListMenu.Entry("Worldlines", "Recorded worldlines", "open_worldlines"));
        entries.add(new TensuraListMenu.Entry("Transmission", "Order of the returning abilities", "open_transmission"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.REGRESSOR, "Regression Archive", "Choose what returns in the next life", entries);
    }

    public static void openWorldlineArchive(ServerPlayer player) {
        // Each worldline compound holds its own Race and Archive, so selection() reads it the same
        // way as the live record.
        ListTag worldlines = data(player).getList("Worldlines", Tag.TAG_COMPOUND);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (int i = 0; i < worldlines.size(); i++) {
            CompoundTag worldline = worldlines.getCompound(i);
            int archived = 0;
            // Sums the selections of every category in the snapshot.
            for (String category : CATEGORIES) archived += selection(worldline, category).size();
            entries.add(new TensuraListMenu.Entry("Worldline " + (i + 1), "Race " + worldline.getString("Race")
                    + " | " + archived + " archived abilities", ""));
        }
        entries.add(new TensuraListMenu.Entry("Transmission", "Order of the returning abilities", "open_transmission"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.REGRESSOR, "Worldline Archive", worldlines.size() + " recorded", entries);
    }

    /**
     * The archived abilities in transmission order, each with its threshold (guidebook I.3.8a): the first Unique at
     * 50,000 maximum MP and the others at 500,000, the first Ultimate at 1,500,000 EP and all at 2,500,000 EP.
     */
    public static void openTransmissionMenu(ServerPlayer player) {
        CompoundTag data = data(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // The flags make only the first unique, and the first ultimate, in transmission order use
        // the "first" threshold keys.
        boolean firstUnique = true;
        boolean firstUltimate = true;
        for (String id : strings(data, "Transmission")) {
            // Ids whose skill isn't registered are skipped without using up the first-unique or
            // first-ultimate slot.
            ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(id));
            if (skill == null) continue;
            String category = category(skill);
            String threshold = "returns at once";
            boolean eligible = true;
            if (category.equals("unique")) {
                // For an order of unique A then unique B, A is checked against first_unique_max_mp
                // and B against remaining_uniques_max_mp; the values are read from RegressorConfig
                // each time the menu opens.
                double maxMp = RegressorConfig.transmission(firstUnique ? "first_unique_max_mp" : "remaining_uniques_max_mp");
                threshold = "returns at " + Math.round(maxMp) + " maximum MP";
                // Compares against the player's maximum MP, not the current MP.
                eligible = EnergyHelper.getMaxMagicule(player) >= maxMp;
                firstUnique = false;
            } else if (category.equals("ultimate")) {
                // Ultimates are measured against maximum EP instead of MP.
                double ep = RegressorConfig.transmission(firstUltimate ? "first_ultimate_ep" : "all_ultimates_ep");
                threshold = "returns at " + Math.round(ep) + " EP";
                eligible = EnergyHelper.getMaxEP(player) >= ep;
                firstUltimate = false;
            }
            // Categories other than unique and ultimate always read "returns at once" and count as
            // eligible; the "priority|" action carries the id to the reorder.
            entries.add(new TensuraListMenu.Entry(skill.getName().getString(), title(category) + " | " + threshold
                    + (eligible ? " | eligible now" : ""), "priority|" + id));
        }
        // Bookmarks are listed after the transmission entries with an empty action, so clicking
        // them does nothing.
        for (String id : strings(data, "SponsorBookmarks")) {
            entries.add(new TensuraListMenu.Entry("Sponsor Bookmark: " + id, "Kept through the sponsor contract", ""));
        }
        entries.add(new TensuraListMenu.Entry("Back", "Regression Archive", "open_initial"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.REGRESSOR, "Transmission", "Click an ability to transmit it first", entries);
    }

    /** Adds or removes one of the player's abilities from the category's archive, within the configured limit. */
    public static void toggleArchiveSelection(ServerPlayer player, String category, String id) {
        CompoundTag data = data(player);
        // A category outside CATEGORIES gets a limit of 0 and is rejected below.
        int limit = CATEGORIES.contains(category) ? RegressorConfig.archiveLimit(category) : 0;
        ResourceLocation skillId = ResourceLocation.tryParse(id);
        ManasSkill skill = skillId == null ? null : SkillAPI.getSkillRegistry().get(skillId);
        // Each rejection returns without a message: a sealed archive, a disabled category, an
        // unparseable or unregistered id, a category mismatch, a skill TheOldestDreamSkill
        // protects, or a skill the player hasn't learned.
        if (data.getBoolean("Confirmed") || limit <= 0 || skill == null || !category.equals(category(skill))
                || TheOldestDreamSkill.isProtectedSkill(skillId) || SkillAPI.getSkillsFrom(player).getSkill(skillId).isEmpty()) return;
        List<String> selected = selection(data, category);
        // remove doubles as the toggle: a selected id is dropped, otherwise it is added if room
        // remains. With a limit of 3 and 3 chosen, a fourth is refused with a message, while
        // removing one of the three still works.
        if (!selected.remove(id)) {
            if (selected.size() >= limit) {
                player.sendSystemMessage(Component.literal("The " + category + " archive holds only " + limit + " abilities.")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            selected.add(id);
        }
        // The Archive compound is put back because getCompound on an absent key returns a detached
        // tag.
        CompoundTag archive = data.getCompound("Archive");
        archive.put(category, list(selected));
        data.put("Archive", archive);
        save(player, data);
        // Reopens the category menu so the new selection shows.
        RegressorTensuraMenus.openInitialCategory(player, category);
    }

    /** Moves the archived ability to the front of the transmission order. */
    public static void prioritizeTransmission(ServerPlayer player, String id) {
        CompoundTag data = data(player);
        List<String> order = strings(data, "Transmission");
        // An id not in the order changes nothing, and the menu is not reopened.
        if (!order.remove(id)) return;
        // For example, prioritizing c in [a, b, c] gives [c, a, b].
        order.add(0, id);
        data.put("Transmission", list(order));
        save(player, data);
        openTransmissionMenu(player);
    }

    /** Lets a sponsor-contract-locked holder keep the skill bookmarked by The Oldest Dream. */
    public static void allowSponsorBookmark(ServerPlayer player, ResourceLocation skillId) {
        CompoundTag data = data(player);
        List<String> allowed = strings(data, "SponsorBookmarks");
        // Bookmarking the same skill twice does nothing and sends no message.
        if (allowed.contains(skillId.toString())) return;
        allowed.add(skillId.toString());
        data.put("SponsorBookmarks", list(allowed));
        save(player, data);
        player.sendSystemMessage(Component.literal("The sponsor contract keeps the Bookmark of " + skillId + ".")
                .withStyle(ChatFormatting.DARK_AQUA));
    }

    public static String title(String category) {
        // Uppercases only the first letter, so "unique" becomes "Unique"; an empty category gives
        // an empty title.
        return category.isEmpty() ? "" : Character.toUpperCase(category.charAt(0)) + category.substring(1);
    }
}
