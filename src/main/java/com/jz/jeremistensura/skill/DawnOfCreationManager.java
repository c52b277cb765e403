/*
 * Runs a single operator-only skill on the server. It decides who may hold the skill: an operator
 * at permission level 4 who is either the fixed owner identity or holds an instance flagged by a
 * recent explicit grant command. It takes copies away from everyone else and implements the
 * time-stop, smite, Judgement Day, descend and menu modes. Per-player state lives in entity
 * persistent data under the PD_ keys, and some of those keys sit in a nested compound for players.
 * Server-wide state is three static collections, which are wiped whenever a different
 * MinecraftServer is seen. Event hooks registered by init() veto unlocks, removals, plunders and
 * competing activations. Judgement Day clears blocks over many ticks through JudgementTask
 * batches, and player ticks drive those batches through tickServer.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.nebula.NebulaProtectionManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;
import com.mojang.logging.LogUtils;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated, and all
 * state is either static or stored on entities.
 */
public final class DawnOfCreationManager {
    /**
     * Compared against skill ids throughout: in the event hooks, in the menus (to hide this skill)
     * and in armExplicitBaseGrant, where the sixth command token must equal ID.toString().
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "dawn_of_creation");
    /**
     * Written onto instances by grantAdminSkill; openDiscardMenu uses it to list intrinsic skills
     * that would otherwise be hidden.
     */
    public static final String ADMIN_CREATED_TAG = "JeremisAdminCreated";
    /**
     * Matched together with AUTO_GRANT_NAME and permission level 4 in isAutoGrantOwner; all three
     * must hold for a player to count as the auto-grant owner.
     */
    public static final UUID JEREMI_3639 = UUID.fromString("00000000-0000-4000-8000-000000000000");

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Compared to the game profile name, and also searched for, lower-cased, as a substring of raw
     * command text in censorTensuraCommand.
     */
    private static final String AUTO_GRANT_NAME = "ExampleOwner";
    /**
     * Instance tag set only by onUnlockSkill after a successful consumeExplicitGrant; a holder who
     * is not the auto-grant owner keeps the skill only while this flag is on their instance.
     */
    private static final String EXPLICIT_ADMIN_GRANT_TAG = "JeremisDawnExplicitAdminGrant";
    /**
     * Stored in durableData. confirmDescend sets it and nothing here clears it, so restoreSkill,
     * onLearn and tickPlayer all refuse the player from then on.
     */
    private static final String PD_RELINQUISHED = "JeremisDawnRelinquished";
    /**
     * Lives in the root persistent data. It is set by confirmDescend just before forgetting the
     * skill, so onRemoveSkill lets the removal through; onForget then clears it.
     */
    private static final String PD_DESCENDING = "JeremisDawnDescending";
    /**
     * Game-time deadline written by holdDescend (now + 1200 ticks, 60 seconds); confirmDescend
     * rejects the typed confirmation once the clock has passed it.
     */
    private static final String PD_DESCEND_READY_UNTIL = "JeremisDawnDescendReadyUntil";
    /**
     * NBT snapshot of the held instance, refreshed every tick and on learn; restoreSkill rebuilds
     * the skill from it so mastery and tags survive a removal.
     */
    private static final String PD_SAVED_SKILL = "JeremisDawnSavedSkill";
    /**
     * Game time of the last processed tickPlayer call, so a second call within the same tick
     * returns early instead of doubling the recovery bonus or the task batch.
     */
    private static final String PD_LAST_TICK = "JeremisDawnLastTick";
    /**
     * Baselines for boostRecovery: the EP, magicule and aura values after the previous tick's
     * bonus, against which this tick's increase is measured.
     */
    private static final String PD_LAST_EP = "JeremisDawnLastEP";
    private static final String PD_LAST_MP = "JeremisDawnLastMP";
    private static final String PD_LAST_AURA = "JeremisDawnLastAura";
    /**
     * Mirrors whether this player's temporal stasis zone is running; tickPlayer resyncs it with
     * TemporalStasisManager every tick.
     */
    private static final String PD_STOP_ACTIVE = "JeremisDawnTimeStopActive";
    /**
     * Short game-time block written by press when it stops time, so a hold event arriving in the
     * same or the next tick cannot immediately start it again.
     */
    private static final String PD_STOP_RESTART_BLOCK_UNTIL = "JeremisDawnTimeStopRestartBlockUntil";
    /**
     * Divine Smite channel state: the target's UUID and the position recorded on the first hold
     * tick, at which the target is pinned until the channel ends.
     */
    private static final String PD_SMITE_ACTIVE = "JeremisDawnSmiteActive";
    private static final String PD_SMITE_TARGET = "JeremisDawnSmiteTarget";
    private static final String PD_SMITE_X = "JeremisDawnSmiteX";
    private static final String PD_SMITE_Y = "JeremisDawnSmiteY";
    private static final String PD_SMITE_Z = "JeremisDawnSmiteZ";
    /**
     * Judgement Day channel state: the caster's anchor position, the last chant line broadcast,
     * the last tick a hold arrived (for stale detection), and whether the cost is refundable on
     * cancel.
     */
    private static final String PD_JUDGEMENT_ACTIVE = "JeremisDawnJudgementActive";
    private static final String PD_JUDGEMENT_X = "JeremisDawnJudgementX";
    private static final String PD_JUDGEMENT_Y = "JeremisDawnJudgementY";
    private static final String PD_JUDGEMENT_Z = "JeremisDawnJudgementZ";
    private static final String PD_JUDGEMENT_LAST_LINE = "JeremisDawnJudgementLine";
    private static final String PD_JUDGEMENT_LAST_HELD = "JeremisDawnJudgementLastHeldTick";
    private static final String PD_JUDGEMENT_COST_PAID = "JeremisDawnJudgementCostPaid";
    /**
     * PD_JUDGEMENT_MARK sits in durableData and triggers void punishment at the next login or
     * respawn; PD_JUDGEMENT_NO_DROPS is read by shouldSuppressDrops and cleared when the void
     * window ends.
     */
    private static final String PD_JUDGEMENT_MARK = "JeremisJudgementDayMark";
    private static final String PD_JUDGEMENT_NO_DROPS = "JeremisJudgementNoDrops";
    /**
     * Void punishment window: a game-time deadline plus the point below the overworld at which the
     * player is held until it passes.
     */
    private static final String PD_VOID_UNTIL = "JeremisDawnVoidUntil";
    private static final String PD_VOID_X = "JeremisDawnVoidX";
    private static final String PD_VOID_Y = "JeremisDawnVoidY";
    private static final String PD_VOID_Z = "JeremisDawnVoidZ";
    /**
     * Race id saved by setRace before each change; the race_undo action reads it back.
     */
    private static final String PD_PREVIOUS_RACE = "JeremisDawnPreviousRace";
    /**
     * Instance tag that onLearn defaults to true only when absent, so a saved false survives.
     * handleIncomingDamage gates on the instance toggle, which setRetaliatoryAuthority keeps in
     * step with this tag.
     */
    private static final String TAG_RETALIATION = "RetaliatoryAuthorityEnabled";
    /**
     * Prefix for per-attacker cooldown keys in the victim's persistent data; the value is the game
     * time before which that attacker cannot trigger retaliation again.
     */
    private static final String RETAL_PREFIX = "JeremisDawnRetaliation_";

    /**
     * Thirteen lines broadcast one by one across the 600-tick Judgement Day hold; holdJudgementDay
     * maps held ticks to an index into this array.
     */
    private static final String[] CHANT = {
            "And on the first day, the Voice was spoken.",
            "Let there be light—",
            "and I shall unmake it.",
            "Heavens, rend.",
            "Earth, be undone.",
            "Waters, fall silent in the abyss.",
            "I divide the seen from the unseen,",
            "the living from the forgotten.",
            "Where form was given, I now take.",
            "Where breath was granted, I now reclaim.",
            "Return, all things, to the hollow before creation.",
            "Return to the deep without name, without end.",
            "For I am the end of days unwritten—"
    };

    /**
     * Active block-clearing jobs keyed by owner UUID; a second cast by the same owner replaces the
     * earlier task through put.
     */
    private static final Map<UUID, JudgementTask> JUDGEMENT_TASKS = new HashMap<>();
    /**
     * Target UUID to the last game tick at which an armed explicit grant may still be consumed by
     * onUnlockSkill.
     */
    private static final Map<UUID, Long> PENDING_EXPLICIT_GRANTS = new HashMap<>();
    /**
     * Players killed by Judgement Day who have not yet respawned or logged back in; held only in
     * memory, while the durable mark covers a restart.
     */
    private static final Set<UUID> PENDING_VOID_PUNISHMENT = new HashSet<>();
    /**
     * Guards init so the event handlers are registered exactly once.
     */
    private static boolean initialized;
    /**
     * Overworld game time of the last tickServer pass; starting at Long.MIN_VALUE makes the first
     * pass always run.
     */
    private static long lastServerTick = Long.MIN_VALUE;
    /**
     * Compared by identity in ensureServer; seeing a different server instance wipes all static
     * state.
     */
    private static MinecraftServer activeServer;

    private DawnOfCreationManager() {
    }

    /**
     * Per-skill feature switch; most public entry points return early or clean up when it is off.
     */
    private static boolean enabled() {
        return FeatureConfig.skillEnabled(ID);
    }

    /**
     * Registers the interception hooks; safe to call repeatedly because of the initialized guard.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.UNLOCK_SKILL.register(DawnOfCreationManager::onUnlockSkill);
        SkillEvents.REMOVE_SKILL.register(DawnOfCreationManager::onRemoveSkill);
        SkillEvents.ACTIVATE_SKILL.register(DawnOfCreationManager::onSkillActivation);
        TensuraSkillEvents.SKILL_PLUNDER.register(DawnOfCreationManager::onSkillPlunder);
        TensuraSkillEvents.SKILL_LEARNING.register(DawnOfCreationManager::onSkillLearning);
    }

    /**
     * Requires a ServerPlayer at permission level 4. The auto-grant owner qualifies outright;
     * anyone else qualifies only while holding an instance carrying the explicit grant flag, so a
     * non-holder always gets false.
     */
    public static boolean isAuthorized(Entity entity) {
        if (!(entity instanceof ServerPlayer player) || !player.hasPermissions(4)) return false;
        if (isAutoGrantOwner(player)) return true;
        return SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.DAWN_OF_CREATION.get())
                .map(DawnOfCreationManager::isExplicitAdminGrant)
                .orElse(false);
    }

    private static boolean hasLevelFourPermission(Entity entity) {
        return entity instanceof ServerPlayer player && player.hasPermissions(4);
    }

    /**
     * All four checks must pass, so neither the UUID alone nor the name alone is enough, and
     * losing operator status revokes ownership.
     */
    private static boolean isAutoGrantOwner(ServerPlayer player) {
        return player != null
                && player.hasPermissions(4)
                && JEREMI_3639.equals(player.getUUID())
                && AUTO_GRANT_NAME.equals(player.getGameProfile().getName());
    }

    /**
     * getOrCreateTag may attach an empty tag, in which case getBoolean reads false.
     */
    private static boolean isExplicitAdminGrant(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(EXPLICIT_ADMIN_GRANT_TAG);
    }

    /**
     * Reads the flag from durableData, the same compound confirmDescend writes it to.
     */
    public static boolean isRelinquished(LivingEntity entity) {
        return entity != null && durableData(entity).getBoolean(PD_RELINQUISHED);
    }

    /**
     * Full gate for using the skill: the feature is on, the player is authorized, not relinquished
     * and currently holds the skill.
     */
    public static boolean hasAuthority(LivingEntity entity) {
        return enabled()
                && isAuthorized(entity)
                && !isRelinquished(entity)
                && SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.DAWN_OF_CREATION.get()).isPresent();
    }

    public static boolean isAdminCreated(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(ADMIN_CREATED_TAG);
    }

    // ---------------------------------------------------------------- learn/forget

    public static void onLearn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        if (!hasLevelFourPermission(entity) || isRelinquished(entity)) {
            removeIllegalCopy(entity);
            return;
        }
        if (entity instanceof ServerPlayer player
                && (isAutoGrantOwner(player) || isExplicitAdminGrant(instance))) {
            CompoundTag tag = instance.getOrCreateTag();
            if (!tag.contains(TAG_RETALIATION)) tag.putBoolean(TAG_RETALIATION, true);
            if (!instance.isToggled()) instance.setToggled(true);
            instance.markDirty();
            durableData(entity).put(PD_SAVED_SKILL, instance.toNBT());
            // Fresh baselines keep boostRecovery from treating the whole existing pool as a gain
            // on the first tick.
            initializeRecoveryBaselines(entity);
        } else {
            removeIllegalCopy(entity);
        }
    }

    /**
     * When the skill leaves the entity, the saved snapshot is dropped only for a Descend, so any
     * other removal can still be undone by restoreSkill. Active time stop, smite and Judgement
     * state are then cleared without cooldowns or refunds.
     */
    public static void onForget(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        if (entity.getPersistentData().getBoolean(PD_DESCENDING)) {
            durableData(entity).remove(PD_SAVED_SKILL);
            entity.getPersistentData().remove(PD_DESCENDING);
        }
        endTimeStop(entity, null, false);
        clearSmite(entity);
        clearJudgementChannel(entity);
    }

    // ---------------------------------------------------------------- ticking

    public static void tickSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The skill's own tick reaches tickPlayer only for players; other holders get no per-tick
        // handling.
        if (entity instanceof ServerPlayer player) tickPlayer(player);
    }

    /**
     * Once-per-tick upkeep. If the feature is off, running channels are torn down. Otherwise,
     * after the dedupe check, it advances server-wide Judgement tasks and any void punishment,
     * enforces who may hold the skill, and restores a missing copy for the auto-grant owner. It
     * then clears stuck channels, syncs the time-stop flag, refreshes the snapshot, applies the
     * recovery bonus and re-pins channel targets, in that order.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (!enabled()) {
            endTimeStop(player, null, false);
            clearSmite(player);
            clearJudgementChannel(player);
            return;
        }
        long now = player.level().getGameTime();
        CompoundTag pd = player.getPersistentData();
        if (pd.getLong(PD_LAST_TICK) == now) return;
        pd.putLong(PD_LAST_TICK, now);
        // Judgement block clearing is driven from here, so tasks only make progress while some
        // player passes through tickPlayer; tickServer itself limits work to once per overworld
        // tick.
        tickServer(player.getServer());
        // Runs before the permission checks below so a punished player is still held and released
        // even if they have no claim to the skill.
        tickVoidPunishment(player);

        if (!hasLevelFourPermission(player)) {
            if (SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DAWN_OF_CREATION.get()).isPresent()) {
                removeIllegalCopy(player);
            }
            return;
        }
        if (isRelinquished(player)) return;

        Optional<ManasSkillInstance> maybe = SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.DAWN_OF_CREATION.get());
        // A missing skill is restored only for the auto-grant owner, and the optional is
        // re-queried because restoreSkill learns a new instance.
        if (maybe.isEmpty()) {
            if (!isAutoGrantOwner(player)) return;
            restoreSkill(player);
            maybe = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DAWN_OF_CREATION.get());
        } else if (!isAutoGrantOwner(player) && !isExplicitAdminGrant(maybe.get())) {
            removeIllegalCopy(player);
            return;
        }
        // The restore can still leave nothing, for example if learnSkill is vetoed.
        if (maybe.isEmpty()) return;

        ManasSkillInstance instance = maybe.get();
        // Checked before the locks below so a channel whose holds stopped arriving is cancelled
        // instead of pinning the player forever.
        recoverStaleJudgement(player, instance, now);
        boolean zoneActive = TemporalStasisManager.hasActiveZone(player);
        boolean storageActive = player.getPersistentData().getBoolean(PD_STOP_ACTIVE);
        if (storageActive && !zoneActive) {
            // Keep the local time-stop flag in sync with the shared stasis zone.
            player.getPersistentData().remove(PD_STOP_ACTIVE);
        } else if (!storageActive && zoneActive) {
            player.getPersistentData().putBoolean(PD_STOP_ACTIVE, true);
        }
        // Snapshot refreshed every tick, so restoreSkill brings back current mastery and tags.
        durableData(player).put(PD_SAVED_SKILL, instance.toNBT());
        boostRecovery(player);
        enforceChannelLocks(player);
    }

    /**
     * Resets per-session state: wipes static state if the server changed, drops any smite, and
     * cancels a leftover Judgement channel with refund and a 30-second cooldown. It then enforces
     * ownership and resets recovery baselines so gains made while away are not boosted. Finally it
     * starts void punishment if the player is still pending in memory or carries the durable mark.
     */
    public static void onLoginOrRespawn(ServerPlayer player) {
        if (player == null) return;
        ensureServer(player.getServer());
        clearSmite(player);
        if (player.getPersistentData().getBoolean(PD_JUDGEMENT_ACTIVE)) {
            ManasSkillInstance dawn = SkillAPI.getSkillsFrom(player)
                    .getSkill(ModSkills.DAWN_OF_CREATION.get()).orElse(null);
            // dawn may be null here; cancelJudgementDay then still refunds and clears, but sets no
            // cooldown.
            cancelJudgementDay(player, dawn, true, 30,
                    "A stale Judgement Day channel was cleared on login.",
                    ChatFormatting.GRAY, false);
        }
        Optional<ManasSkillInstance> dawn = SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.DAWN_OF_CREATION.get());
        if (!hasLevelFourPermission(player)) {
            if (dawn.isPresent()) removeIllegalCopy(player);
        } else if (isAutoGrantOwner(player) && !isRelinquished(player)) {
            // restoreSkill is a no-op when the skill is already present, so calling it on every
            // login is harmless.
            restoreSkill(player);
        } else if (dawn.isPresent() && !isExplicitAdminGrant(dawn.get())) {
            removeIllegalCopy(player);
        }
        initializeRecoveryBaselines(player);
        // remove() returns true when the player was pending, and the durable mark covers the case
        // where the in-memory set was wiped by a restart.
        if (PENDING_VOID_PUNISHMENT.remove(player.getUUID())
                || durableData(player).getBoolean(PD_JUDGEMENT_MARK)) {
            beginVoidPunishment(player);
        }
    }

    /**
     * Drops the player's armed grant, ends time stop without cooldown, clears smite and silently
     * cancels any Judgement channel with refund, so no channel can resume after logout.
     */
    public static void onLogout(ServerPlayer player) {
        if (player == null) return;
        PENDING_EXPLICIT_GRANTS.remove(player.getUUID());
        endTimeStop(player, SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.DAWN_OF_CREATION.get()).orElse(null), false);
        clearSmite(player);
        if (player.getPersistentData().getBoolean(PD_JUDGEMENT_ACTIVE)) {
            cancelJudgementDay(player, SkillAPI.getSkillsFrom(player)
                            .getSkill(ModSkills.DAWN_OF_CREATION.get()).orElse(null), true, 30,
                    null, ChatFormatting.GRAY, false);
        }
        SkillStorage.removeTickingSkill(player);
    }

    // ---------------------------------------------------------------- damage/events

    public static boolean handleIncomingDamage(LivingEntity victim, DamageSource source, float amount) {
        if (!enabled() || victim == null || victim.level().isClientSide()) return false;
        CompoundTag pd = victim.getPersistentData();
        if (pd.getLong(PD_VOID_UNTIL) > victim.level().getGameTime()) return true;
        if (pd.getBoolean(PD_JUDGEMENT_ACTIVE)) {
            // Spiritual damage still lands on SHP directly and breaks the channel, but only if SHP
            // was above zero. Example: SHP 50 hit for 20 drops to 30 and Judgement is cancelled
            // with refund; negative amounts are treated as 0.
            if (source != null && source.is(TensuraTags.DamageTypes.IS_SPIRITUAL)) {
                IExistence existence = TensuraStorages.getExistenceFrom(victim);
                double before = existence.getSpiritualHealth();
                if (before > 0.0D) {
                    existence.setSpiritualHealth(Math.max(0.0D, before - Math.max(0.0F, amount)));
                    existence.markDirty();
                    cancelJudgementFromSpiritualDamage(victim);
                }
            }
            return true;
        }
        if (!hasAuthority(victim)) return false;
        Optional<ManasSkillInstance> maybe = SkillAPI.getSkillsFrom(victim)
                .getSkill(ModSkills.DAWN_OF_CREATION.get());
        if (maybe.isEmpty() || !maybe.get().isToggled()) return false;
        Entity attackerEntity = source == null ? null : source.getEntity();
        if (!(attackerEntity instanceof LivingEntity attacker)
                || attacker == victim || isAuthorized(attacker)) return false;
        long now = victim.level().getGameTime();
        String key = RETAL_PREFIX + attacker.getUUID();
        // Example: a hit at tick 1000 stores 1004, so hits at ticks 1001 to 1003 are ignored and a
        // hit at 1004 retaliates again.
        if (pd.getLong(key) > now) return false;
        pd.putLong(key, now + 4L);
        retaliate(victim, attacker);
        return false;
    }

    /**
     * Set on players killed by Judgement Day; cleared by tickVoidPunishment or
     * clearSuppressedDrops.
     */
    public static boolean shouldSuppressDrops(LivingEntity entity) {
        return entity != null && entity.getPersistentData().getBoolean(PD_JUDGEMENT_NO_DROPS);
    }

    public static void clearSuppressedDrops(LivingEntity entity) {
        if (entity != null) entity.getPersistentData().remove(PD_JUDGEMENT_NO_DROPS);
    }

    /**
     * Screens raw command text. It first arms any explicit grant the text encodes, even if nothing
     * is blocked. A command is blocked (returns true) when its lower-cased text contains
     * "tensura", "get" and "skill" and either names the auto-grant owner or comes from an
     * authorized sender. Because matching is by substring, "/tensura get skills somename" from an
     * authorized operator is blocked with "???".
     */
    public static boolean censorTensuraCommand(ServerPlayer source, String raw) {
        if (!enabled() || source == null || raw == null) return false;
        armExplicitBaseGrant(source, raw);
        String lower = raw.toLowerCase(Locale.ROOT);
        if (!lower.contains("tensura") || !lower.contains("get") || !lower.contains("skill")) return false;
        boolean targetsAuthorizedName = lower.contains(AUTO_GRANT_NAME.toLowerCase(Locale.ROOT));
        if (!targetsAuthorizedName && !isAuthorized(source)) return false;
        if (isAuthorized(source)) {
            source.sendSystemMessage(Component.literal("???").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            source.sendSystemMessage(Component.literal("You can't target this player.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
        return true;
    }

    /**
     * Recognises "tensura edit <player> ability grant <ID>" (leading slash optional, words
     * case-insensitive, extra tokens ignored). If the named player is online and an operator, it
     * opens a 40-tick window in which an unlock of this skill for them is accepted. The sender
     * must also be an operator.
     */
    private static void armExplicitBaseGrant(ServerPlayer source, String raw) {
        if (!source.hasPermissions(4) || source.getServer() == null) return;
        String normalized = raw.trim();
        if (normalized.startsWith("/")) normalized = normalized.substring(1);
        String[] parts = normalized.split("\\s+");
        if (parts.length < 6
                || !parts[0].equalsIgnoreCase("tensura")
                || !parts[1].equalsIgnoreCase("edit")
                || !parts[3].equalsIgnoreCase("ability")
                || !parts[4].equalsIgnoreCase("grant")
                || !parts[5].equalsIgnoreCase(ID.toString())) return;
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(parts[2]);
        if (target != null && target.hasPermissions(4)) {
            PENDING_EXPLICIT_GRANTS.put(target.getUUID(), target.level().getGameTime() + 40L);
        }
    }

    /**
     * One-shot: the entry is removed whether or not it is still valid. It succeeds when the stored
     * tick is at or after now and the player is still an operator.
     */
    private static boolean consumeExplicitGrant(ServerPlayer player) {
        Long until = PENDING_EXPLICIT_GRANTS.remove(player.getUUID());
        return until != null && until >= player.level().getGameTime() && player.hasPermissions(4);
    }

    // ---------------------------------------------------------------- activation modes

    public static void press(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!(entity instanceof ServerPlayer player) || !validateOwner(player)) return;
        switch (mode) {
            case DawnOfCreationSkill.MODE_TIME_STOP -> {
                CompoundTag pd = player.getPersistentData();
                if (pd.getBoolean(PD_STOP_ACTIVE)) {
                    pd.putLong(PD_STOP_RESTART_BLOCK_UNTIL, player.level().getGameTime() + 2L);
                    endTimeStop(player, instance, true);
                } else {
                    holdTimeStop(instance, player, 0);
                }
            }
            case DawnOfCreationSkill.MODE_WORLD_CREATOR -> openWorldCreator(player);
            case DawnOfCreationSkill.MODE_DISCARD -> openDiscardMenu(player);
            case DawnOfCreationSkill.MODE_DIVINE_EVOLUTION -> openDivineEvolution(player);
            default -> {
            }
        }
    }

    /**
     * Per-tick hold dispatch after an ownership check; the result is true while the mode's channel
     * continues and false once it ended or was refused.
     */
    public static boolean hold(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player) || !validateOwner(player)) return false;
        return switch (mode) {
            case DawnOfCreationSkill.MODE_TIME_STOP -> holdTimeStop(instance, player, heldTicks);
            case DawnOfCreationSkill.MODE_DIVINE_SMITE -> holdDivineSmite(instance, player, heldTicks);
            case DawnOfCreationSkill.MODE_JUDGEMENT_DAY -> holdJudgementDay(instance, player, heldTicks);
            case DawnOfCreationSkill.MODE_DESCEND -> holdDescend(player, heldTicks);
            default -> false;
        };
    }

    /**
     * Release skips the ownership check so cleanup works even after authority is lost. Smite gets
     * a 5-second cooldown only if a channel was actually running, and Judgement is cancelled with
     * refund only if still active; after completion its channel is already cleared, making this a
     * no-op.
     */
    public static void release(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        switch (mode) {
            case DawnOfCreationSkill.MODE_TIME_STOP -> endTimeStop(player, instance, true);
            case DawnOfCreationSkill.MODE_DIVINE_SMITE -> {
                if (player.getPersistentData().getBoolean(PD_SMITE_ACTIVE)) {
                    clearSmite(player);
                    instance.setCoolDown(5, mode);
                }
            }
            case DawnOfCreationSkill.MODE_JUDGEMENT_DAY -> cancelJudgementDay(player, instance, true, 30,
                    "Judgement Day was cancelled.", ChatFormatting.GRAY, true);
            default -> {
            }
        }
    }

    // ---------------------------------------------------------------- The World: Over Heaven

    private static boolean holdTimeStop(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        CompoundTag pd = player.getPersistentData();
        if (pd.getLong(PD_STOP_RESTART_BLOCK_UNTIL) > player.level().getGameTime()) return false;
        if (!pd.getBoolean(PD_STOP_ACTIVE)) {
            TemporalStasisManager.begin(player, 64.0D, 0x1FFFFFFF, 4,
                    ModSounds.THE_WORLD_OVER_HEAVEN_TIME_STOP_START.get(),
                    ModSounds.THE_WORLD_OVER_HEAVEN_TIME_STOP_END.get());
            pd.putBoolean(PD_STOP_ACTIVE, true);
        }
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if (existence.getMagicule() < 100.0D) {
                endTimeStop(player, instance, true);
                return false;
            }
            existence.setMagicule(existence.getMagicule() - 100.0D);
            existence.markDirty();
        }
        return true;
    }

    /**
     * No-op unless the flag is set, so repeated cleanup calls are harmless; the 15-second cooldown
     * is applied only when requested and an instance is supplied.
     */
    private static void endTimeStop(LivingEntity entity, ManasSkillInstance instance, boolean cooldown) {
        if (entity == null || !entity.getPersistentData().getBoolean(PD_STOP_ACTIVE)) return;
        entity.getPersistentData().remove(PD_STOP_ACTIVE);
        TemporalStasisManager.endForSource(entity, true);
        if (cooldown && instance != null) instance.setCoolDown(15, DawnOfCreationSkill.MODE_TIME_STOP);
    }

    // ---------------------------------------------------------------- Divine Smite

    private static boolean holdDivineSmite(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        CompoundTag pd = player.getPersistentData();
        if (!pd.getBoolean(PD_SMITE_ACTIVE)) {
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 10.0D, false);
            if (!validTarget(player, target) || !player.hasLineOfSight(target)) {
                refundMagicules(player, 100_000.0D);
                send(player, "Divine Smite found no valid target.", ChatFormatting.RED, true);
                return false;
            }
            pd.putBoolean(PD_SMITE_ACTIVE, true);
            pd.putUUID(PD_SMITE_TARGET, target.getUUID());
            pd.putDouble(PD_SMITE_X, target.getX());
            pd.putDouble(PD_SMITE_Y, target.getY());
            pd.putDouble(PD_SMITE_Z, target.getZ());
        }
        LivingEntity target = findLiving(player.getServer(), pd.getUUID(PD_SMITE_TARGET));
        if (!validTarget(player, target) || player.distanceToSqr(target) > 100.0D || !player.hasLineOfSight(target)) {
            clearSmite(player);
            instance.setCoolDown(5, DawnOfCreationSkill.MODE_DIVINE_SMITE);
            return false;
        }
        lockSmiteTarget(target, pd);
        suspendSkills(target, 3);
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + target.getBbHeight(),
                    target.getZ(),8, 0.35, 0.5, 0.35, 0.02);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(),
                    target.getY() + target.getBbHeight() * 0.5, target.getZ(),5, 0.3, 0.5, 0.3, 0.02);
        }
        if (heldTicks < 100) return true;
        completeDivineSmite(player, target);
        clearSmite(player);
        instance.setCoolDown(15, DawnOfCreationSkill.MODE_DIVINE_SMITE);
        return false;
    }

    /**
     * Strips the target: toggles off all skills and health drops to 1% of max but at least 1 (max
     * 20 gives 0.2, raised to 1). SHP goes to 1% of the max attribute, minimum 1, or 0 when that
     * max is not positive. Magicules and aura are zeroed, a silence key is set for 60 ticks, and
     * Weakness V is applied for 100 ticks. The lightning is visual only, so it deals no damage.
     */
    private static void completeDivineSmite(ServerPlayer user, LivingEntity target) {
        deactivateAllSkills(target);
        SkillStorage.removeTickingSkill(target);
        target.setHealth(Math.max(1.0F, target.getMaxHealth() * 0.01F));
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        double maxShp = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        existence.setSpiritualHealth(maxShp <= 0.0D ? 0.0D : Math.max(1.0D, maxShp * 0.01D));
        existence.setMagicule(0.0D);
        existence.setAura(0.0D);
        existence.markDirty();
        target.getPersistentData().putLong("JeremisRuleSilencedUntil", target.level().getGameTime() + 60L);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 4, false, true, true));
        if (target.level() instanceof ServerLevel level) {
            LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
            if (lightning != null) {
                lightning.moveTo(target.position());
                lightning.setVisualOnly(true);
                level.addFreshEntity(lightning);
            }
            level.playSound(null, target.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.PLAYERS, 2.0F, 1.2F);
        }
    }

    // ---------------------------------------------------------------- Judgement Day

    private static boolean holdJudgementDay(ManasSkillInstance instance, ServerPlayer player, int heldTicks) {
        CompoundTag pd = player.getPersistentData();
        if (!pd.getBoolean(PD_JUDGEMENT_ACTIVE)) {
            if (isProtectedDimension(player.level().dimension())) {
                refundMagicules(player, 200_000.0D);
                send(player, "Judgement Day is blocked in this dimension.", ChatFormatting.RED, false);
                return false;
            }
            pd.putBoolean(PD_JUDGEMENT_ACTIVE, true);
            pd.putBoolean(PD_JUDGEMENT_COST_PAID, true);
            pd.putDouble(PD_JUDGEMENT_X, player.getX());
            pd.putDouble(PD_JUDGEMENT_Y, player.getY());
            pd.putDouble(PD_JUDGEMENT_Z, player.getZ());
            pd.putInt(PD_JUDGEMENT_LAST_LINE, -1);
            pd.putLong(PD_JUDGEMENT_LAST_HELD, player.level().getGameTime());
            player.getServer().getPlayerList().broadcastSystemMessage(
                    Component.literal("Dawn of Creation blocked that.")
                            .withStyle(ChatFormatting.GOLD), false);
        }
        pd.putLong(PD_JUDGEMENT_LAST_HELD, player.level().getGameTime());
        lockAt(player, pd.getDouble(PD_JUDGEMENT_X), pd.getDouble(PD_JUDGEMENT_Y), pd.getDouble(PD_JUDGEMENT_Z));
        if (player.level() instanceof ServerLevel level) {
            double height = Math.max(1.0D, player.getBbHeight());
            level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + height * 0.55,
                    player.getZ(), 28, 0.7D, height * 0.65D, 0.7D, 0.02D);
            level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + height * 0.65,
                    player.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.sendParticles(ParticleTypes.GLOW, player.getX(), player.getY() + height * 0.5,
                    player.getZ(), 18, 0.85D, height * 0.55D, 0.85D, 0.01D);
        }
        // Iterates a copy because removeEffect changes the active effect collection during the
        // loop.
        for (MobEffectInstance effect : new ArrayList<>(player.getActiveEffects())) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                player.removeEffect(effect.getEffect());
            }
        }
        int line = Math.min(CHANT.length - 1, heldTicks * CHANT.length / 600);
        if (line > pd.getInt(PD_JUDGEMENT_LAST_LINE)) {
            pd.putInt(PD_JUDGEMENT_LAST_LINE, line);
            player.getServer().getPlayerList().broadcastSystemMessage(
                    Component.literal(CHANT[line]).withStyle(ChatFormatting.GOLD), false);
        }
        if (heldTicks < 600) return true;
        pd.remove(PD_JUDGEMENT_COST_PAID);
        clearJudgementChannel(player);
        instance.setCoolDown(120, DawnOfCreationSkill.MODE_JUDGEMENT_DAY);
        startJudgementTask(player);
        return false;
    }

    /**
     * Requires 200 held ticks (10 seconds), showing "Descend: n/10s" every 20 ticks starting at
     * 0/10s. It then opens a 1200-tick confirmation window, shows the confirmation screen and ends
     * the hold.
     */
    private static boolean holdDescend(ServerPlayer player, int heldTicks) {
        if (heldTicks < 200) {
            if (heldTicks % 20 == 0) send(player, "Descend: " + (heldTicks / 20) + "/10s", ChatFormatting.RED, true);
            return true;
        }
        player.getPersistentData().putLong(PD_DESCEND_READY_UNTIL, player.level().getGameTime() + 1200L);
        openDescendConfirmation(player);
        return false;
    }

    // ---------------------------------------------------------------- Retaliatory Authority

    public static void setRetaliatoryAuthority(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        if (instance == null || entity == null || !isAuthorized(entity)) return;
        instance.getOrCreateTag().putBoolean(TAG_RETALIATION, enabled);
        instance.setToggled(enabled);
        instance.markDirty();
        send(entity, "Retaliatory Authority: " + (enabled ? "enabled" : "disabled"),
                enabled ? ChatFormatting.GOLD : ChatFormatting.GRAY, true);
    }

    /**
     * Puts one of the attacker's skills on cooldown. Candidates exclude this skill, ids whose path
     * contains "administrator", and skills with every mode's cooldown above 30; toggled skills are
     * preferred when any exist. The random pick has each mode at 30 or below raised to 60, so mode
     * cooldowns [0, 45] become [60, 45].
     */
    private static void retaliate(LivingEntity owner, LivingEntity attacker) {
        List<ManasSkillInstance> toggled = new ArrayList<>();
        List<ManasSkillInstance> other = new ArrayList<>();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(attacker).getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id == null || ID.equals(id)
                    || id.getPath().toLowerCase(Locale.ROOT).contains("administrator")
                    || !hasEligibleCooldown(learned)) continue;
            (learned.isToggled() ? toggled : other).add(learned);
        }
        List<ManasSkillInstance> pool = toggled.isEmpty() ? other : toggled;
        if (pool.isEmpty()) return;
        ManasSkillInstance selected = pool.get(owner.getRandom().nextInt(pool.size()));
        for (int mode = 0; mode < Math.max(1, selected.getModes()); mode++) {
            if (selected.getCoolDown(mode) <= 30) selected.setCoolDown(60, mode);
        }
        attacker.sendSystemMessage(Component.literal("A retaliatory authority forced "
                + selected.getChatDisplayName(false).getString()
                + " onto cooldown.").withStyle(ChatFormatting.GOLD));
    }

    /**
     * True when at least one mode is at 30 or below; a skill reporting zero modes is checked as a
     * single mode 0.
     */
    private static boolean hasEligibleCooldown(ManasSkillInstance instance) {
        for (int mode = 0; mode < Math.max(1, instance.getModes()); mode++) {
            if (instance.getCoolDown(mode) <= 30) return true;
        }
        return false;
    }

    /**
     * Adds half of any increase since the last tick on top of the natural gain; decreases pass
     * through unchanged. Example: magicules going 1000 to 1010 become 1015, capped at the max. The
     * boosted values become the new baselines, so the bonus is not counted as a further gain next
     * tick.
     */
    private static void boostRecovery(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double ep = existence.getEP();
        double mp = existence.getMagicule();
        double aura = existence.getAura();
        if (pd.contains(PD_LAST_EP)) {
            double delta = ep - pd.getDouble(PD_LAST_EP);
            if (delta > 0.0D) ep += delta * 0.5D;
        }
        if (pd.contains(PD_LAST_MP)) {
            double delta = mp - pd.getDouble(PD_LAST_MP);
            if (delta > 0.0D) mp = Math.min(EnergyHelper.getMaxMagicule(player), mp + delta * 0.5D);
        }
        if (pd.contains(PD_LAST_AURA)) {
            double delta = aura - pd.getDouble(PD_LAST_AURA);
            if (delta > 0.0D) aura = Math.min(EnergyHelper.getMaxAura(player), aura + delta * 0.5D);
        }
        existence.setEP(ep);
        existence.setMagicule(mp);
        existence.setAura(aura);
        existence.markDirty();
        pd.putDouble(PD_LAST_EP, ep);
        pd.putDouble(PD_LAST_MP, mp);
        pd.putDouble(PD_LAST_AURA, aura);
    }

    /**
     * Resets the baselines to current values so the next boostRecovery delta starts from here;
     * used after learning, login and refunds.
     */
    private static void initializeRecoveryBaselines(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        CompoundTag pd = entity.getPersistentData();
        pd.putDouble(PD_LAST_EP, existence.getEP());
        pd.putDouble(PD_LAST_MP, existence.getMagicule());
        pd.putDouble(PD_LAST_AURA, existence.getAura());
    }

    // ---------------------------------------------------------------- interception events

    private static EventResult onSkillLearning(ManasSkillInstance instance, LivingEntity entity,
                                               int point, double cost, Changeable<Double> progress) {
        if (!enabled() || instance == null || entity == null || progress == null || progress.isEmpty()) {
            return EventResult.pass();
        }
        if (!hasAuthority(entity) || !(instance.getSkill() instanceof ResistSkill)) return EventResult.pass();
        double old = instance.getMastery();
        double proposed = progress.get();
        progress.set(old + (proposed - old) * 4.0D);
        return EventResult.pass();
    }

    /**
     * Vetoes unlocking this skill unless the entity is a non-relinquished operator who is either
     * the auto-grant owner or has an armed explicit grant. The grant is consumed here and its flag
     * written onto the new instance, which is what isAuthorized later reads.
     */
    private static EventResult onUnlockSkill(ManasSkillInstance instance, LivingEntity entity, Changeable<MutableComponent> reason) {
        if (!enabled() || instance == null || entity == null || !ID.equals(instance.getSkillId())) {
            return EventResult.pass();
        }
        if (entity instanceof ServerPlayer player
                && !isRelinquished(player) && player.hasPermissions(4)) {
            if (isAutoGrantOwner(player)) return EventResult.pass();
            if (consumeExplicitGrant(player)) {
                instance.getOrCreateTag().putBoolean(EXPLICIT_ADMIN_GRANT_TAG, true);
                instance.markDirty();
                return EventResult.pass();
            }
        }
        send(entity, "Dawn of Creation requires permission level 4 and an explicit Tensura ability grant.",
                ChatFormatting.GOLD, false);
        return EventResult.interruptFalse();
    }

    /**
     * Blocks removal only for authorized holders outside a Descend. Unauthorized holders pass,
     * which lets removeIllegalCopy's forget go through. There is no feature-switch check here.
     */
    private static EventResult onRemoveSkill(ManasSkillInstance instance, LivingEntity entity, Changeable<MutableComponent> reason) {
        if (instance == null || entity == null || !ID.equals(instance.getSkillId())) return EventResult.pass();
        if (!isAuthorized(entity) || entity.getPersistentData().getBoolean(PD_DESCENDING)) return EventResult.pass();
        send(entity, "Dawn of Creation cannot be removed. Descend is the only exception.", ChatFormatting.GOLD, false);
        return EventResult.interruptFalse();
    }

    /**
     * Refuses any plunder that selected this skill, whoever the victim is, and tells the plunderer
     * why.
     */
    private static EventResult onSkillPlunder(Entity victim, Entity plunderer, boolean canSteal, Changeable<ManasSkill> selected) {
        if (!enabled() || selected == null || selected.isEmpty() || selected.get() == null
                || !ID.equals(selected.get().getRegistryName())) return EventResult.pass();
        if (plunderer instanceof LivingEntity living) {
            send(living, "The dawn rejects the hand that attempted to grasp it.", ChatFormatting.GOLD, false);
        }
        return EventResult.interruptFalse();
    }

    /**
     * Gate for every skill activation. A stuck Judgement channel is cleared first so it cannot
     * block everything. While Judgement or the void window is active, only this skill's Judgement
     * Day mode may activate, which keeps the hold itself working. Skills whose ids look like
     * analysis abilities are refused when the entity they look at within 128 blocks holds
     * authority.
     */
    private static EventResult onSkillActivation(Changeable<ManasSkillInstance> selected, LivingEntity actor, int heldTicks, int mode) {
        if (!enabled() || selected == null || selected.isEmpty() || actor == null || actor.level().isClientSide()) {
            return EventResult.pass();
        }
        ManasSkillInstance chosen = selected.get();
        ResourceLocation chosenId = chosen.getSkillId();
        CompoundTag pd = actor.getPersistentData();
        if (actor instanceof ServerPlayer player && isJudgementStale(player, actor.level().getGameTime())) {
            SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DAWN_OF_CREATION.get())
                    .ifPresent(instance -> cancelJudgementDay(player, instance, true, 30,
                            "A stuck Judgement Day channel was cleared.", ChatFormatting.GRAY, true));
        }
        if (pd.getBoolean(PD_JUDGEMENT_ACTIVE) || pd.getLong(PD_VOID_UNTIL) > actor.level().getGameTime()) {
            if (!ID.equals(chosenId) || mode != DawnOfCreationSkill.MODE_JUDGEMENT_DAY) {
                send(actor, "No other authority may answer during Judgement Day.", ChatFormatting.RED, true);
                return EventResult.interruptFalse();
            }
        }
        if (isAnalysisAbility(chosenId)) {
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(actor, 128.0D, false);
            if (target != null && hasAuthority(target)) {
                send(actor, "You can't target this player.", ChatFormatting.DARK_PURPLE, false);
                return EventResult.interruptFalse();
            }
        }
        return EventResult.pass();
    }

    // ---------------------------------------------------------------- enforcement

    private static void restoreSkill(ServerPlayer player) {
        if (!isAutoGrantOwner(player) || isRelinquished(player)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ModSkills.DAWN_OF_CREATION.get()).isPresent()) return;
        ManasSkillInstance restored = null;
        CompoundTag saved = durableData(player).getCompound(PD_SAVED_SKILL);
        if (!saved.isEmpty()) {
            try {
                restored = ManasSkillInstance.fromNBT(saved.copy());
            } catch (Throwable ignored) {
                restored = null;
            }
        }
        if (restored == null || !ID.equals(restored.getSkillId())) {
            restored = ModSkills.DAWN_OF_CREATION.get().createDefaultInstance();
        }
        storage.learnSkill(restored, Component.literal("Eternal Dawn restored"));
        storage.markDirty();
    }

    /**
     * Forgets the skill on a later server task rather than inside the current event. Presence is
     * rechecked when the task runs, so scheduling it twice only removes once.
     */
    private static void removeIllegalCopy(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null) return;
        player.getServer().execute(() -> {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            if (storage.getSkill(ModSkills.DAWN_OF_CREATION.get()).isEmpty()) return;
            storage.forgetSkill(ID, Component.literal("Unauthorized Dawn of Creation copy"));
            storage.markDirty();
            send(player, "The dawn rejects the hand that attempted to grasp it.", ChatFormatting.GOLD, false);
        });
    }

    /**
     * Gate for every owner action; a failing player also loses any copy they hold.
     */
    private static boolean validateOwner(ServerPlayer player) {
        if (hasAuthority(player)) return true;
        removeIllegalCopy(player);
        return false;
    }

    /**
     * Re-pins the Judgement caster and any smite target every tick, including ticks on which no
     * hold event arrives.
     */
    private static void enforceChannelLocks(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        if (pd.getBoolean(PD_JUDGEMENT_ACTIVE)) {
            lockAt(player, pd.getDouble(PD_JUDGEMENT_X), pd.getDouble(PD_JUDGEMENT_Y), pd.getDouble(PD_JUDGEMENT_Z));
        }
        if (pd.getBoolean(PD_SMITE_ACTIVE) && pd.hasUUID(PD_SMITE_TARGET)) {
            LivingEntity target = findLiving(player.getServer(), pd.getUUID(PD_SMITE_TARGET));
            if (target != null) lockSmiteTarget(target, pd);
        }
    }

    /**
     * Pins the target at the recorded position and reapplies a 5-tick max-level Slowness each
     * call, so it lapses within a few ticks once pinning stops.
     */
    private static void lockSmiteTarget(LivingEntity target, CompoundTag ownerData) {
        lockAt(target, ownerData.getDouble(PD_SMITE_X), ownerData.getDouble(PD_SMITE_Y), ownerData.getDouble(PD_SMITE_Z));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 255, false, false, false));
    }

    /**
     * Zeroes velocity and fall distance so repeated pinning never builds up fall damage, and sets
     * hurtMarked so the server sends the changed motion to the client.
     */
    private static void lockAt(LivingEntity entity, double x, double y, double z) {
        entity.teleportTo(x, y, z);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.setSprinting(false);
        entity.fallDistance = 0.0F;
        entity.hurtMarked = true;
    }

    /**
     * Raises every mode's cooldown to at least the given seconds and toggles off toggled skills.
     * Exceptions from a skill's toggle-off hook are swallowed so one skill cannot stop the loop.
     */
    private static void suspendSkills(LivingEntity target, int seconds) {
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            for (int mode = 0; mode < Math.max(1, learned.getModes()); mode++) {
                if (learned.getCoolDown(mode) < seconds) learned.setCoolDown(seconds, mode);
            }
            if (learned.isToggled()) {
                try {
                    learned.onToggleOff(target);
                } catch (Throwable ignored) {
                }
                learned.setToggled(false);
            }
        }
        SkillStorage.removeTickingSkill(target);
    }

    /**
     * Toggles off every toggled skill without touching cooldowns; hook failures are ignored for
     * the same reason as above.
     */
    private static void deactivateAllSkills(LivingEntity target) {
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!learned.isToggled()) continue;
            try {
                learned.onToggleOff(target);
            } catch (Throwable ignored) {
            }
            learned.setToggled(false);
        }
    }

    /**
     * Removes all smite keys; safe to call when no smite is running.
     */
    private static void clearSmite(LivingEntity owner) {
        CompoundTag pd = owner.getPersistentData();
        pd.remove(PD_SMITE_ACTIVE);
        pd.remove(PD_SMITE_TARGET);
        pd.remove(PD_SMITE_X);
        pd.remove(PD_SMITE_Y);
        pd.remove(PD_SMITE_Z);
    }

    /**
     * Cancels with refund, a 30-second cooldown and a chat message; non-players and entities
     * without the skill are left alone.
     */
    private static void cancelJudgementFromSpiritualDamage(LivingEntity owner) {
        if (!(owner instanceof ServerPlayer player)) return;
        SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DAWN_OF_CREATION.get()).ifPresent(instance ->
                cancelJudgementDay(player, instance, true, 30,
                        "Judgement Day was broken by spiritual damage to your SHP.",
                        ChatFormatting.DARK_RED, false));
    }

    /**
     * Stale means active with no hold stamp, or more than 10 ticks since the last hold; a stamp at
     * 100 is stale from tick 111.
     */
    private static boolean isJudgementStale(LivingEntity owner, long now) {
        if (owner == null) return false;
        CompoundTag pd = owner.getPersistentData();
        if (!pd.getBoolean(PD_JUDGEMENT_ACTIVE)) return false;
        return !pd.contains(PD_JUDGEMENT_LAST_HELD)
                || now - pd.getLong(PD_JUDGEMENT_LAST_HELD) > 10L;
    }

    private static void recoverStaleJudgement(ServerPlayer player, ManasSkillInstance instance, long now) {
        if (!isJudgementStale(player, now)) return;
        cancelJudgementDay(player, instance, true, 30,
                "A stuck Judgement Day channel was cleared. Your Skills are usable again.",
                ChatFormatting.GRAY, true);
    }

    /**
     * No-op unless a channel is active. The 200,000 refund is paid only when requested and still
     * marked refundable. The cooldown applies only with an instance and positive seconds, and a
     * blank or null message sends nothing.
     */
    private static void cancelJudgementDay(ServerPlayer owner, ManasSkillInstance instance,
                                           boolean refund, int cooldownSeconds,
                                           String message, ChatFormatting color, boolean actionBar) {
        if (owner == null || !owner.getPersistentData().getBoolean(PD_JUDGEMENT_ACTIVE)) return;
        CompoundTag pd = owner.getPersistentData();
        if (refund && pd.getBoolean(PD_JUDGEMENT_COST_PAID)) refundMagicules(owner, 200_000.0D);
        pd.remove(PD_JUDGEMENT_COST_PAID);
        clearJudgementChannel(owner);
        SkillStorage.removeTickingSkill(owner);
        if (instance != null && cooldownSeconds > 0) {
            instance.setCoolDown(cooldownSeconds, DawnOfCreationSkill.MODE_JUDGEMENT_DAY);
            instance.markDirty();
        }
        if (message != null && !message.isBlank()) {
            send(owner, message, color, actionBar);
        }
    }

    /**
     * Removes all channel keys, including the refundable flag, without refunding.
     */
    private static void clearJudgementChannel(LivingEntity owner) {
        CompoundTag pd = owner.getPersistentData();
        pd.remove(PD_JUDGEMENT_ACTIVE);
        pd.remove(PD_JUDGEMENT_X);
        pd.remove(PD_JUDGEMENT_Y);
        pd.remove(PD_JUDGEMENT_Z);
        pd.remove(PD_JUDGEMENT_LAST_LINE);
        pd.remove(PD_JUDGEMENT_LAST_HELD);
        pd.remove(PD_JUDGEMENT_COST_PAID);
    }

    // ---------------------------------------------------------------- Judgement execution

    private static void startJudgementTask(ServerPlayer owner) {
        if (!(owner.level() instanceof ServerLevel level)
                || isProtectedDimension(level.dimension())) return;
        int chunkX = owner.chunkPosition().x;
        int chunkZ = owner.chunkPosition().z;
        // 3x3 chunk area around the owner, in block coordinates.
        JudgementTask task = new JudgementTask(owner.getUUID(), level.dimension(), (chunkX - 1) << 4,
                ((chunkX + 2) << 4) - 1, (chunkZ - 1) << 4, ((chunkZ + 2) << 4) - 1,
                level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
        JUDGEMENT_TASKS.put(owner.getUUID(), task);
        affectJudgementEntities(level, task, owner);
        LOGGER.warn("[Jeremi's Tensura] Judgement Day queued by {} ({}) in {} chunks [{},{}] to [{},{}].",
                owner.getGameProfile().getName(),
                owner.getUUID(), level.dimension().location(),
                chunkX - 1, chunkZ - 1, chunkX + 1, chunkZ + 1);
    }

    /**
     * Covers the task area, using max + 1 so the last block column is fully inside. The owner and
     * authorized players are skipped. Each other player is barred from resurrection, marked for
     * void punishment with drops suppressed, announced and killed. Non-player entities are
     * discarded rather than killed, so they leave no death.
     */
    private static void affectJudgementEntities(ServerLevel level, JudgementTask task, ServerPlayer owner) {
        AABB area = new AABB(task.minX, level.getMinBuildHeight(), task.minZ,
                task.maxX + 1.0, level.getMaxBuildHeight(), task.maxZ + 1.0);
        for (Entity entity : level.getEntities((Entity) null, area, Entity::isAlive)) {
            if (entity == owner || isAuthorized(entity)) continue;
            if (entity instanceof ServerPlayer player) {
                ReturnByDeathManager.blockResurrection(player, 600);
                CompoundTag pd = player.getPersistentData();
                durableData(player).putBoolean(PD_JUDGEMENT_MARK, true);
                PENDING_VOID_PUNISHMENT.add(player.getUUID());
                pd.putBoolean(PD_JUDGEMENT_NO_DROPS, true);
                level.getServer().getPlayerList().broadcastSystemMessage(
                        Component.literal(player.getGameProfile().getName() + " has met the divine")
                                .withStyle(ChatFormatting.DARK_RED), false);
                player.setHealth(0.0F);
                player.kill();
            } else {
                entity.discard();
            }
        }
    }

    /**
     * Runs at most once per overworld tick however many players call it. Each task checks up to
     * 4096 positions per tick, and a task whose level no longer exists is dropped. Example: 48x48
     * columns in a level 384 blocks tall is 884,736 positions, about 216 ticks.
     */
    private static void tickServer(MinecraftServer server) {
        if (server == null || server.overworld() == null) return;
        ensureServer(server);
        long now = server.overworld().getGameTime();
        if (now == lastServerTick) return;
        lastServerTick = now;
        if (JUDGEMENT_TASKS.isEmpty()) return;
        List<UUID> done = new ArrayList<>();
        for (Map.Entry<UUID, JudgementTask> entry : JUDGEMENT_TASKS.entrySet()) {
            JudgementTask task = entry.getValue();
            ServerLevel level = server.getLevel(task.dimension);
            if (level == null || processJudgementBatch(level, task, 4096)) done.add(entry.getKey());
        }
        for (UUID id : done) JUDGEMENT_TASKS.remove(id);
    }

    /**
     * Clears tasks, armed grants and pending punishments when a different server instance appears,
     * so nothing from an earlier world leaks into the new one.
     */
    private static void ensureServer(MinecraftServer server) {
        if (server == null || activeServer == server) return;
        JUDGEMENT_TASKS.clear();
        PENDING_EXPLICIT_GRANTS.clear();
        PENDING_VOID_PUNISHMENT.clear();
        lastServerTick = Long.MIN_VALUE;
        activeServer = server;
    }

    /**
     * Each position counts toward the limit even when it is air or in an unloaded chunk. Unloaded
     * positions are passed over and never revisited. Bedrock and positions refused by
     * NebulaProtectionManager for the owner stay; everything else is set to air with full block
     * updates.
     */
    private static boolean processJudgementBatch(ServerLevel level, JudgementTask task, int limit) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int processed = 0;
        while (processed < limit && !task.finished) {
            long column = task.columns.get(task.columnIndex);
            int x = BlockPos.getX(column);
            int z = BlockPos.getZ(column);
            pos.set(x, task.y, z);
            if (level.hasChunkAt(pos)) {
                BlockState state = level.getBlockState(pos);
                if (!state.isAir() && !state.is(Blocks.BEDROCK)
                        && NebulaProtectionManager.canAbilityModify(level, pos, task.owner)) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            processed++;
            task.advance();
        }
        return task.finished;
    }

    /**
     * Clears the mark and pending entry first so the punishment fires once. It then holds the
     * player for 100 ticks 16 blocks below the overworld's minimum build height at the world
     * spawn's x and z, with gravity off.
     */
    private static void beginVoidPunishment(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        durableData(player).remove(PD_JUDGEMENT_MARK);
        PENDING_VOID_PUNISHMENT.remove(player.getUUID());
        pd.putLong(PD_VOID_UNTIL, player.level().getGameTime() + 100L);
        if (player.getServer() == null) return;
        ServerLevel level = player.getServer().overworld();
        double x = level.getSharedSpawnPos().getX() + 0.5D;
        double y = level.getMinBuildHeight() - 16.0D;
        double z = level.getSharedSpawnPos().getZ() + 0.5D;
        pd.putDouble(PD_VOID_X, x);
        pd.putDouble(PD_VOID_Y, y);
        pd.putDouble(PD_VOID_Z, z);
        player.teleportTo(level, x, y, z, Set.of(), player.getYRot(), player.getXRot());
        player.setNoGravity(true);
    }

    /**
     * A deadline of 0 or less means no punishment. Until the deadline the player is re-pinned each
     * tick with gravity off and a short Darkness refresh. Afterwards they are moved one block
     * above world spawn, gravity is restored, and the void and no-drops keys are removed.
     */
    private static void tickVoidPunishment(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        long until = pd.getLong(PD_VOID_UNTIL);
        if (until <= 0L) return;
        if (player.level().getGameTime() < until) {
            lockAt(player, pd.getDouble(PD_VOID_X), pd.getDouble(PD_VOID_Y), pd.getDouble(PD_VOID_Z));
            player.setNoGravity(true);
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 20, 0, false, false, false));
            return;
        }
        if (player.getServer() == null) return;
        ServerLevel level = player.getServer().overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        player.teleportTo(level, spawn.getX() + 0.5D, spawn.getY() + 1.0D, spawn.getZ() + 0.5D,
                Set.of(), player.getYRot(), player.getXRot());
        player.setNoGravity(false);
        pd.remove(PD_VOID_UNTIL);
        pd.remove(PD_VOID_X);
        pd.remove(PD_VOID_Y);
        pd.remove(PD_VOID_Z);
        pd.remove(PD_JUDGEMENT_NO_DROPS);
    }

    // ---------------------------------------------------------------- menus

    public static void openWorldCreator(ServerPlayer player) {
        if (!validateOwner(player)) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        List<ResourceLocation> ids = new ArrayList<>(SkillAPI.getSkillRegistry().getIds());
        ids.remove(ID);
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (ResourceLocation id : ids) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null) continue;
            String name = skill.getChatDisplayName(false).getString();
            String grade = skill instanceof Skill tensura ? tensura.getType().name() : "SKILL";
            String icon = skill.getSkillIcon() == null ? "" : skill.getSkillIcon().toString();
            boolean owned = storage.getSkill(id).isPresent();
            entries.add(new TensuraListMenu.Entry(name,
                    owned ? "OWNED • " + grade + " • " + id + " • click to remove"
                          : grade + " • " + id + " • grants permanently and fully mastered",
                    owned ? "dawn|creator_remove|" + id : "dawn|grant|mastered|" + id, icon));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN, "World Creator",
                "Click unowned abilities to grant them permanently; click owned abilities to remove them",
                "creator", entries);
    }

    /**
     * Lists learned skills other than this one, hiding intrinsic skills unless they carry
     * ADMIN_CREATED_TAG; each entry leads to the confirmation screen.
     */
    public static void openDiscardMenu(ServerPlayer player) {
        if (!validateOwner(player)) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id == null || ID.equals(id)) continue;
            if (learned.getSkill() instanceof Skill tensura
                    && tensura.getType() == Skill.SkillType.INTRINSIC
                    && !learned.getOrCreateTag().getBoolean(ADMIN_CREATED_TAG)) continue;
            String name = learned.getChatDisplayName(false).getString();
            String icon = learned.getSkill().getSkillIcon() == null
                    ? "" : learned.getSkill().getSkillIcon().toString();
            entries.add(new TensuraListMenu.Entry(name, id + " • click to review removal",
                    "dawn|discard_ask|" + id, icon));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN, "Discard",
                "Dawn of Creation and required racial Intrinsics are hidden", "discard", entries);
    }

    /**
     * Offers plain, full and release discards plus a way back; discardSkill releases unique
     * ownership only for the release mode.
     */
    private static void openDiscardConfirmation(ServerPlayer player, ResourceLocation id) {
        ManasSkillInstance learned = SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null);
        if (learned == null || ID.equals(id)) return;
        String name = learned.getChatDisplayName(false).getString();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Remove " + name,
                "Remove the skill instance", "dawn|discard_do|plain|" + id));
        entries.add(new TensuraListMenu.Entry("Remove all progression",
                "Remove skill, mastery and stored instance data", "dawn|discard_do|full|" + id));
        entries.add(new TensuraListMenu.Entry("Release world ownership",
                "Also release truly-unique ownership when owned by you", "dawn|discard_do|release|" + id));
        entries.add(new TensuraListMenu.Entry("Cancel", "Return to Discard", "dawn|open_discard"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN, "Confirm Discard", name, "confirm", entries);
    }

    /**
     * Builds the awakening, undo and repair entries, forced evolutions available from the current
     * race, and every registered race sorted by id; all race entries route through setRace.
     */
    public static void openDivineEvolution(ServerPlayer player) {
        if (!validateOwner(player)) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Become True Hero",
                "Bypass ordinary awakening requirements", "dawn|hero"));
        entries.add(new TensuraListMenu.Entry("Become True Demon Lord",
                "Bypass ordinary awakening requirements", "dawn|demon"));
        entries.add(new TensuraListMenu.Entry("Undo last race change",
                "Return to the previously stored race", "dawn|race_undo"));
        entries.add(new TensuraListMenu.Entry("Repair racial Intrinsics",
                "Refresh the current race's required Intrinsic Skills", "dawn|race_repair"));
        RaceAPI.getRaceFrom(player).getRace().ifPresent(current -> {
            List<ManasRace> next = current.getRace().getNextEvolutions(current, player);
            for (ManasRace evolution : next) {
                ResourceLocation evolutionId = evolution.getRegistryName();
                if (evolutionId != null) {
                    entries.add(new TensuraListMenu.Entry("Force evolution: " + evolution.getName().getString(),
                            evolutionId.toString(), "dawn|race|" + evolutionId));
                }
            }
        });
        List<ResourceLocation> races = new ArrayList<>(RaceAPI.getRaceRegistry().getIds());
        races.sort(Comparator.comparing(ResourceLocation::toString));
        for (ResourceLocation id : races) {
            ManasRace race = RaceAPI.getRaceRegistry().get(id);
            if (race == null) continue;
            entries.add(new TensuraListMenu.Entry(race.getName().getString(),
                    "Become " + id + " while preserving Skills, EP and alignment",
                    "dawn|race|" + id));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN, "In God's Image",
                "Divine Evolution • race changes preserve the current build", "races", entries);
    }

    /**
     * Purely informational: every entry carries "noop", which handleGuiAction rejects because it
     * lacks the "dawn" prefix. The actual confirmation comes through confirmDescend.
     */
    private static void openDescendConfirmation(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = List.of(
                new TensuraListMenu.Entry("Permanent relinquishment armed",
                        "Character Reset, Skill Reset and relogging will not restore Dawn of Creation.", "noop"),
                new TensuraListMenu.Entry("Type DESCEND",
                        "Run: /jeremistensura dawn descend DESCEND within 60 seconds", "noop"),
                new TensuraListMenu.Entry("Cancel", "Close this screen without typing the command", "noop"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN, "Descend",
                "This is the only action capable of removing Dawn of Creation", "descend", entries);
    }

    /**
     * Parses "dawn|<verb>|..." actions after an ownership check. The -1 limit keeps empty trailing
     * fields, so "dawn|discard_do|full|mod:skill" yields the mode at index 2 and the id at index
     * 3. Malformed or unknown actions return false. Most verbs reopen their menu afterwards so it
     * reflects the change.
     */
    public static boolean handleGuiAction(ServerPlayer player, String action) {
        if (!validateOwner(player) || action == null) return false;
        String[] parts = action.split("\\|", -1);
        if (parts.length < 2 || !parts[0].equals("dawn")) return false;
        switch (parts[1]) {
            case "grant" -> {
                if (parts.length < 4) return false;
                ResourceLocation id = ResourceLocation.tryParse(parts[3]);
                if (id == null) return false;
                grantAdminSkill(player, id, parts[2]);
                reopen(player, DawnOfCreationManager::openWorldCreator);
            }
            case "creator_remove" -> {
                if (parts.length < 3) return false;
                ResourceLocation id = ResourceLocation.tryParse(parts[2]);
                if (id != null) {
                    releaseUniqueOwnership(player, id);
                    discardSkill(player, id, "full");
                }
                reopen(player, DawnOfCreationManager::openWorldCreator);
            }
            case "discard_ask" -> {
                if (parts.length < 3) return false;
                ResourceLocation id = ResourceLocation.tryParse(parts[2]);
                if (id != null) reopen(player, value -> openDiscardConfirmation(value, id));
            }
            case "discard_do" -> {
                if (parts.length < 4) return false;
                ResourceLocation id = ResourceLocation.tryParse(parts[3]);
                if (id != null) discardSkill(player, id, parts[2]);
                reopen(player, DawnOfCreationManager::openDiscardMenu);
            }
            case "open_discard" -> reopen(player, DawnOfCreationManager::openDiscardMenu);
            case "hero" -> setAwakening(player, true);
            case "demon" -> setAwakening(player, false);
            case "race" -> {
                if (parts.length < 3) return false;
                ResourceLocation id = ResourceLocation.tryParse(parts[2]);
                if (id != null) setRace(player, id);
                reopen(player, DawnOfCreationManager::openDivineEvolution);
            }
            case "race_undo" -> {
                ResourceLocation id = ResourceLocation.tryParse(player.getPersistentData()
                        .getString(PD_PREVIOUS_RACE));
                if (id != null) setRace(player, id);
                reopen(player, DawnOfCreationManager::openDivineEvolution);
            }
            case "race_repair" -> {
                RaceAPI.getRaceFrom(player).getRace().ifPresent(raceInstance ->
                        raceInstance.getRace().learnIntrinsicSkills(raceInstance, player));
                reopen(player, DawnOfCreationManager::openDivineEvolution);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 1 on success and 0 otherwise, checking in order: feature on, valid owner with the
     * exact text DESCEND, and an open ready window. It sets the permanent relinquished flag and
     * the descending flag before forgetting, so onRemoveSkill allows the removal. The saved
     * snapshot is dropped so nothing can restore the skill.
     */
    public static int confirmDescend(ServerPlayer player, String confirmation) {
        if (!enabled()) {
            send(player, "Dawn of Creation is disabled by server config.", ChatFormatting.RED, false);
            return 0;
        }
        if (!validateOwner(player) || !"DESCEND".equals(confirmation)) {
            send(player, "The confirmation must be exactly DESCEND.", ChatFormatting.RED, false);
            return 0;
        }
        CompoundTag pd = player.getPersistentData();
        if (pd.getLong(PD_DESCEND_READY_UNTIL) < player.level().getGameTime()) {
            send(player, "Hold Descend for ten seconds before confirming.", ChatFormatting.RED, false);
            return 0;
        }
        durableData(player).putBoolean(PD_RELINQUISHED, true);
        pd.putBoolean(PD_DESCENDING, true);
        pd.remove(PD_DESCEND_READY_UNTIL);
        endTimeStop(player, null, false);
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        storage.forgetSkill(ID, Component.literal("Descend used by owner"));
        storage.markDirty();
        durableData(player).remove(PD_SAVED_SKILL);
        send(player, "Dawn of Creation has been permanently relinquished.", ChatFormatting.DARK_RED, false);
        return 1;
    }

    /**
     * Reuses an existing instance or a new default one. It marks it admin-created and free of
     * magicule cost, strips scenario reward keys, makes it permanent via removeTime -1 and sets
     * full mastery. The instance is then learned if new or updated if already held.
     */
    private static void grantAdminSkill(ServerPlayer player, ResourceLocation id, String mode) {
        if (ID.equals(id)) return;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> existing = storage.getSkill(id);
        ManasSkillInstance instance = existing.orElseGet(skill::createDefaultInstance);
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(ADMIN_CREATED_TAG, true);
        tag.putBoolean("NoMagiculeCost", true);
        tag.remove("JeremisScenarioTemporaryReward");
        tag.remove("JeremisScenarioTemporaryExpires");
        tag.remove("JeremisScenarioTemporaryId");
        instance.setRemoveTime(-1);
        instance.setMastery(instance.getMaxMastery());
        instance.markDirty();
        if (existing.isEmpty()) storage.learnSkill(instance, Component.literal("World Creator admin-created copy"));
        else storage.updateSkill(instance, true);
        storage.markDirty();
        send(player, "World Creator granted " + id + ".", ChatFormatting.GOLD, true);
    }

    /**
     * Does nothing for this skill or an unheld id; otherwise it forgets the skill, first releasing
     * truly-unique ownership when the mode is "release".
     */
    private static void discardSkill(ServerPlayer player, ResourceLocation id, String mode) {
        if (id == null || ID.equals(id)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance instance = storage.getSkill(id).orElse(null);
        if (instance == null) return;
        if ("release".equals(mode)) releaseUniqueOwnership(player, id);
        storage.forgetSkill(id, Component.literal("Dawn of Creation Discard"));
        storage.markDirty();
    }

    /**
     * Releases the world's unique claim only when this player is its recorded owner; any failure
     * in the storage calls is swallowed.
     */
    private static void releaseUniqueOwnership(ServerPlayer player, ResourceLocation id) {
        try {
            ITrulyUnique unique = TensuraStorages.getUniqueStorageFrom(player.level());
            if (unique != null && player.getUUID().equals(unique.getOwner(id))) {
                unique.removeSkill(id);
                unique.markDirty();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets both flags of the chosen awakening at once and leaves the other path's flags untouched.
     */
    private static void setAwakening(ServerPlayer player, boolean hero) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (hero) {
            existence.setHeroEgg(true);
            existence.setTrueHero(true);
        } else {
            existence.setDemonLordSeed(true);
            existence.setTrueDemonLord(true);
        }
        existence.markDirty();
        send(player, hero ? "The world recognizes you as a True Hero."
                : "The world recognizes you as a True Demon Lord.", ChatFormatting.GOLD, false);
    }

    /**
     * Stores the current race for undo, then snapshots EP, magicules, aura, alignment and copies
     * of all learned skills. If the race change succeeds, EP is restored as is, magicules and aura
     * are clamped to the new race's max, and any skill missing afterwards is relearned from its
     * copy. The new race's intrinsic skills are then learned.
     */
    private static void setRace(ServerPlayer player, ResourceLocation id) {
        ManasRace race = RaceAPI.getRaceRegistry().get(id);
        if (race == null) return;
        Optional<ManasRaceInstance> current = RaceAPI.getRaceFrom(player).getRace();
        current.ifPresent(value -> player.getPersistentData().putString(PD_PREVIOUS_RACE, value.getRaceId().toString()));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double ep = existence.getEP();
        double mp = existence.getMagicule();
        double aura = existence.getAura();
        Alignment alignment = existence.getAlignment();
        List<ManasSkillInstance> skills = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .map(ManasSkillInstance::copy).toList();
        if (!RaceAPI.getRaceFrom(player).setRace(race, false, Component.literal("In God's Image"))) return;
        RaceAPI.getRaceFrom(player).markDirty();
        existence = TensuraStorages.getExistenceFrom(player);
        existence.setEP(ep);
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player), mp));
        existence.setAura(Math.min(EnergyHelper.getMaxAura(player), aura));
        existence.setAlignment(alignment);
        existence.markDirty();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (ManasSkillInstance saved : skills) {
            if (saved.getSkillId() != null && storage.getSkill(saved.getSkillId()).isEmpty()) {
                storage.learnSkill(saved, Component.literal("In God's Image preserved skill"));
            }
        }
        race.learnIntrinsicSkills(RaceAPI.getRaceFrom(player).getRace().orElse(race.createDefaultInstance()), player);
        storage.markDirty();
    }

    /**
     * Closes the current screen, then opens the next one on a later server task so the close is
     * processed first.
     */
    private static void reopen(ServerPlayer player, Consumer<ServerPlayer> opener) {
        player.closeContainer();
        if (player.getServer() != null) player.getServer().execute(() -> opener.accept(player));
    }

    // ---------------------------------------------------------------- utilities

    private static void refundMagicules(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), existence.getMagicule() + amount));
        existence.markDirty();
        initializeRecoveryBaselines(entity);
    }

    /**
     * Excludes null, self, dead entities, and players in creative or spectator mode.
     */
    private static boolean validTarget(LivingEntity user, LivingEntity target) {
        return target != null && target != user && target.isAlive()
                && !(target instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    /**
     * Searches every level because the stored target may have changed dimension; returns null for
     * a missing UUID or a non-living entity.
     */
    private static LivingEntity findLiving(MinecraftServer server, UUID id) {
        if (server == null || id == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * Substring match on the lower-cased path, so any id containing one of these fragments counts,
     * whatever its namespace.
     */
    private static boolean isAnalysisAbility(ResourceLocation id) {
        if (id == null) return false;
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.contains("analysis") || path.contains("analytic") || path.contains("appraisal")
                || path.contains("observer") || path.contains("all_of_creation")
                || path.contains("identify") || path.contains("reader")
                || path.contains("character_comprehension");
    }

    /**
     * A null dimension is treated as protected; the End is the only named dimension blocked.
     */
    private static boolean isProtectedDimension(ResourceKey<Level> dimension) {
        if (dimension == null) return true;
        return dimension.location().toString().equals("minecraft:the_end");
    }

    /**
     * Players get a nested "PlayerPersisted" compound, created on first access; other entities use
     * the root tag, so the same key lives at different depths for players and mobs.
     */
    private static CompoundTag durableData(LivingEntity entity) {
        CompoundTag root = entity.getPersistentData();
        if (!(entity instanceof Player)) return root;
        if (!root.contains("PlayerPersisted")) root.put("PlayerPersisted", new CompoundTag());
        return root.getCompound("PlayerPersisted");
    }

    /**
     * The action bar is used only for players when requested; otherwise the message goes to chat.
     */
    private static void send(LivingEntity entity, String text, ChatFormatting color, boolean actionBar) {
        Component message = Component.literal(text).withStyle(color);
        if (entity instanceof ServerPlayer player && actionBar) {
            player.displayClientMessage(message, true);
        } else {
            entity.sendSystemMessage(message);
        }
    }

    // ---------------------------------------------------------------- task objects

    private static final class JudgementTask {
        private final UUID owner;
        private final ResourceKey<Level> dimension;
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;
        private final int minY;
        private final int maxY;
        private final List<Long> columns;
        private int columnIndex;
        private int y;
        private boolean finished;

        private JudgementTask(UUID owner, ResourceKey<Level> dimension, int minX, int maxX,
                              int minZ, int maxZ, int minY, int maxY) {
            this.owner = owner;
            this.dimension = dimension;
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.minY = minY;
            this.maxY = maxY;
            // The column order is fixed at construction; only columnIndex and y change afterwards.
            this.columns = outsideInColumns(minX, maxX, minZ, maxZ);
            this.y = minY;
        }

        // Columns in a spiral from the outer ring inward.
        private static List<Long> outsideInColumns(int minX, int maxX, int minZ, int maxZ) {
            List<Long> order = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
            int left = minX;
            int right = maxX;
            int top = minZ;
            int bottom = maxZ;
            while (left <= right && top <= bottom) {
                for (int x = left; x <= right; x++) order.add(BlockPos.asLong(x, 0, top));
                for (int z = top + 1; z <= bottom; z++) order.add(BlockPos.asLong(right, 0, z));
                if (bottom > top) {
                    for (int x = right - 1; x >= left; x--) order.add(BlockPos.asLong(x, 0, bottom));
                }
                if (right > left) {
                    for (int z = bottom - 1; z > top; z--) order.add(BlockPos.asLong(left, 0, z));
                }
                left++;
                right--;
                top++;
                bottom--;
            }
            return order;
        }

        /**
         * y runs through maxY inclusive before moving to the next column, and finished becomes
         * true once the index passes the last column.
         */
        private void advance() {
            y++;
            if (y > maxY) {
                y = minY;
                columnIndex++;
                if (columnIndex >= columns.size()) finished = true;
            }
        }
    }
}
