/*
 * Runs a one-on-one combat trial between a player and a spawned NPC with the "kyrgios" preset,
 * linked to that player by a UUID in the NPC's persistent data. start spawns the NPC and sets it
 * on the student. handleIncomingDamage and interceptTrainingSpiritualDamage clamp damage both ways
 * and block outsiders' hits. tick removes the NPC when the student is dead or an HP or SHP goal is
 * reached, granting the skill on success. An NPC counts as a trial opponent only if it has both
 * the preset id and the stored UUID.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.story.StoryEventDispatcher;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Kyrgios Energy Training (guidebook I.3.12d).
 */
public final class ElectrificationTrainingManager {
    /**
     * Key under which the student's UUID is kept in the NPC's persistent data; student and
     * isKyrgiosOf both read it.
     */
    public static final String STUDENT_TAG = "JeremisKyrgiosStudent";
    /** The trial succeeds when Kyrgios's SHP falls to this. */
    public static final double KYRGIOS_SHP_GOAL = 5_000.0D;
    /** ... or his HP to this. */
    public static final double KYRGIOS_HP_GOAL = 1_000.0D;

    private ElectrificationTrainingManager() {}

    /** True when the trial took the SHP damage, so Electrification deals none of its own. */
    public static boolean interceptTrainingSpiritualDamage(LivingEntity user, LivingEntity target, double amount) {
        // Lowest SHP this hit may leave on the target; SHP already below the floor is never raised
        // by the clamp.
        double floor;
        if (isKyrgiosOf(user, target)) floor = 1.0D; // Kyrgios never kills the student
        else if (isKyrgiosOf(target, user)) floor = KYRGIOS_SHP_GOAL;
        else if (target instanceof NpcIncarnationEntity kyrgios && student(kyrgios) != null) return true; // outsiders' strikes take nothing
        else return false;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // With SHP 6,000, amount 3,000 and floor 5,000: max(min(5,000, 6,000), 3,000) = 5,000.
        // With SHP already 4,000 it stays 4,000. A negative amount counts as zero.
        existence.setSpiritualHealth(Math.max(Math.min(floor, existence.getSpiritualHealth()), existence.getSpiritualHealth() - Math.max(0.0D, amount)));
        // Flags the storage as changed after writing SHP directly.
        existence.markDirty();
        return true;
    }

    /** Kyrgios Rodgraim appears beside the student: 2,000 HP, 10,000 SHP and unmastered Electrification, fighting only them. */
    public static int start(CommandSourceStack source, ServerPlayer student) {
        NpcIncarnationEntity kyrgios = ModEntities.NPC_INCARNATION.get().create(student.level());
        kyrgios.customPresetId("kyrgios");
        kyrgios.setCustomName(Component.literal("Kyrgios Rodgraim"));
        NpcIncarnationData.setStats(kyrgios, 1_000_000.0D, 2_000.0D, 10_000.0D);
        SkillAPI.getSkillsFrom(kyrgios).learnSkill(ModSkills.ELECTRIFICATION.get());
        // Without this UUID, student() returns null and tick never picks the NPC up.
        kyrgios.getPersistentData().putUUID(STUDENT_TAG, student.getUUID());
        // Two blocks along +X from the student, facing the opposite way.
        kyrgios.moveTo(student.getX() + 2.0D, student.getY(), student.getZ(), student.getYRot() + 180.0F, 0.0F);
        kyrgios.setTarget(student);
        student.serverLevel().addFreshEntity(kyrgios);
        student.sendSystemMessage(Component.literal("Kyrgios Rodgraim's Energy Training begins.").withStyle(ChatFormatting.AQUA));
        source.sendSuccess(() -> Component.literal("Started Kyrgios Energy Training for " + student.getGameProfile().getName() + "."), true);
        return 1;
    }

    /** Outsiders can't hit Kyrgios, and Kyrgios stops a fatal blow on his student at one HP, ending the trial. */
    public static void handleIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // A source with no entity, such as fall or fire damage, also differs from the student, so
        // Kyrgios takes none of it either.
        if (victim instanceof NpcIncarnationEntity kyrgios && student(kyrgios) != null && event.getSource().getEntity() != student(kyrgios)) {
            event.setCanceled(true);
        } else if (victim instanceof ServerPlayer player && event.getSource().getEntity() instanceof NpcIncarnationEntity kyrgios
                && isKyrgiosOf(kyrgios, player) && event.getAmount() >= player.getHealth()) {
            // Health 6 and incoming 10 gives 5, leaving the player on 1; a player already below 1
            // HP takes 0.
            event.setAmount(Math.max(0.0F, player.getHealth() - 1.0F));
            // The NPC is removed before the story event fires, so the trial ends whatever complete
            // does.
            kyrgios.discard();
            player.sendSystemMessage(Component.literal("Kyrgios stops his blow and leaves you standing.").withStyle(ChatFormatting.GRAY));
            StoryEventDispatcher.complete(player, "beaten_by_a_dwarf");
        }
    }

    /** The trial is passed when Kyrgios falls to 1,000 HP or 5,000 SHP: he leaves and Electrification becomes permanent. */
    public static void tick(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            // The box spans ±3.0E7 horizontally and ±2,048 vertically, covering the whole level.
            // NPCs whose student is offline fail the filter and stay until the student returns.
            for (NpcIncarnationEntity kyrgios : level.getEntitiesOfClass(NpcIncarnationEntity.class, everywhere(), npc -> student(npc) != null)) {
                LivingEntity student = student(kyrgios);
                // A dead student ends the trial without any reward.
                if (!(student instanceof ServerPlayer player) || !player.isAlive()) {
                    kyrgios.discard();
                } else if (kyrgios.getHealth() <= KYRGIOS_HP_GOAL || TensuraStorages.getExistenceFrom(kyrgios).getSpiritualHealth() <= KYRGIOS_SHP_GOAL) {
                    kyrgios.discard();
                    grantElectrification(player);
                }
            }
        }
    }

    private static void grantElectrification(ServerPlayer player) {
        // An instance may already exist, for example from the reader skill, so it is reused rather
        // than learned again.
        ManasSkillInstance learned = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ELECTRIFICATION.get()).orElse(null);
        if (learned == null) SkillAPI.getSkillsFrom(player).learnSkill(ModSkills.ELECTRIFICATION.get());
        else {
            // Clears the removal time and the reader tag so the existing instance is kept for
            // good.
            learned.setRemoveTime(-1);
            learned.getOrCreateTag().remove(ReaderSkill.TAG_READER_ELECTRIFICATION);
        }
        player.sendSystemMessage(Component.literal("Kyrgios acknowledges your lightning: Electrification is yours for good.").withStyle(ChatFormatting.GOLD));
    }

    private static net.minecraft.world.phys.AABB everywhere() {
        return new net.minecraft.world.phys.AABB(-3.0E7D, -2048.0D, -3.0E7D, 3.0E7D, 2048.0D, 3.0E7D);
    }

    private static LivingEntity student(NpcIncarnationEntity kyrgios) {
        // getServer is null off the server side, and getPlayer finds only online players, so both
        // cases yield null.
        if (!"kyrgios".equals(kyrgios.customPresetId()) || !kyrgios.getPersistentData().hasUUID(STUDENT_TAG) || kyrgios.getServer() == null) return null;
        return kyrgios.getServer().getPlayerList().getPlayer(kyrgios.getPersistentData().getUUID(STUDENT_TAG));
    }

    private static boolean isKyrgiosOf(LivingEntity kyrgios, LivingEntity student) {
        // Unlike student(), this compares UUIDs directly, so it works even when the student is
        // offline.
        if (!(kyrgios instanceof NpcIncarnationEntity npc) || !"kyrgios".equals(npc.customPresetId())) return false;
        CompoundTag data = npc.getPersistentData();
        return data.hasUUID(STUDENT_TAG) && data.getUUID(STUDENT_TAG).equals(student.getUUID());
    }
}
