/*
 * Manages a world-exclusive skill on the server that replaces a fatal death with a rewind to the
 * newest saved state at least twenty seconds old. Ownership is recorded in Tensura's unique
 * storage and checked on learn and once a second in tickPlayer. Each legitimate holder also builds
 * a rolling history of snapshots (position, health, energies, beneficial effects), which
 * performReturn reads. Outside hooks call tickPlayer, handleIncomingDamage, handleDeath and the
 * use or hold methods, and init registers chat, activation, removal and plunder listeners once.
 * All per-entity state lives in persistent-data keys shared by these paths, so clearPersonalData
 * and clearGrasp must be kept in step with the key list.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.ChatEvent;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Owns the runtime behavior of the Return by Death skill.
 *
 * @implNote Ownership is world-exclusive and recorded in Tensura's unique storage. Copies held by
 *           anyone other than the recorded owner are revoked, unless they were created by an
 *           authorized administrator.
 */
public final class ReturnByDeathManager {
    /**
     * Key for the ownership record in unique storage, and the id that the removal, plunder and
     * activation listeners compare against.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "return_by_death");

    /**
     * Legitimate gates snapshots, Witch Scent, grasp upkeep, returns and hiding from analysis.
     * Pending claim is set only when storage was unreachable at learn time, and is cleared by
     * markLegitimate or by releasing ownership.
     */
    private static final String PD_LEGITIMATE = "JeremisReturnByDeathLegitimate";
    private static final String PD_PENDING_CLAIM = "JeremisReturnByDeathPendingClaim";
    /**
     * Holds a wall-clock epoch in milliseconds rather than a game tick, so the main cooldown keeps
     * running while the server is stopped or the player is offline.
     */
    private static final String PD_COOLDOWN_UNTIL = "JeremisReturnByDeathCooldownUntilEpoch";
    private static final String PD_HISTORY = "JeremisReturnByDeathHistory";
    /**
     * Wall-clock time of the last snapshot, used to throttle recordSnapshot to one entry per 900
     * ms; the next key holds the game tick of the last tickPlayer pass.
     */
    private static final String PD_LAST_SNAPSHOT = "JeremisReturnByDeathLastSnapshotEpoch";
    private static final String PD_LAST_MANAGER_TICK = "JeremisReturnByDeathLastManagerTick";
    /**
     * Game-tick deadline read by handleIncomingDamage; performReturn sets it 60 ticks ahead.
     */
    private static final String PD_INVUL_UNTIL = "JeremisReturnByDeathInvulnerableUntil";
    /**
     * UUID of the entity behind the last fatal hit that triggered a return, consumed by
     * recordKill.
     */
    private static final String PD_LAST_DEATH_SOURCE = "JeremisReturnByDeathLastSource";
    private static final String PD_LAST_SCENT_MASTERY = "JeremisReturnByDeathLastScentMastery";

    /**
     * Channel flags for the two hold abilities. The heart keys also hold the locked target's UUID
     * so it can be found again on every held tick.
     */
    private static final String PD_FORCED_CHANNEL = "JeremisReturnByDeathForcedChannel";
    private static final String PD_HEART_CHANNEL = "JeremisReturnByDeathHeartChannel";
    private static final String PD_HEART_TARGET = "JeremisReturnByDeathHeartTarget";
    private static final String PD_HEART_MP_PAID = "JeremisReturnByDeathHeartMpPaid";
    /**
     * Stored on a struck target as a game-tick deadline; onSkillActivation refuses every
     * activation by that entity until it passes.
     */
    private static final String PD_PROVIDENCE_INTERRUPT = "JeremisProvidenceInterruptUntil";
    /**
     * The grasp keys live on the held target: an expiry tick, the grasping player's UUID, and the
     * anchor coordinates it is pinned to. The owner keeps only the target's UUID under the
     * owned-target key.
     */
    private static final String PD_GRASP_UNTIL = "JeremisInvisibleGraspUntil";
    private static final String PD_GRASP_OWNER = "JeremisInvisibleGraspOwner";
    private static final String PD_OWNED_GRASP_TARGET = "JeremisInvisibleGraspTarget";
    private static final String PD_GRASP_X = "JeremisInvisibleGraspX";
    private static final String PD_GRASP_Y = "JeremisInvisibleGraspY";
    private static final String PD_GRASP_Z = "JeremisInvisibleGraspZ";
    /**
     * Game-tick deadlines that canReturn treats as absolute blocks on returning; the
     * anti-resurrection one is written by blockResurrection.
     */
    private static final String PD_CONCEPT_ERASED_UNTIL = "JeremisConceptuallyErasedUntil";
    private static final String PD_GOD_ANTI_RES_UNTIL = "JeremisGodAntiResurrectionUntil";

    /**
     * Seconds of main cooldown after every return, written both to the instance's Forced Return
     * mode cooldown and to the wall-clock key.
     */
    private static final int MAIN_COOLDOWN_SECONDS = 200;
    /**
     * The return aims for the newest snapshot taken at least 20,000 ms before the moment of death.
     */
    private static final long RETURN_DELAY_MS = 20_000L;
    /**
     * Snapshots older than 32 s are dropped, which leaves 12 s of slack behind the 20 s target. At
     * one snapshot per 900 ms that is about 32,000 / 900 ≈ 36 entries, matching the cap in
     * recordSnapshot.
     */
    private static final long HISTORY_RETENTION_MS = 32_000L;
    /**
     * Static guard that makes init idempotent.
     */
    private static boolean initialized;

    private ReturnByDeathManager() {}

    /**
     * Checked at the start of most public paths. onLearn, onForget, releaseChannel,
     * isAuthorityAvailableFor, releaseOwnershipIfOwned and adminRelease do not check it, so
     * ownership cleanup and channel release still run while the feature is off.
     */
    private static boolean enabled() {
        return FeatureConfig.skillEnabled(ID);
    }

    /**
     * Registers the event listeners once.
     */
    public static void init() {
        // A second call returns here, so each listener is registered once; registering twice would
        // run every handler twice per event.
        if (initialized) return;
        initialized = true;
        ChatEvent.RECEIVED.register(ReturnByDeathManager::onChat);
        SkillEvents.ACTIVATE_SKILL.register(ReturnByDeathManager::onSkillActivation);
        SkillEvents.REMOVE_SKILL.register(ReturnByDeathManager::onRemoveSkill);
        TensuraSkillEvents.SKILL_PLUNDER.register(ReturnByDeathManager::onSkillPlunder);
    }

    /**
     * @param instance changed instance.
     * @param entity caster.
     * @implNote A holder keeps the skill only when no owner is recorded yet and their UUID becomes
     *           the owner, when they already own it, or when an authorized administrator created
     *           the instance. Without unique storage the claim is marked as pending.
     */
    public static void onLearn(ManasSkillInstance instance, LivingEntity entity) {
        // Ownership and persistent data are handled only on the logical server; uniqueStorage also
        // yields null on the client.
        if (entity.level().isClientSide()) return;
        // Admin-created copies held by an authorized entity skip the owner record entirely. They
        // are marked legitimate without claiming, so they can coexist with a recorded owner.
        if (DawnOfCreationManager.isAuthorized(entity) && DawnOfCreationManager.isAdminCreated(instance)) {
            markLegitimate(entity);
            return;
        }
        ITrulyUnique storage = uniqueStorage(entity);
        // When storage cannot be reached, only the pending flag is set and the holder is not
        // legitimate. It cannot return until the once-a-second enforceOwnership in tickPlayer
        // finds storage and claims or revokes.
        if (storage == null) {
            entity.getPersistentData().putBoolean(PD_PENDING_CLAIM, true);
            return;
        }
        UUID owner = storage.getOwner(ID);
        // The first learner with no recorded owner claims the world slot; markDirty makes storage
        // persist the new record.
        if (owner == null) {
            storage.addSkill(ID, entity.getUUID());
            storage.markDirty();
            markLegitimate(entity);
            send(entity, "Return by Death is now yours.", ChatFormatting.DARK_PURPLE, false);
        } else if (owner.equals(entity.getUUID())) {
            markLegitimate(entity);
        } else {
            // A different UUID is already recorded, so this copy is taken away and replaced with a
            // random Unique.
            revokeDuplicate(entity);
        }
    }

    /**
     * @param instance removed instance.
     * @param entity caster.
     * @implNote Releases the world ownership if this entity held it and clears its personal data.
     */
    public static void onForget(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Release compares the record with this entity's UUID, so a non-owner forgetting the skill
        // leaves the real owner's record intact. Personal data is cleared in both cases.
        releaseOwnershipIfOwned(entity, "Return by Death was removed");
        clearPersonalData(entity);
    }

    /**
     * @param instance learned instance.
     * @param entity ticking holder.
     */
    public static void tickSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only server players get the per-tick work; other living holders are ignored.
        if (entity instanceof ServerPlayer sp) tickPlayer(sp);
    }

    /**
     * @param player server player.
     * @implNote The per-game-tick guard keeps this work from running twice in the same tick.
     *           Witch scent and owned grasps only apply while the holder is the legitimate owner.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (!enabled()) return;
        CompoundTag data = player.getPersistentData();
        long gameTick = player.level().getGameTime();
        // Compares against the game tick stored on the last pass, so any second call within the
        // same tick returns without repeating ownership checks, grasp movement or scent.
        if (data.getLong(PD_LAST_MANAGER_TICK) == gameTick) return;
        data.putLong(PD_LAST_MANAGER_TICK, gameTick);

        Optional<ManasSkillInstance> maybe = getInstance(player);
        // Runs before the skill check, so a player held by someone else's grasp is pinned, or has
        // expired grasp data cleared, even without the skill.
        tickGraspedEntity(player);
        // A player who no longer has the skill frees the world slot here if they were the recorded
        // owner; the release is a no-op for anyone else.
        if (maybe.isEmpty()) {
            releaseOwnershipIfOwned(player, "Return by Death is no longer learned");
            return;
        }
        ManasSkillInstance instance = maybe.get();

        // Ownership, cooldown sync and snapshots run once every 20 ticks, about once a second.
        // recordSnapshot's own 900 ms throttle lets each of these passes record at normal tick
        // rate.
        if (player.tickCount % 20 == 0) {
            // Authorized admin copies are reconfirmed each second without touching storage; every
            // other copy goes through enforceOwnership, which may claim, confirm or revoke.
            if (DawnOfCreationManager.isAuthorized(player) && DawnOfCreationManager.isAdminCreated(instance)) {
                markLegitimate(player);
            } else {
                enforceOwnership(player);
            }
            // Raises the instance's Forced Return cooldown to match the wall-clock cooldown, so a
            // cooldown that survived a restart or relog shows up on the skill again.
            syncPersistentCooldown(instance, player);
            if (isLegitimate(player)) recordSnapshot(player);
        }
        // A holder that is pending, revoked or never confirmed stops here and gets no scent or
        // grasp upkeep.
        if (!isLegitimate(player)) return;

        // Runs every 40 ticks while the applied scent lasts 80, so the effect stays on a mob for
        // as long as it keeps qualifying.
        if (player.tickCount % 40 == 0) applyWitchScent(player);
        tickOwnedGrasp(player);
    }

    /**
     * @param victim entity taking damage.
     * @param source damage source.
     * @param amount damage.
     * @return true when the hit must be cancelled because the post-return invulnerability is active.
     */
    public static boolean handleIncomingDamage(LivingEntity victim, DamageSource source, float amount) {
        if (!enabled()) return false;
        if (victim.level().isClientSide()) return false;
        // Checked before any skill lookup, so any living entity carrying an unexpired mark is
        // protected, not only current holders.
        if (victim.getPersistentData().getLong(PD_INVUL_UNTIL) > victim.level().getGameTime()) return true;
        // The damaged holder's channels may break, and a hit involving a scented mob can award
        // mastery.
        if (victim instanceof ServerPlayer player) {
            Optional<ManasSkillInstance> maybe = getInstance(player);
            if (maybe.isPresent()) {
                ManasSkillInstance instance = maybe.get();
                interruptChannelsByDamage(instance, player, amount);
                recordScentCombat(player, source, victim);
            }
        }
        // The attacking side is also checked, so a holder hitting a scented mob can earn mastery;
        // recordScentCombat itself returns early if the attacker lacks the skill.
        if (source.getEntity() instanceof ServerPlayer attacker) recordScentCombat(attacker, source, victim);
        return false;
    }

    /**
     * @param victim entity about to die.
     * @param source killing damage source.
     * @return true when the death result was replaced.
     * @implNote Kill-all and command sources are excluded. The return also requires legitimate
     *           ownership, an expired cooldown, and no active erasure or anti-resurrection mark.
     */
    public static boolean handleDeath(LivingEntity victim, DamageSource source) {
        if (!enabled()) return false;
        if (victim instanceof ServerPlayer player && !player.level().isClientSide()) {
            Optional<ManasSkillInstance> maybe = getInstance(player);
            // canReturn applies the legitimacy, cooldown, game-mode, erasure, anti-resurrection
            // and damage-source gates.
            if (maybe.isEmpty() || !canReturn(maybe.get(), player, source)) return false;
            Entity attacker = source.getEntity();
            // A death with no attacking entity leaves any earlier recorded cause in place rather
            // than clearing it.
            if (attacker != null) player.getPersistentData().putUUID(PD_LAST_DEATH_SOURCE, attacker.getUUID());
            // The caller is expected to cancel the death when this method returns true; forced is
            // false here, so the death wording of the message is used.
            performReturn(maybe.get(), player, false, true);
            return true;
        }
        return false;
    }

    /**
     * @param instance used instance.
     * @param entity attacker.
     * @param source Tensura attack source.
     * @param amount dealt or attempted damage.
     */
    public static void onSkillDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Damage the holder deals with a Tensura skill goes through the same interrupt check as
        // damage taken, so any positive amount cancels their own Forced Return channel.
        if (entity instanceof ServerPlayer player) interruptChannelsByDamage(instance, player, amount);
    }

    /**
     * @param killer possible killer.
     * @param dead killed entity.
     * @implNote Killing the entity recorded during the last return grants one mastery point; the
     *           record is cleared afterwards.
     */
    public static void recordKill(Player killer, LivingEntity dead) {
        if (!enabled()) return;
        if (killer instanceof ServerPlayer player) {
            Optional<ManasSkillInstance> maybe = getInstance(player);
            if (maybe.isEmpty()) return;
            CompoundTag data = player.getPersistentData();
            // The record is removed after a match, so mastery is granted once per return even if
            // an entity with that UUID is killed again.
            if (data.hasUUID(PD_LAST_DEATH_SOURCE) && data.getUUID(PD_LAST_DEATH_SOURCE).equals(dead.getUUID())) {
                maybe.get().addMasteryPoint(player);
                data.remove(PD_LAST_DEATH_SOURCE);
                send(player, "You defeated the cause recorded by your previous return.", ChatFormatting.DARK_PURPLE, true);
            }
        }
    }

    /**
     * Blocks Return by Death for the given entity for a number of ticks.
     *
     * @param entity entity that must not return.
     * @param ticks block duration.
     */
    public static void blockResurrection(LivingEntity entity, int ticks) {
        if (entity == null) return;
        // Math.max keeps the block at least one tick long. For example, ticks = 0 at game time
        // 1,000 stores 1,001, and canReturn's strict comparison blocks only at tick 1,000.
        entity.getPersistentData().putLong(PD_GOD_ANTI_RES_UNTIL, entity.level().getGameTime() + Math.max(1, ticks));
    }

    /**
     * @param entity possibly grasped entity.
     * @return true while an Invisible Grasp holds the entity.
     */
    public static boolean isGrasped(LivingEntity entity) {
        // The strict comparison means the grasp ends on the tick equal to the stored expiry.
        return enabled() && entity != null && entity.getPersistentData().getLong(PD_GRASP_UNTIL) > entity.level().getGameTime();
    }

    /**
     * @param entity entity to check.
     * @return true when the entity has learned Return by Death.
     */
    public static boolean hasSkill(LivingEntity entity) {
        return enabled() && entity != null && SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.RETURN_BY_DEATH.get()).isPresent();
    }

    /**
     * @param entity result subject.
     * @return true when analysis and disclosure of the skill must be refused.
     */
    public static boolean isHiddenAuthorityTarget(LivingEntity entity) {
        // Only confirmed holders are hidden; a pending or revoked copy can still be analyzed or
        // named in chat.
        return hasSkill(entity) && isLegitimate(entity);
    }

    /**
     * @param instance selected instance.
     * @param entity caster.
     * @implNote Bosses and targets with more than twice the caster's maximum EP are held for 30
     *           ticks instead of 60. Requires mastery; the cooldown is eighteen seconds.
     */
    public static void useInvisibleGrasp(ManasSkillInstance instance, LivingEntity entity) {
        if (!enabled()) return;
        if (!(entity instanceof ServerPlayer player)) return;
        // Fails with a message when unmastered, but silently when the mode is on cooldown.
        if (!requireProvidence(instance, player, ReturnByDeathSkill.MODE_INVISIBLE_GRASP)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 18.0, false);
        if (!validProvidenceTarget(player, target) || !player.hasLineOfSight(target)) {
            send(player, "Invisible Grasp found no valid target.", ChatFormatting.RED, true);
            return;
        }
        double targetEp = EnergyHelper.getMaxEP(target);
        // Example: caster max EP 100,000 and target max EP 250,000 exceeds 2 × 100,000, so the
        // hold lasts 30 ticks (1.5 s) instead of 60.
        int duration = isBoss(target) || targetEp > EnergyHelper.getMaxEP(player) * 2.0
                ? 30 : 60;
        // The anchor is the target's position at cast time. tickGraspedEntity snaps it back there
        // each tick, and the UUID stored on the caster lets the caster's own tick drive that
        // upkeep.
        CompoundTag data = target.getPersistentData();
        data.putLong(PD_GRASP_UNTIL, target.level().getGameTime() + duration);
        data.putUUID(PD_GRASP_OWNER, player.getUUID());
        player.getPersistentData().putUUID(PD_OWNED_GRASP_TARGET, target.getUUID());
        data.putDouble(PD_GRASP_X, target.getX());
        data.putDouble(PD_GRASP_Y, target.getY());
        data.putDouble(PD_GRASP_Z, target.getZ());
        // Slowness at amplifier 255 lasts exactly as long as the grasp, as a second layer of
        // immobility next to the teleports.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, 255, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, duration, 10, false, false, false));
        // Cooldown values in this class are in seconds, matching how setMainCooldown converts its
        // argument to milliseconds.
        instance.setCoolDown(18, ReturnByDeathSkill.MODE_INVISIBLE_GRASP);
        instance.addMasteryPoint(player);
        spawnProvidenceParticles(player.serverLevel(), target);
        send(player, "Invisible Providence seized " + target.getDisplayName().getString() + ".",
                ChatFormatting.DARK_PURPLE, true);
    }

    public static void useInvisiblePunch(ManasSkillInstance instance, LivingEntity entity) {
        if (!enabled()) return;
        if (!(entity instanceof ServerPlayer player)) return;
        if (!requireProvidence(instance, player, ReturnByDeathSkill.MODE_INVISIBLE_PUNCH)) return;
        // Reach is 24 blocks, longer than the grasp's 18.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 24.0, false);
        if (!validProvidenceTarget(player, target) || !player.hasLineOfSight(target)) {
            send(player, "Invisible Punch struck nothing.", ChatFormatting.RED, true);
            return;
        }

        IExistence targetExistence = TensuraStorages.getExistenceFrom(target);
        // Targets with a spiritual-health maximum lose a share of it instead of taking ordinary
        // damage. Example: max SHP 1,000 on a god-class target whose max EP is at least the
        // caster's loses 150; any other target loses 300; the result is floored at zero.
        double maxShp = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (maxShp > 0.0) {
            double percent = isGodClass(target) && EnergyHelper.getMaxEP(player)
                    <= EnergyHelper.getMaxEP(target) ? 0.15 : 0.30;
            targetExistence.setSpiritualHealth(Math.max(0.0, targetExistence.getSpiritualHealth() - maxShp * percent));
            targetExistence.markDirty();
        } else {
            // Without spiritual health, the target takes 12% of max health as mob-attack damage,
            // at least 1. For example, 20 max health gives 2.4.
            target.hurt(target.damageSources().mobAttack(player), Math.max(1.0F, target.getMaxHealth() * 0.12F));
        }
        // The vector from target to caster is passed in, which is how vanilla pushes an entity
        // away from its attacker.
        target.knockback(3.0, player.getX() - target.getX(), player.getZ() - target.getZ());
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false, true));
        // For the next 10 ticks any skill activation by the target is refused in
        // onSkillActivation.
        target.getPersistentData().putLong(PD_PROVIDENCE_INTERRUPT, target.level().getGameTime() + 10);
        SkillStorage.removeTickingSkill(target);
        instance.setCoolDown(30, ReturnByDeathSkill.MODE_INVISIBLE_PUNCH);
        instance.addMasteryPoint(player);
        spawnProvidenceParticles(player.serverLevel(), target);
        send(player, "Invisible Providence struck through ordinary defenses.", ChatFormatting.DARK_PURPLE, true);
    }

    /**
     * Called every held tick; returning true keeps the hold running and false ends it. The
     * cooldown and EP gates run only on the first tick while no channel is active, and the flag
     * they set is what later ticks rely on.
     */
    public static boolean holdForcedReturn(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (!enabled()) return false;
        if (!(entity instanceof ServerPlayer player)) return false;
        CompoundTag data = player.getPersistentData();
        if (heldTicks <= 1 && !data.getBoolean(PD_FORCED_CHANNEL)) {
            if (isMainCooldownActive(instance, player)) {
                send(player, "Return by Death is still on cooldown.", ChatFormatting.RED, true);
                return false;
            }
            IExistence initialExistence = TensuraStorages.getExistenceFrom(player);
            // Strictly more than 10,000 EP is needed; exactly 10,000 is refused.
            if (initialExistence.getEP() <= 10_000.0) {
                send(player, "Forced Return requires more than 10,000 EP.", ChatFormatting.RED, true);
                return false;
            }
            data.putBoolean(PD_FORCED_CHANNEL, true);
        }
        // If the start gates failed, or damage or release cleared the flag, every later held tick
        // ends the hold here.
        if (!data.getBoolean(PD_FORCED_CHANNEL)) return false;
        player.setSprinting(false);
        if (heldTicks % 20 == 0) {
            // Progress is shown once a second and capped at 3, so the counter reads 1/3, 2/3, 3/3
            // as heldTicks reaches 20, 40, 60.
            send(player, "Forced Return: " + Math.min(3, heldTicks / 20) + "/3s", ChatFormatting.DARK_PURPLE, true);
        }
        // Completes after 60 held ticks, three seconds.
        if (heldTicks < 60) return true;

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // The cost is 2.5% of current EP, floored at zero. For example, 40,000 EP pays 1,000 and
        // keeps 39,000.
        double cost = existence.getEP() * 0.025;
        existence.setEP(Math.max(0.0, existence.getEP() - cost));
        existence.markDirty();
        data.remove(PD_FORCED_CHANNEL);
        instance.addMasteryPoint(player);
        // This path relies only on the gates above; the legitimacy, erasure and anti-resurrection
        // checks that canReturn applies on death are not consulted.
        performReturn(instance, player, true, false);
        return false;
    }

    public static boolean holdHeartStopper(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (!enabled()) return false;
        if (!(entity instanceof ServerPlayer player)) return false;
        CompoundTag data = player.getPersistentData();
        // Mastery, cooldown and a visible target within 12 blocks are checked only when the
        // channel starts; the target's UUID is then locked in for the rest of the hold.
        if (heldTicks <= 1 && !data.getBoolean(PD_HEART_CHANNEL)) {
            if (!requireProvidence(instance, player, ReturnByDeathSkill.MODE_HEART_STOPPER)) return false;
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 12.0, false);
            if (!validProvidenceTarget(player, target) || !player.hasLineOfSight(target)) {
                send(player, "Heart Stopper requires a visible target within 12 blocks.", ChatFormatting.RED, true);
                return false;
            }
            data.putBoolean(PD_HEART_CHANNEL, true);
            data.putBoolean(PD_HEART_MP_PAID, true);
            data.putUUID(PD_HEART_TARGET, target.getUUID());
        }
        if (!data.getBoolean(PD_HEART_CHANNEL) || !data.hasUUID(PD_HEART_TARGET)) return false;
        // The locked target is looked up again by UUID in every level each tick, so a target that
        // unloads or dies ends the channel.
        LivingEntity target = findLiving(player.getServer(), data.getUUID(PD_HEART_TARGET));
        LivingEntity aimed = ObjectSelectionHelper.getTargetingEntity(player, 12.0, false);
        // The crosshair must stay on the same entity, within 144 = 12² squared blocks and in line
        // of sight; any failure counts as an interruption with the 120 s cooldown.
        if (target == null || !target.isAlive() || aimed == null || !aimed.getUUID().equals(target.getUUID())
                || player.distanceToSqr(target) > 144.0 || !player.hasLineOfSight(target)) {
            interruptHeart(instance, player, "Heart Stopper lost its target.");
            return false;
        }
        player.setSprinting(false);
        // Horizontal speed is limited to √0.2 ≈ 0.45 blocks per tick; anything faster breaks the
        // channel.
        if (player.getDeltaMovement().horizontalDistanceSqr() > 0.2) {
            interruptHeart(instance, player, "Heart Stopper broke when you moved too quickly.");
            return false;
        }
        // 5,000 Aura is charged at each whole second after tick 0, and the channel fails if the
        // Aura cannot be paid. A full 400-tick hold charges 20 times, 100,000 Aura in all.
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if (existence.getAura() < 5_000.0) {
                interruptHeart(instance, player, "Heart Stopper collapsed from insufficient Aura.");
                return false;
            }
            existence.setAura(existence.getAura() - 5_000.0);
            existence.markDirty();
            send(player, "Heart Stopper: " + Math.min(20, heldTicks / 20) + "/20s", ChatFormatting.DARK_RED, true);
        }
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.WITCH, player.getX(), player.getY() + 1.0, player.getZ(),
                    5, 0.35, 0.8, 0.35, 0.01);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, target.getX(),
                    target.getY() + target.getBbHeight() * 0.55, target.getZ(), 2, 0.15, 0.25, 0.15, 0.0);
        }
        // 400 held ticks, twenty seconds, completes the attack.
        if (heldTicks < 400) return true;
        completeHeartStopper(instance, player, target);
        return false;
    }

    public static void releaseChannel(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        CompoundTag data = player.getPersistentData();
        // Releasing Forced Return early drops the channel with no cooldown, while releasing an
        // active Heart Stopper counts as an interruption and sets the 120 s cooldown.
        if (mode == ReturnByDeathSkill.MODE_FORCED_RETURN) data.remove(PD_FORCED_CHANNEL);
        else if (mode == ReturnByDeathSkill.MODE_HEART_STOPPER && data.getBoolean(PD_HEART_CHANNEL)) {
            interruptHeart(instance, player, "Heart Stopper was interrupted.");
        }
    }

    /**
     * @param player sender.
     * @param rawCommand full command without slash.
     * @return true when disclosure was suppressed.
     */
    public static boolean censorCommand(ServerPlayer player, String rawCommand) {
        if (!enabled()) return false;
        if (player == null || !isHiddenAuthorityTarget(player) || !revealsSecret(rawCommand)) return false;
        // Only the sender sees the command, echoed with every non-whitespace character replaced by
        // '#', followed by the refusal line.
        player.sendSystemMessage(Component.literal(censor(rawCommand)).withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.literal("You can't reveal Return by Death.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        return true;
    }

    /**
     * @param entity possible claimant.
     * @return true when no owner is recorded or this exact entity is the owner.
     */
    public static boolean isAuthorityAvailableFor(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return false;
        ITrulyUnique storage = uniqueStorage(entity);
        // Without reachable storage the answer is false, so callers treat an unknown owner as
        // taken.
        if (storage == null) return false;
        UUID owner = storage.getOwner(ID);
        return owner == null || owner.equals(entity.getUUID());
    }

    /**
     * @param entity storage owner.
     * @param reason visible reason, or null for silent cleanup.
     * @return true when world-exclusive ownership was actually released.
     * @implNote The record is only released when this entity is the owner, so it is safe to call
     *           for unrelated entities.
     */
    public static boolean releaseOwnershipIfOwned(LivingEntity entity, String reason) {
        if (entity == null || entity.level().isClientSide()) return false;
        ITrulyUnique storage = uniqueStorage(entity);
        if (storage == null) return false;
        UUID owner = storage.getOwner(ID);
        if (owner == null || !owner.equals(entity.getUUID())) return false;

        // Only the world record is cleared; the entity keeps any learned copy and its personal
        // data here.
        storage.removeSkill(ID);
        storage.markDirty();
        entity.getPersistentData().remove(PD_PENDING_CLAIM);
        // A null or blank reason releases silently.
        if (entity instanceof ServerPlayer player && reason != null && !reason.isBlank()) {
            player.sendSystemMessage(Component.literal(reason + ". Return by Death is available again.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        return true;
    }

    /**
     * @param source command source.
     * @return one when lookup completed; zero when the Overworld-backed storage is unavailable.
     * @implNote Clears the recorded owner and, if that player is online, makes them forget the skill
     *           and clears their personal data.
     */
    public static int adminRelease(CommandSourceStack source) {
        ServerLevel level = source.getServer().overworld();
        ITrulyUnique storage;
        // Reads the Overworld's storage directly instead of trying the caller's level first as
        // uniqueStorage does; any Throwable counts as unavailable storage.
        try { storage = TensuraStorages.getUniqueStorageFrom(level); } catch (Throwable ignored) { storage = null; }
        if (storage == null) {
            source.sendFailure(Component.literal("Return by Death ownership storage is unavailable."));
            return 0;
        }
        UUID owner = storage.getOwner(ID);
        if (owner == null) {
            source.sendSuccess(() -> Component.literal("Return by Death currently has no owner.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        storage.removeSkill(ID);
        storage.markDirty();

        // An offline owner keeps the skill and their legitimate flag. When they next tick,
        // enforceOwnership finds no owner and records them again unless another holder has claimed
        // first.
        ServerPlayer onlineOwner = source.getServer().getPlayerList().getPlayer(owner);
        if (onlineOwner != null) {
            SkillAPI.getSkillsFrom(onlineOwner).forgetSkill(ID,
                    Component.literal("Administrator released Return by Death ownership"));
            clearPersonalData(onlineOwner);
            onlineOwner.sendSystemMessage(Component.literal("Admin released Return by Death.")
                    .withStyle(ChatFormatting.DARK_RED));
        }
        source.sendSuccess(() -> Component.literal("Released Return by Death ownership from UUID " + owner + ".")
                .withStyle(ChatFormatting.AQUA), true);
        return 1;
    }

    private static EventResult onChat(ServerPlayer actor, Component message) {
        if (!enabled()) return EventResult.pass();
        if (!isHiddenAuthorityTarget(actor)) return EventResult.pass();
        // A null message becomes empty text, which revealsSecret rejects.
        String raw = message == null ? "" : message.getString();
        if (!revealsSecret(raw)) return EventResult.pass();
        String censored = censor(raw);
        Component line = Component.literal("<" + actor.getGameProfile().getName() + "> " + censored)
                .withStyle(ChatFormatting.GRAY);
        // The censored copy goes to every online player as a system message, and returning
        // interruptFalse stops the original chat line, so listeners see a masked line of the same
        // shape.
        for (ServerPlayer player : actor.getServer().getPlayerList().getPlayers()) player.sendSystemMessage(line);
        actor.sendSystemMessage(Component.literal("You can't reveal Return by Death.").withStyle(ChatFormatting.DARK_PURPLE));
        return EventResult.interruptFalse();
    }

    /**
     * Checks run in a fixed order: a providence interrupt blocks every skill, an active Heart
     * Stopper channel allows only this skill in its Heart Stopper mode, and an analysis skill
     * aimed within 64 blocks at a hidden holder is refused.
     */
    private static EventResult onSkillActivation(Changeable<ManasSkillInstance> selected, LivingEntity actor, int heldTicks, int mode) {
        if (!enabled()) return EventResult.pass();
        if (actor.level().isClientSide() || selected == null || selected.isEmpty()) return EventResult.pass();
        ManasSkillInstance chosen = selected.get();
        ResourceLocation chosenId = chosen.getSkillId();
        CompoundTag data = actor.getPersistentData();
        long now = actor.level().getGameTime();
        if (data.getLong(PD_PROVIDENCE_INTERRUPT) > now) {
            send(actor, "Invisible Providence interrupted that ability.", ChatFormatting.DARK_PURPLE, true);
            return EventResult.interruptFalse();
        }
        // A null chosen id is treated as a different skill, so it is blocked during the channel.
        if (data.getBoolean(PD_HEART_CHANNEL) && (chosenId == null || !chosenId.equals(ID) || mode != ReturnByDeathSkill.MODE_HEART_STOPPER)) {
            send(actor, "You cannot use another ability while Heart Stopper is channeling.", ChatFormatting.RED, true);
            return EventResult.interruptFalse();
        }
        if (isAnalysisAbility(chosenId)) {
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(actor, 64.0, false);
            if (target != null && isHiddenAuthorityTarget(target)) {
                send(actor, "You can't read this target.", ChatFormatting.DARK_PURPLE, false);
                return EventResult.interruptFalse();
            }
        }
        return EventResult.pass();
    }

    private static EventResult onRemoveSkill(ManasSkillInstance removed, LivingEntity actor, Changeable<MutableComponent> reason) {
        if (!enabled()) return EventResult.pass();
        // Ignores removal of any other skill.
        if (removed == null || actor == null || !ID.equals(removed.getSkillId())) return EventResult.pass();
        if (!actor.level().isClientSide()) {
            releaseOwnershipIfOwned(actor, "Return by Death was removed");
            clearPersonalData(actor);
        }
        return EventResult.pass();
    }

    private static EventResult onSkillPlunder(Entity victim, Entity plunderer, boolean canSteal, Changeable<ManasSkill> selected) {
        if (!enabled()) return EventResult.pass();
        if (selected == null || selected.isEmpty()) return EventResult.pass();
        ManasSkill skill = selected.get();
        // Plunder of this skill is cancelled whatever canSteal says; other skills pass untouched.
        if (skill == null || !ID.equals(skill.getRegistryName())) return EventResult.pass();
        if (plunderer instanceof LivingEntity actor) {
            send(actor, "Return by Death can't be removed that way.", ChatFormatting.DARK_PURPLE, false);
        }
        return EventResult.interruptFalse();
    }

    /**
     * Same three-way decision as the storage branch of onLearn, but a fresh claim here sends no
     * message.
     */
    private static void enforceOwnership(ServerPlayer player) {
        ITrulyUnique storage = uniqueStorage(player);
        if (storage == null) return;
        UUID owner = storage.getOwner(ID);
        if (owner == null) {
            storage.addSkill(ID, player.getUUID());
            storage.markDirty();
            markLegitimate(player);
        } else if (owner.equals(player.getUUID())) {
            markLegitimate(player);
        } else {
            revokeDuplicate(player);
        }
    }

    private static void markLegitimate(LivingEntity entity) {
        entity.getPersistentData().putBoolean(PD_LEGITIMATE, true);
        // Clearing the pending flag ends the waiting state that onLearn set when storage was
        // missing.
        entity.getPersistentData().remove(PD_PENDING_CLAIM);
    }

    private static boolean isLegitimate(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(PD_LEGITIMATE);
    }

    private static void revokeDuplicate(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null) return;
        // The flag is removed at once so later checks in the same tickPlayer pass see the holder
        // as illegitimate. The forget and replacement are queued on the server executor, so the
        // skill storage changes after the current call returns.
        player.getPersistentData().remove(PD_LEGITIMATE);
        player.getServer().execute(() -> {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            storage.forgetSkill(ID, Component.literal("Return by Death is already owned in this world"));
            grantRandomUnique(player, storage);
            storage.markDirty();
            player.sendSystemMessage(Component.literal("Someone else already has Return by Death. You got a random Unique instead.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        });
    }

    /**
     * Candidates are registered Tensura skills of UNIQUE type, other than this skill and protected
     * ones, that the player has not learned yet. If none qualify, nothing is learned.
     */
    private static void grantRandomUnique(ServerPlayer player, SkillStorage storage) {
        List<ManasSkill> choices = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            if (id == null || id.equals(ID) || TheOldestDreamSkill.isProtectedSkill(id)) continue;
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill instanceof Skill tensuraSkill
                    && tensuraSkill.getType() == Skill.SkillType.UNIQUE
                    && storage.getSkill(skill).isEmpty()) choices.add(skill);
        }
        if (choices.isEmpty()) return;
        ManasSkill chosen = choices.get(player.getRandom().nextInt(choices.size()));
        storage.learnSkill(chosen.createDefaultInstance(),
                Component.literal("World-exclusive Return by Death replacement"));
    }

    /**
     * Example: 12,300 ms remaining rounds up to 13 s. The instance cooldown is raised to 13 only
     * if lower, never lowered, and an expired key is removed.
     */
    private static void syncPersistentCooldown(ManasSkillInstance instance, ServerPlayer player) {
        long remaining = player.getPersistentData().getLong(PD_COOLDOWN_UNTIL) - System.currentTimeMillis();
        if (remaining <= 0) {
            player.getPersistentData().remove(PD_COOLDOWN_UNTIL);
            return;
        }
        int seconds = (int) Math.ceil(remaining / 1_000.0);
        if (instance.getCoolDown(ReturnByDeathSkill.MODE_FORCED_RETURN) < seconds) instance.setCoolDown(seconds, ReturnByDeathSkill.MODE_FORCED_RETURN);
    }

    /**
     * Either source alone counts as active, so a cooldown survives the loss of one store.
     */
    private static boolean isMainCooldownActive(ManasSkillInstance instance, ServerPlayer player) {
        return instance.onCoolDown(ReturnByDeathSkill.MODE_FORCED_RETURN)
                || player.getPersistentData().getLong(PD_COOLDOWN_UNTIL) > System.currentTimeMillis();
    }

    private static void setMainCooldown(ManasSkillInstance instance, ServerPlayer player, int seconds) {
        instance.setCoolDown(seconds, ReturnByDeathSkill.MODE_FORCED_RETURN);
        // The long literal keeps the product out of int range limits; 200 s becomes now + 200,000
        // ms.
        player.getPersistentData().putLong(PD_COOLDOWN_UNTIL, System.currentTimeMillis() + seconds * 1_000L);
    }

    private static boolean canReturn(ManasSkillInstance instance, ServerPlayer player, DamageSource source) {
        // Cheap flag and time checks come first; the instance check and the source-name test
        // follow.
        if (!isLegitimate(player)) return false;
        if (player.getPersistentData().getLong(PD_COOLDOWN_UNTIL) > System.currentTimeMillis()) return false;
        if (player.isCreative() || player.isSpectator()) return false;
        if (!instance.canInteractSkill(player)) return false;

        long now = player.level().getGameTime();
        // Conceptual erasure and anti-resurrection marks both forbid a return while active.
        if (player.getPersistentData().getLong(PD_CONCEPT_ERASED_UNTIL) > now) return false;
        if (player.getPersistentData().getLong(PD_GOD_ANTI_RES_UNTIL) > now) return false;
        // Matches on the lowercased message id. The kill command's generic-kill source and any id
        // containing "command" can never be rewound, and a missing id becomes empty, which passes.
        String id = source.getMsgId() == null ? "" : source.getMsgId().toLowerCase(Locale.ROOT);
        return !id.contains("generickill") && !id.contains("generic_kill") && !id.contains("command");
    }

    private static void performReturn(ManasSkillInstance instance, ServerPlayer player, boolean forced, boolean fatal) {
        // Snapshots exist only from passes where the player was legitimate, so a holder confirmed
        // less than about 20 s ago has none old enough and goes to the fallback spawn.
        CompoundTag snapshot = findReturnSnapshot(player);
        boolean restored = snapshot != null && restoreSnapshotLocation(player, snapshot);
        if (!restored) moveToFallbackSpawn(player);

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // On a restored snapshot the stored Health, SHP, MP and Aura are not read back: health and
        // energies are refilled to maximum, while the fallback gives half. For example, 40 max
        // health becomes 40 or 20, at least 1.
        player.setHealth(restored ? player.getMaxHealth() : Math.max(1.0F, player.getMaxHealth() * 0.5F));
        double maxShp = player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        existence.setSpiritualHealth(restored ? maxShp : maxShp * 0.5);
        existence.setMagicule(restored ? EnergyHelper.getMaxMagicule(player) : EnergyHelper.getMaxMagicule(player) * 0.5);
        existence.setAura(restored ? EnergyHelper.getMaxAura(player) : EnergyHelper.getMaxAura(player) * 0.5);
        existence.markDirty();

        // A null snapshot makes the helper extinguish fire and refill air instead of restoring
        // saved values.
        restoreEffectsAndPhysicalState(player, restored ? snapshot : null);
        // 60 ticks of damage immunity through handleIncomingDamage, plus Resistance at amplifier 4
        // for the same three seconds.
        player.getPersistentData().putLong(PD_INVUL_UNTIL, player.level().getGameTime() + 60L);
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 4, false, false, true));
        stunNearbyHostiles(player);
        // The main cooldown is set even for forced returns, so both paths share it.
        setMainCooldown(instance, player, MAIN_COOLDOWN_SECONDS);
        // Ends any Forced Return or Heart Stopper channel still flagged.
        clearChannels(player);
        instance.addMasteryPoint(player);
        // A return during an active scenario or world-scenario participation gives a second
        // mastery point.
        if (ScenarioManager.hasActiveScenario(player) || WorldScenarioManager.isActiveParticipant(player)) {
            instance.addMasteryPoint(player);
        }
        send(player, forced ? "Forced Return rewound your personal state by twenty seconds."
                : "Death was rejected. You returned to a previous point.", ChatFormatting.DARK_PURPLE, false);
    }

    private static void recordSnapshot(ServerPlayer player) {
        long now = System.currentTimeMillis();
        CompoundTag data = player.getPersistentData();
        // Skips if under 900 ms since the last snapshot, measured in wall-clock time rather than
        // game ticks.
        if (now - data.getLong(PD_LAST_SNAPSHOT) < 900) return;
        data.putLong(PD_LAST_SNAPSHOT, now);
        CompoundTag snapshot = new CompoundTag();
        snapshot.putLong("Epoch", now);
        // The dimension is stored as a resource-location string so restoreSnapshotLocation can
        // resolve the level again later.
        snapshot.putString("Dimension", player.level().dimension().location().toString());
        snapshot.putDouble("X", player.getX()); snapshot.putDouble("Y", player.getY()); snapshot.putDouble("Z", player.getZ());
        snapshot.putFloat("Yaw", player.getYRot()); snapshot.putFloat("Pitch", player.getXRot());
        snapshot.putFloat("Health", player.getHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        snapshot.putDouble("SHP", existence.getSpiritualHealth());
        snapshot.putDouble("MP", existence.getMagicule());
        snapshot.putDouble("Aura", existence.getAura());
        snapshot.putInt("Fire", player.getRemainingFireTicks());
        snapshot.putInt("Air", player.getAirSupply());
        snapshot.put("Effects", saveEffects(player.getActiveEffects()));

        // Entries older than the retention window are dropped while copying; the new snapshot goes
        // at the end, so the list stays in ascending epoch order.
        ListTag history = data.getList(PD_HISTORY, Tag.TAG_COMPOUND);
        ListTag kept = new ListTag();
        for (int i = 0; i < history.size(); i++) {
            CompoundTag old = history.getCompound(i);
            if (now - old.getLong("Epoch") <= HISTORY_RETENTION_MS) kept.add(old.copy());
        }
        kept.add(snapshot);
        while (kept.size() > 36) kept.remove(0);
        data.put(PD_HISTORY, kept);
    }

    /**
     * Picks the newest entry that is at least RETURN_DELAY_MS old and still within retention.
     * Example: now = 100,000 with entries at 70,000, 79,500 and 80,400 gives a target of 80,000;
     * 80,400 is too recent, so 79,500 wins. A copy is returned so the stored history is untouched.
     */
    private static CompoundTag findReturnSnapshot(ServerPlayer player) {
        ListTag history = player.getPersistentData().getList(PD_HISTORY, Tag.TAG_COMPOUND);
        long now = System.currentTimeMillis();
        long target = now - RETURN_DELAY_MS;
        CompoundTag best = null;
        long bestEpoch = Long.MIN_VALUE;
        for (int i = 0; i < history.size(); i++) {
            CompoundTag candidate = history.getCompound(i);
            long epoch = candidate.getLong("Epoch");
            if (now - epoch <= HISTORY_RETENTION_MS && epoch <= target && epoch > bestEpoch) {
                best = candidate;
                bestEpoch = epoch;
            }
        }
        return best == null ? null : best.copy();
    }

    private static boolean restoreSnapshotLocation(ServerPlayer player, CompoundTag snapshot) {
        // An unparsable dimension, an unloaded level or no safe spot nearby makes the return fall
        // back to spawn.
        ResourceLocation dimensionId = ResourceLocation.tryParse(snapshot.getString("Dimension"));
        if (dimensionId == null || player.getServer() == null) return false;
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimensionId);
        ServerLevel level = player.getServer().getLevel(key);
        if (level == null) return false;
        Vec3 safe = findSafeLocation(level, snapshot.getDouble("X"), snapshot.getDouble("Y"), snapshot.getDouble("Z"));
        if (safe == null) return false;
        // An empty relative-flag set makes the coordinates and saved rotation absolute.
        player.teleportTo(level, safe.x, safe.y, safe.z, Set.of(), snapshot.getFloat("Yaw"), snapshot.getFloat("Pitch"));
        return true;
    }

    /**
     * Tries the exact point first, then shells of Chebyshev radius 1 to 12 around it, testing only
     * cells on each shell's surface. Lower dy comes first, so lower cells win within a shell. At
     * most 25³ − 1 = 15,624 cells are tested before giving up with null.
     */
    private static Vec3 findSafeLocation(ServerLevel level, double x, double y, double z) {
        BlockPos origin = BlockPos.containing(x, y, z);
        if (isSafe(level, origin)) return new Vec3(x, y, z);
        for (int radius = 1; radius <= 12; radius++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != radius) continue;
                        BlockPos pos = origin.offset(dx, dy, dz);
                        // A found cell is returned as its bottom centre rather than the original
                        // fractional position.
                        if (isSafe(level, pos)) return Vec3.atBottomCenterOf(pos);
                    }
                }
            }
        }
        return null;
    }

    private static boolean isSafe(ServerLevel level, BlockPos feet) {
        if (!level.getWorldBorder().isWithinBounds(feet)) return false;
        // Feet must be strictly above the minimum build height and below the maximum minus two.
        // With the vanilla overworld range −64 to 320, that allows Y from −63 to 317.
        if (feet.getY() <= level.getMinBuildHeight() || feet.getY() >= level.getMaxBuildHeight() - 2) return false;
        BlockPos floor = feet.below();
        // A floor counts as solid when it has any collision shape; feet and head cells must have
        // neither a collision shape nor fluid.
        boolean solid = !level.getBlockState(floor).getCollisionShape(level, floor).isEmpty();
        boolean clearFeet = level.getBlockState(feet).getCollisionShape(level, feet).isEmpty() && level.getFluidState(feet).isEmpty();
        BlockPos head = feet.above();
        boolean clearHead = level.getBlockState(head).getCollisionShape(level, head).isEmpty() && level.getFluidState(head).isEmpty();
        return solid && clearFeet && clearHead;
    }

    private static void moveToFallbackSpawn(ServerPlayer player) {
        if (player.getServer() == null) return;
        // Uses the player's own respawn point; if it or its dimension is missing, it falls back to
        // the Overworld shared spawn, keeping the current yaw.
        ServerLevel level = player.getServer().getLevel(player.getRespawnDimension());
        BlockPos spawn = player.getRespawnPosition();
        float yaw = player.getRespawnAngle();
        if (level == null || spawn == null) {
            level = player.getServer().overworld();
            spawn = level.getSharedSpawnPos();
            yaw = player.getYRot();
        }
        // The +0.5 offsets centre the search on the block and +1.0 starts one block above the
        // spawn position.
        Vec3 safe = findSafeLocation(level, spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5);
        // If no safe cell is found, the block above spawn is used without checking it.
        if (safe == null) safe = Vec3.atBottomCenterOf(spawn.above());
        player.teleportTo(level, safe.x, safe.y, safe.z, Set.of(), yaw, 0.0F);
    }

    private static ListTag saveEffects(Collection<MobEffectInstance> effects) {
        ListTag list = new ListTag();
        for (MobEffectInstance effect : effects) {
            // Harmful effects are never saved, so a return cannot bring back debuffs; effects
            // without a registry key are skipped as well.
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) continue;
            Optional<ResourceKey<MobEffect>> key = effect.getEffect().unwrapKey();
            if (key.isEmpty()) continue;
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", key.get().location().toString());
            tag.putInt("Duration", effect.getDuration());
            tag.putInt("Amplifier", effect.getAmplifier());
            tag.putBoolean("Ambient", effect.isAmbient());
            tag.putBoolean("Visible", effect.isVisible());
            tag.putBoolean("Icon", effect.showIcon());
            list.add(tag);
        }
        return list;
    }

    private static void restoreEffectsAndPhysicalState(ServerPlayer player, CompoundTag snapshot) {
        // Every current effect is removed first, so harmful effects present at death are gone and
        // beneficial ones return with the duration they had at snapshot time, at least one tick.
        player.removeAllEffects();
        if (snapshot != null) {
            ListTag effects = snapshot.getList("Effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < effects.size(); i++) {
                CompoundTag saved = effects.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(saved.getString("Id"));
                if (id == null) continue;
                MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(id);
                // Ids that no longer resolve, or that now point to a harmful effect, are skipped.
                if (effect == null || effect.getCategory() == MobEffectCategory.HARMFUL) continue;
                Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
                player.addEffect(new MobEffectInstance(holder, Math.max(1, saved.getInt("Duration")),
                        saved.getInt("Amplifier"), saved.getBoolean("Ambient"), saved.getBoolean("Visible"), saved.getBoolean("Icon")));
            }
            // Negative saved values are clamped to zero.
            player.setRemainingFireTicks(Math.max(0, snapshot.getInt("Fire")));
            player.setAirSupply(Math.max(0, snapshot.getInt("Air")));
        } else {
            player.setRemainingFireTicks(0);
            player.setAirSupply(player.getMaxAirSupply());
        }
    }

    private static void stunNearbyHostiles(ServerPlayer player) {
        // The box grows 20 blocks in each direction. Qualifying mobs drop their target, stop
        // moving, and get three seconds of maximum-amplifier slowness, weakness and mining
        // fatigue.
        AABB area = player.getBoundingBox().inflate(20.0);
        for (Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class, area,
                target -> target.isAlive() && isNaturallyHostile(target, player))) {
            mob.setTarget(null);
            mob.setDeltaMovement(Vec3.ZERO);
            mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 255, false, false, true));
            mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 255, false, false, false));
            mob.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 60, 255, false, false, false));
        }
    }

    private static void applyWitchScent(ServerPlayer owner) {
        AABB area = owner.getBoundingBox().inflate(24.0);
        for (Mob mob : owner.serverLevel().getEntitiesOfClass(Mob.class, area,
                target -> target.isAlive() && target.hasLineOfSight(owner) && isNaturallyHostile(target, owner))) {
            // The speed burst goes only to mobs that were not already targeting the owner, so
            // repeated refreshes do not stack it.
            boolean wasMissingScent = mob.getTarget() != owner;
            mob.setTarget(owner);
            mob.addEffect(new MobEffectInstance(ModEffects.WITCH_SCENT, 80, 0, false, true, true));
            if (wasMissingScent) {
                mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, false, false, true));
            }
        }
    }

    private static boolean isNaturallyHostile(Mob mob, Player owner) {
        // Only the MONSTER category counts. A neutral monster qualifies only while it has a
        // persistent anger target or any current target.
        if (mob.getType().getCategory() != MobCategory.MONSTER) return false;
        if (mob instanceof NeutralMob neutral) {
            UUID anger = neutral.getPersistentAngerTarget();
            return anger != null || mob.getTarget() != null;
        }
        return true;
    }

    private static void recordScentCombat(ServerPlayer owner, DamageSource source, LivingEntity victim) {
        Optional<ManasSkillInstance> maybe = getInstance(owner);
        if (maybe.isEmpty()) return;
        Entity directAttacker = source.getEntity();
        // The hit counts when either the victim or the attacking entity carries Witch Scent.
        boolean relevant = victim.hasEffect(ModEffects.WITCH_SCENT)
                || directAttacker instanceof LivingEntity attacker && attacker.hasEffect(ModEffects.WITCH_SCENT);
        if (!relevant) return;
        long now = owner.level().getGameTime();
        // At most one point per 20 game ticks. Example: a point at tick 1,000 blocks ticks up to
        // 1,019 and allows 1,020.
        if (owner.getPersistentData().getLong(PD_LAST_SCENT_MASTERY) + 20 > now) return;
        owner.getPersistentData().putLong(PD_LAST_SCENT_MASTERY, now);
        maybe.get().addMasteryPoint(owner);
    }

    private static void tickOwnedGrasp(ServerPlayer owner) {
        CompoundTag ownerData = owner.getPersistentData();
        if (!ownerData.hasUUID(PD_OWNED_GRASP_TARGET)) return;
        LivingEntity target = findLiving(owner.getServer(), ownerData.getUUID(PD_OWNED_GRASP_TARGET));
        // The pointer is dropped when the target cannot be found in any loaded level or its grasp
        // now names a different owner.
        if (target == null || !target.getPersistentData().hasUUID(PD_GRASP_OWNER)
                || !target.getPersistentData().getUUID(PD_GRASP_OWNER).equals(owner.getUUID())) {
            ownerData.remove(PD_OWNED_GRASP_TARGET);
            return;
        }
        // The owner's tick moves the target too, so the hold works even if the target does not run
        // tickPlayer; when the grasp has ended, the pointer is cleared.
        tickGraspedEntity(target);
        if (!isGrasped(target)) ownerData.remove(PD_OWNED_GRASP_TARGET);
    }

    private static void tickGraspedEntity(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        long until = data.getLong(PD_GRASP_UNTIL);
        // Expiry removes every grasp key on the target; clearGrasp leaves the owner's pointer to
        // tickOwnedGrasp.
        if (until <= entity.level().getGameTime()) {
            clearGrasp(data);
            return;
        }
        double dx = entity.getX() - data.getDouble(PD_GRASP_X);
        double dy = entity.getY() - data.getDouble(PD_GRASP_Y);
        double dz = entity.getZ() - data.getDouble(PD_GRASP_Z);
        // Drifting more than 4 blocks (16 = 4² squared) from the anchor, for example by another
        // teleport, breaks the grasp instead of pulling the entity back.
        if (dx * dx + dy * dy + dz * dz > 16.0) {
            clearGrasp(data);
            return;
        }
        // Snaps back to the anchor, zeroes velocity and refreshes a 5-tick slowness each pass, so
        // the hold decays quickly once upkeep stops.
        entity.teleportTo(data.getDouble(PD_GRASP_X), data.getDouble(PD_GRASP_Y), data.getDouble(PD_GRASP_Z));
        entity.setDeltaMovement(Vec3.ZERO);
        if (entity instanceof Player player) player.setSprinting(false);
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 255, false, false, false));
    }

    private static void clearGrasp(CompoundTag data) {
        data.remove(PD_GRASP_UNTIL); data.remove(PD_GRASP_OWNER);
        data.remove(PD_GRASP_X); data.remove(PD_GRASP_Y); data.remove(PD_GRASP_Z);
    }

    private static void interruptChannelsByDamage(ManasSkillInstance instance, ServerPlayer player, float amount) {
        CompoundTag data = player.getPersistentData();
        // Any positive damage breaks Forced Return and sets a 10 s cooldown on that mode.
        if (data.getBoolean(PD_FORCED_CHANNEL) && amount > 0.0F) {
            data.remove(PD_FORCED_CHANNEL);
            instance.setCoolDown(10, ReturnByDeathSkill.MODE_FORCED_RETURN);
            send(player, "Forced Return was interrupted.", ChatFormatting.RED, true);
        }
        // Heart Stopper breaks only on a hit of at least 5% of max health. For example, with 20
        // max health a 1.0 hit breaks it and 0.9 does not.
        if (data.getBoolean(PD_HEART_CHANNEL) && amount >= player.getMaxHealth() * 0.05F) {
            interruptHeart(instance, player, "Heart Stopper was broken by incoming damage.");
        }
    }

    private static void interruptHeart(ManasSkillInstance instance, ServerPlayer player, String reason) {
        clearHeartChannel(player);
        // The same 120 s cooldown applies to every kind of interruption: lost target, movement,
        // Aura shortage, damage or release.
        instance.setCoolDown(120, ReturnByDeathSkill.MODE_HEART_STOPPER);
        send(player, reason + " Cooldown: 120s.", ChatFormatting.RED, true);
    }

    private static void completeHeartStopper(ManasSkillInstance instance, ServerPlayer player, LivingEntity target) {
        clearHeartChannel(player);
        // The 600 s cooldown and mastery point are applied before the outcome is known, so a kill
        // and a resisted attempt cost the same.
        instance.setCoolDown(600, ReturnByDeathSkill.MODE_HEART_STOPPER);
        instance.addMasteryPoint(player);
        playHeartBreak(player, target);
        spawnProvidenceParticles(player.serverLevel(), target);

        boolean instantAllowed = !resistsInstantDeath(player, target);
        if (instantAllowed) {
            // Float.MAX_VALUE is meant to kill outright. If the target is still alive afterwards,
            // execution falls through to the spiritual-core collapse below.
            target.hurt(target.damageSources().mobAttack(player), Float.MAX_VALUE);
            if (!target.isAlive()) {
                send(player, "Heart Stopper crushed " + target.getDisplayName().getString() + "'s core.",
                        ChatFormatting.DARK_RED, false);
                return;
            }
        }

        // The fallback zeroes spiritual health, deals 35% of max health (at least 1), silences
        // through RuleManager's key for 100 ticks, blocks activations for 20 ticks and applies
        // Weakness III for 10 s.
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setSpiritualHealth(0.0);
        existence.markDirty();
        target.hurt(target.damageSources().mobAttack(player), Math.max(1.0F, target.getMaxHealth() * 0.35F));
        target.getPersistentData().putLong(RuleManager.SILENCED_UNTIL, target.level().getGameTime() + 100);
        target.getPersistentData().putLong(PD_PROVIDENCE_INTERRUPT, target.level().getGameTime() + 20);
        SkillStorage.removeTickingSkill(target);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 2, false, true, true));
        send(player, "The target resisted instant death, but its spiritual core collapsed.", ChatFormatting.DARK_PURPLE, false);
        send(target, "An invisible hand crushed your spiritual core.", ChatFormatting.DARK_RED, false);
    }

    private static boolean resistsInstantDeath(ServerPlayer user, LivingEntity target) {
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) return true;
        if (target.isInvulnerable()) return true;
        // Bosses and manifestations resist unless the user's max EP is at least 1.25 times theirs.
        // For example, a target with 1,000,000 EP needs a user with 1,250,000 or more.
        if ((isBoss(target) || ManifestationManager.isManifestation(target))
                && EnergyHelper.getMaxEP(user) < EnergyHelper.getMaxEP(target) * 1.25) {
            return true;
        }
        // Any learned skill whose id path contains one of the listed substrings grants resistance.
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id == null) continue;
            String path = id.getPath().toLowerCase(Locale.ROOT);
            if (path.contains("instant_death") || path.contains("death_nullification")
                    || path.contains("conceptual_protection") || path.contains("absolute_defense")) return true;
        }
        return false;
    }

    private static void playHeartBreak(ServerPlayer user, LivingEntity target) {
        // playNotifySound is heard only by the player it is called on, so the target player gets a
        // separate call.
        user.playNotifySound(ModSounds.HEART_STOPPER_SUCCESS.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        if (target instanceof ServerPlayer targetPlayer && targetPlayer != user) {
            targetPlayer.playNotifySound(ModSounds.HEART_STOPPER_SUCCESS.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    private static boolean requireProvidence(ManasSkillInstance instance, ServerPlayer player, int mode) {
        // Every providence ability needs mastery. A mode on cooldown is refused silently, leaving
        // feedback to the cooldown display.
        if (!instance.isMastered(player)) {
            send(player, "Master Return by Death first.", ChatFormatting.RED, true);
            return false;
        }
        return !instance.onCoolDown(mode);
    }

    private static boolean validProvidenceTarget(ServerPlayer user, LivingEntity target) {
        // Rejects missing, dead or self targets, and players in creative or spectator.
        return target != null && target != user && target.isAlive()
                && !(target instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    private static boolean isBoss(LivingEntity target) {
        return ManifestationManager.isManifestation(target)
                || ScenarioManager.isScenarioBoss(target)
                || WorldScenarioManager.isScenarioBoss(target)
                || target.getType().getCategory() == MobCategory.MONSTER && target.getMaxHealth() >= 300.0F;
    }

    private static boolean isGodClass(LivingEntity target) {
        // God class means max EP of at least 10,000,000, or any learned skill whose id path
        // contains "god" or "king_of" as a plain substring.
        if (EnergyHelper.getMaxEP(target) >= 1.0E7) return true;
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id != null && (id.getPath().contains("god") || id.getPath().contains("king_of"))) return true;
        }
        return false;
    }

    private static void spawnProvidenceParticles(ServerLevel level, LivingEntity target) {
        // Particles are centred at 55% of the target's height, roughly its chest.
        level.sendParticles(ParticleTypes.WITCH, target.getX(), target.getY() + target.getBbHeight() * 0.55,
                target.getZ(), 18, 0.35, 0.45, 0.35, 0.02);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, target.getX(),
                target.getY() + target.getBbHeight() * 0.55, target.getZ(), 12, 0.30, 0.40, 0.30, 0.04);
    }

    private static Optional<ManasSkillInstance> getInstance(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.RETURN_BY_DEATH.get());
    }

    /**
     * Tries the entity's own level first and then the Overworld. A Throwable at either step is
     * swallowed, and a null result makes callers skip ownership work.
     */
    private static ITrulyUnique uniqueStorage(LivingEntity entity) {
        if (entity == null || entity.level() == null || entity.level().isClientSide()) return null;
        try {
            ITrulyUnique storage = TensuraStorages.getUniqueStorageFrom(entity.level());
            if (storage != null) return storage;
        } catch (Throwable ignored) {}
        if (entity.level() instanceof ServerLevel level && level.getServer() != null) {
            try { return TensuraStorages.getUniqueStorageFrom(level.getServer().overworld()); }
            catch (Throwable ignored) { return null; }
        }
        return null;
    }

    /**
     * Only loaded entities are found, so a target in an unloaded chunk reads as missing.
     */
    private static LivingEntity findLiving(MinecraftServer server, UUID id) {
        if (server == null || id == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    private static boolean isAnalysisAbility(ResourceLocation id) {
        if (id == null) return false;
        String path = id.getPath().toLowerCase(Locale.ROOT);
        // Plain substring matches on the skill id path decide what counts as analysis.
        return path.contains("analysis") || path.contains("analytic") || path.contains("appraisal")
                || path.contains("observer") || path.contains("all_of_creation") || path.contains("identify");
    }

    private static boolean revealsSecret(String raw) {
        if (raw == null || raw.isBlank()) return false;
        String normalized = raw.toLowerCase(Locale.ROOT).replace('0', 'o').replace('1', 'i').replace('3', 'e')
                .replace('4', 'a').replace('5', 's').replaceAll("[^a-z0-9]", "");
        return normalized.contains("returnbydeath")
                || normalized.contains("reviveafterdying")
                || normalized.contains("revivewhenidie")
                || normalized.contains("gobacktwentysecondswhenidie")
                || normalized.contains("goback2osecondswhenidie")
                || normalized.contains("skillresetsdeath")
                || normalized.contains("cannotpermanentlydie")
                || normalized.contains("cantpermanentlydie")
                || normalized.contains("deathrewind")
                || normalized.contains("rewinddeath")
                || normalized.contains("myreturnpoint")
                || normalized.contains("invisibleprovidence")
                || normalized.contains("heartstopper");
    }

    /**
     * Keeps whitespace and replaces every other character with '#', so "hi there" becomes "##
     * #####" and word lengths stay visible.
     */
    private static String censor(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            out.append(Character.isWhitespace(c) ? c : '#');
        }
        return out.toString();
    }

    private static void clearHeartChannel(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(PD_HEART_CHANNEL); data.remove(PD_HEART_TARGET); data.remove(PD_HEART_MP_PAID);
    }

    private static void clearChannels(ServerPlayer player) {
        player.getPersistentData().remove(PD_FORCED_CHANNEL);
        clearHeartChannel(player);
    }

    /**
     * Keys not removed here remain, such as the scent-mastery time, grasp fields stored on this
     * entity, and the interrupt, erasure and anti-resurrection deadlines. Removing the cooldown
     * key means a later relearn does not inherit the wall-clock cooldown.
     */
    private static void clearPersonalData(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        data.remove(PD_LEGITIMATE);
        data.remove(PD_PENDING_CLAIM);
        data.remove(PD_COOLDOWN_UNTIL);
        data.remove(PD_HISTORY);
        data.remove(PD_LAST_SNAPSHOT);
        data.remove(PD_LAST_MANAGER_TICK);
        data.remove(PD_INVUL_UNTIL);
        data.remove(PD_LAST_DEATH_SOURCE);
        data.remove(PD_FORCED_CHANNEL);
        data.remove(PD_HEART_CHANNEL);
        data.remove(PD_HEART_TARGET);
        data.remove(PD_HEART_MP_PAID);
        data.remove(PD_OWNED_GRASP_TARGET);
    }

    private static void send(LivingEntity entity, String message, ChatFormatting color, boolean actionBar) {
        if (entity instanceof ServerPlayer player) {
            // actionBar true shows the text above the hotbar instead of in chat; non-player
            // entities get nothing.
            player.displayClientMessage(Component.literal(message).withStyle(color), actionBar);
        }
    }
}
