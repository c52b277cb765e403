/*
 * Server-side rules of the One for All lineage; every method fetches OneForAllSavedData from the
 * server on each call. onLearn and onForget keep ownership in step with the skill: learning claims
 * a lineage or has the skill removed again, and forgetting ends the lineage. Stockpile opens a
 * TensuraListMenu whose entries carry "ofa|stockpile|<id>" actions, which handleGuiAction parses
 * and records as the generation's single contribution. passTorch moves ownership to a looked-at
 * player, grants the skill and the stored skills, then removes the skill from the giver.
 * openLegacy lists the generations.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.OneForAllConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * One for All: lineage ownership, Stockpile, Pass the Torch and Legacy, over {@link OneForAllSavedData}.
 */
public final class OneForAllManager {

    private OneForAllManager() {}

    /**
     * Empty; the manager keeps no state of its own and reads the saved data on every call.
     */
    public static void init() {
    }

    /** Claims a new lineage within the oneForAllCopyLimit; a holder who can't claim one loses the skill again. */
    public static void onLearn(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null) return;
        MinecraftServer server = player.getServer();
        OneForAllSavedData data = OneForAllSavedData.get(server);
        // A current owner who learns the skill again keeps it without claiming a second lineage.
        if (data.isCurrentOwner(player.getUUID())) return;
        // The copy limit is read from the game rule on each claim, so a changed rule applies to
        // later learns.
        if (data.claim(player.getUUID(), player.getGameProfile().getName(), server.getGameRules().getInt(ModGameRules.ONE_FOR_ALL_COPY_LIMIT))) {
            send(player, "One for All awakens: you are the first generation of a new lineage.", ChatFormatting.GOLD);
            return;
        }
        // hasEverOwned picks the message: a former holder is told the skill can't return, and
        // anyone else that the lineage limit is reached.
        String reason = data.hasEverOwned(player.getUUID()) ? "One for All has already left you and can't return."
                : "The world already holds as many One for All lineages as it allows.";
        // The skill is removed through the server's executor, and the chosen reason is shown in
        // red.
        server.execute(() -> SkillAPI.getSkillsFrom(player).forgetSkill(ModSkills.ONE_FOR_ALL.get().getRegistryName(),
                Component.literal(reason).withStyle(ChatFormatting.RED)));
    }

    /** Losing the skill without passing it on ends the lineage. */
    public static void onForget(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null) return;
        // destroyLegacy decides whether a lineage ended; the message only follows a true result.
        if (OneForAllSavedData.get(player.getServer()).destroyLegacy(player.getUUID())) {
            send(player, "The One for All lineage ends with you.", ChatFormatting.GRAY);
        }
    }

    public static void openStockpile(ServerPlayer player) {
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (!data.isCurrentOwner(player.getUUID())) {
            send(player, "You hold no One for All lineage.", ChatFormatting.RED);
            return;
        }
        // A non-blank contribution means this generation already chose, so each generation
        // stockpiles at most one skill.
        String given = data.contributionFor(player.getUUID());
        if (!given.isBlank()) {
            send(player, "Your generation already stockpiled " + given + ".", ChatFormatting.RED);
            return;
        }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            // Leaves out entries with no id, the One for All skill itself, temporary skills,
            // blacklisted ids and skills the lineage already stores.
            if (id == null || learned.getSkill() instanceof OneForAllSkill || learned.isTemporarySkill()
                    || OneForAllConfig.isBlacklisted(id) || data.containsStoredSkill(player.getUUID(), id.toString())) continue;
            // The third field is the action string that handleGuiAction splits back into "ofa",
            // "stockpile" and the id.
            entries.add(new TensuraListMenu.Entry(learned.getDisplayName().getString(), id + " • every later generation inherits it",
                    "ofa|stockpile|" + id));
        }
        if (entries.isEmpty()) {
            send(player, "You have no Skill that One for All can stockpile.", ChatFormatting.RED);
            return;
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ONE_FOR_ALL, "Stockpile",
                "Entrust one Skill to the lineage; this generation can choose once", entries);
    }

    /** Passes the skill to the looked-at player; true when it was passed. */
    public static boolean passTorch(ServerPlayer player) {
        OneForAllSavedData data = OneForAllSavedData.get(player.getServer());
        if (!data.isCurrentOwner(player.getUUID())) {
            send(player, "You hold no One for All lineage.", ChatFormatting.RED);
            return false;
        }
        // Only a ServerPlayer targeted within 6 blocks counts; a mob or no target aborts before
        // any data changes.
        if (!(NewSkillSupport.target(player, 6.0D) instanceof ServerPlayer heir)) {
            send(player, "Look at the player who will inherit One for All.", ChatFormatting.RED);
            return false;
        }
        String heirName = heir.getGameProfile().getName();
        // Ownership moves in the saved data before the heir learns the skill.
        if (!data.transfer(player.getUUID(), heir.getUUID(), heirName)) {
            send(player, heirName + " can't inherit One for All.", ChatFormatting.RED);
            return false;
        }
        SkillStorage heirSkills = SkillAPI.getSkillsFrom(heir);
        // If the heir can't learn the skill, rollbackTransfer undoes the saved-data transfer and
        // the giver keeps the skill.
        if (!heirSkills.learnSkill(ModSkills.ONE_FOR_ALL.get().createDefaultInstance(),
                Component.literal("You inherited One for All from " + player.getGameProfile().getName() + ".").withStyle(ChatFormatting.GOLD))) {
            data.rollbackTransfer(player.getUUID(), heir.getUUID());
            send(player, heirName + " can't inherit One for All.", ChatFormatting.RED);
            return false;
        }
        // Each stored id the heir lacks is learned as well; ids that don't parse, aren't
        // registered or are already known are skipped, and the results of these learns are not
        // checked.
        for (String stored : data.storedSkillIds(heir.getUUID())) {
            ResourceLocation id = ResourceLocation.tryParse(stored);
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill != null && heirSkills.getSkill(id).isEmpty()) {
                heirSkills.learnSkill(skill.createDefaultInstance(), Component.literal("One for All's Stockpile passed on " + stored + ".")
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        heirSkills.markDirty();
        // The giver loses the skill only after the heir has it.
        SkillAPI.getSkillsFrom(player).forgetSkill(ModSkills.ONE_FOR_ALL.get().getRegistryName(),
                Component.literal("You passed the torch to " + heirName + ".").withStyle(ChatFormatting.GOLD));
        return true;
    }

    public static void openLegacy(ServerPlayer player) {
        // The list index gives the numbering, so index 0 is shown as "Generation 1"; an empty list
        // means the player holds no lineage.
        List<OneForAllSavedData.Generation> generations = OneForAllSavedData.get(player.getServer()).generations(player.getUUID());
        if (generations.isEmpty()) {
            send(player, "You hold no One for All lineage.", ChatFormatting.RED);
            return;
        }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (int i = 0; i < generations.size(); i++) {
            OneForAllSavedData.Generation generation = generations.get(i);
            // A blank skillId shows "No Stockpile yet"; the empty action makes the entries
            // display-only.
            entries.add(new TensuraListMenu.Entry("Generation " + (i + 1) + ": " + generation.ownerName(),
                    generation.skillId().isBlank() ? "No Stockpile yet" : "Stockpiled " + generation.skillId(), ""));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ONE_FOR_ALL, "Legacy", "The holders of your One for All lineage", entries);
    }

    /** Handles a TensuraListMenu Kind.ONE_FOR_ALL action. */
    public static boolean handleGuiAction(ServerPlayer player, String action) {
        // The action must split into exactly three parts, for example "ofa|stockpile|modid:skill";
        // anything else returns false.
        String[] parts = action.split("\\|");
        if (parts.length != 3 || !parts[0].equals("ofa") || !parts[1].equals("stockpile")) return false;
        ResourceLocation id = ResourceLocation.tryParse(parts[2]);
        // Re-checks at click time that the id parses, isn't blacklisted and is still learned by
        // the player, and that setContribution accepts it; any failure returns false and keeps the
        // menu open.
        if (id == null || OneForAllConfig.isBlacklisted(id) || SkillAPI.getSkillsFrom(player).getSkill(id).isEmpty()
                || !OneForAllSavedData.get(player.getServer()).setContribution(player.getUUID(), id.toString())) return false;
        // The menu is closed only after the contribution is recorded.
        player.closeContainer();
        send(player, "Stockpiled " + id + " into One for All. Every later generation inherits it.", ChatFormatting.GOLD);
        return true;
    }

    /**
     * Unlike NewSkillSupport.send, which uses the action bar, this writes the message to chat.
     */
    private static void send(ServerPlayer player, String message, ChatFormatting color) {
        player.sendSystemMessage(Component.literal(message).withStyle(color));
    }
}
