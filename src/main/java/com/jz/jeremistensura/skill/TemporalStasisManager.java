/*
 * Runs server-side time stops: each caster owns one zone that follows it, and every tick the zone
 * freezes living entities and projectiles inside its box until its end tick, the caster dies or
 * the skill is disabled. State lives in static maps keyed by UUID, and each frozen record keeps
 * the set of zone sources holding it, so it is released only when that set empties. tick must run
 * each server tick; it resets on a new server instance, then processes zones, then re-pins frozen
 * entities and projectiles. Damage taken while frozen is queued and dealt in one hit on release,
 * and authority tiers plus EP comparisons decide who resists.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TemporalStasisManager {
    /**
     * Frozen living entities by entity UUID; entries can briefly hold sources of zones that have
     * ended, which removeInactiveZoneSources prunes.
     */
    private static final Map<UUID, FrozenLiving> FROZEN_LIVING = new HashMap<>();
    private static final Map<UUID, FrozenProjectile> FROZEN_PROJECTILES = new HashMap<>();
    /**
     * Keyed by the caster's UUID, so a caster has at most one zone and begin replaces any earlier
     * one.
     */
    private static final Map<UUID, TimeStopZone> ACTIVE_ZONES = new HashMap<>();
    /**
     * UUIDs whose queued damage releaseLiving is applying right now; queueDamageIfFrozen and
     * interceptDeathWhileFrozen return false for them, so that hit is not queued again.
     */
    private static final Set<UUID> RELEASING_DAMAGE = new HashSet<>();
    /**
     * Overworld game time of the last processed tick; Long.MIN_VALUE means none yet, so the next
     * call always runs.
     */
    private static long lastServerTick = Long.MIN_VALUE;
    /**
     * A different server passed to tick clears all four maps, so state never carries over between
     * server instances.
     */
    private static MinecraftServer activeServer;

    private TemporalStasisManager() {
    }

    /**
     * Same as the full overload with no start or resume sound.
     */
    public static void begin(LivingEntity source, double radius, int durationTicks, int authorityTier) {
        begin(source, radius, durationTicks, authorityTier, null, null);
    }

    /**
     * Does nothing unless the tier's skill is enabled, the source is on a server level and the
     * duration is positive. The radius is clamped to at least 1, and the end is absolute game
     * time, e.g. time 1000 with 100 ticks ends at 1100.
     */
    public static void begin(
            LivingEntity source,
            double radius,
            int durationTicks,
            int authorityTier,
            SoundEvent startSound,
            SoundEvent resumeSound
    ) {
        if (!authorityEnabled(authorityTier) || !(source.level() instanceof ServerLevel level) || durationTicks <= 0) {
            return;
        }
        if (authorityTier > 1) {
            // The caster's own acceleration up to one tier below this stop is cancelled first.
            TemporalAuthorityHelper.cancelAccelerationUpTo(source, authorityTier - 1);
        }
        // The old zone is removed from the map before finishZone, so its pruning treats it as
        // ended and frees entities that only it held; no resume sound plays on replacement.
        TimeStopZone old = ACTIVE_ZONES.remove(source.getUUID());
        if (old != null) {
            finishZone(level.getServer(), old, false);
        }
        long endTick = level.getGameTime() + durationTicks;
        TimeStopZone zone = new TimeStopZone(
                source.getUUID(),
                level.dimension(),
                source.position(),
                Math.max(1.0, radius),
                endTick,
                authorityTier,
                resumeSound
        );
        ACTIVE_ZONES.put(source.getUUID(), zone);
        playZoneSound(level, zone.center, zone.radius, startSound);
        // Freezes targets at once instead of waiting for the next tick.
        processZone(level.getServer(), zone, level.getGameTime());
    }

    public static boolean hasActiveZone(LivingEntity source) {
        return source != null && ACTIVE_ZONES.containsKey(source.getUUID());
    }

    public static boolean isFrozen(Entity entity) {
        return entity != null && FROZEN_LIVING.containsKey(entity.getUUID());
    }

    /**
     * A true result means the amount was added to the target's queue; it is false for null
     * targets, non-positive amounts, unfrozen targets and targets whose delayed hit is being
     * applied. The latest non-null source is kept for the release hit.
     */
    public static boolean queueDamageIfFrozen(LivingEntity target, DamageSource source, float amount) {
        if (target == null || amount <= 0.0F || RELEASING_DAMAGE.contains(target.getUUID())) {
            return false;
        }
        FrozenLiving frozen = FROZEN_LIVING.get(target.getUUID());
        if (frozen == null) {
            return false;
        }
        frozen.queuedDamage += amount;
        if (source != null) {
            frozen.lastDamageSource = source;
        }
        return true;
    }

    /**
     * Keeps a frozen target alive: the queue is raised to at least the locked health, e.g. locked
     * 12 and queued 5 becomes 12, so the release hit still carries lethal weight, while health
     * goes back to the locked value (at least 1) and deathTime resets.
     */
    public static boolean interceptDeathWhileFrozen(LivingEntity target, DamageSource source) {
        FrozenLiving frozen = target == null ? null : FROZEN_LIVING.get(target.getUUID());
        if (frozen == null || RELEASING_DAMAGE.contains(target.getUUID())) {
            return false;
        }
        frozen.queuedDamage = Math.max(frozen.queuedDamage, frozen.lockedHealth);
        if (source != null) {
            frozen.lastDamageSource = source;
        }
        target.setHealth(Math.max(1.0F, frozen.lockedHealth));
        target.deathTime = 0;
        return true;
    }

    /**
     * Candidates are zones already holding the entity plus other casters' zones whose radius
     * sphere contains it. Each candidate it can resist marks it resistant and is dropped from its
     * record; a record left with no sources is released, otherwise its end tick is recomputed.
     * Returns whether any zone was resisted.
     */
    public static boolean resistTimeStops(LivingEntity entity, int authorityTier) {
        if (entity == null || authorityTier <= 0 || !(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        FrozenLiving frozen = FROZEN_LIVING.get(entity.getUUID());
        Set<UUID> candidates = new HashSet<>();
        if (frozen != null) {
            candidates.addAll(frozen.zoneSources);
        }
        for (TimeStopZone zone : ACTIVE_ZONES.values()) {
            if (zone.dimension.equals(level.dimension())
                    && !zone.source.equals(entity.getUUID())
                    && zone.center.distanceToSqr(entity.position()) <= zone.radius * zone.radius) {
                candidates.add(zone.source);
            }
        }
        boolean resistedAny = false;
        for (UUID sourceId : candidates) {
            TimeStopZone zone = ACTIVE_ZONES.get(sourceId);
            if (zone != null && canResist(entity, zone, authorityTier, level.getServer())) {
                zone.resistant.add(entity.getUUID());
                resistedAny = true;
                if (frozen != null) {
                    frozen.zoneSources.remove(sourceId);
                }
            }
        }
        if (frozen != null) {
            removeInactiveZoneSources(frozen);
            if (frozen.zoneSources.isEmpty()) {
                releaseLiving(level.getServer(), entity.getUUID());
            } else {
                refreshEndTick(frozen);
            }
        } else {
            // An unfrozen entity may still show the visual from a zone it just resisted.
            clearVisualIfUnused(level.getServer(), entity.getUUID());
        }
        return resistedAny;
    }

    /**
     * Highest tier among zones holding the entity and zones covering it that it neither owns nor
     * resists; 0 when none apply.
     */
    public static int highestAffectingTier(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        int highest = 0;
        FrozenLiving frozen = FROZEN_LIVING.get(entity.getUUID());
        if (frozen != null) {
            for (UUID sourceId : frozen.zoneSources) {
                TimeStopZone zone = ACTIVE_ZONES.get(sourceId);
                if (zone != null) {
                    highest = Math.max(highest, zone.authorityTier);
                }
            }
        }
        if (entity.level() instanceof ServerLevel level) {
            for (TimeStopZone zone : ACTIVE_ZONES.values()) {
                if (zone.dimension.equals(level.dimension())
                        && !zone.resistant.contains(entity.getUUID())
                        && !zone.source.equals(entity.getUUID())
                        && zone.center.distanceToSqr(entity.position()) <= zone.radius * zone.radius) {
                    highest = Math.max(highest, zone.authorityTier);
                }
            }
        }
        return highest;
    }

    /**
     * Ends every zone in the source's dimension whose center lies within radius of the source, the
     * source's own zone included, with the resume sound.
     */
    public static void releaseInRadius(LivingEntity source, double radius) {
        if (!(source.level() instanceof ServerLevel level)) {
            return;
        }
        double radiusSqr = radius * radius;
        // Ids are collected first so ACTIVE_ZONES is not changed while being iterated.
        ArrayList<UUID> zones = new ArrayList<>();
        for (TimeStopZone zone : ACTIVE_ZONES.values()) {
            if (zone.dimension.equals(level.dimension()) && zone.center.distanceToSqr(source.position()) <= radiusSqr) {
                zones.add(zone.source);
            }
        }
        for (UUID id : zones) {
            TimeStopZone zone = ACTIVE_ZONES.remove(id);
            if (zone != null) {
                finishZone(level.getServer(), zone, true);
            }
        }
    }

    /**
     * Ends only this source's zone; playResume chooses whether the resume sound plays.
     */
    public static void endForSource(LivingEntity source, boolean playResume) {
        if (source == null || !(source.level() instanceof ServerLevel level)) {
            return;
        }
        TimeStopZone zone = ACTIVE_ZONES.remove(source.getUUID());
        if (zone != null) {
            finishZone(level.getServer(), zone, playResume);
        }
    }

    /**
     * Expected once per server tick; calls repeated within the same overworld game time return
     * early, so the work runs at most once per game tick.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || server.overworld() == null) {
            return;
        }
        if (activeServer != server) {
            FROZEN_LIVING.clear();
            FROZEN_PROJECTILES.clear();
            ACTIVE_ZONES.clear();
            RELEASING_DAMAGE.clear();
            activeServer = server;
            lastServerTick = Long.MIN_VALUE;
        }
        // With custom skills off, each zone is removed before finishZone so it counts as ended,
        // frozen targets are released, and frozen records are not ticked.
        if (!FeatureConfig.customSkillsEnabled()) {
            for (TimeStopZone zone : new ArrayList<>(ACTIVE_ZONES.values())) {
                ACTIVE_ZONES.remove(zone.source);
                finishZone(server, zone, false);
            }
            ACTIVE_ZONES.clear();
            return;
        }
        long serverTick = server.overworld().getGameTime();
        if (serverTick == lastServerTick) {
            return;
        }
        lastServerTick = serverTick;
        // Zones go first so zones that end now are already gone when tickLiving and
        // tickProjectiles prune their sources.
        tickZones(server, serverTick);
        tickLiving(server);
        tickProjectiles(server);
    }

    /**
     * A zone ends when its end tick is reached, its tier is disabled, or its caster is unloaded,
     * not living or dead; it is removed through the iterator before finishZone, which never
     * changes ACTIVE_ZONES.
     */
    private static void tickZones(MinecraftServer server, long now) {
        Iterator<Map.Entry<UUID, TimeStopZone>> iterator = ACTIVE_ZONES.entrySet().iterator();
        while (iterator.hasNext()) {
            TimeStopZone zone = iterator.next().getValue();
            ServerLevel level = server.getLevel(zone.dimension);
            Entity sourceEntity = level == null ? null : level.getEntity(zone.source);
            if (zone.endTick <= now
                    || !authorityEnabled(zone.authorityTier)
                    || !(sourceEntity instanceof LivingEntity source)
                    || !source.isAlive()) {
                iterator.remove();
                finishZone(server, zone, true);
                continue;
            }
            // The center follows the caster, while frozen targets stay at the positions stored
            // when first frozen.
            zone.center = source.position();
            processZone(server, zone, now);
        }
    }

    /**
     * Each of the three tier constants maps to its own skill; any other tier counts only when it
     * is 4 or more and the dawn skill is enabled, so tiers not covered below that are off.
     */
    private static boolean authorityEnabled(int authorityTier) {
        if (!FeatureConfig.customSkillsEnabled()) {
            return false;
        }
        return switch (authorityTier) {
            case TemporalAuthorityHelper.TIER_UNIQUE -> FeatureConfig.skillEnabled(ModSkills.THE_WORLD.get());
            case TemporalAuthorityHelper.TIER_ULTIMATE -> FeatureConfig.skillEnabled(ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get());
            case TemporalAuthorityHelper.TIER_KING -> FeatureConfig.skillEnabled(ModSkills.THE_WORLD_OVER_HEAVEN.get());
            default -> authorityTier >= 4 && FeatureConfig.skillEnabled(ModSkills.DAWN_OF_CREATION.get());
        };
    }

    /**
     * Remaining visual time is end minus now plus 5, clamped to at least 2, e.g. end 1100 at 1000
     * gives 105. The search box is a cube reaching radius on each axis, so its corners extend past
     * the sphere the distance checks elsewhere use.
     */
    private static void processZone(MinecraftServer server, TimeStopZone zone, long now) {
        ServerLevel level = server.getLevel(zone.dimension);
        if (level == null) {
            return;
        }
        Entity sourceEntity = level.getEntity(zone.source);
        if (!(sourceEntity instanceof LivingEntity source)) {
            return;
        }
        int remaining = (int) Math.max(2L, Math.min(Integer.MAX_VALUE, zone.endTick - now + 5L));
        if (source instanceof ServerPlayer sourcePlayer) {
            applyVisual(sourcePlayer, remaining, zone);
        }
        AABB area = new AABB(zone.center, zone.center).inflate(zone.radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity.isAlive() && entity != source)) {
            // Resistant targets are skipped, so shouldFreeze's messages reach a target at most
            // once per zone.
            if (zone.resistant.contains(target.getUUID()) || !shouldFreeze(source, target, zone)) {
                continue;
            }
            freezeLiving(target, zone);
        }
        // Projectiles, the caster's own included, are frozen with no tier check.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, area, Entity::isAlive)) {
            freezeProjectile(projectile, zone);
        }
    }

    /**
     * Checks run in order: a dawn-authorized target escapes tier 4 and above; a target without
     * acceleration is frozen; a higher zone tier cancels the acceleration and freezes; a lower one
     * makes the target resistant and also lets it resist other zones at its acceleration tier.
     * Equal tiers freeze only when the caster's EP is at least 1.1 times the target's, e.g. target
     * 100 needs 110.
     */
    private static boolean shouldFreeze(LivingEntity source, LivingEntity target, TimeStopZone zone) {
        if (zone.authorityTier >= 4 && DawnOfCreationManager.isAuthorized(target)) {
            return false;
        }
        int accelerationTier = TemporalAuthorityHelper.activeAccelerationTier(target);
        if (accelerationTier <= 0) {
            return true;
        }
        if (zone.authorityTier > accelerationTier) {
            // The message is sent only when the cancel call reports it cancelled something.
            if (TemporalAuthorityHelper.cancelAccelerationUpTo(target, accelerationTier)) {
                TemporalAuthorityHelper.sendChat(target, "A superior Time Stop cancelled your acceleration.", ChatFormatting.RED);
            }
            return true;
        }
        if (zone.authorityTier < accelerationTier) {
            zone.resistant.add(target.getUUID());
            resistTimeStops(target, accelerationTier);
            TemporalAuthorityHelper.sendChat(target, "Your acceleration resisted the Time Stop.", ChatFormatting.AQUA);
            return false;
        }
        double sourceEp = TemporalAuthorityHelper.ep(source);
        double targetEp = TemporalAuthorityHelper.ep(target);
        if (sourceEp >= targetEp * 1.1) {
            TemporalAuthorityHelper.cancelAccelerationUpTo(target, accelerationTier);
            return true;
        }
        zone.resistant.add(target.getUUID());
        TemporalAuthorityHelper.sendChat(target, "Equal Temporal Authorities cancelled the Time Stop around you.", ChatFormatting.LIGHT_PURPLE);
        return false;
    }

    /**
     * Strictly higher tiers resist and lower ones never do. Equal tiers need the entity's EP at
     * least 1.1 times the caster's, and a caster that is not loaded or not living cannot hold it.
     */
    private static boolean canResist(LivingEntity entity, TimeStopZone zone, int authorityTier, MinecraftServer server) {
        if (authorityTier > zone.authorityTier) {
            return true;
        }
        if (authorityTier < zone.authorityTier) {
            return false;
        }
        ServerLevel level = server.getLevel(zone.dimension);
        Entity source = level == null ? null : level.getEntity(zone.source);
        if (source instanceof LivingEntity livingSource) {
            return TemporalAuthorityHelper.ep(entity) >= TemporalAuthorityHelper.ep(livingSource) * 1.1;
        }
        return true;
    }

    /**
     * Releases are gathered and done after the loop because releaseLiving removes entries from
     * FROZEN_LIVING. An entity that is unloaded or dead is released too.
     */
    private static void tickLiving(MinecraftServer server) {
        ArrayList<UUID> release = new ArrayList<>();
        for (Map.Entry<UUID, FrozenLiving> entry : FROZEN_LIVING.entrySet()) {
            UUID id = entry.getKey();
            FrozenLiving frozen = entry.getValue();
            removeInactiveZoneSources(frozen);
            if (frozen.zoneSources.isEmpty()) {
                release.add(id);
                continue;
            }
            refreshEndTick(frozen);
            ServerLevel level = server.getLevel(frozen.dimension);
            Entity found = level == null ? null : level.getEntity(id);
            if (!(found instanceof LivingEntity living) || !living.isAlive()) {
                release.add(id);
                continue;
            }
            // Any health lost below the lock is queued and restored, e.g. locked 15 at 11 queues 4
            // and sets 15; healing above the lock is cut back down.
            if (living.getHealth() < frozen.lockedHealth) {
                frozen.queuedDamage += frozen.lockedHealth - living.getHealth();
                living.setHealth(Math.max(1.0F, frozen.lockedHealth));
            } else if (living.getHealth() > frozen.lockedHealth) {
                living.setHealth(frozen.lockedHealth);
            }
            enforceLivingLock(living, frozen);
        }
        for (UUID id : release) {
            releaseLiving(server, id);
        }
    }

    /**
     * Pins each projectile at its stored position with no velocity or gravity; those whose zones
     * have all ended, or that are gone, are released after the loop.
     */
    private static void tickProjectiles(MinecraftServer server) {
        ArrayList<UUID> release = new ArrayList<>();
        for (Map.Entry<UUID, FrozenProjectile> entry : FROZEN_PROJECTILES.entrySet()) {
            UUID id = entry.getKey();
            FrozenProjectile frozen = entry.getValue();
            frozen.zoneSources.removeIf(source -> !ACTIVE_ZONES.containsKey(source));
            if (frozen.zoneSources.isEmpty()) {
                release.add(id);
                continue;
            }
            ServerLevel level = server.getLevel(frozen.dimension);
            Entity found = level == null ? null : level.getEntity(id);
            if (!(found instanceof Projectile projectile) || !projectile.isAlive()) {
                release.add(id);
                continue;
            }
            projectile.setPos(frozen.position.x, frozen.position.y, frozen.position.z);
            projectile.setDeltaMovement(Vec3.ZERO);
            projectile.setNoGravity(true);
            projectile.hurtMarked = true;
        }
        for (UUID id : release) {
            releaseProjectile(server, id);
        }
    }

    /**
     * The first freeze stores position, gravity, AI flag and health (at least 1); later zones only
     * add their source, so release restores the state from before any freeze.
     */
    private static void freezeLiving(LivingEntity living, TimeStopZone zone) {
        FrozenLiving frozen = FROZEN_LIVING.get(living.getUUID());
        if (frozen == null) {
            boolean hadNoAi = living instanceof Mob mob && mob.isNoAi();
            frozen = new FrozenLiving(living.getUUID(), living.level().dimension(), living.position(), living.isNoGravity(),
                    hadNoAi, Math.max(1.0F, living.getHealth()));
            FROZEN_LIVING.put(living.getUUID(), frozen);
        }
        frozen.zoneSources.add(zone.source);
        // Overlapping zones keep the latest end tick.
        frozen.endTick = Math.max(frozen.endTick, zone.endTick);
        enforceLivingLock(living, frozen);
        if (living instanceof ServerPlayer player) {
            int remaining = (int) Math.max(2L, Math.min(Integer.MAX_VALUE, frozen.endTick - living.level().getGameTime() + 5L));
            applyVisual(player, remaining, zone);
        }
    }

    /**
     * Reapplied every tick because movement, AI and input can change between ticks. Only drift
     * beyond 0.001 blocks (squared 1.0E-6) causes a teleport, which avoids a teleport every tick.
     */
    private static void enforceLivingLock(LivingEntity living, FrozenLiving frozen) {
        if (living instanceof Mob mob) {
            mob.setNoAi(true);
            mob.getNavigation().stop();
        }
        living.setNoGravity(true);
        living.fallDistance = 0.0F;
        living.xxa = 0.0F;
        living.yya = 0.0F;
        living.zza = 0.0F;
        living.setSprinting(false);
        living.setDeltaMovement(Vec3.ZERO);
        if (living.position().distanceToSqr(frozen.position) > 1.0E-6) {
            living.teleportTo(frozen.position.x, frozen.position.y, frozen.position.z);
        }
        // Flags the movement change for syncing to clients.
        living.hurtMarked = true;
        if (living instanceof ServerPlayer player) {
            int remaining = (int) Math.max(2L, Math.min(Integer.MAX_VALUE, frozen.endTick - living.level().getGameTime() + 5L));
            // Refreshing the hidden effect keeps a frozen player's visual running until the lock
            // ends.
            player.addEffect(new MobEffectInstance(ModEffects.TIME_STOP_VISUAL, remaining, 0, false, false, false));
        }
    }

    /**
     * The first freeze stores position, velocity and gravity so release can resume the same
     * flight; the position itself is pinned each tick by tickProjectiles.
     */
    private static void freezeProjectile(Projectile projectile, TimeStopZone zone) {
        FrozenProjectile frozen = FROZEN_PROJECTILES.get(projectile.getUUID());
        if (frozen == null) {
            frozen = new FrozenProjectile(projectile.getUUID(), projectile.level().dimension(), projectile.position(),
                    projectile.getDeltaMovement(), projectile.isNoGravity());
            FROZEN_PROJECTILES.put(projectile.getUUID(), frozen);
        }
        frozen.zoneSources.add(zone.source);
        projectile.setDeltaMovement(Vec3.ZERO);
        projectile.setNoGravity(true);
        projectile.hurtMarked = true;
    }

    /**
     * Expects the zone already removed from ACTIVE_ZONES. The resume sound reaches nearby players
     * and every viewer, even in another dimension. Living records lose this source and are
     * released or get a new end tick; all projectile records are pruned of ended sources.
     */
    private static void finishZone(MinecraftServer server, TimeStopZone zone, boolean playResumeSound) {
        ServerLevel level = server.getLevel(zone.dimension);
        if (playResumeSound && level != null) {
            playZoneSound(level, zone.center, zone.radius, zone.resumeSound, zone.viewers);
        }

        ArrayList<UUID> releaseLiving = new ArrayList<>();
        for (Map.Entry<UUID, FrozenLiving> entry : FROZEN_LIVING.entrySet()) {
            FrozenLiving frozen = entry.getValue();
            // Living records this zone never held are left alone.
            if (!frozen.zoneSources.remove(zone.source)) {
                continue;
            }
            removeInactiveZoneSources(frozen);
            if (frozen.zoneSources.isEmpty()) {
                releaseLiving.add(entry.getKey());
            } else {
                refreshEndTick(frozen);
            }
        }
        for (UUID id : releaseLiving) {
            releaseLiving(server, id);
        }

        ArrayList<UUID> releaseProjectiles = new ArrayList<>();
        for (Map.Entry<UUID, FrozenProjectile> entry : FROZEN_PROJECTILES.entrySet()) {
            FrozenProjectile frozen = entry.getValue();
            frozen.zoneSources.remove(zone.source);
            frozen.zoneSources.removeIf(source -> !ACTIVE_ZONES.containsKey(source));
            if (frozen.zoneSources.isEmpty()) {
                releaseProjectiles.add(entry.getKey());
            }
        }
        for (UUID id : releaseProjectiles) {
            releaseProjectile(server, id);
        }

        // Viewers keep the visual only if another frozen state or zone still needs it.
        for (UUID viewer : zone.viewers) {
            clearVisualIfUnused(server, viewer);
        }
    }

    /**
     * The record is removed first; if the entity is not loaded nothing is restored and its queued
     * damage is dropped. Otherwise AI and gravity are restored, motion is stopped, and queued
     * damage lands as one hit.
     */
    private static void releaseLiving(MinecraftServer server, UUID id) {
        FrozenLiving frozen = FROZEN_LIVING.remove(id);
        if (frozen == null) {
            return;
        }
        ServerLevel level = server.getLevel(frozen.dimension);
        Entity found = level == null ? null : level.getEntity(id);
        if (!(found instanceof LivingEntity living)) {
            return;
        }
        if (living instanceof Mob mob) {
            mob.setNoAi(frozen.hadNoAi);
        }
        living.setNoGravity(frozen.hadNoGravity);
        living.setDeltaMovement(Vec3.ZERO);
        living.hurtMarked = true;
        if (living instanceof ServerPlayer player) {
            clearVisualIfUnused(server, player.getUUID());
        }
        float delayedDamage = Math.max(0.0F, frozen.queuedDamage);
        if (delayedDamage > 0.0F && living.isAlive()) {
            // Uses the last source seen while frozen, else generic damage.
            DamageSource source = frozen.lastDamageSource != null ? frozen.lastDamageSource : living.damageSources().generic();
            RELEASING_DAMAGE.add(id);
            try {
                // Invulnerability frames are cleared so the delayed hit is not absorbed; the
                // finally block clears the guard even if hurt throws.
                living.invulnerableTime = 0;
                living.hurt(source, delayedDamage);
            } finally {
                RELEASING_DAMAGE.remove(id);
            }
        }
    }

    /**
     * The projectile returns to its frozen position with its stored velocity and gravity, so it
     * continues the flight it had when stopped.
     */
    private static void releaseProjectile(MinecraftServer server, UUID id) {
        FrozenProjectile frozen = FROZEN_PROJECTILES.remove(id);
        if (frozen == null) {
            return;
        }
        ServerLevel level = server.getLevel(frozen.dimension);
        Entity found = level == null ? null : level.getEntity(id);
        if (!(found instanceof Projectile projectile) || !projectile.isAlive()) {
            return;
        }
        projectile.setPos(frozen.position.x, frozen.position.y, frozen.position.z);
        projectile.setNoGravity(frozen.hadNoGravity);
        projectile.setDeltaMovement(frozen.velocity);
        projectile.hurtMarked = true;
    }

    private static void removeInactiveZoneSources(FrozenLiving frozen) {
        frozen.zoneSources.removeIf(source -> !ACTIVE_ZONES.containsKey(source));
    }

    /**
     * Latest end tick among active sources, or 0 when none remain.
     */
    private static void refreshEndTick(FrozenLiving frozen) {
        long latest = 0L;
        for (UUID source : frozen.zoneSources) {
            TimeStopZone zone = ACTIVE_ZONES.get(source);
            if (zone != null) {
                latest = Math.max(latest, zone.endTick);
            }
        }
        frozen.endTick = latest;
    }

    /**
     * Records the player as a viewer so the resume sound reaches them and their visual can be
     * cleared.
     */
    private static void applyVisual(ServerPlayer player, int duration, TimeStopZone zone) {
        player.addEffect(new MobEffectInstance(ModEffects.TIME_STOP_VISUAL, Math.max(2, duration), 0, false, false, false));
        zone.viewers.add(player.getUUID());
    }

    /**
     * The effect stays while the player is frozen, owns any zone, or views any active zone without
     * resisting it; offline players are skipped.
     */
    private static void clearVisualIfUnused(MinecraftServer server, UUID playerId) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            return;
        }
        if (FROZEN_LIVING.containsKey(playerId)) {
            return;
        }
        for (TimeStopZone active : ACTIVE_ZONES.values()) {
            if (active.source.equals(playerId)) {
                return;
            }
            if (active.viewers.contains(playerId) && !active.resistant.contains(playerId)) {
                return;
            }
        }
        player.removeEffect(ModEffects.TIME_STOP_VISUAL);
    }

    private static void playZoneSound(ServerLevel level, Vec3 center, double radius, SoundEvent sound) {
        playZoneSound(level, center, radius, sound, Set.of());
    }

    /**
     * The audible radius is at least 24 blocks, e.g. radius 10 gives 24 and 40 gives 40. Forced
     * listeners outside it, even in other dimensions, hear it once, tracked by played.
     */
    private static void playZoneSound(
            ServerLevel level,
            Vec3 center,
            double radius,
            SoundEvent sound,
            Set<UUID> forcedListeners
    ) {
        if (sound == null) {
            return;
        }
        double audibleRadius = Math.max(24.0, radius);
        double audibleRadiusSqr = audibleRadius * audibleRadius;
        Set<UUID> played = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(center) <= audibleRadiusSqr || forcedListeners.contains(player.getUUID())) {
                player.playNotifySound(sound, SoundSource.PLAYERS, 1.0F, 1.0F);
                played.add(player.getUUID());
            }
        }

        MinecraftServer server = level.getServer();
        for (UUID listener : forcedListeners) {
            if (played.contains(listener)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(listener);
            if (player != null) {
                player.playNotifySound(sound, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }

    private static final class FrozenLiving {
        private final UUID id;
        private final ResourceKey<Level> dimension;
        private final Vec3 position;
        private final boolean hadNoGravity;
        private final boolean hadNoAi;
        /**
         * Health at the first freeze, at least 1; tickLiving holds the entity at this value.
         */
        private final float lockedHealth;
        private final Set<UUID> zoneSources = new HashSet<>();
        /**
         * Latest end among holding zones, used for the visual's duration.
         */
        private long endTick;
        /**
         * Damage owed on release, added by queueDamageIfFrozen, interceptDeathWhileFrozen and
         * health loss in tickLiving.
         */
        private float queuedDamage;
        private DamageSource lastDamageSource;

        private FrozenLiving(UUID id, ResourceKey<Level> dimension, Vec3 position, boolean hadNoGravity, boolean hadNoAi, float lockedHealth) {
            this.id = id;
            this.dimension = dimension;
            this.position = position;
            this.hadNoGravity = hadNoGravity;
            this.hadNoAi = hadNoAi;
            this.lockedHealth = lockedHealth;
        }
    }

    private static final class FrozenProjectile {
        private final UUID id;
        private final ResourceKey<Level> dimension;
        private final Vec3 position;
        private final Vec3 velocity;
        private final boolean hadNoGravity;
        private final Set<UUID> zoneSources = new HashSet<>();

        private FrozenProjectile(UUID id, ResourceKey<Level> dimension, Vec3 position, Vec3 velocity, boolean hadNoGravity) {
            this.id = id;
            this.dimension = dimension;
            this.position = position;
            this.velocity = velocity;
            this.hadNoGravity = hadNoGravity;
        }
    }

    private static final class TimeStopZone {
        private final UUID source;
        private final ResourceKey<Level> dimension;
        /**
         * Not final because tickZones moves it to the caster each tick.
         */
        private Vec3 center;
        private final double radius;
        private final long endTick;
        private final int authorityTier;
        private final SoundEvent resumeSound;
        /**
         * Entities this zone never freezes again, added by resisting or by shouldFreeze.
         */
        private final Set<UUID> resistant = new HashSet<>();
        /**
         * Players who got the visual from this zone.
         */
        private final Set<UUID> viewers = new HashSet<>();

        private TimeStopZone(UUID source, ResourceKey<Level> dimension, Vec3 center, double radius, long endTick,
                             int authorityTier, SoundEvent resumeSound) {
            this.source = source;
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.endTick = endTick;
            this.authorityTier = authorityTier;
            this.resumeSound = resumeSound;
        }
    }
}
