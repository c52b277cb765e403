/*
 * Runs each player's Returner campaign in a separate Otherworld dimension, where every player owns
 * one cell with a camp, a citadel and three keeps. Per-player progress (phase, objectives, peak
 * EP, vaulted abilities, seals, subspace items) lives in ReturnerData, and cell placement lives in
 * ReturnerWorldData. A campaign starts when a phase change calls enterCampaign, which spawns the
 * generals. Owner kills of those bosses complete objectives, and the Demon Lord's death unlocks
 * the Return menu, whose confirm action vaults every skill. Breaking seals later gives back EP and
 * skills, while death or an admin reset takes them away again. Most public methods change
 * ReturnerData and then call save.
 */
package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.skill.DisasterOfQuestionsSkill;
import com.jz.jeremistensura.skill.NewSkillSupport;
import com.jz.jeremistensura.story.StoryEventDispatcher;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** The Returner campaign in the private Otherworld cells. */
public final class ReturnerManager {
    /**
     * Every cell operation looks up the level under this key and returns early, or returns false,
     * when the server has no such level.
     */
    public static final ResourceKey<Level> RETURNER_WORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "returner_world"));

    /**
     * Players and bosses are placed at this height, and platform lays blocks one level below it so
     * they stand on solid ground.
     */
    private static final int SURFACE_Y = 65;
    /**
     * breakSeal clamps the broken count to this value, and reaching it turns a sealed returner
     * into the Disaster of Questions.
     */
    private static final int SEALS = 20;
    /**
     * performReturn charges this in MP before changing any state, so a failed charge leaves the
     * player untouched.
     */
    private static final double RETURN_COST = 100_000.0D;
    private static final double SUBSPACE_COST = 5_000.0D;
    /**
     * Only storeInSubspace enforces this cap; showSubspace just prints it in the title.
     */
    private static final int SUBSPACE_SLOTS = 27;
    /**
     * Forty ticks is two seconds at the normal twenty ticks per second; the cooldown is stored as
     * an absolute game time under "SubspaceReadyAt".
     */
    private static final long SUBSPACE_COOLDOWN_TICKS = 40L;
    /**
     * Keys in entity persistent data: OWNER ties a campaign mob to one player's UUID, GENERAL
     * holds a general's name, DEMON_LORD flags the boss, and INSPECT_ORIGIN saves an admin's
     * position before inspecting a cell.
     */
    private static final String OWNER = "JeremisReturnerOwner";
    private static final String GENERAL = "JeremisReturnerGeneral";
    private static final String DEMON_LORD = "JeremisReturnerDemonLord";
    private static final String INSPECT_ORIGIN = "JeremisReturnerInspectOrigin";
    /**
     * Lower-cased, these names double as the objective ids "ash", "silence" and "chains" and, with
     * "_keep" added, as site ids; general() capitalises an id back into its name.
     */
    private static final String[] GENERALS = {"Ash", "Silence", "Chains"};
    /**
     * Kept in the same order as OBJECTIVE_TITLES, because commandStatus pairs them by index. The
     * first PREREQUISITES entries are the ones adminCompleteAllObjectives completes.
     */
    private static final String[] OBJECTIVES = {"establish", "reach_100k", "greater_demon", "library", "ash", "silence", "chains",
            "citadel", "boss", "return"};
    /**
     * Must stay the same length as OBJECTIVES, or the status loop runs past the end of this array.
     */
    private static final String[] OBJECTIVE_TITLES = {"Establish a camp", "Reach 100,000 EP", "Defeat a Greater Demon",
            "Discover a Magic Library", "Defeat the General of Ash", "Defeat the General of Silence", "Defeat the General of Chains",
            "Break the citadel barrier", "Defeat the Demon Lord", "Return to the original world"};
    /** Objectives before the Demon Lord: everything up to the citadel. */
    private static final int PREREQUISITES = 8;

    /**
     * Only static methods exist here, so no instance is ever created.
     */
    private ReturnerManager() {}

    /** Where each site of a cell lies from its centre (the citadel). */
    public static int[] siteOffset(String id) {
        // Ids are matched by suffix, so a namespaced id works too. For example, "ash_keep" from
        // generateCell gives {300, 250}, which puts the general 300 blocks along +X and 250 along
        // +Z from the citadel. Unknown ids get {0, 0}, the citadel itself.
        if (id.endsWith("magic_library")) return new int[]{400, 0};
        if (id.endsWith("battlewill_hall")) return new int[]{-400, 0};
        if (id.endsWith("demon_fortress")) return new int[]{0, 450};
        if (id.endsWith("ash_keep")) return new int[]{300, 250};
        if (id.endsWith("silence_keep")) return new int[]{-360, 120};
        if (id.endsWith("chains_keep")) return new int[]{80, -380};
        return new int[]{0, 0};
    }

    // ── Player dashboard ──────────────────────────────────────────────────────

    public static int locateDemonLord(ServerPlayer player) {
        // The returned 1 or 0 serves as the command's result: 1 only when the boss is dead or was
        // found.
        ReturnerData data = ReturnerData.get(player);
        ReturnerWorldData.Cell cell = ReturnerWorldData.get(player.getServer()).cell(player.getUUID());
        if (cell == null) {
            send(player, "You have no Otherworld cell, so no Demon Lord waits for you.", ChatFormatting.RED);
            return 0;
        }
        // Checked before any entity lookup, so a defeated boss is reported even though its entity
        // is gone.
        if (data.bossDefeated()) {
            send(player, "The Demon Lord of the Ashen World has been defeated.", ChatFormatting.GOLD);
            return 1;
        }
        // demonLord gives null when no UUID was stored, or when the entity isn't loaded or isn't
        // alive; the message then reports seal progress instead.
        Entity lord = demonLord(player, data);
        if (lord == null) {
            send(player, "The Demon Lord has not been called: " + data.generalsDefeated() + "/3 Citadel Seals. It will rise at the citadel ["
                    + cell.centerX() + ", " + SURFACE_Y + ", " + cell.centerZ() + "].", ChatFormatting.YELLOW);
            return 0;
        }
        // A distance is only printed when both share a level, and the cast to int truncates it, so
        // 12.9 blocks reads as 12.
        String distance = player.level() == lord.level() ? " (" + (int) player.distanceTo(lord) + " blocks away)" : " in the Otherworld";
        BlockPos pos = lord.blockPosition();
        send(player, "The Demon Lord of the Ashen World is at [" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + "]"
                + distance + ".", ChatFormatting.DARK_RED);
        return 1;
    }

    public static void commandStatus(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (data.phase() == ReturnerData.Phase.NONE) {
            send(player, "You are not a Returner.", ChatFormatting.GRAY);
            return;
        }
        // The peak is refreshed and saved before printing, so "Reach 100,000 EP" reflects current
        // EP through objectiveDone.
        data.recordPeak(TensuraStorages.getExistenceFrom(player).getEP());
        data.save();
        send(player, "Returner — " + display(data.phase()) + " • peak EP " + (long) data.peakEp(), ChatFormatting.GOLD);
        // Once returned, the campaign checklist is replaced by the seal count alone.
        if (data.returned()) {
            send(player, "Seals broken: " + data.brokenSeals() + "/" + SEALS, ChatFormatting.YELLOW);
            return;
        }
        for (int i = 0; i < OBJECTIVES.length; i++) {
            boolean done = objectiveDone(data, OBJECTIVES[i]);
            send(player, (done ? "[x] " : "[ ] ") + OBJECTIVE_TITLES[i], done ? ChatFormatting.GREEN : ChatFormatting.GRAY);
        }
        send(player, "Citadel Seals: " + data.generalsDefeated() + "/3", ChatFormatting.YELLOW);
    }

    public static void commandVault(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (data.phase() == ReturnerData.Phase.NONE) {
            send(player, "You are not a Returner.", ChatFormatting.GRAY);
            return;
        }
        ListTag vault = data.vaultAbilities();
        send(player, "Vault — peak EP " + (long) data.peakEp() + " • " + vault.size() + " abilities • Holy Weapon: "
                + (data.hasHolyWeapon() ? "recorded" : "none"), ChatFormatting.GOLD);
        // Sealed entries hide their skill name; only reclaimed ones show the name and mastery,
        // cast to int so 37.8 reads 37.
        for (int i = 0; i < vault.size(); i++) {
            CompoundTag entry = vault.getCompound(i);
            ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(entry.getString("Skill")));
            // When the stored id no longer resolves to a registered skill, the raw id string is
            // shown instead.
            String name = skill == null ? entry.getString("Skill") : skill.getName().getString();
            send(player, entry.getBoolean("Reclaimed") ? "- " + name + " (mastery " + (int) entry.getDouble("Mastery") + ")"
                    : "- Sealed ability", entry.getBoolean("Reclaimed") ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY);
        }
    }

    public static void commandCell(ServerPlayer player) {
        ReturnerWorldData world = ReturnerWorldData.get(player.getServer());
        ReturnerWorldData.Cell cell = world.cell(player.getUUID());
        if (cell == null) {
            send(player, "You have no Otherworld cell.", ChatFormatting.GRAY);
            return;
        }
        ReturnerWorldData.LocatedPoint camp = world.camp(player.getUUID());
        // Being inside is tested as a square: both axis distances from the centre must be within
        // CELL_RADIUS, and the player must be in the Otherworld dimension.
        boolean inside = player.level().dimension().equals(RETURNER_WORLD)
                && Math.abs(player.getX() - cell.centerX()) <= ReturnerWorldData.CELL_RADIUS
                && Math.abs(player.getZ() - cell.centerZ()) <= ReturnerWorldData.CELL_RADIUS;
        // The cell number comes from integer division of centerX by CELL_SPACING, so a centre at
        // twice the spacing shows as "Cell #2".
        send(player, "Cell #" + cell.centerX() / ReturnerWorldData.CELL_SPACING + ": citadel [" + cell.centerX() + ", " + SURFACE_Y + ", "
                + cell.centerZ() + "], camp [" + camp.x() + ", " + SURFACE_Y + ", " + camp.z() + "]; you are "
                + (inside ? "inside" : "outside") + " it.", ChatFormatting.AQUA);
    }

    /** Opens the final Return confirmation once the Demon Lord is defeated. */
    public static boolean commandReturn(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        // The menu's two entries come back through handleGuiAction as "return_confirm" and
        // "return_decline".
        if (!canReturn(player, data)) return false;
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "RETURN TO THE ORIGINAL WORLD",
                "Costs 100,000 MP. Your abilities are sealed in the vault beneath twenty seals.", List.of(
                        new TensuraListMenu.Entry("CONFIRM RETURN", "", "return_confirm", "minecraft:lime_dye"),
                        new TensuraListMenu.Entry("DECLINE", "", "return_decline", "minecraft:red_dye")));
        return true;
    }

    /**
     * Shared by the menu opener and performReturn, because the state can change between opening
     * the menu and clicking confirm.
     */
    private static boolean canReturn(ServerPlayer player, ReturnerData data) {
        if (!data.activeCampaign()) {
            send(player, "You have no active Returner campaign.", ChatFormatting.RED);
            return false;
        }
        if (!data.bossDefeated()) {
            send(player, "Return unlocks once the Demon Lord of the Ashen World is defeated.", ChatFormatting.RED);
            return false;
        }
        return true;
    }

    private static boolean performReturn(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        // The menu is closed first, so it also closes when the return fails.
        player.closeContainer();
        if (!canReturn(player, data)) return false;
        // The MP cost is paid before anything is vaulted; if consumeMagicules refuses, no skill or
        // phase changes.
        if (!NewSkillSupport.consumeMagicules(player, RETURN_COST)) {
            send(player, "Returning costs 100,000 MP.", ChatFormatting.RED);
            return false;
        }
        // The peak is recorded while the player still has their skills and EP, because it later
        // caps what reclaim restores.
        data.recordPeak(TensuraStorages.getExistenceFrom(player).getEP());
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        ListTag vault = data.vaultAbilities();
        // The learned skills are copied into a new list because forgetSkill changes the storage
        // while the loop runs.
        for (ManasSkillInstance instance : new ArrayList<>(skills.getLearnedSkills())) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Skill", instance.getSkillId().toString());
            entry.putDouble("Mastery", instance.getMastery());
            // New records are appended to the existing vault, so earlier records remain. Entries
            // carry no "Reclaimed" key, which reads as false, so every one starts sealed.
            // adminRepairVault can drop duplicate ids later.
            vault.add(entry);
            skills.forgetSkill(instance);
        }
        data.vaultAbilities(vault);
        data.tag().putBoolean("Objective_return", true);
        // SEALED_RETURNER is the phase that becomeDisaster later requires, and brokenSeals
        // restarts at zero.
        data.phase(ReturnerData.Phase.SEALED_RETURNER);
        data.brokenSeals(0);
        data.save();
        // "Origin" is written by enterCampaign; if its dimension can't be resolved, teleport falls
        // back to the overworld.
        teleport(player, data.tag().getCompound("Origin"));
        // The respawn point is cleared only if it still points into the Otherworld, as set by
        // enterCampaign, so a bed set elsewhere is kept.
        if (player.getRespawnDimension().equals(RETURNER_WORLD)) player.setRespawnPosition(Level.OVERWORLD, null, 0.0F, false, false);
        send(player, "You returned to the original world. " + vault.size() + " abilities lie sealed in the vault beneath twenty seals.",
                ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    // ── Administration ────────────────────────────────────────────────────────

    public static boolean adminEnter(ServerPlayer admin, ServerPlayer owner) {
        ReturnerWorldData.Cell cell = ReturnerWorldData.get(admin.getServer()).cell(owner.getUUID());
        ServerLevel world = admin.getServer().getLevel(RETURNER_WORLD);
        if (cell == null || world == null) return false;
        // The origin is saved only if none exists yet, so entering several cells in a row still
        // lets adminLeave return to the first position.
        if (!admin.getPersistentData().contains(INSPECT_ORIGIN)) admin.getPersistentData().put(INSPECT_ORIGIN, location(admin));
        admin.teleportTo(world, cell.centerX() + 0.5D, SURFACE_Y, cell.centerZ() + 0.5D, admin.getYRot(), admin.getXRot());
        return true;
    }

    public static boolean adminLeave(ServerPlayer admin) {
        if (!admin.getPersistentData().contains(INSPECT_ORIGIN)) {
            send(admin, "You are not inspecting a Returner cell.", ChatFormatting.RED);
            return false;
        }
        // Teleports first and removes the key afterwards; a failed lookup during teleport still
        // falls back to the overworld.
        teleport(admin, admin.getPersistentData().getCompound(INSPECT_ORIGIN));
        admin.getPersistentData().remove(INSPECT_ORIGIN);
        send(admin, "You left the Returner cell.", ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    /** Removes the owner's campaign mobs and rebuilds the sites and the bosses still required. */
    public static boolean adminRegenerateCell(ServerPlayer owner) {
        ReturnerData data = ReturnerData.get(owner);
        ReturnerWorldData.Cell cell = ReturnerWorldData.get(owner.getServer()).cell(owner.getUUID());
        ServerLevel world = owner.getServer().getLevel(RETURNER_WORLD);
        if (cell == null || world == null) return false;
        // Entities are copied into a list first so that discarding them doesn't change the
        // collection being iterated. Only entities loaded in the Otherworld level are seen.
        List<Entity> entities = new ArrayList<>();
        world.getAllEntities().forEach(entities::add);
        // Only mobs whose OWNER UUID matches this player are removed, so other players' cells are
        // untouched.
        for (Entity entity : entities) {
            if (entity.getPersistentData().hasUUID(OWNER) && entity.getPersistentData().getUUID(OWNER).equals(owner.getUUID())) entity.discard();
        }
        // generateCell rebuilds both platforms and respawns only the generals not yet defeated.
        generateCell(world, owner, data, cell);
        // The Demon Lord is recreated only when all three Citadel Seals are held and it hasn't
        // been beaten.
        if (data.generalsDefeated() == GENERALS.length && !data.bossDefeated()) spawnDemonLord(owner, data);
        data.save();
        return true;
    }

    public static boolean adminSetPhase(ServerPlayer player, String phase) {
        ReturnerData.Phase value;
        try {
            // Phase names are matched case-insensitively; an unknown name returns false and
            // changes nothing.
            value = ReturnerData.Phase.valueOf(phase.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return false;
        }
        ReturnerData data = ReturnerData.get(player);
        // Computed before the phase is written, so the player counts as entering only when moving
        // from an inactive campaign into SUMMONED_HERO or SAVIOR, which allocates the cell and
        // teleports them.
        boolean entering = !data.activeCampaign() && (value == ReturnerData.Phase.SUMMONED_HERO || value == ReturnerData.Phase.SAVIOR);
        data.phase(value);
        if (entering) enterCampaign(player, data);
        data.save();
        send(player, "Your Returner phase is now " + display(value) + ".", ChatFormatting.LIGHT_PURPLE);
        return true;
    }

    /** Breaks seals of a returned player; each restores 5% of peak EP and up to three vaulted abilities. */
    public static boolean breakSeal(ServerPlayer player, int amount) {
        ReturnerData data = ReturnerData.get(player);
        // Refuses players who haven't returned and players whose seals are all broken already.
        if (!data.returned() || data.brokenSeals() >= SEALS) return false;
        // An amount of zero or less still breaks one seal, and the total is clamped to twenty. For
        // example, 18 broken plus an amount of 5 gives 20, so reclaim runs twice.
        int broken = Math.min(SEALS, data.brokenSeals() + Math.max(1, amount));
        for (int seal = data.brokenSeals(); seal < broken; seal++) reclaim(player, data);
        data.brokenSeals(broken);
        send(player, "Seals broken: " + broken + "/" + SEALS + ".", ChatFormatting.GOLD);
        // Becoming the Disaster happens only while the phase is still SEALED_RETURNER, so a player
        // in another phase gets no second transformation.
        if (broken >= SEALS && data.phase() == ReturnerData.Phase.SEALED_RETURNER) becomeDisaster(player, data);
        data.save();
        return true;
    }

    private static void reclaim(ServerPlayer player, ReturnerData data) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Adds up to 5% of peak EP without going past the peak. For example, with peak 1,000,000
        // and EP 200,000, the result is min(1,000,000, 250,000) − 200,000 = 50,000. When EP
        // already exceeds the peak, the result is floored at 0.
        double restored = Math.max(0.0D, Math.min(data.peakEp(), existence.getEP() + data.peakEp() * 0.05D) - existence.getEP());
        existence.setEP(existence.getEP() + restored);
        existence.markDirty();
        // Only the EP actually added is accumulated, so restoreSeals can subtract exactly what the
        // seals gave back.
        data.tag().putDouble("ReclaimedEP", data.tag().getDouble("ReclaimedEP") + restored);
        ListTag vault = data.vaultAbilities();
        List<CompoundTag> sealed = new ArrayList<>();
        // ListTag.getCompound returns the stored element itself, so marking an entry below changes
        // the vault list that is written back.
        for (int i = 0; i < vault.size(); i++) if (!vault.getCompound(i).getBoolean("Reclaimed")) sealed.add(vault.getCompound(i));
        // Up to three random sealed entries are drawn per seal. A draw whose skill is unknown, or
        // whose learnSkill returns false, stays sealed but still uses up one of the three tries.
        for (int count = 0; count < 3 && !sealed.isEmpty(); count++) {
            CompoundTag entry = sealed.remove(player.getRandom().nextInt(sealed.size()));
            ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(entry.getString("Skill")));
            if (skill == null || !SkillAPI.getSkillsFrom(player).learnSkill(skill)) continue;
            // The vaulted mastery is reapplied to the newly learned instance.
            SkillAPI.getSkillsFrom(player).getSkill(skill).ifPresent(instance -> instance.setMastery(entry.getDouble("Mastery")));
            entry.putBoolean("Reclaimed", true);
            send(player, "Reclaimed " + skill.getName().getString() + ".", ChatFormatting.GREEN);
        }
        data.vaultAbilities(vault);
    }

    private static void becomeDisaster(ServerPlayer player, ReturnerData data) {
        data.phase(ReturnerData.Phase.DISASTER_OF_QUESTIONS);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // EP is raised to at least the recorded peak and never lowered.
        existence.setEP(Math.max(existence.getEP(), data.peakEp()));
        existence.markDirty();
        // Each effect lasts 1200 ticks (one minute) at amplifier 1, which is level II.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 1));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1200, 1));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, 1));
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 1));
        // The skill must be learned before it is looked up, so that getSkill finds the instance to
        // seed with the current seal count.
        SkillAPI.getSkillsFrom(player).learnSkill(ModSkills.DISASTER_OF_QUESTIONS.get());
        send(player, "All twenty seals are broken. You are the Disaster of Questions.", ChatFormatting.DARK_PURPLE);
        SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DISASTER_OF_QUESTIONS.get())
                .ifPresent(instance -> DisasterOfQuestionsSkill.initializeBrokenSeals(instance, player, data.brokenSeals()));
    }

    public static boolean adminResetSeals(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.returned()) return false;
        restoreSeals(player, data);
        send(player, "All twenty seals were restored.", ChatFormatting.DARK_PURPLE);
        return true;
    }

    /** Restores the twenty seals: the EP and abilities reclaimed from them are removed again, and answers are forgotten. */
    private static void restoreSeals(ServerPlayer player, ReturnerData data) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Only the tracked "ReclaimedEP" is taken away, floored at zero, so EP gained by other
        // means after the Return is kept.
        existence.setEP(Math.max(0.0D, existence.getEP() - data.tag().getDouble("ReclaimedEP")));
        existence.markDirty();
        data.tag().remove("ReclaimedEP");
        ListTag vault = data.vaultAbilities();
        for (int i = 0; i < vault.size(); i++) {
            CompoundTag entry = vault.getCompound(i);
            // Only reclaimed entries are forgotten and turned sealed again; forgetting by id also
            // removes the skill if it was regained some other way.
            if (!entry.getBoolean("Reclaimed")) continue;
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("Skill"));
            if (id != null) SkillAPI.getSkillsFrom(player).forgetSkill(id);
            entry.putBoolean("Reclaimed", false);
        }
        data.vaultAbilities(vault);
        data.brokenSeals(0);
        // Clearing the answered list forgets the answers, and this method saves by itself, so
        // onDeath and adminResetSeals need no further save.
        data.answeredEntities(new ListTag());
        data.save();
    }

    public static boolean adminSpawnDemonLord(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        // The Demon Lord can be spawned here without any general being defeated; only an active
        // campaign and an existing cell are required.
        if (!data.activeCampaign() || ReturnerWorldData.get(player.getServer()).cell(player.getUUID()) == null) return false;
        boolean spawned = spawnDemonLord(player, data) != null;
        data.save();
        return spawned;
    }

    public static boolean adminCompleteObjective(ServerPlayer player, String objective) {
        // Any listed id is accepted, including "return", which just sets its flag through
        // completeObjective's default branch.
        if (!Arrays.asList(OBJECTIVES).contains(objective)) return false;
        ReturnerData data = ReturnerData.get(player);
        completeObjective(player, data, objective);
        data.save();
        return true;
    }

    /** Completes every objective before the Demon Lord, which opens the citadel and calls it. */
    public static boolean adminCompleteAllObjectives(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        if (!data.activeCampaign()) return false;
        // Goes through establish to citadel in order. Completing "chains" after the other two
        // generals already opens the citadel, so the citadel step then returns early.
        for (int i = 0; i < PREREQUISITES; i++) completeObjective(player, data, OBJECTIVES[i]);
        // Spawns only when the boss is undefeated and no living Demon Lord is tracked, so an
        // existing boss is kept.
        if (!data.bossDefeated() && demonLord(player, data) == null) spawnDemonLord(player, data);
        data.save();
        return true;
    }

    /** Drops vault records of unknown abilities and duplicates; returns how many remain. */
    public static int adminRepairVault(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        ListTag vault = data.vaultAbilities();
        ListTag repaired = new ListTag();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < vault.size(); i++) {
            String id = vault.getCompound(i).getString("Skill");
            ResourceLocation location = ResourceLocation.tryParse(id);
            // seen.add returns false for an id already met, so the first record of each skill is
            // kept, with its Reclaimed flag, and the list order is preserved.
            if (location == null || SkillAPI.getSkillRegistry().get(location) == null || !seen.add(id)) continue;
            repaired.add(vault.getCompound(i));
        }
        data.vaultAbilities(repaired);
        data.save();
        return repaired.size();
    }

    // ── Menus ─────────────────────────────────────────────────────────────────

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        // The limit of 2 splits "subspace_take|3" into the action and the index "3"; actions
        // without a "|" give one part.
        String[] parts = action.split("\\|", 2);
        switch (parts[0]) {
            case "return_confirm" -> {
                return performReturn(player);
            }
            case "return_decline" -> {
                player.closeContainer();
                send(player, "The Return was postponed.", ChatFormatting.GRAY);
                return true;
            }
            case "subspace_store" -> {
                return storeInSubspace(player);
            }
            case "subspace_take" -> {
                try {
                    // A missing index returns false, and a non-numeric one is caught below.
                    return parts.length == 2 && takeFromSubspace(player, Integer.parseInt(parts[1]));
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            default -> {
                return false;
            }
        }
    }

    /** Subspace Inventory: 27 stacks kept with the Returner state, for 5,000 MP every two seconds. */
    public static void openPersistentSubspace(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        long now = player.level().getGameTime();
        // With no stored ready time, getLong returns 0, so the first open is never blocked.
        if (now < data.tag().getLong("SubspaceReadyAt")) {
            send(player, "Subspace Inventory is recharging.", ChatFormatting.RED);
            return;
        }
        // MP is charged only after the cooldown check passes, and the cooldown starts only after
        // payment. At game time 1000 the next open is allowed from 1040.
        if (!NewSkillSupport.consumeMagicules(player, SUBSPACE_COST)) {
            send(player, "Subspace Inventory costs 5,000 MP.", ChatFormatting.RED);
            return;
        }
        data.tag().putLong("SubspaceReadyAt", now + SUBSPACE_COOLDOWN_TICKS);
        data.save();
        showSubspace(player, data);
    }

    /**
     * Storing and taking through this menu call showSubspace directly, so those steps cost no MP
     * and don't reset the cooldown.
     */
    private static void showSubspace(ServerPlayer player, ReturnerData data) {
        ListTag stored = data.subspace();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        ItemStack held = player.getMainHandItem();
        entries.add(new TensuraListMenu.Entry("STORE HELD ITEM", held.isEmpty() ? "empty hand" : held.getHoverName().getString(), "subspace_store", "minecraft:chest"));
        for (int i = 0; i < stored.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), stored.getCompound(i));
            // Each action carries the current list index; after a take the menu is rebuilt, so
            // later entries are renumbered.
            entries.add(new TensuraListMenu.Entry(stack.getHoverName().getString(), "x" + stack.getCount(), "subspace_take|" + i, ""));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.RETURNER, "SUBSPACE INVENTORY (" + stored.size() + "/" + SUBSPACE_SLOTS + ")", "", entries);
    }

    private static boolean storeInSubspace(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        ListTag stored = data.subspace();
        ItemStack held = player.getMainHandItem();
        // Refuses an empty hand or a full subspace of 27 entries; a stack of any size fills one
        // entry.
        if (held.isEmpty() || stored.size() >= SUBSPACE_SLOTS) {
            send(player, held.isEmpty() ? "Hold the item to store." : "Subspace Inventory is full.", ChatFormatting.RED);
            return false;
        }
        // The whole held stack is saved before the hand is cleared, so the item is never held and
        // stored at once.
        stored.add(held.save(player.registryAccess()));
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        data.subspace(stored);
        data.save();
        showSubspace(player, data);
        return true;
    }

    private static boolean takeFromSubspace(ServerPlayer player, int index) {
        ReturnerData data = ReturnerData.get(player);
        ListTag stored = data.subspace();
        // Indexes from stale menus that fall outside the list are rejected.
        if (index < 0 || index >= stored.size()) return false;
        ItemStack stack = ItemStack.parseOptional(player.registryAccess(), stored.getCompound(index));
        stored.remove(index);
        // If the inventory won't take the stack, it is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        data.subspace(stored);
        data.save();
        showSubspace(player, data);
        return true;
    }

    // ── Game events ───────────────────────────────────────────────────────────

    /** Owner kills of the campaign bosses: each general yields a Citadel Seal; the Demon Lord unlocks Return. */
    public static void onKill(ServerPlayer killer, LivingEntity victim) {
        CompoundTag tag = victim.getPersistentData();
        // Kills by anyone other than the mob's owner are ignored.
        if (!tag.hasUUID(OWNER) || !tag.getUUID(OWNER).equals(killer.getUUID())) return;
        ReturnerData data = ReturnerData.get(killer);
        if (!data.activeCampaign()) return;
        // The Demon Lord flag is checked before the general name; a general's name lower-cased
        // becomes its objective id, for example "Silence" becomes "silence".
        if (tag.getBoolean(DEMON_LORD)) completeObjective(killer, data, "boss");
        else if (!tag.getString(GENERAL).isEmpty()) completeObjective(killer, data, tag.getString(GENERAL).toLowerCase(Locale.ROOT));
        data.save();
    }

    /** An actual death after the Return restores all twenty seals. */
    public static void onDeath(ServerPlayer player) {
        ReturnerData data = ReturnerData.get(player);
        // Nothing happens unless the player has returned and at least one seal is broken;
        // restoreSeals saves by itself.
        if (!data.returned() || data.brokenSeals() == 0) return;
        restoreSeals(player, data);
        send(player, "Death restored all twenty seals.", ChatFormatting.DARK_PURPLE);
    }

    // ── Campaign state ────────────────────────────────────────────────────────

    private static boolean objectiveDone(ReturnerData data, String id) {
        // Generals and the boss are read from their own flags; "reach_100k" also counts as done
        // when the peak is at least 100,000, even with no flag, for example a peak of 120,000.
        return switch (id) {
            case "ash", "silence", "chains" -> data.generalDefeated(general(id));
            case "boss" -> data.bossDefeated();
            case "reach_100k" -> data.peakEp() >= 100_000.0D || data.tag().getBoolean("Objective_" + id);
            default -> data.tag().getBoolean("Objective_" + id);
        };
    }

    private static void completeObjective(ServerPlayer player, ReturnerData data, String id) {
        switch (id) {
            case "ash", "silence", "chains" -> {
                // Defeating a general that is already marked changes nothing, so repeated calls
                // don't raise the seal count.
                if (data.generalDefeated(general(id))) return;
                data.generalDefeated(general(id), true);
                send(player, "The General of " + general(id) + " fell: Citadel Seal " + data.generalsDefeated() + "/3.", ChatFormatting.GOLD);
                // The third general also completes the citadel objective, which is where the
                // barrier opens.
                if (data.generalsDefeated() == GENERALS.length) completeObjective(player, data, "citadel");
            }
            case "citadel" -> {
                if (data.tag().getBoolean("Objective_citadel")) return;
                data.tag().putBoolean("Objective_citadel", true);
                send(player, "The citadel barrier is open.", ChatFormatting.GOLD);
            }
            case "boss" -> {
                data.bossDefeated(true);
                // The phase moves to SAVIOR only while a campaign is still active, and a living
                // Demon Lord is removed.
                if (data.activeCampaign()) data.phase(ReturnerData.Phase.SAVIOR);
                Entity lord = demonLord(player, data);
                if (lord != null) lord.discard();
                send(player, "Savior of the Otherworld: the Demon Lord is defeated and Return is unlocked.", ChatFormatting.GOLD);
                StoryEventDispatcher.complete(player, "savior_of_the_otherworld");
            }
            // Covers establish, reach_100k, greater_demon, library and return, which are only
            // stored as "Objective_" flags.
            default -> data.tag().putBoolean("Objective_" + id, true);
        }
    }

    /**
     * Capitalises the first letter of a lower-case objective id, for example "chains" becomes
     * "Chains"; callers pass only the three general ids.
     */
    private static String general(String id) {
        return Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    /** Allocates the cell, remembers where the player came from and sends them to their camp. */
    private static void enterCampaign(ServerPlayer player, ReturnerData data) {
        ServerLevel world = player.getServer().getLevel(RETURNER_WORLD);
        if (world == null) return;
        ReturnerWorldData cells = ReturnerWorldData.get(player.getServer());
        // allocate supplies the cell, and camp reads its camp point; the cell number again comes
        // from centerX divided by CELL_SPACING.
        ReturnerWorldData.Cell cell = cells.allocate(player.getUUID(), world.getRandom());
        ReturnerWorldData.LocatedPoint camp = cells.camp(player.getUUID());
        data.cell(cell.centerX() / ReturnerWorldData.CELL_SPACING, cell.centerX(), cell.centerZ());
        data.recordPeak(TensuraStorages.getExistenceFrom(player).getEP());
        // The origin is recorded only when entering from outside the Otherworld, so a re-entry
        // from inside keeps the first origin.
        if (!player.level().dimension().equals(RETURNER_WORLD)) data.tag().put("Origin", location(player));
        // The cell is built once; later entries reuse it unless adminRegenerateCell rebuilds it.
        if (!data.generated()) generateCell(world, player, data, cell);
        player.teleportTo(world, camp.x() + 0.5D, SURFACE_Y, camp.z() + 0.5D, player.getYRot(), player.getXRot());
        // The respawn point is forced to the camp, which performReturn later clears.
        player.setRespawnPosition(RETURNER_WORLD, new BlockPos(camp.x(), SURFACE_Y, camp.z()), 0.0F, true, false);
        send(player, "You were summoned to your Otherworld cell.", ChatFormatting.DARK_RED);
    }

    /** Ground at the camp and the citadel, and the generals that are still alive in their keeps. */
    private static void generateCell(ServerLevel world, ServerPlayer owner, ReturnerData data, ReturnerWorldData.Cell cell) {
        ReturnerWorldData.LocatedPoint camp = ReturnerWorldData.get(owner.getServer()).camp(owner.getUUID());
        // Demon stone marks the camp, and charred soul rock marks the citadel.
        platform(world, camp.x(), camp.z(), ModBlocks.DEMON_STONE.get());
        platform(world, cell.centerX(), cell.centerZ(), ModBlocks.CHARRED_SOUL_ROCK.get());
        for (String general : GENERALS) {
            if (data.generalDefeated(general)) continue;
            int[] offset = siteOffset(general.toLowerCase(Locale.ROOT) + "_keep");
            // Generals are zombies with 1,000,000 EP and 1,000 health, placed at their keep
            // offsets; only mobs that really spawned get their GENERAL name.
            Mob mob = spawnBoss(world, owner, EntityType.ZOMBIE, "General of " + general, cell.centerX() + offset[0], cell.centerZ() + offset[1],
                    1_000_000.0D, 1_000.0D);
            if (mob != null) mob.getPersistentData().putString(GENERAL, general);
        }
        data.generated(true);
    }

    /**
     * Places a 5×5 square centred on (x, z), one block below SURFACE_Y, replacing whatever blocks
     * were there.
     */
    private static void platform(ServerLevel world, int x, int z, Block block) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) world.setBlockAndUpdate(new BlockPos(x + dx, SURFACE_Y - 1, z + dz), block.defaultBlockState());
        }
    }

    /** The owner-bound Demon Lord at the citadel: EP = peak × 1.25, between 3,000,000 and 7,500,000. */
    private static Mob spawnDemonLord(ServerPlayer owner, ReturnerData data) {
        ServerLevel world = owner.getServer().getLevel(RETURNER_WORLD);
        if (world == null) return null;
        Entity previous = demonLord(owner, data);
        // Any previous living Demon Lord is removed first, so only one is tracked per player.
        if (previous != null) previous.discard();
        // Peak × 1.25, clamped. A peak of 4,000,000 gives 5,000,000; 1,000,000 gives 1,250,000,
        // raised to 3,000,000; 8,000,000 gives 10,000,000, cut to 7,500,000.
        double ep = Math.max(3_000_000.0D, Math.min(7_500_000.0D, data.peakEp() * 1.25D));
        Mob lord = spawnBoss(world, owner, EntityType.WITHER, "Demon Lord of the Ashen World", data.cellX(), data.cellZ(), ep, 30_000.0D);
        if (lord == null) return null;
        lord.getPersistentData().putBoolean(DEMON_LORD, true);
        // The stored UUID is how demonLord later finds the boss.
        data.tag().putUUID("DemonLord", lord.getUUID());
        send(owner, "The Demon Lord of the Ashen World rose at the citadel.", ChatFormatting.DARK_RED);
        return lord;
    }

    private static Entity demonLord(ServerPlayer owner, ReturnerData data) {
        ServerLevel world = owner.getServer().getLevel(RETURNER_WORLD);
        if (world == null || !data.tag().hasUUID("DemonLord")) return null;
        // getEntity only finds loaded entities, so a boss in an unloaded area reads as absent.
        Entity lord = world.getEntity(data.tag().getUUID("DemonLord"));
        return lord != null && lord.isAlive() ? lord : null;
    }

    private static Mob spawnBoss(ServerLevel world, ServerPlayer owner, EntityType<? extends Mob> type, String name, int x, int z,
                                 double ep, double health) {
        Mob mob = type.create(world);
        if (mob == null) return null;
        mob.moveTo(x + 0.5D, SURFACE_Y, z + 0.5D, 0.0F, 0.0F);
        mob.setCustomName(Component.literal(name));
        mob.setCustomNameVisible(true);
        // Persistence keeps the boss from despawning. The OWNER and boss tags link it to onKill
        // and adminRegenerateCell, and the max stat passed is twice the health.
        mob.setPersistenceRequired();
        mob.getPersistentData().putUUID(OWNER, owner.getUUID());
        mob.getPersistentData().putBoolean(ScenarioManager.BOSS_TAG, true);
        NpcIncarnationData.setStats(mob, ep, health, health * 2.0D);
        // Returns null when the level refuses the entity, so callers skip tagging it.
        return world.addFreshEntity(mob) ? mob : null;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static CompoundTag location(ServerPlayer player) {
        // Records dimension and position but not rotation; teleport keeps the player's current
        // facing.
        CompoundTag tag = new CompoundTag();
        tag.putString("Dimension", player.level().dimension().location().toString());
        tag.putDouble("X", player.getX());
        tag.putDouble("Y", player.getY());
        tag.putDouble("Z", player.getZ());
        return tag;
    }

    private static void teleport(ServerPlayer player, CompoundTag location) {
        ResourceLocation dimension = ResourceLocation.tryParse(location.getString("Dimension"));
        ServerLevel level = dimension == null ? null : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        // Unknown or unloaded dimensions fall back to the overworld at the stored coordinates.
        if (level == null) level = player.getServer().overworld();
        player.teleportTo(level, location.getDouble("X"), location.getDouble("Y"), location.getDouble("Z"), player.getYRot(), player.getXRot());
    }

    private static String display(ReturnerData.Phase phase) {
        // Turns the enum name into lower-case words, for example SEALED_RETURNER becomes "sealed
        // returner".
        return phase.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private static void send(ServerPlayer player, String message, ChatFormatting color) {
        player.sendSystemMessage(Component.literal(message).withStyle(color));
    }
}
