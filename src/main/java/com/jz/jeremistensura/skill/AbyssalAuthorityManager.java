package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Server state behind Ocean Memory and Hadal: Abyssal Grasp, Absolute Stillness, Ocean's Burden subordinates
 * and the residual passive.
 */
public final class AbyssalAuthorityManager {
    /** Player data: the UUIDs of the Ocean's Burden subordinates. */
    private static final String SUBORDINATES = "JeremisOceanSubordinates";
    /** A subordinate's data: the UUID of its master. */
    private static final String MASTER = "JeremisOceanMaster";
    private static final double GRASP_RADIUS = 5.0D;
    private static final Map<UUID, Stillness> STILL = new HashMap<>();
    private static final Map<UUID, UUID> GRASPS = new HashMap<>();

    private record Stillness(long untilTick, Vec3 position) {}

    private AbyssalAuthorityManager() {}

    public static void init() {
    }

    /** Ocean Memory's residue: the user never drowns, swims faster, and its subordinates won't turn on it. */
    public static void applyResidualPassive(LivingEntity entity, boolean ultimate) {
        if (entity.tickCount % 20 != 0) return;
        entity.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, true, false, false));
        if (entity.isInWater()) entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, ultimate ? 1 : 0, true, false, false));
        if (!(entity instanceof ServerPlayer player)) return;
        for (UUID id : subordinates(player)) {
            if (subordinate(player, id) instanceof Mob mob && mob.getTarget() == player) mob.setTarget(null);
        }
    }

    /** Ocean Memory is gone: its water breathing ends (subordinates stay linked, for Hadal). */
    public static void clearResidualPassive(LivingEntity entity) {
        entity.removeEffect(MobEffects.WATER_BREATHING);
    }

    /** True while the entity is in Absolute Stillness: damage is zeroed and effects are blocked. */
    public static boolean isAbsoluteStill(LivingEntity entity) {
        Stillness still = STILL.get(entity.getUUID());
        return still != null && still.untilTick() >= entity.level().getGameTime();
    }

    public static boolean hasHadal(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.HADAL_LORD_OF_THE_ABYSS.get()).isPresent();
    }

    /** A copy of the debuff with a shorter duration: the factor is the part taken off. */
    public static MobEffectInstance shortenDebuff(MobEffectInstance effect, double factor) {
        if (effect.isInfiniteDuration()) return effect;
        return new MobEffectInstance(effect.getEffect(), Math.max(1, (int) (effect.getDuration() * (1.0D - factor))),
                effect.getAmplifier(), effect.isAmbient(), effect.isVisible(), effect.showIcon());
    }

    /** Ends the grasp; the target may be null. */
    public static void releaseGrasp(ServerPlayer player, LivingEntity target) {
        if (GRASPS.remove(player.getUUID()) == null) return;
        if (target != null) {
            target.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            target.removeEffect(MobEffects.WEAKNESS);
        }
        OceanMemorySkill.send(player, "Abyssal Grasp released.", ChatFormatting.GRAY);
    }

    public static void clearAbsoluteStill(ServerPlayer player) {
        STILL.remove(player.getUUID());
    }

    /** The target for Abyssal Grasp, or null: the nearest living, non-allied entity inside its ring. */
    public static LivingEntity chooseGraspTarget(ServerPlayer player) {
        return NewSkillSupport.enemies(player, GRASP_RADIUS).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    /** Deducts the MP; false when the player has too little. */
    public static boolean consumeMagicules(ServerPlayer player, double amount) {
        return NewSkillSupport.consumeMagicules(player, amount);
    }

    public static void beginGrasp(ServerPlayer player, LivingEntity target, int maxSeconds, boolean ultimate) {
        GRASPS.put(player.getUUID(), target.getUUID());
        refreshGrasp(player, target, 4, ultimate);
        OceanMemorySkill.send(player, "Abyssal Grasp seized " + target.getName().getString() + " (up to " + maxSeconds + "s).",
                ChatFormatting.DARK_AQUA);
    }

    /** The grasped target can't move and its strength fails for the next ticks; Hadal's grasp drowns it too. */
    public static void refreshGrasp(ServerPlayer player, LivingEntity target, int ticks, boolean ultimate) {
        if (!target.getUUID().equals(GRASPS.get(player.getUUID()))) return;
        target.setDeltaMovement(Vec3.ZERO);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 9, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, ultimate ? 2 : 1, false, false, true));
        if (target instanceof Mob mob) mob.setTarget(null);
        if (ultimate) target.setAirSupply(Math.max(0, target.getAirSupply() - 5));
    }

    public static boolean removeSubordinate(ServerPlayer player, UUID subordinate) {
        List<UUID> list = subordinates(player);
        if (!list.remove(subordinate)) return false;
        saveSubordinates(player, list);
        LivingEntity entity = subordinate(player, subordinate);
        if (entity != null) entity.getPersistentData().remove(MASTER);
        return true;
    }

    /** Links the entity as a subordinate; false when it is already linked (to anyone) or the player has max of them. */
    public static boolean addSubordinate(ServerPlayer player, LivingEntity subordinate, int max) {
        List<UUID> list = subordinates(player);
        if (list.size() >= max || subordinate instanceof ServerPlayer || subordinate.getPersistentData().hasUUID(MASTER)) return false;
        list.add(subordinate.getUUID());
        saveSubordinates(player, list);
        subordinate.getPersistentData().putUUID(MASTER, player.getUUID());
        if (subordinate instanceof Mob mob) {
            mob.setTarget(null);
            mob.setPersistenceRequired();
        }
        return true;
    }

    /** The Ocean's Burden subordinates of the player, in the order they were linked. */
    public static List<UUID> subordinates(ServerPlayer player) {
        List<UUID> out = new ArrayList<>();
        ListTag list = player.getPersistentData().getList(SUBORDINATES, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) out.add(UUID.fromString(list.getString(i)));
        return out;
    }

    /** The loaded subordinate with this UUID, or null. */
    public static LivingEntity subordinate(ServerPlayer player, UUID id) {
        return OceanMemorySkill.targetById(player, id);
    }

    /** Keeps the first position of a stillness that is renewed; a new one starts here. */
    public static void setAbsoluteStill(ServerPlayer player, long untilTick, Vec3 position) {
        Stillness current = STILL.get(player.getUUID());
        boolean renewed = current != null && current.untilTick() >= player.level().getGameTime() - 1L;
        STILL.put(player.getUUID(), new Stillness(untilTick, renewed ? current.position() : position));
    }

    /** Pins the player to the position of its stillness. */
    public static void enforceAbsoluteStill(ServerPlayer player) {
        Stillness still = STILL.get(player.getUUID());
        if (still == null) return;
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        if (player.position().distanceToSqr(still.position()) > 1.0E-4D) {
            player.teleportTo(still.position().x, still.position().y, still.position().z);
        }
    }

    private static void saveSubordinates(ServerPlayer player, List<UUID> list) {
        ListTag tag = new ListTag();
        for (UUID id : list) tag.add(StringTag.valueOf(id.toString()));
        player.getPersistentData().put(SUBORDINATES, tag);
    }
}
