/*
 * Runs the server-side combat logic for the Judgement and Last Judgement skills; a player holding
 * Last Judgement is in "passive" mode, which raises caps, chances and effects along the same code
 * paths. Marks on targets (KARMA, Consequence, Blue, No Mercy) and on holders (Bad Time, dodge
 * charges, Last Breath) are kept in each entity's persistent NBT under the keys below. Short-lived
 * effects such as prompts, blasters, bone constructs, gravity pulls, corridors and spawned
 * armor-stand visuals are kept in static collections owned by this class. Skill-use methods and
 * the damage and heal hooks write that state, and tick advances and expires it; its tick-based
 * deadlines assume one call per server tick. Damage this class deals itself is wrapped in
 * INTERNAL_DAMAGE, so its own incoming-damage hook lets that damage through untouched.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.network.HubNetwork;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Server runtime for Judgement and Last Judgement Lord of Consequence. */
public final class JudgementManager {
    /**
     * Not instantiable; every member is static, so the runtime state below is shared by all
     * callers on the server.
     */
    private JudgementManager() {}

    /**
     * Item particle built from a bone stack and reused by every bone effect spawned here.
     */
    private static final ItemParticleOption BONE_PARTICLE = new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.BONE));
    /**
     * Fixed id for the movement-speed modifier, so applyBadTimeSpeed can find, compare and replace
     * its own modifier instead of stacking new copies.
     */
    private static final ResourceLocation BAD_TIME_SPEED = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "judgement_bad_time_speed");
    /**
     * KARMA keys on a target: the stack count, the owning player's UUID, the expiry tick, the next
     * damage-pulse tick, and the HP and spiritual-health ceilings that clampKarmaRecovery enforces
     * while KARMA is active.
     */
    public static final String TAG_KARMA = "JeremisJudgementKarma";
    public static final String TAG_KARMA_OWNER = "JeremisJudgementKarmaOwner";
    public static final String TAG_KARMA_UNTIL = "JeremisJudgementKarmaUntil";
    public static final String TAG_KARMA_NEXT = "JeremisJudgementKarmaNext";
    public static final String TAG_KARMA_HP_CAP = "JeremisJudgementKarmaHpCap";
    public static final String TAG_KARMA_SHP_CAP = "JeremisJudgementKarmaShpCap";
    /**
     * Set only when a non-executing base corridor resolves; tickKarma then uses a flat 5% pulse
     * instead of a fraction scaled by KARMA.
     */
    public static final String TAG_OVERLOADED = "JeremisJudgementOverloaded";
    /**
     * Consequence count (capped at 20 by addConsequence), its owner, and the tick it lapses;
     * detectConsequenceMovement clears all three once that tick passes.
     */
    public static final String TAG_CONSEQUENCE = "JeremisJudgementConsequence";
    public static final String TAG_CONSEQUENCE_OWNER = "JeremisJudgementConsequenceOwner";
    public static final String TAG_CONSEQUENCE_UNTIL = "JeremisJudgementConsequenceUntil";
    /**
     * Baseline position for detectConsequenceMovement; applyKarma overwrites it, while
     * addConsequence only seeds it when it is absent.
     */
    private static final String TAG_LAST_X = "JeremisJudgementLastKarmaX";
    private static final String TAG_LAST_Y = "JeremisJudgementLastKarmaY";
    private static final String TAG_LAST_Z = "JeremisJudgementLastKarmaZ";
    /**
     * Blue keys: owner, expiry, and the movement bookkeeping (last position, move, sprint and
     * stand counters, last jump tick, and the one-shot slam and gravity-redirect flags) that
     * tickBlue turns into KARMA.
     */
    public static final String TAG_BLUE_UNTIL = "JeremisJudgementBlueUntil";
    public static final String TAG_BLUE_OWNER = "JeremisJudgementBlueOwner";
    private static final String TAG_BLUE_LAST_X = "JeremisJudgementBlueLastX";
    private static final String TAG_BLUE_LAST_Y = "JeremisJudgementBlueLastY";
    private static final String TAG_BLUE_LAST_Z = "JeremisJudgementBlueLastZ";
    private static final String TAG_BLUE_MOVE_TICKS = "JeremisJudgementBlueMoveTicks";
    private static final String TAG_BLUE_SPRINT_TICKS = "JeremisJudgementBlueSprintTicks";
    private static final String TAG_BLUE_STAND_TICKS = "JeremisJudgementBlueStandTicks";
    private static final String TAG_BLUE_LAST_JUMP = "JeremisJudgementBlueLastJump";
    private static final String TAG_BLUE_SLAMMED = "JeremisJudgementBlueSlammed";
    private static final String TAG_BLUE_GRAVITY_CHANGED = "JeremisJudgementBlueGravityChanged";
    /**
     * Number of perfect dodges against hits that would have been lethal; handleQteAnswer caps it
     * at 10,000, and it is readable through lethalPerfectDodges.
     */
    public static final String TAG_LETHAL_DODGES = "JeremisJudgementLethalPerfectDodges";
    /**
     * Set for 20 ticks by an empowered hit in modifyOutgoing; while it lies in the future,
     * successfulDodge withholds its magicule refund.
     */
    private static final String TAG_CERTAIN_OUTCOME_UNTIL = "JudgementCertainOutcomeUntil";
    /**
     * Last Breath keys: cooldown end, end of the one-HP window, a shorter window that lets the
     * passive corridor skip its Consequence requirement, and the UUID of the attacker that
     * triggered it.
     */
    private static final String TAG_LAST_BREATH_CD = "LastJudgementLastBreathCooldown";
    private static final String TAG_LAST_BREATH_UNTIL = "LastJudgementLastBreathUntil";
    private static final String TAG_LAST_BREATH_CORRIDOR_UNTIL = "LastJudgementCorridorOverrideUntil";
    private static final String TAG_LAST_BREATH_TARGET = "LastJudgementLastBreathTarget";
    /**
     * No Mercy keys: current end tick, the hard ceiling that hits may extend it to, and the
     * casting player.
     */
    private static final String TAG_NO_MERCY_UNTIL = "LastJudgementNoMercyUntil";
    private static final String TAG_NO_MERCY_CAP = "LastJudgementNoMercyCap";
    private static final String TAG_NO_MERCY_OWNER = "LastJudgementNoMercyOwner";

    // Entities currently taking damage dealt by this manager itself, so the damage hooks skip them.
    private static final Set<UUID> INTERNAL_DAMAGE = new HashSet<>();
    /**
     * Entities with any live mark (KARMA, Consequence or Blue) that tickKarma visits each tick; it
     * holds live entity references, so entries are pruned when the entity dies or is removed.
     */
    private static final Map<UUID, LivingEntity> KARMA_TARGETS = new HashMap<>();
    /**
     * At most one pending quick-time prompt per defending player; while an entry exists,
     * handleIncomingDamage cancels every other hit on that player.
     */
    private static final Map<UUID, QteState> QTES = new HashMap<>();
    /**
     * Last tick a marked entity's skill activation was counted, used to throttle onSkillActivation
     * to one gain per 10 ticks.
     */
    private static final Map<UUID, Long> LAST_SKILL_ACTION = new HashMap<>();
    /**
     * Learning points per holder/target pair; they reset after 1,200 idle ticks or a dimension
     * change, and tickLearning sweeps stale pairs.
     */
    private static final Map<LearningKey, LearningState> LEARNING = new HashMap<>();
    /**
     * Live blasters, each with its own fire and end ticks; tickBlasters drops an entry and
     * discards its visual once it ends or its owner is offline or dead.
     */
    private static final List<ActiveBlaster> BLASTERS = new ArrayList<>();
    /**
     * Spawned armor-stand visuals, each with a removal tick checked by tickTimedVisuals.
     */
    private static final List<TimedVisual> TIMED_VISUALS = new ArrayList<>();
    /**
     * Bone constructs and gravity pulls; each entry carries an end tick and is dropped by its tick
     * method after that tick or when its owner is offline or dead.
     */
    private static final List<BoneConstruct> BONES = new ArrayList<>();
    private static final List<GravityState> GRAVITY = new ArrayList<>();
    /**
     * At most one corridor per holder UUID; useFinalCorridor refuses to start a second while an
     * entry exists.
     */
    private static final Map<UUID, CorridorState> CORRIDORS = new HashMap<>();

    /**
     * Server the static state belongs to; when tick sees a different instance it calls
     * clearRuntime first, so state from a previous server is dropped before use.
     */
    private static MinecraftServer activeServer;
    /**
     * Incrementing id sent with each prompt; handleQteAnswer ignores answers whose serial differs
     * from the pending one, so a late reply cannot resolve a newer prompt.
     */
    private static int nextQteSerial = 1;
    private static boolean initialized;

    /**
     * Registers the skill-activation listener; the initialized flag makes repeated calls do
     * nothing.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(JudgementManager::onSkillActivation);
    }

    /**
     * Counts skill use by marked entities. If the entity's KARMA owner (or, failing that, its
     * Consequence owner) is online and holds Last Judgement, each counted activation adds one
     * Consequence, and during No Mercy also one KARMA. It always returns pass, so the activation
     * itself is never blocked.
     */
    private static EventResult onSkillActivation(Changeable<ManasSkillInstance> selected, LivingEntity actor, int key, int ctx) {
        if (selected == null || selected.isEmpty() || actor == null || actor.level().isClientSide) return EventResult.pass();
        CompoundTag tag = actor.getPersistentData();
        // KARMA ownership is checked first and Consequence ownership is the fallback, so when two
        // players have marked the same entity the KARMA owner is credited.
        ServerPlayer owner = owner(actor.getServer(), tag, TAG_KARMA_OWNER);
        if (owner == null) owner = owner(actor.getServer(), tag, TAG_CONSEQUENCE_OWNER);
        if (owner == null || !hasLastJudgement(owner)) return EventResult.pass();
        long now = actor.level().getGameTime();
        // The default of -1000 lets a first activation through. With a 10-tick gap, activations at
        // ticks 100 and 105 count once, and a third at 110 counts again.
        if (now - LAST_SKILL_ACTION.getOrDefault(actor.getUUID(), -1000L) < 10L) return EventResult.pass();
        LAST_SKILL_ACTION.put(actor.getUUID(), now);
        addConsequence(actor, owner, 1);
        if (tag.getLong(TAG_NO_MERCY_UNTIL) > now) applyKarma(actor, owner, 1, true);
        return EventResult.pass();
    }

    /**
     * A null player or a missing key yields 0 in this and the following readers.
     */
    public static int lethalPerfectDodges(ServerPlayer player) {
        return player == null ? 0 : player.getPersistentData().getInt(TAG_LETHAL_DODGES);
    }

    /**
     * Bad Time level, 0 to 10, raised by tickHolder during combat and lowered after it; damage,
     * dodge chance, KARMA duration, blaster count and costs across this class read it.
     */
    public static int badTimeLevel(ServerPlayer player) {
        return player == null ? 0 : player.getPersistentData().getInt("JudgementBadTimeLevel");
    }

    public static int karma(LivingEntity target) {
        return target == null ? 0 : target.getPersistentData().getInt(TAG_KARMA);
    }

    public static int consequence(LivingEntity target) {
        return target == null ? 0 : target.getPersistentData().getInt(TAG_CONSEQUENCE);
    }

    /**
     * True only while this class is itself dealing damage to the target, so other hooks can tell
     * that damage apart.
     */
    public static boolean isInternalDamage(LivingEntity target) {
        return target != null && INTERNAL_DAMAGE.contains(target.getUUID());
    }

    /**
     * Stamps the current tick; tickHolder treats the entity as in combat for 100 ticks after it.
     */
    public static void markCombat(LivingEntity entity) {
        if (entity == null) return;
        entity.getPersistentData().putLong("JudgementLastCombat", entity.level().getGameTime());
    }

    /**
     * Scales damage dealt by a holder and applies on-hit marks. Multipliers stack: 4% per Bad Time
     * level, 1% per learning point, and in passive mode extra steps at 10, 20 and 30 points plus
     * 2% per owned Consequence. Example: Bad Time 5, 12 points, passive, 4 Consequence gives 1.20
     * × 1.12 × 1.1 × 1.08 ≈ 1.597.
     */
    public static float modifyOutgoing(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target,
                                       float amount, boolean passive) {
        // The manager's own damage returns unchanged, so its internal hits do not stack marks a
        // second time.
        if (attacker == null || target == null || amount <= 0.0F || isInternalDamage(target)) return amount;
        markCombat(attacker);
        long now = attacker.level().getGameTime();
        int badTime = badTimeLevel(attacker instanceof ServerPlayer player ? player : null);
        double multiplier = 1.0D + badTime * 0.04D;
        // This lookup also resets the pair's points if it was idle for over 1,200 ticks or the
        // dimension changed.
        LearningState learning = learning(attacker.getUUID(), target.getUUID(), now, target.level().dimension().location());
        multiplier *= 1.0D + learning.learningPoints * 0.01D;
        if (passive) {
            if (learning.learningPoints >= 10) multiplier *= 1.1D;
            // At 20 points the target's hurt cooldown is cleared, so the hit is not absorbed by
            // invulnerability frames.
            if (learning.learningPoints >= 20) { multiplier *= 1.15D; target.invulnerableTime = 0; }
            if (learning.learningPoints >= 30) multiplier *= 1.2D;
            multiplier *= 1.0D + consequenceOwnedBy(target, attacker) * 0.02D;
        }
        int karma = karmaOwnedBy(target, attacker);
        // Empowered hit: needs a toggled instance, at least 3 KARMA owned by the attacker, and a
        // 25,000 magicule payment, tested last so nothing is paid unless the other conditions
        // hold. It opens a 20-tick certain-outcome window and multiplies by 1.5, or by 2 at 5+
        // KARMA.
        if (instance != null && instance.isToggled() && karma >= 3 && NewSkillSupport.consumeMagicules(attacker, 25_000.0D)) {
            attacker.getPersistentData().putLong(TAG_CERTAIN_OUTCOME_UNTIL, now + 20L);
            multiplier *= karma >= 5 ? 2.0D : 1.5D;
            // At 5+ KARMA, and only when mayShatterBarrier allows it, the target's spiritual
            // health is set straight to zero.
            if (karma >= 5 && mayShatterBarrier(attacker, target, now)) {
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                existence.setSpiritualHealth(0.0D);
                existence.markDirty();
            }
        }
        // Each qualifying hit adds one KARMA (cap 10 in passive mode, 5 otherwise) and may extend
        // a Blue mark the attacker owns.
        applyKarma(target, attacker, 1, passive);
        refreshBlueOnDirectHit(target, attacker, passive);
        learning.lastCombatTick = now;
        // Result is cast back to float and floored at zero.
        return (float) Math.max(0.0D, amount * multiplier);
    }

    /**
     * Defensive hook. It cancels damage during corridors and invulnerability windows, then, for
     * holders only, records Consequence on the attacker and either opens a quick-time prompt,
     * grants an automatic dodge, or lets the hit land.
     */
    public static void handleIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null || event.isCanceled() || event.getEntity().level().isClientSide) return;
        LivingEntity entity = event.getEntity();
        // The manager's own damage, such as a failed prompt replaying its hit, must land, so it
        // skips every check below.
        if (INTERNAL_DAMAGE.contains(entity.getUUID())) return;
        // Anyone in an active corridor, holder or target, takes no damage except this class's own.
        if (isInCutscene(entity)) { event.setCanceled(true); return; }
        long now = entity.level().getGameTime();
        // Set by dashes, dodges and streaks; any hit inside the window is cancelled.
        if (entity.getPersistentData().getLong("JudgementInvulnerableUntil") > now) { event.setCanceled(true); return; }
        if (!(entity instanceof ServerPlayer player)) return;
        // Either skill makes the player a holder; having Last Judgement selects passive mode.
        Optional<ManasSkillInstance> passive = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get());
        Optional<ManasSkillInstance> active = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.JUDGEMENT.get());
        if (passive.isEmpty() && active.isEmpty()) return;
        markCombat(player);
        Entity direct = event.getSource().getDirectEntity();
        Entity source = event.getSource().getEntity();
        // Prefers the credited source entity, such as a projectile's shooter, and falls back to
        // the direct entity, so an arrow counts against the archer.
        LivingEntity attacker = source instanceof LivingEntity living ? living : direct instanceof LivingEntity directLiving ? directLiving : null;
        if (attacker != null && attacker != player && passive.isPresent()) {
            addConsequence(attacker, player, 1);
            extendNoMercyOnHit(attacker, player, now);
        }
        boolean passiveMode = passive.isPresent();
        // While a prompt is pending, further hits are cancelled rather than queued; only the
        // prompted hit can still land, through applyFailedQte.
        if (QTES.containsKey(player.getUUID())) { event.setCanceled(true); return; }
        boolean eligible = attacker != null && attacker != player;
        // Judgement-only holders: a 33% roll opens a prompt that holds back the hit; otherwise the
        // automatic dodge roll below is tried.
        if (!passiveMode && eligible && player.getRandom().nextDouble() < 0.33D) {
            beginDamageQte(player, attacker, event, now, false);
            return;
        }
        // Automatic dodge chance: 45% in passive mode or 35% otherwise, plus 2% per Bad Time
        // level, capped at 75% and 70%. Example: passive at level 10 gives 0.45 + 0.20 = 0.65;
        // otherwise level 10 gives 0.55.
        double chance = (passiveMode ? 0.45D : 0.35D) + badTimeLevel(player) * 0.02D;
        if (passiveMode) chance = Math.min(0.75D, chance);
        else chance = Math.min(0.70D, chance);
        // Invulnerability-bypassing and explosion damage cannot be auto-dodged; such hits go to a
        // prompt in passive mode or land.
        if (eligible && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !event.getSource().is(DamageTypeTags.IS_EXPLOSION) && player.getRandom().nextDouble() < chance) {
            event.setCanceled(true);
            successfulDodge(player, attacker, event.getAmount(), false, passiveMode);
            return;
        }
        // In passive mode, every eligible hit that was not auto-dodged becomes a prompt instead of
        // landing.
        if (passiveMode && eligible) beginDamageQte(player, attacker, event, now, true);
    }

    /**
     * Stores the hit's source, amount and attacker, sends the prompt to the client and cancels the
     * original hit; the damage is only replayed if the prompt fails. Window is 10 ticks, +2 with
     * 10 learning points against this attacker, +5 during a held Dodge window; the key is one of
     * four random values.
     */
    private static void beginDamageQte(ServerPlayer player, LivingEntity attacker, LivingIncomingDamageEvent event, long now, boolean passive) {
        LearningState learning = learning(player.getUUID(), attacker.getUUID(), now, attacker.level().dimension().location());
        int window = 10 + (learning.learningPoints >= 10 ? 2 : 0);
        if (player.getPersistentData().getLong("JudgementDodgeHoldUntil") >= now) window += 5;
        int key = player.getRandom().nextInt(4);
        int serial = nextQteSerial++;
        // Lethality is judged now, from current HP and spiritual health, not when the prompt
        // resolves.
        boolean lethal = wouldBeLethal(player, event.getAmount());
        QTES.put(player.getUUID(), new QteState(serial, key, now + window, event.getSource(), event.getAmount(), attacker.getUUID(), lethal, passive));
        HubNetwork.sendJudgementQte(player, serial, key, window);
        event.setCanceled(true);
    }

    /**
     * Resolves a client answer. The serial must match the pending prompt and the key must match by
     * the deadline. The prompt is removed before resolving, so a duplicate answer finds nothing. A
     * perfect dodge against a lethal hit also raises the lethal-dodge count and runs an evolution
     * check.
     */
    public static void handleQteAnswer(ServerPlayer player, int serial, int key) {
        QteState state = QTES.get(player.getUUID());
        if (state == null || state.serial != serial) return;
        long now = player.level().getGameTime();
        QTES.remove(player.getUUID());
        // Also drops the player's activation-throttle entry, so their next counted skill
        // activation is not throttled.
        LAST_SKILL_ACTION.remove(player.getUUID());
        if (key == state.expectedKey && now <= state.deadline) {
            // The attacker may be offline or gone; successfulDodge then skips the counterattack
            // and the learning gain.
            LivingEntity attacker = livingByUuid(player.getServer(), state.attacker);
            successfulDodge(player, attacker, state.amount, true, state.passive);
            if (state.lethal) {
                player.getPersistentData().putInt(TAG_LETHAL_DODGES, Math.min(10_000, lethalPerfectDodges(player) + 1));
                JeremisTensuraEvents.checkCustomEvolutionNow(player);
            }
        } else {
            applyFailedQte(player, state);
        }
    }

    /**
     * Blocks healing: always during Last Breath, otherwise while the entity has unexpired KARMA.
     * Under No Mercy each blocked heal also adds 2 KARMA from the online owner.
     */
    public static void handleHealing(LivingHealEvent event) {
        if (event == null || event.getEntity().level().isClientSide) return;
        LivingEntity entity = event.getEntity();
        CompoundTag tag = entity.getPersistentData();
        long now = entity.level().getGameTime();
        if (tag.getLong(TAG_LAST_BREATH_UNTIL) > now) { event.setCanceled(true); return; }
        if (tag.getInt(TAG_KARMA) <= 0 || tag.getLong(TAG_KARMA_UNTIL) < now) return;
        ServerPlayer owner = owner(entity.getServer(), tag, TAG_KARMA_OWNER);
        if (owner != null && tag.getLong(TAG_NO_MERCY_UNTIL) > now) applyKarma(entity, owner, 2, true);
        event.setCanceled(true);
    }

    /**
     * Per-tick driver. Expired prompts are resolved first, so a failed prompt's damage lands
     * before KARMA pulses in the same tick, and holder upkeep for online players runs last.
     * Current time is read from the overworld clock.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        // A new server instance wipes all static state first, discarding visuals and restoring
        // corridor blocks left from the previous instance.
        if (activeServer != server) { clearRuntime(); activeServer = server; }
        long now = server.overworld().getGameTime();
        tickQtes(server, now);
        tickKarma(server, now);
        tickBlasters(server, now);
        tickTimedVisuals(now);
        tickBones(server, now);
        tickGravity(server, now);
        tickCorridors(server, now);
        tickLearning(now);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) tickHolder(player, now);
    }

    /**
     * Drops the player's speed modifier, pending prompt, learning pairs and any corridor they
     * hold, with its blocks restored. Marks this player left on other entities stay in their NBT.
     */
    public static void onLogout(ServerPlayer player) {
        if (player == null) return;
        clearBadTimeSpeed(player);
        QTES.remove(player.getUUID());
        cleanupCorridor(player.getUUID(), true);
        LEARNING.keySet().removeIf(key -> key.holder.equals(player.getUUID()) || key.target.equals(player.getUUID()));
    }

    /**
     * Clears runtime state tied to a dead entity: its own entries, marks it owned on tracked
     * targets, Last Breath windows aimed at it, and any corridor it is part of.
     */
    public static void onDeath(LivingEntity entity) {
        if (entity == null) return;
        UUID dead = entity.getUUID();
        if (entity instanceof ServerPlayer player) clearBadTimeSpeed(player);
        KARMA_TARGETS.remove(dead);
        QTES.remove(dead);
        LAST_SKILL_ACTION.remove(dead);
        LEARNING.keySet().removeIf(key -> key.holder.equals(dead) || key.target.equals(dead));
        Iterator<Map.Entry<UUID, LivingEntity>> iterator = KARMA_TARGETS.entrySet().iterator();
        while (iterator.hasNext()) {
            LivingEntity target = iterator.next().getValue();
            CompoundTag tag = target.getPersistentData();
            boolean karmaOwner = tag.hasUUID(TAG_KARMA_OWNER) && dead.equals(tag.getUUID(TAG_KARMA_OWNER));
            boolean consequenceOwner = tag.hasUUID(TAG_CONSEQUENCE_OWNER) && dead.equals(tag.getUUID(TAG_CONSEQUENCE_OWNER));
            if (karmaOwner || consequenceOwner) {
                clearKarma(target); clearConsequence(tag); iterator.remove();
            }
        }
        // A Last Breath window ends early when its attacker dies; with the keys removed,
        // tickLastBreath returns early and the forced kill at its end never happens.
        for (ServerPlayer player : entity.getServer() == null ? List.<ServerPlayer>of() : entity.getServer().getPlayerList().getPlayers()) {
            CompoundTag tag = player.getPersistentData();
            if (tag.hasUUID(TAG_LAST_BREATH_TARGET) && tag.getUUID(TAG_LAST_BREATH_TARGET).equals(dead) && tag.getLong(TAG_LAST_BREATH_UNTIL) > player.level().getGameTime()) {
                tag.remove(TAG_LAST_BREATH_UNTIL); tag.remove(TAG_LAST_BREATH_CORRIDOR_UNTIL); tag.remove(TAG_LAST_BREATH_TARGET);
            }
        }
        cleanupCorridorContaining(dead);
    }

    /**
     * Called when an entity's death is prevented; adds one Consequence for its owner if that owner
     * holds Last Judgement.
     */
    public static void onPreventedDeath(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide) return;
        CompoundTag tag = entity.getPersistentData();
        ServerPlayer owner = owner(entity.getServer(), tag, TAG_CONSEQUENCE_OWNER);
        if (owner == null) owner = owner(entity.getServer(), tag, TAG_KARMA_OWNER);
        if (owner != null && hasLastJudgement(owner)) addConsequence(entity, owner, 1);
    }

    /**
     * True for any block a corridor replaced, so the temporary arena can be shielded until
     * cleanupCorridor restores it.
     */
    public static boolean protectsBlock(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        for (CorridorState state : CORRIDORS.values()) if (state.level == level && state.savedBlocks.containsKey(pos)) return true;
        return false;
    }

    /**
     * Three variants: sneaking with charge 10+ makes a Bone Rain on a target within 24 blocks,
     * sneaking alone an 80-tick wall, otherwise an instant 10-block line. The 15,000 magicules are
     * paid before the target lookup, so the no-target case refunds them.
     */
    public static boolean useBoneSpear(ManasSkillInstance instance, ServerPlayer player, int charge) {
        if (instance.onCoolDown(JudgementSkill.MODE_BONE_SPEAR)) return false;
        boolean sneaking = player.isShiftKeyDown();
        if (!NewSkillSupport.consumeMagicules(player, 15_000.0D)) return false;
        if (sneaking && charge >= 10) {
            LivingEntity target = NewSkillSupport.target(player, 24.0D);
            if (target == null) return refund(player, 15_000.0D, "No target for Bone Rain.");
            BONES.add(BoneConstruct.rain(player, target, player.level().getGameTime() + 60L, false));
        } else if (sneaking) BONES.add(BoneConstruct.wall(player, player.level().getGameTime() + 80L, false));
        else boneLine(player, 10.0D, false);
        instance.setCoolDown(20, JudgementSkill.MODE_BONE_SPEAR); mastery(instance, player); return true;
    }

    /**
     * Passive bone modes: cage (120,000, cooldown 450), rain (80,000, 200), wall (50,000, 150) or
     * a 20-block line (20,000, 20). Targets are found before paying, so a missing target costs
     * nothing. At Bad Time 10 every cost drops by 30%, e.g. the cage costs 84,000.
     */
    public static boolean useBoneDominion(ManasSkillInstance instance, ServerPlayer player, int charge) {
        if (instance.onCoolDown(LastJudgementLordOfConsequenceSkill.MODE_BONE_DOMINION)) return false;
        boolean sneaking = player.isShiftKeyDown();
        BoneType type; double cost; int cooldown; LivingEntity target = null;
        if (sneaking && charge >= 10) { type = BoneType.CAGE; cost = 120_000.0D; cooldown = 450; target = NewSkillSupport.target(player, 24.0D); if (target == null) return fail(player, "No target for Bone Cage."); }
        else if (sneaking) { type = BoneType.RAIN; cost = 80_000.0D; cooldown = 200; target = NewSkillSupport.target(player, 30.0D); if (target == null) return fail(player, "No target for Bone Rain."); }
        else if (charge >= 10) { type = BoneType.WALL; cost = 50_000.0D; cooldown = 150; }
        else { type = null; cost = 20_000.0D; cooldown = 20; }
        if (badTimeLevel(player) >= 10) cost *= 0.7D;
        if (!NewSkillSupport.consumeMagicules(player, cost)) return false;
        long now = player.level().getGameTime();
        if (type == BoneType.CAGE) BONES.add(BoneConstruct.cage(player, target, now + 120L));
        else if (type == BoneType.RAIN) BONES.add(BoneConstruct.rain(player, target, now + 100L, true));
        else if (type == BoneType.WALL) BONES.add(BoneConstruct.wall(player, now + 160L, true));
        else boneLine(player, 20.0D, true);
        instance.setCoolDown(cooldown, LastJudgementLordOfConsequenceSkill.MODE_BONE_DOMINION); mastery(instance, player); return true;
    }

    /**
     * Ends this player's passive walls at the next bone tick by moving endTick into the past; the
     * min keeps an end that is already earlier.
     */
    public static void stopHeldBoneWall(ServerPlayer player) {
        if (player == null) return;
        long stopAt = player.level().getGameTime() - 1L;
        for (BoneConstruct bone : BONES) {
            if (bone.type == BoneType.WALL && bone.ultimate && bone.owner.equals(player.getUUID())) {
                bone.endTick = Math.min(bone.endTick, stopAt);
            }
        }
    }

    /**
     * In passive mode, sneaking at a target already under this player's Blue flings it once along
     * gravityDirection, free and without cooldown; the flag only resets when Blue is reapplied.
     * Otherwise it pays and applies Blue for 200 ticks in passive mode or 160 otherwise.
     */
    public static boolean useBlueSoul(ManasSkillInstance instance, ServerPlayer player, boolean passive) {
        LivingEntity target = NewSkillSupport.target(player, passive ? 24.0D : 16.0D);
        if (target == null) { NewSkillSupport.send(player, "No target for Blue " + (passive ? "Judgement" : "Soul") + ".", ChatFormatting.RED); return false; }
        CompoundTag tag = target.getPersistentData();
        if (passive && player.isShiftKeyDown() && blueOwnedBy(target, player) && !tag.getBoolean(TAG_BLUE_GRAVITY_CHANGED)) {
            tag.putBoolean(TAG_BLUE_GRAVITY_CHANGED, true); Vec3 direction = gravityDirection(player, 0); target.setDeltaMovement(direction.scale(1.15D)); target.hurtMarked = true;
            if (target.level() instanceof ServerLevel level) level.sendParticles(ParticleTypes.REVERSE_PORTAL, target.getX(), target.getY() + 1.0D, target.getZ(), 24, 0.45D, 0.75D, 0.45D, 0.08D);
            NewSkillSupport.send(player, "Blue Judgement gravity redirected once.", ChatFormatting.AQUA); return true;
        }
        if (instance.onCoolDown(JudgementSkill.MODE_BLUE_SOUL)) return false;
        double cost = passive ? 125_000.0D : 75_000.0D;
        if (!NewSkillSupport.consumeMagicules(player, cost)) return false;
        applyBlue(target, player, passive ? 200 : 160);
        instance.setCoolDown(450, JudgementSkill.MODE_BLUE_SOUL); mastery(instance, player); return true;
    }

    /**
     * Blaster count in passive mode: 5 in a ring when sneaking, else 8 at Bad Time 10 or 4.
     * Otherwise 4 or 2 when sneaking and 3 or 1 when not, by mastery. Cost is per blaster, e.g. 8
     * passive blasters cost 400,000.
     */
    public static boolean useGasterBlaster(ManasSkillInstance instance, ServerPlayer player, boolean passive) {
        if (instance.onCoolDown(JudgementSkill.MODE_GASTER_BLASTER)) return false;
        boolean cardinal = player.isShiftKeyDown();
        int amount = passive ? (cardinal ? 5 : (badTimeLevel(player) >= 10 ? 8 : 4)) : (cardinal ? (instance.isMastered(player) ? 4 : 2) : (instance.isMastered(player) ? 3 : 1));
        double cost = passive ? 50_000.0D : 60_000.0D;
        if (!NewSkillSupport.consumeMagicules(player, cost * amount)) return false;
        spawnBlasterArray(player, amount, passive, cardinal);
        instance.setCoolDown(passive ? 300 : 150, JudgementSkill.MODE_GASTER_BLASTER); mastery(instance, player); return true;
    }

    /**
     * Dash with charges. In passive mode, sneaking takes a shortcut behind a target with 20
     * Consequence from this player and costs two charges; charge 10+ opens a 10-tick hold window
     * instead of moving. Each failure after a charge is spent gives it back, and a failed second
     * charge also refunds the magicules.
     */
    public static boolean useDodge(ManasSkillInstance instance, ServerPlayer player, int charge, boolean passive) {
        long now = player.level().getGameTime();
        boolean intentionalShortcut = passive && player.isShiftKeyDown();
        LivingEntity shortcutTarget = intentionalShortcut ? NewSkillSupport.target(player, 20.0D) : null;
        if (intentionalShortcut && (shortcutTarget == null || consequenceOwnedBy(shortcutTarget, player) < 20)) {
            NewSkillSupport.send(player, "Dodge — Shortcut requires a currently Judged target.", ChatFormatting.RED); return false;
        }
        // Charge is taken before magicules; if the magicule payment fails, the charge is restored.
        if (!consumeDodgeCharge(instance, player, passive, now)) return false;
        if (!NewSkillSupport.consumeMagicules(player, 20_000.0D)) {
            restoreDodgeCharge(instance, player, passive); return false;
        }
        if (passive && charge >= 10 && !intentionalShortcut) {
            // During this window beginDamageQte lengthens prompts by 5 ticks.
            player.getPersistentData().putLong("JudgementDodgeHoldUntil", now + 10L);
            HubNetwork.sendJudgementCutscene(player, 6, 10, "DODGE WINDOW");
            mastery(instance, player); return true;
        }
        if (shortcutTarget != null) {
            if (!consumeExtraDodgeCharge(instance, player, passive, now)) {
                restoreDodgeCharge(instance, player, passive);
                refundMagicules(player, 20_000.0D);
                return false;
            }
            // Aims 1.5 blocks opposite the target's facing, i.e. behind it; safeTeleport limits
            // the path to 8 collision-checked blocks.
            Vec3 behind = shortcutTarget.getLookAngle().normalize().scale(-1.5D);
            safeTeleport(player, shortcutTarget.position().add(behind));
        } else {
            // Direction falls back from horizontal motion to horizontal look to +Z, so a still
            // player looking straight up still moves.
            Vec3 movement = player.getDeltaMovement(); Vec3 dir = new Vec3(movement.x, 0.0D, movement.z);
            if (dir.lengthSqr() < 0.02D) dir = player.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
            if (dir.lengthSqr() < 0.02D) dir = new Vec3(0.0D, 0.0D, 1.0D);
            safeTeleport(player, player.position().add(dir.normalize().scale(8.0D)));
        }
        // Five ticks of immunity in handleIncomingDamage after the dash.
        player.getPersistentData().putLong("JudgementInvulnerableUntil", now + 5L);
        whiteAfterimage(player); mastery(instance, player); return true;
    }

    /**
     * Passive mode (Gravity Sentence) pushes the target along a chosen direction for 60 ticks;
     * otherwise (Gravity Flip) it is lifted for 30 ticks and slammed when the pull ends. A missing
     * target returns false before paying.
     */
    public static boolean useGravity(ManasSkillInstance instance, ServerPlayer player, int charge, boolean passive) {
        if (instance.onCoolDown(passive ? LastJudgementLordOfConsequenceSkill.MODE_GRAVITY_SENTENCE : JudgementSkill.MODE_GRAVITY_FLIP)) return false;
        double cost = passive ? 150_000.0D : 45_000.0D;
        int mode = passive ? LastJudgementLordOfConsequenceSkill.MODE_GRAVITY_SENTENCE : JudgementSkill.MODE_GRAVITY_FLIP;
        LivingEntity target = NewSkillSupport.target(player, passive ? 20.0D : 16.0D);
        if (target == null) return false;
        if (!NewSkillSupport.consumeMagicules(player, cost)) return false;
        if (passive) {
            Vec3 dir = gravityDirection(player, charge);
            GRAVITY.add(new GravityState(player.getUUID(), target, dir, player.level().getGameTime() + 60L, true));
            instance.setCoolDown(250, mode);
        } else {
            GRAVITY.add(new GravityState(player.getUUID(), target, new Vec3(0.0D, 1.0D, 0.0D), player.level().getGameTime() + 30L, false));
            instance.setCoolDown(40, mode);
        }
        mastery(instance, player); return true;
    }

    /**
     * Needs 10 Consequence from this player. Sets a 240-tick No Mercy window with a 360-tick
     * ceiling for extensions, and stretches KARMA expiry to at least the window's end so KARMA
     * cannot lapse first.
     */
    public static boolean useNoMercy(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(LastJudgementLordOfConsequenceSkill.MODE_NO_MERCY)) return false;
        LivingEntity target = NewSkillSupport.target(player, 20.0D);
        if (target == null || consequenceOwnedBy(target, player) < 10) { NewSkillSupport.send(player, "No Mercy requires a target with at least 10 Consequence.", ChatFormatting.RED); return false; }
        if (!NewSkillSupport.consumeMagicules(player, 200_000.0D)) return false;
        CompoundTag tag = target.getPersistentData(); tag.putUUID(TAG_NO_MERCY_OWNER, player.getUUID());
        tag.putLong(TAG_NO_MERCY_UNTIL, player.level().getGameTime() + 240L); tag.putLong(TAG_NO_MERCY_CAP, player.level().getGameTime() + 360L);
        tag.putLong(TAG_KARMA_UNTIL, Math.max(tag.getLong(TAG_KARMA_UNTIL), player.level().getGameTime() + 240L));
        instance.setCoolDown(900, LastJudgementLordOfConsequenceSkill.MODE_NO_MERCY); mastery(instance, player);
        target.sendSystemMessage(Component.literal("No Mercy: healing, teleporting or attacking adds KARMA.").withStyle(ChatFormatting.DARK_RED));
        return true;
    }

    /**
     * One corridor per holder. The passive version needs Bad Time 5, 5 owned KARMA and 10
     * Consequence. If the arena cannot be built, magicules are refunded and no cooldown is set.
     */
    public static boolean useFinalCorridor(ManasSkillInstance instance, ServerPlayer player, boolean passive) {
        if (instance.onCoolDown(passive ? LastJudgementLordOfConsequenceSkill.MODE_FINAL_CORRIDOR : JudgementSkill.MODE_FINAL_CORRIDOR)) return false;
        if (CORRIDORS.containsKey(player.getUUID())) return false;
        LivingEntity target = NewSkillSupport.target(player, passive ? 20.0D : 14.0D);
        if (target == null || isInCutscene(target)) return false;
        if (passive) {
            int consequence = consequenceOwnedBy(target, player);
            long overrideUntil = player.getPersistentData().getLong(TAG_LAST_BREATH_CORRIDOR_UNTIL);
            boolean lastBreathOverride = overrideUntil > player.level().getGameTime();
            // && binds tighter than ||, so an active Last Breath override only waives the
            // Consequence term; Bad Time and KARMA are still required.
            if (badTimeLevel(player) < 5 || karmaOwnedBy(target, player) < 5 || consequence < 10 && !lastBreathOverride) {
                NewSkillSupport.send(player, "The Final Corridor requires Really Bad Time 5, KARMA 5 and Consequence 10.", ChatFormatting.RED);
                return false;
            }
            if (!NewSkillSupport.consumeMagicules(player, 500_000.0D)) return false;
            if (!beginCorridor(instance, player, target, true)) { refundMagicules(player, 500_000.0D); return false; }
            instance.setCoolDown(3000, LastJudgementLordOfConsequenceSkill.MODE_FINAL_CORRIDOR);
        } else {
            if (!NewSkillSupport.consumeMagicules(player, 150_000.0D)) return false;
            if (!beginCorridor(instance, player, target, false)) { refundMagicules(player, 150_000.0D); return false; }
            instance.setCoolDown(150, JudgementSkill.MODE_FINAL_CORRIDOR);
        }
        mastery(instance, player); return true;
    }

    /**
     * Adds KARMA for the given owner, replacing any previous owner, capped at 10 in passive mode
     * or 5 otherwise. Each call resets expiry to now plus 200 ticks in passive mode, or 200 scaled
     * by 3% per owner Bad Time level otherwise, e.g. level 10 gives 260. HP and spiritual-health
     * ceilings only ever move down.
     */
    public static void applyKarma(LivingEntity target, LivingEntity owner, int amount, boolean passive) {
        if (target == null || owner == null || target == owner || !target.isAlive()) return;
        CompoundTag tag = target.getPersistentData(); long now = target.level().getGameTime();
        // Negative stored or requested values count as 0; e.g. 4 stored plus 3 outside passive
        // mode gives 5, not 7.
        int max = passive ? 10 : 5; int next = Math.min(max, Math.max(0, tag.getInt(TAG_KARMA)) + Math.max(0, amount));
        tag.putInt(TAG_KARMA, next); tag.putUUID(TAG_KARMA_OWNER, owner.getUUID());
        int badTime = owner instanceof ServerPlayer player ? badTimeLevel(player) : 0;
        long duration = passive ? 200L : Math.round(200.0D * (1.0D + badTime * 0.03D));
        // The pulse tick is only reset when it is already due, so repeated hits do not push the
        // next damage pulse back.
        tag.putLong(TAG_KARMA_UNTIL, now + duration); if (tag.getLong(TAG_KARMA_NEXT) <= now) tag.putLong(TAG_KARMA_NEXT, now + 40L);
        // cap falls back to the current value when the key is absent, so the first mark starts the
        // ceiling at current health.
        tag.putDouble(TAG_KARMA_HP_CAP, Math.min(cap(tag, TAG_KARMA_HP_CAP, target.getHealth()), target.getHealth()));
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        tag.putDouble(TAG_KARMA_SHP_CAP, Math.min(cap(tag, TAG_KARMA_SHP_CAP, existence.getSpiritualHealth()), existence.getSpiritualHealth()));
        tag.putDouble(TAG_LAST_X, target.getX()); tag.putDouble(TAG_LAST_Y, target.getY()); tag.putDouble(TAG_LAST_Z, target.getZ());
        KARMA_TARGETS.put(target.getUUID(), target);
        if (target.level() instanceof ServerLevel level) level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, target.getX(), target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 3 + next, 0.35D, 0.55D, 0.35D, 0.01D);
    }

    /**
     * Upkeep for holders of either skill: Bad Time rise and decay, the speed modifier, dodge
     * recharge, queued perfect-dodge charges and Last Breath enforcement. A player with neither
     * skill only loses the speed modifier.
     */
    private static void tickHolder(ServerPlayer player, long now) {
        Optional<ManasSkillInstance> passive = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get());
        Optional<ManasSkillInstance> active = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.JUDGEMENT.get());
        if (passive.isEmpty() && active.isEmpty()) { clearBadTimeSpeed(player); return; }
        boolean passiveMode = passive.isPresent();
        CompoundTag tag = player.getPersistentData();
        long lastCombat = tag.getLong("JudgementLastCombat"); int badTime = tag.getInt("JudgementBadTimeLevel");
        // Escalation interval: 400 ticks in passive mode, 600 otherwise.
        long escalation = (passiveMode ? 20L : 30L) * 20L;
        // In combat (marked within 100 ticks) the first pass arms the timer and each elapsed
        // interval adds one level, up to 10. Example, passive and constant combat from tick 0:
        // level 1 at 400, level 2 at 800. Outside passive mode, 600 ticks without combat drop the
        // level straight to 0.
        if (lastCombat > 0L && now - lastCombat <= 100L) {
            tag.remove("JudgementBadTimeDecayNext");
            if (tag.getLong("JudgementBadTimeNext") <= 0L) tag.putLong("JudgementBadTimeNext", now + escalation);
            else if (tag.getLong("JudgementBadTimeNext") <= now) { badTime = Math.min(10, badTime + 1); tag.putInt("JudgementBadTimeLevel", badTime); tag.putLong("JudgementBadTimeNext", now + escalation); }
        } else if (passiveMode) {
            // Passive mode out of combat: after an arming pass, one level is lost every 100 ticks.
            long decay = tag.getLong("JudgementBadTimeDecayNext");
            if (decay <= 0L) tag.putLong("JudgementBadTimeDecayNext", now + 100L);
            else if (badTime > 0 && decay <= now) { tag.putInt("JudgementBadTimeLevel", badTime - 1); tag.putLong("JudgementBadTimeDecayNext", now + 100L); }
        } else if (now - lastCombat > 600L && badTime != 0) { tag.putInt("JudgementBadTimeLevel", 0); tag.putLong("JudgementBadTimeNext", now + escalation); }
        badTime = tag.getInt("JudgementBadTimeLevel"); applyBadTimeSpeed(player, badTime);
        // Only passive holders at level 10 emit a small flame, once every 20 player ticks.
        if (badTime > 0 && player.tickCount % 20 == 0 && passiveMode && badTime == 10 && player.level() instanceof ServerLevel level) level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, player.getX(), player.getEyeY(), player.getZ(), 2, 0.15D, 0.08D, 0.15D, 0.0D);
        // Passive is preferred; orElseThrow cannot throw here because the early return above
        // guarantees one skill is present.
        ManasSkillInstance instance = passive.orElseGet(() -> active.orElseThrow()); rechargeDodge(instance, player, passiveMode, now);
        tickPerfectCharge(instance, player, passiveMode, now);
        tickLastBreath(player, now);
    }

    /**
     * Pays out queued perfect-dodge charges one per 50 ticks; successfulDodge caps the queue at 3.
     */
    private static void tickPerfectCharge(ManasSkillInstance instance, ServerPlayer player, boolean passive, long now) {
        CompoundTag tag = player.getPersistentData(); int queue = tag.getInt("JudgementPerfectChargeQueue"); long at = tag.getLong("JudgementPerfectChargeAt");
        if (queue <= 0 || at <= 0L || now < at) return;
        restoreDodgeCharge(instance, player, passive); queue--;
        if (queue <= 0) { tag.remove("JudgementPerfectChargeQueue"); tag.remove("JudgementPerfectChargeAt"); }
        else { tag.putInt("JudgementPerfectChargeQueue", queue); tag.putLong("JudgementPerfectChargeAt", now + 50L); }
    }

    /**
     * Visits a snapshot of tracked entities, since applyKarma and addConsequence may add entries
     * during the loop. Without KARMA, only Blue and Consequence upkeep runs, and the entity is
     * dropped once both are gone. With KARMA, it expires unless the owner holds 20 Consequence
     * with Last Judgement or No Mercy is running; otherwise it pulses every 40 ticks.
     */
    private static void tickKarma(MinecraftServer server, long now) {
        for (Map.Entry<UUID, LivingEntity> entry : new ArrayList<>(KARMA_TARGETS.entrySet())) {
            UUID id = entry.getKey(); LivingEntity target = entry.getValue();
            // remove(key, value) only drops the entry if it still maps to this same entity
            // instance.
            if (target == null || target.isRemoved() || !target.isAlive()) { KARMA_TARGETS.remove(id, target); continue; }
            CompoundTag tag = target.getPersistentData(); int karma = tag.getInt(TAG_KARMA);
            ServerPlayer consequenceOwner = owner(server, tag, TAG_CONSEQUENCE_OWNER);
            if (karma <= 0) {
                tickBlue(target, owner(server, tag, TAG_BLUE_OWNER), tag, now);
                if (tag.getInt(TAG_CONSEQUENCE) > 0) {
                    detectConsequenceMovement(target, consequenceOwner, tag, now);
                    // The entity stays tracked only if detectConsequenceMovement left its
                    // Consequence in place.
                    if (tag.getInt(TAG_CONSEQUENCE) > 0) continue;
                }
                if (tag.getLong(TAG_BLUE_UNTIL) > 0L) continue;
                clearKarma(target); KARMA_TARGETS.remove(id, target); continue;
            }
            ServerPlayer owner = owner(server, tag, TAG_KARMA_OWNER);
            // Maximum Consequence under a Last Judgement owner keeps KARMA alive past its expiry.
            boolean judged = owner != null && hasLastJudgement(owner) && consequenceOwnedBy(target, owner) >= 20;
            boolean noMercy = tag.getLong(TAG_NO_MERCY_UNTIL) > now;
            if (tag.getLong(TAG_KARMA_UNTIL) < now && !judged && !noMercy) { clearKarma(target); KARMA_TARGETS.remove(id, target); continue; }
            clampKarmaRecovery(target, tag); detectConsequenceMovement(target, owner, tag, now); tickBlue(target, owner, tag, now);
            if (target.isRemoved() || !target.isAlive()) { KARMA_TARGETS.remove(id, target); continue; }
            if (tag.getLong(TAG_KARMA_NEXT) > now) continue;
            boolean overloaded = tag.getBoolean(TAG_OVERLOADED); boolean passive = owner != null && hasLastJudgement(owner);
            // Pulse fraction of max HP and max spiritual health: 0.4% per KARMA under a Last
            // Judgement owner or 0.5% otherwise, or a flat 5% when overloaded. A Last Judgement
            // owner then adds 3% per Bad Time level and 2% per Consequence. Example: 10 KARMA, Bad
            // Time 10, Consequence 20 gives 0.04 × 1.3 × 1.4 = 0.0728.
            double fraction = overloaded ? 0.05D : (passive ? 0.004D : 0.005D) * karma;
            if (passive && owner != null) { fraction *= 1.0D + badTimeLevel(owner) * 0.03D; fraction *= 1.0D + consequenceOwnedBy(target, owner) * 0.02D; }
            damageHpAndShp(owner, target, fraction);
            if (target.isRemoved() || !target.isAlive()) { KARMA_TARGETS.remove(id, target); continue; }
            // Ceilings drop to the post-pulse values, so later healing cannot restore what the
            // pulse removed.
            tag.putDouble(TAG_KARMA_HP_CAP, Math.min(tag.getDouble(TAG_KARMA_HP_CAP), target.getHealth()));
            tag.putDouble(TAG_KARMA_SHP_CAP, Math.min(tag.getDouble(TAG_KARMA_SHP_CAP), TensuraStorages.getExistenceFrom(target).getSpiritualHealth()));
            tag.putLong(TAG_KARMA_NEXT, now + 40L);
            if (target.level() instanceof ServerLevel level) boneBurst(level, target.position().add(0.0D, 0.5D, 0.0D), Math.min(18, 4 + karma));
        }
    }

    /**
     * Turns a Blue target's movement into KARMA: a jump (rise above 0.18) once per 20 ticks, each
     * 40 moving ticks, each 20 sprinting ticks, and +2 for a move of 5+ blocks in one tick under a
     * Last Judgement owner. Standing still for 60 ticks removes one KARMA. Blue ends when its time
     * passes or its owner is offline or different.
     */
    private static void tickBlue(LivingEntity target, ServerPlayer owner, CompoundTag tag, long now) {
        if (tag.getLong(TAG_BLUE_UNTIL) <= 0L) return;
        if (tag.getLong(TAG_BLUE_UNTIL) < now || owner == null || !tag.hasUUID(TAG_BLUE_OWNER) || !owner.getUUID().equals(tag.getUUID(TAG_BLUE_OWNER))) { clearBlue(tag); return; }
        double dx = target.getX() - tag.getDouble(TAG_BLUE_LAST_X); double dy = target.getY() - tag.getDouble(TAG_BLUE_LAST_Y); double dz = target.getZ() - tag.getDouble(TAG_BLUE_LAST_Z);
        double horizontal = Math.sqrt(dx * dx + dz * dz); boolean passive = hasLastJudgement(owner); int gain = 0;
        if (dy > 0.18D && now - tag.getLong(TAG_BLUE_LAST_JUMP) >= 20L) { gain++; tag.putLong(TAG_BLUE_LAST_JUMP, now); }
        // Counters wrap with modulo, so a gain fires on the 40th tick and counting restarts;
        // moving also resets the stand counter.
        if (horizontal > 0.06D) { int ticks = tag.getInt(TAG_BLUE_MOVE_TICKS) + 1; tag.putInt(TAG_BLUE_MOVE_TICKS, ticks % 40); if (ticks >= 40) gain++; tag.putInt(TAG_BLUE_STAND_TICKS, 0); }
        else { int ticks = tag.getInt(TAG_BLUE_STAND_TICKS) + 1; tag.putInt(TAG_BLUE_STAND_TICKS, ticks % 60); if (ticks >= 60 && tag.getInt(TAG_KARMA) > 0) tag.putInt(TAG_KARMA, tag.getInt(TAG_KARMA) - 1); }
        if (target.isSprinting() && horizontal > 0.06D) { int ticks = tag.getInt(TAG_BLUE_SPRINT_TICKS) + 1; tag.putInt(TAG_BLUE_SPRINT_TICKS, ticks % 20); if (ticks >= 20) gain++; } else tag.putInt(TAG_BLUE_SPRINT_TICKS, 0);
        if (passive && Math.sqrt(dx * dx + dy * dy + dz * dz) >= 5.0D) gain += 2;
        if (gain > 0) applyKarma(target, owner, gain, passive);
        // With a Last Judgement owner and 5+ KARMA: Slowness II for 10 ticks and a downward nudge,
        // renewed every tick.
        if (passive && tag.getInt(TAG_KARMA) >= 5) { target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 1, false, false)); target.setDeltaMovement(target.getDeltaMovement().add(0.0D, -0.04D, 0.0D)); }
        // At 10 KARMA, one slam straight down with 10% HP and spiritual-health damage;
        // refreshBlueOnDirectHit can rearm it.
        if (passive && tag.getInt(TAG_KARMA) >= 10 && !tag.getBoolean(TAG_BLUE_SLAMMED)) { tag.putBoolean(TAG_BLUE_SLAMMED, true); target.setDeltaMovement(0.0D, -2.0D, 0.0D); damageHpAndShp(owner, target, 0.10D); }
        if (target.level() instanceof ServerLevel level && now % 5L == 0L) level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(), 5, target.getBbWidth() * 0.5D, target.getBbHeight() * 0.4D, target.getBbWidth() * 0.5D, 0.01D);
        // Position is saved last, so next tick's deltas measure exactly one tick of movement.
        tag.putDouble(TAG_BLUE_LAST_X, target.getX()); tag.putDouble(TAG_BLUE_LAST_Y, target.getY()); tag.putDouble(TAG_BLUE_LAST_Z, target.getZ());
    }

    /**
     * Expires prompts past their deadline; an offline player's prompt is simply dropped without
     * replaying the hit.
     */
    private static void tickQtes(MinecraftServer server, long now) {
        Iterator<Map.Entry<UUID, QteState>> iterator = QTES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, QteState> entry = iterator.next();
            // The deadline tick itself still accepts answers; expiry starts one tick later.
            if (now <= entry.getValue().deadline) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey()); QteState state = entry.getValue(); iterator.remove();
            if (player != null) applyFailedQte(player, state);
        }
    }

    /**
     * Breaks the perfect-dodge streak, then either triggers Last Breath or replays the stored hit.
     * The replay is marked internal so handleIncomingDamage lets it land instead of prompting
     * again.
     */
    private static void applyFailedQte(ServerPlayer player, QteState state) {
        player.getPersistentData().putInt("JudgementPerfectDodgeStreak", 0);
        if (tryLastBreath(player, state)) return;
        INTERNAL_DAMAGE.add(player.getUUID());
        try { player.hurt(state.source, state.amount); } finally { INTERNAL_DAMAGE.remove(player.getUUID()); }
        HubNetwork.sendJudgementCutscene(player, 6, 8, "MISS");
    }

    /**
     * Shared reward for automatic and perfect dodges: 7 ticks of immunity, Speed II for 40 ticks,
     * 2% of max magicules back unless a certain-outcome window is active, and 10 ticks off the
     * dodge recharge. Perfect dodges also queue a charge, count a streak that grants 20 ticks of
     * immunity on every third, and counter the attacker.
     */
    private static void successfulDodge(ServerPlayer player, LivingEntity attacker, float amount, boolean perfect, boolean passive) {
        long now = player.level().getGameTime(); CompoundTag tag = player.getPersistentData();
        tag.putLong("JudgementInvulnerableUntil", now + 7L); tag.putLong("JudgementLastPerfectDodge", perfect ? now : tag.getLong("JudgementLastPerfectDodge"));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1, false, false));
        if (tag.getLong(TAG_CERTAIN_OUTCOME_UNTIL) < now) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player), existence.getMagicule() + EnergyHelper.getMaxMagicule(player) * 0.02D));
            existence.markDirty();
        }
        long recharge = tag.getLong("JudgementDodgeRecharge");
        // Never pulls the timer earlier than now; e.g. a recharge due at now+5 becomes now.
        if (recharge > now) tag.putLong("JudgementDodgeRecharge", Math.max(now, recharge - 10L));
        if (perfect) {
            int queue = Math.min(3, tag.getInt("JudgementPerfectChargeQueue") + 1);
            tag.putInt("JudgementPerfectChargeQueue", queue);
            if (tag.getLong("JudgementPerfectChargeAt") <= now) tag.putLong("JudgementPerfectChargeAt", now + 50L);
            int streak = tag.getInt("JudgementPerfectDodgeStreak") + 1;
            if (streak >= 3) { tag.putInt("JudgementPerfectDodgeStreak", 0); tag.putLong("JudgementInvulnerableUntil", now + 20L); }
            else tag.putInt("JudgementPerfectDodgeStreak", streak);
            HubNetwork.sendJudgementCutscene(player, 6, 8, "PERFECT DODGE");
        } else tag.putInt("JudgementPerfectDodgeStreak", 0);
        whiteAfterimage(player);
        if (attacker == null || !attacker.isAlive()) return;
        LearningState learning = learning(player.getUUID(), attacker.getUUID(), now, attacker.level().dimension().location());
        // Learning points are capped at 30 in passive mode, 20 otherwise.
        learning.learningPoints = Math.min(passive ? 30 : 20, learning.learningPoints + 1); learning.lastCombatTick = now;
        if (perfect) {
            boneBurst(player.serverLevel(), attacker.position().add(0.0D, attacker.getBbHeight() * 0.5D, 0.0D), 24);
            INTERNAL_DAMAGE.add(attacker.getUUID());
            // Counter damage is the larger of 6 and 35% of the dodged hit; e.g. a 30-point hit
            // returns 10.5 magic damage.
            try { attacker.hurt(player.damageSources().magic(), Math.max(6.0F, amount * 0.35F)); } finally { INTERNAL_DAMAGE.remove(attacker.getUUID()); }
            applyKarma(attacker, player, 1, passive); attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 8, 4, false, false));
        }
    }

    /**
     * Only for Last Judgement holders on a lethal prompt, at most once per 9,000 ticks. Instead of
     * taking the hit, the player gets Bad Time 10, 3 dodge charges, 1 HP and at most 1 spiritual
     * health for 300 ticks, plus a 200-tick corridor override against the attacker.
     */
    private static boolean tryLastBreath(ServerPlayer player, QteState state) {
        if (!hasLastJudgement(player) || !state.lethal) return false;
        CompoundTag tag = player.getPersistentData(); long now = player.level().getGameTime();
        if (tag.getLong(TAG_LAST_BREATH_CD) > now) return false;
        tag.putLong(TAG_LAST_BREATH_CD, now + 9_000L); tag.putLong(TAG_LAST_BREATH_UNTIL, now + 300L); tag.putLong(TAG_LAST_BREATH_CORRIDOR_UNTIL, now + 200L); tag.putUUID(TAG_LAST_BREATH_TARGET, state.attacker);
        tag.putInt("JudgementBadTimeLevel", 10); tag.putLong("JudgementBadTimeNext", now + 400L); tag.putInt("JudgementDodgeCharges", 3);
        // Spiritual health is clamped to 0–1, so any higher value drops to 1.
        player.setHealth(1.0F); IExistence existence = TensuraStorages.getExistenceFrom(player); existence.setSpiritualHealth(Math.max(0.0D, Math.min(1.0D, existence.getSpiritualHealth()))); existence.markDirty();
        player.sendSystemMessage(Component.literal("Last Breath: 15s to finish the target.").withStyle(ChatFormatting.DARK_RED)); return true;
    }

    /**
     * While Last Breath is recorded, health is pinned to exactly 1 and spiritual health held at or
     * below 1 every tick. Once the window passes, the keys are cleared and the player takes
     * maximal magic damage; if still alive, health is set to 0.
     */
    private static void tickLastBreath(ServerPlayer player, long now) {
        CompoundTag tag = player.getPersistentData(); long until = tag.getLong(TAG_LAST_BREATH_UNTIL);
        if (until <= 0L) return; player.setHealth(Math.min(1.0F, Math.max(1.0F, player.getHealth())));
        IExistence existence = TensuraStorages.getExistenceFrom(player); existence.setSpiritualHealth(Math.min(existence.getSpiritualHealth(), 1.0D)); existence.markDirty();
        if (now <= until) return;
        tag.remove(TAG_LAST_BREATH_UNTIL); tag.remove(TAG_LAST_BREATH_CORRIDOR_UNTIL); tag.remove(TAG_LAST_BREATH_TARGET);
        INTERNAL_DAMAGE.add(player.getUUID());
        try { player.hurt(player.damageSources().magic(), Float.MAX_VALUE); if (player.isAlive()) player.setHealth(0.0F); } finally { INTERNAL_DAMAGE.remove(player.getUUID()); }
    }

    /**
     * Places blasters around the target, or around the player with no target in range: a ring of
     * radius 2.5 when sneaking or above 4 blasters, otherwise a row across the look direction.
     * Charge lasts 20 ticks, shortened by Bad Time in passive mode with a floor of 10, e.g. level
     * 5 gives round(20 / 1.2) = 17; level 10 gives 10.
     */
    private static void spawnBlasterArray(ServerPlayer player, int amount, boolean passive, boolean cardinal) {
        ServerLevel level = player.serverLevel(); Vec3 look = player.getLookAngle().normalize(); Vec3 side = new Vec3(-look.z, 0.0D, look.x).normalize();
        LivingEntity target = NewSkillSupport.target(player, passive ? 40.0D : 32.0D); long now = level.getGameTime(); int charge = passive && badTimeLevel(player) >= 10 ? 10 : Math.max(10, (int) Math.round(20.0D / (1.0D + (passive ? badTimeLevel(player) * 0.04D : 0.0D))));
        for (int i = 0; i < amount; i++) {
            double angle = amount == 1 ? 0.0D : (Math.PI * 2.0D * i / amount); Vec3 offset;
            // In a ring of five, the last blaster sits 2 blocks higher.
            if (cardinal || amount > 4) offset = new Vec3(Math.cos(angle) * 2.5D, 1.7D + (i == amount - 1 && amount == 5 ? 2.0D : 0.0D), Math.sin(angle) * 2.5D);
            else { double d = i - (amount - 1) / 2.0D; offset = side.scale(d * 2.1D).add(0.0D, 1.8D + Math.abs(d) * 0.25D, 0.0D); }
            // Each aims at the target's eyes, or along the player's look with no target.
            Vec3 base = target == null ? player.position() : target.position(); Vec3 origin = base.add(offset); Vec3 direction = target == null ? look : target.getEyePosition().subtract(origin).normalize();
            // The stand also carries a removal tick in its NBT; tickBlasters discards it when the
            // blaster ends.
            ArmorStand visual = spawnBlasterVisual(level, origin, direction, now + charge + 42L);
            BLASTERS.add(new ActiveBlaster(player.getUUID(), target == null ? null : target.getUUID(), origin, direction, now + charge, now + charge + 22L, passive, visual));
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2F, 0.55F);
    }

    /**
     * Invisible, silent, gravity-free stand wearing the blaster item, set 1.2 below the origin;
     * returns null if the level rejects the entity, and callers accept a null visual.
     */
    private static ArmorStand spawnBlasterVisual(ServerLevel level, Vec3 origin, Vec3 direction, long removeAt) {
        ArmorStand stand = new ArmorStand(level, origin.x, origin.y - 1.2D, origin.z); stand.setInvisible(true); stand.setNoGravity(true); stand.setInvulnerable(true); stand.setSilent(true);
        stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.GASTER_BLASTER_FOCUS.get())); orient(stand, direction);
        stand.getPersistentData().putBoolean("JeremisGasterVisual", true); stand.getPersistentData().putLong("JeremisRemoveAt", removeAt);
        return level.addFreshEntity(stand) ? stand : null;
    }

    /**
     * Each blaster first charges, re-aiming at a predicted position of its target, then fires for
     * up to 22 ticks along a 36-block lane. Every 5 ticks of firing it deals 8 magic damage (12
     * when its ultimate flag is set) to non-allies within range of the ray, adding one KARMA on
     * first contact and one more after 20 ticks.
     */
    private static void tickBlasters(MinecraftServer server, long now) {
        Iterator<ActiveBlaster> iterator = BLASTERS.iterator();
        while (iterator.hasNext()) {
            ActiveBlaster blaster = iterator.next(); ServerPlayer owner = server.getPlayerList().getPlayer(blaster.owner);
            if (owner == null || !owner.isAlive() || now > blaster.endTick) { if (blaster.visual != null) blaster.visual.discard(); iterator.remove(); continue; }
            ServerLevel level = owner.serverLevel();
            if (now < blaster.fireTick) {
                LivingEntity homing = blaster.target == null ? null : livingByUuid(server, blaster.target);
                if (homing != null && homing.isAlive() && homing.level() == level) {
                    int consequence = consequenceOwnedBy(homing, owner); int learningPoints = learning(owner.getUUID(), homing.getUUID(), now, homing.level().dimension().location()).learningPoints;
                    // Lead in ticks of the target's velocity: 2 with 10 learning points plus 0.04
                    // per Consequence; 10 points and 20 Consequence give 2.8.
                    double lead = (learningPoints >= 10 ? 2.0D : 0.0D) + consequence * 0.04D; Vec3 future = homing.getEyePosition().add(homing.getDeltaMovement().scale(lead));
                    blaster.direction = future.subtract(blaster.origin).normalize(); if (blaster.visual != null) orient(blaster.visual, blaster.direction);
                }
                skullChargeParticles(level, blaster.origin, blaster.direction, (int) (blaster.fireTick - now)); continue;
            }
            if (now == blaster.fireTick) level.playSound(null, BlockPos.containing(blaster.origin), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 1.5F);
            // A coarse box around the lane narrows candidates before the exact point-to-ray
            // distance check.
            renderBeam(level, blaster.origin, blaster.direction, blaster.ultimate); AABB lane = new AABB(blaster.origin, blaster.origin.add(blaster.direction.scale(36.0D))).inflate(1.4D);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, lane, candidate -> candidate != owner && candidate.isAlive() && !candidate.isAlliedTo(owner))) {
                // Width grows 2% per owned Consequence: 1.5 at 0, 2.1 at 20.
                double sensitiveWidth = 1.5D * (1.0D + consequenceOwnedBy(target, owner) * 0.02D);
                if (distanceToRay(target.getEyePosition(), blaster.origin, blaster.direction, 36.0D) > sensitiveWidth) continue;
                int tickOffset = (int) (now - blaster.fireTick);
                if (tickOffset % 5 == 0) { target.invulnerableTime = 0; INTERNAL_DAMAGE.add(target.getUUID()); try { target.hurt(owner.damageSources().magic(), blaster.ultimate ? 12.0F : 8.0F); } finally { INTERNAL_DAMAGE.remove(target.getUUID()); } }
                // Set.add returns false on repeats, so each blaster adds at most two KARMA per
                // target.
                if (blaster.firstKarma.add(target.getUUID())) applyKarma(target, owner, 1, blaster.ultimate);
                if (tickOffset >= 20 && blaster.secondKarma.add(target.getUUID())) applyKarma(target, owner, 1, blaster.ultimate);
            }
        }
    }

    /**
     * Walks from 1 block to length in 0.5-block steps, hitting each entity at most once through
     * the damaged set. A hit deals 12 (18 in passive mode) scaled by Consequence, knocks the
     * target up and adds one KARMA.
     */
    private static void boneLine(ServerPlayer player, double length, boolean passive) {
        ServerLevel level = player.serverLevel(); Vec3 direction = player.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize();
        if (direction.lengthSqr() < 0.01D) direction = new Vec3(0.0D, 0.0D, 1.0D);
        Set<UUID> damaged = new HashSet<>();
        for (double d = 1.0D; d <= length; d += 0.5D) {
            Vec3 point = player.position().add(direction.scale(d));
            // (int)(d * 2) is even on whole-block steps, so one bone visual appears per block.
            if ((int) (d * 2.0D) % 2 == 0) spawnBoneItem(level, point.add(0.0D, 0.4D, 0.0D), direction, 14L);
            level.sendParticles(BONE_PARTICLE, point.x, point.y + 0.25D, point.z, 4, 0.15D, 0.25D, 0.15D, 0.02D);
            AABB hit = new AABB(point.x - 0.45D, point.y, point.z - 0.45D, point.x + 0.45D, point.y + 2D, point.z + 0.45D);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, hit, candidate -> candidate != player && candidate.isAlive() && !candidate.isAlliedTo(player))) {
                if (!damaged.add(target.getUUID())) continue;
                judgementHurt(player, target, boneDamage(player, target, passive ? 18.0F : 12.0F)); target.setDeltaMovement(target.getDeltaMovement().add(0.0D, passive ? 0.8D : 0.35D, 0.0D));
                applyKarma(target, player, 1, passive);
            }
        }
        level.playSound(null, player.blockPosition(), SoundEvents.SKELETON_STEP, SoundSource.PLAYERS, 1.0F, 0.65F);
    }

    /**
     * Bones update every other tick. A construct is removed when its owner is offline or dead, its
     * time is up, or its bound target can no longer be found.
     */
    private static void tickBones(MinecraftServer server, long now) {
        Iterator<BoneConstruct> iterator = BONES.iterator();
        while (iterator.hasNext()) {
            BoneConstruct bone = iterator.next(); ServerPlayer owner = server.getPlayerList().getPlayer(bone.owner); LivingEntity target = bone.target == null ? null : livingByUuid(server, bone.target);
            if (owner == null || !owner.isAlive() || now > bone.endTick || bone.target != null && target == null) { iterator.remove(); continue; }
            if (now % 2L != 0L) continue; ServerLevel level = owner.serverLevel();
            if (bone.type == BoneType.WALL) tickBoneWall(owner, bone, level, now);
            else if (bone.type == BoneType.RAIN) tickBoneRain(owner, target, bone, now);
            else if (bone.type == BoneType.CAGE) tickBoneCage(owner, target, bone, now);
        }
    }

    /**
     * Non-ultimate wall: a flat row 9 wide and 4 high, 3 blocks ahead. Ultimate wall: an arc of
     * radius 4 spanning ±90° forward, centred on the owner's position at cast. Both destroy enemy
     * projectiles they touch and hit enemies every 20 ticks, adding KARMA at most every 20
     * (non-ultimate) or 40 (ultimate) ticks per target.
     */
    private static void tickBoneWall(ServerPlayer owner, BoneConstruct bone, ServerLevel level, long now) {
        Vec3 forward = bone.direction; Vec3 side = new Vec3(-forward.z, 0.0D, forward.x).normalize(); Vec3 center = bone.center;
        if (bone.ultimate) {
            Vec3 radiusCenter = center.subtract(forward.scale(3.0D));
            for (int i = -8; i <= 8; i++) {
                double a = Math.PI * i / 16.0D; Vec3 out = forward.scale(Math.cos(a)).add(side.scale(Math.sin(a))).normalize();
                for (int yv = 0; yv < 4; yv++) { Vec3 p = radiusCenter.add(out.scale(4.0D)).add(0.0D, yv * 0.65D, 0.0D); if (now % 10L == 0L && yv % 2 == 0) spawnBoneItem(level, p, out, 12L); level.sendParticles(BONE_PARTICLE, p.x, p.y, p.z, 2, 0.08D, 0.08D, 0.08D, 0.01D); }
            }
        } else {
            for (int i = -4; i <= 4; i++) for (int yv = 0; yv < 4; yv++) { Vec3 p = center.add(side.scale(i)).add(0.0D, yv * 0.65D, 0.0D); if (now % 10L == 0L && yv % 2 == 0) spawnBoneItem(level, p, side, 12L); level.sendParticles(BONE_PARTICLE, p.x, p.y, p.z, 2, 0.08D, 0.08D, 0.08D, 0.01D); }
        }
        Vec3 area = bone.ultimate ? center.subtract(forward.scale(3.0D)) : center.add(side.scale(0.0D)); AABB box = bone.ultimate ? new AABB(area, area).inflate(5.0D, 3.2D, 5.0D) : new AABB(center.add(side.scale(-4.5D)), center.add(side.scale(4.5D)).add(0.0D, 3.0D, 0.0D)).inflate(0.6D);
        // Projectiles from the owner or an ally pass through; a projectile with no owner is
        // destroyed.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, box.inflate(0.75D), Entity::isAlive)) if (touchesBoneWall(projectile.position(), bone)) { Entity shooter = projectile.getOwner(); if (shooter != owner && !(shooter instanceof LivingEntity living && living.isAlliedTo(owner))) { projectile.discard(); level.sendParticles(BONE_PARTICLE, projectile.getX(), projectile.getY(), projectile.getZ(), 8, 0.15D, 0.15D, 0.15D, 0.04D); } }
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box, candidate -> candidate != owner && candidate.isAlive() && !candidate.isAlliedTo(owner))) {
            if (!touchesBoneWall(target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D), bone) || now - bone.lastDamage.getOrDefault(target.getUUID(), 0L) < 20L) continue;
            bone.lastDamage.put(target.getUUID(), now); judgementHurt(owner, target, boneDamage(owner, target, bone.ultimate ? 10.0F : 7.0F));
            if (now - bone.lastKarma.getOrDefault(target.getUUID(), 0L) >= (bone.ultimate ? 40L : 20L)) { bone.lastKarma.put(target.getUUID(), now); applyKarma(target, owner, 1, bone.ultimate); }
        }
    }

    /**
     * Hit test in the wall's own frame: the flat wall spans 4.8 sideways, 0.9 deep and -0.8 to 3.3
     * high; the arc is a band 3.15 to 4.85 from its centre on the forward side, allowing 0.2
     * blocks behind the centre plane.
     */
    private static boolean touchesBoneWall(Vec3 point, BoneConstruct bone) {
        if (!bone.ultimate) { Vec3 forward = bone.direction; Vec3 side = new Vec3(-forward.z, 0.0D, forward.x).normalize(); Vec3 local = point.subtract(bone.center); return Math.abs(local.dot(side)) <= 4.8D && Math.abs(local.dot(forward)) <= 0.9D && local.y >= -0.8D && local.y <= 3.3D; }
        Vec3 center = bone.center.subtract(bone.direction.scale(3.0D)); Vec3 flat = point.subtract(center).multiply(1.0D, 0.0D, 1.0D); double d = flat.length();
        return d >= 3.15D && d <= 4.85D && flat.dot(bone.direction) >= -0.2D && point.y >= center.y - 0.8D && point.y <= center.y + 3.3D;
    }

    /**
     * Aims 6 ticks ahead of the target's motion and rings the spot with 7 falling bones (12
     * ultimate) 4 blocks up. Every 10 ticks it hits for 6 (9 ultimate) and adds KARMA, at most 5
     * times non-ultimate or 3 times ultimate.
     */
    private static void tickBoneRain(ServerPlayer owner, LivingEntity target, BoneConstruct bone, long now) {
        if (target == null || !(target.level() instanceof ServerLevel level)) return; Vec3 predicted = target.position().add(target.getDeltaMovement().scale(6.0D));
        for (int i = 0; i < (bone.ultimate ? 12 : 7); i++) { double a = Math.PI * 2.0D * i / (bone.ultimate ? 12 : 7); Vec3 p = predicted.add(Math.cos(a) * 2.2D, 4.0D, Math.sin(a) * 2.2D); if (now % 10L == 0L) spawnBoneItem(level, p, new Vec3(0.0D, -1.0D, 0.0D), 14L); level.sendParticles(BONE_PARTICLE, p.x, p.y, p.z, 3, 0.15D, 0.5D, 0.15D, 0.02D); }
        if (now % 10L == 0L) { judgementHurt(owner, target, boneDamage(owner, target, bone.ultimate ? 9.0F : 6.0F)); if (bone.karmaApplied < (bone.ultimate ? 3 : 5)) { bone.karmaApplied++; applyKarma(target, owner, 1, bone.ultimate); } }
    }

    /**
     * The ring shrinks from radius 4 to 1.5 over 120 ticks around the target's starting spot, with
     * a gap that shifts every 10 ticks. Every 20 ticks a target at or beyond radius − 0.75 takes
     * 12 damage and one KARMA; halfway the radius is 2.75, so standing 2 blocks out counts.
     */
    private static void tickBoneCage(ServerPlayer owner, LivingEntity target, BoneConstruct bone, long now) {
        if (target == null || !(target.level() instanceof ServerLevel level)) return; double progress = 1.0D - Math.max(0.0D, (bone.endTick - now) / 120.0D); double radius = 4.0D - progress * 2.5D; Vec3 c = bone.center;
        for (int i = 0; i < 20; i++) { double a = Math.PI * 2.0D * i / 20.0D; if (((i + now / 10L) % 7L) == 0L) continue; for (int yv = 0; yv < 4; yv++) { Vec3 p = c.add(Math.cos(a) * radius, yv * 0.7D, Math.sin(a) * radius); if (now % 10L == 0L && yv % 2 == 0) spawnBoneItem(level, p, c.subtract(p).normalize(), 12L); level.sendParticles(BONE_PARTICLE, p.x, p.y, p.z, 2, 0.05D, 0.05D, 0.05D, 0.01D); } }
        double targetRadius = Math.sqrt(Math.pow(target.getX() - c.x, 2.0D) + Math.pow(target.getZ() - c.z, 2.0D)); if (now % 20L == 0L && targetRadius >= radius - 0.75D) { judgementHurt(owner, target, boneDamage(owner, target, 12.0F)); applyKarma(target, owner, 1, true); }
    }

    /**
     * Sets each pulled target's velocity along its direction every tick. When a non-passive pull
     * ends it slams the target down with two 8-point hits and one KARMA; passive pulls just stop.
     * Collisions deal damage at most every 10 ticks and stop player targets from flying.
     */
    private static void tickGravity(MinecraftServer server, long now) {
        Iterator<GravityState> iterator = GRAVITY.iterator();
        while (iterator.hasNext()) {
            GravityState state = iterator.next(); ServerPlayer owner = server.getPlayerList().getPlayer(state.owner); LivingEntity target = state.target;
            if (owner == null || target == null || !target.isAlive() || now > state.endTick) {
                if (!state.passive && owner != null && target != null && target.isAlive()) { target.setDeltaMovement(0.0D, -2.2D, 0.0D); INTERNAL_DAMAGE.add(target.getUUID()); try { target.hurt(owner.damageSources().playerAttack(owner), 8.0F); target.invulnerableTime = 0; target.hurt(owner.damageSources().magic(), 8.0F); } finally { INTERNAL_DAMAGE.remove(target.getUUID()); } applyKarma(target, owner, 1, false); }
                iterator.remove(); continue;
            }
            // While sneaking, the passive owner can steer up to 3 times, 10 ticks apart; a new
            // direction within about 18° of the current one does not count.
            if (state.passive && owner.isShiftKeyDown() && state.changes < 3 && now >= state.nextChange) { Vec3 newDirection = gravityDirection(owner, 0); if (newDirection.dot(state.direction) < 0.95D) { state.direction = newDirection; state.changes++; state.nextChange = now + 10L; } }
            // Speed 0.85, or 1.1 in passive mode boosted by 2% per Consequence.
            double consequenceBoost = state.passive ? 1.0D + consequenceOwnedBy(target, owner) * 0.02D : 1.0D; target.setDeltaMovement(state.direction.scale((state.passive ? 1.1D : 0.85D) * consequenceBoost)); target.hurtMarked = true;
            if ((target.horizontalCollision || target.verticalCollision) && now - state.lastCollision >= 10L) {
                // Collision damage: 5 (9 passive) plus half of speed × 3, capped at 8 before
                // halving, dealt twice as player attack and as magic; speed 1.1 in passive mode
                // gives 9 + 1.65 = 10.65 per hit.
                state.lastCollision = now; float base = state.passive ? 9.0F : 5.0F; float speedDamage = (float) Math.min(8.0D, target.getDeltaMovement().length() * 3.0D);
                INTERNAL_DAMAGE.add(target.getUUID());
                try { target.invulnerableTime = 0; target.hurt(owner.damageSources().playerAttack(owner), base + speedDamage * 0.5F); target.invulnerableTime = 0; target.hurt(owner.damageSources().magic(), base + speedDamage * 0.5F); } finally { INTERNAL_DAMAGE.remove(target.getUUID()); }
                applyKarma(target, owner, 1, state.passive); if (target instanceof ServerPlayer playerTarget) { playerTarget.getAbilities().flying = false; playerTarget.onUpdateAbilities(); }
            }
            if (target.level() instanceof ServerLevel level) level.sendParticles(ParticleTypes.REVERSE_PORTAL, target.getX(), target.getY() + 1.0D, target.getZ(), 5, 0.35D, 0.6D, 0.35D, 0.02D);
        }
    }

    /**
     * Snapshots both positions and facings, then teleports both into place. Passive mode builds a
     * sealed 7×7×7 arena above the holder and fails if no block was saved; otherwise the corridor
     * stays in place with no blocks. A non-passive execution is decided now: 5 owned KARMA, at
     * most half HP or spiritual health, and the holder's Blue.
     */
    private static boolean beginCorridor(ManasSkillInstance instance, ServerPlayer holder, LivingEntity target, boolean passive) {
        if (holder.level() != target.level() || !(holder.level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime(); Vec3 holderOriginal = holder.position(); Vec3 targetOriginal = target.position(); float holderYaw = holder.getYRot(), holderPitch = holder.getXRot(), targetYaw = target.getYRot(), targetPitch = target.getXRot();
        BlockPos arena = passive ? findArena(level, holder.blockPosition()) : holder.blockPosition(); Map<BlockPos, BlockState> saved = passive ? buildCorridor(level, arena) : new LinkedHashMap<>();
        if (passive && saved.isEmpty()) return false;
        Vec3 holderSpot = passive ? Vec3.atBottomCenterOf(arena.offset(-1, 1, 0)) : holder.position();
        Vec3 targetSpot = passive ? Vec3.atBottomCenterOf(arena.offset(1, 1, 0)) : target.position();
        holder.teleportTo(holderSpot.x, holderSpot.y, holderSpot.z); target.teleportTo(targetSpot.x, targetSpot.y, targetSpot.z);
        boolean execution = !passive && karmaOwnedBy(target, holder) >= 5 && belowHalfHealthOrShp(target) && blueOwnedBy(target, holder);
        CorridorState state = new CorridorState(holder.getUUID(), target.getUUID(), level, passive, now, passive ? now + 600L : now + 220L,
                holderOriginal, targetOriginal, holderYaw, holderPitch, targetYaw, targetPitch, holderSpot, targetSpot, arena, saved, execution);
        CORRIDORS.put(holder.getUUID(), state); playCorridorMusic(holder, target);
        if (passive) dialogueBoth(holder, target, 1, 600, "it’s a beautiful day outside.");
        else { HubNetwork.sendJudgementCutscene(holder, 1, 220, "Final Corridor"); if (target instanceof ServerPlayer other) HubNetwork.sendJudgementCutscene(other, 1, 220, "Final Corridor"); }
        return true;
    }

    /**
     * Pins holder and target to their spots with zero velocity each tick, then plays a script by
     * ticks since start. Non-passive: cameras at 20 and 70, bone damage from 90 to 150, resolution
     * at 160. Passive: dialogue, a bone field at 300, closing bones and KARMA detonation from 360
     * to 420, the beam at 440, resolution at 500. It ends early if either side is gone or dead.
     */
    private static void tickCorridors(MinecraftServer server, long now) {
        // Iterates a copy because cleanupCorridor removes from CORRIDORS during the loop.
        for (CorridorState state : new ArrayList<>(CORRIDORS.values())) {
            ServerPlayer holder = server.getPlayerList().getPlayer(state.holder); LivingEntity target = livingByUuid(server, state.target);
            if (holder == null || target == null || !holder.isAlive() || !target.isAlive()) { cleanupCorridor(state.holder, true); continue; }
            holder.teleportTo(state.holderSpot.x, state.holderSpot.y, state.holderSpot.z); target.teleportTo(state.targetSpot.x, state.targetSpot.y, state.targetSpot.z);
            holder.setDeltaMovement(Vec3.ZERO); target.setDeltaMovement(Vec3.ZERO); long elapsed = now - state.startTick;
            if (!state.passive) {
                // Steps keyed to an exact elapsed tick fire once, relying on one call per server
                // tick.
                if (elapsed == 20) setCamera(state, holder, target, true); if (elapsed == 70) setCamera(state, holder, target, false);
                if (elapsed >= 90 && elapsed < 150 && elapsed % 2 == 0) { boneBurst(state.level, target.position().add(0.0D, 1.0D, 0.0D), 20); if (elapsed % 10 == 0) judgementHurt(holder, target, 4.0F); }
                if (elapsed == 160) { resolveUniqueCorridor(state, holder, target); }
            } else {
                if (elapsed == 40) dialogueBoth(holder, target, 1, 560, "birds are singing.");
                if (elapsed == 80) dialogueBoth(holder, target, 1, 520, "flowers are blooming.");
                if (elapsed == 120) dialogueBoth(holder, target, 1, 480, "on days like these…");
                if (elapsed == 160) dialogueBoth(holder, target, 1, 440, "…kids like you should burning in hell.");
                if (elapsed == 220) { setCamera(state, holder, target, true); dialogueBoth(holder, target, 2, 80, "welp."); state.level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, holder.getX(), holder.getEyeY(), holder.getZ(), 40, 0.25D, 0.15D, 0.25D, 0.01D); state.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, holder.getX(), holder.getEyeY(), holder.getZ(), 20, 0.18D, 0.12D, 0.18D, 0.01D); }
                if (elapsed == 300) { setCamera(state, holder, target, false); dialogueBoth(holder, target, 2, 60, "guess that’s it."); corridorBoneField(state); }
                // The target's height alternates every 10 ticks. At 360 the owned KARMA detonates
                // for 0.4% per stack scaled by Consequence and is cleared; 10 KARMA and 20
                // Consequence give 0.04 × 1.4 = 5.6% of max HP and spiritual health.
                if (elapsed >= 360 && elapsed < 420) { double slam = ((elapsed - 360L) / 10L) % 2L == 0L ? 1.35D : 0.05D; target.teleportTo(state.targetSpot.x, state.targetSpot.y + slam, state.targetSpot.z); if (elapsed % 2L == 0L) { boneBurst(state.level, target.position().add(0.0D, 1.0D, 0.0D), 32); corridorClosingBones(state, elapsed); } if (elapsed % 20L == 0L) { target.setDeltaMovement(0.0D, elapsed % 40L == 0L ? 1.5D : -2.0D, 0.0D); damageHpAndShp(holder, target, 0.05D); } if (elapsed == 360) { visualBoth(holder, target, 3, 60, "KARMA DETONATION"); int karma = karmaOwnedBy(target, holder); if (karma > 0) { double detonation = 0.004D * karma * (1.0D + consequenceOwnedBy(target, holder) * 0.02D); damageHpAndShp(holder, target, detonation); clearKarma(target); } spawnCinematicBlasters(state.level, target, 8, 70L); } }
                if (elapsed == 440) { dialogueBoth(holder, target, 4, 60, "get dunked on."); renderBeam(state.level, holder.getEyePosition(), target.getEyePosition().subtract(holder.getEyePosition()).normalize(), true); state.level.playSound(null, target.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.0F, 0.7F); }
                if (elapsed == 500) resolveUltimateCorridor(holder, target);
            }
            // Ends the corridor at its end tick: 220 ticks after start outside passive mode, 600
            // in it.
            if (now >= state.endTick) cleanupCorridor(state.holder, false);
        }
    }

    /**
     * Runs once per corridor. Without execution the target takes 45% damage and is set to 10
     * overloaded KARMA for 600 ticks, so tickKarma pulses it for 5% every 40 ticks.
     */
    private static void resolveUniqueCorridor(CorridorState state, ServerPlayer holder, LivingEntity target) {
        if (state.resolved) return; state.resolved = true;
        if (state.uniqueExecution) executeTarget(holder, target);
        else { damageHpAndShp(holder, target, 0.45D); CompoundTag tag = target.getPersistentData(); tag.putBoolean(TAG_OVERLOADED, true); tag.putInt(TAG_KARMA, 10); tag.putUUID(TAG_KARMA_OWNER, holder.getUUID()); tag.putLong(TAG_KARMA_UNTIL, target.level().getGameTime() + 600L); tag.putLong(TAG_KARMA_NEXT, target.level().getGameTime() + 40L); KARMA_TARGETS.put(target.getUUID(), target); }
    }

    /**
     * With the execution game rule on, the target is killed; otherwise it is left at 1 HP and 1
     * spiritual health, silenced and slowed for 100 ticks, and immune for 60.
     */
    private static void resolveUltimateCorridor(ServerPlayer holder, LivingEntity target) {
        CorridorState state = CORRIDORS.get(holder.getUUID()); if (state == null || state.resolved) return; state.resolved = true;
        if (holder.getServer().getGameRules().getBoolean(ModGameRules.EXECUTION)) executeTarget(holder, target);
        else { target.setHealth(1.0F); IExistence existence = TensuraStorages.getExistenceFrom(target); existence.setSpiritualHealth(1.0D); existence.markDirty(); target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE), 100, 0, false, true)); target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 2, false, true)); target.getPersistentData().putLong("JudgementInvulnerableUntil", target.level().getGameTime() + 60L); }
    }

    /**
     * Zeroes spiritual health, then applies maximal magic damage marked as internal; if the entity
     * survives, health is set to 0.
     */
    private static void executeTarget(ServerPlayer holder, LivingEntity target) {
        IExistence existence = TensuraStorages.getExistenceFrom(target); existence.setSpiritualHealth(0.0D); existence.markDirty();
        INTERNAL_DAMAGE.add(target.getUUID()); try { target.hurt(holder.damageSources().magic(), Float.MAX_VALUE); if (target.isAlive()) target.setHealth(0.0F); } finally { INTERNAL_DAMAGE.remove(target.getUUID()); }
    }

    /**
     * Restores cameras, music, cutscene overlays and original positions and facings for both
     * sides, then puts back every saved block. The target is only moved back if still alive.
     */
    private static void cleanupCorridor(UUID holderId, boolean immediate) {
        CorridorState state = CORRIDORS.remove(holderId); if (state == null) return;
        ServerPlayer holder = state.level.getServer().getPlayerList().getPlayer(state.holder); LivingEntity target = livingByUuid(state.level.getServer(), state.target);
        if (state.camera != null) state.camera.discard();
        if (holder != null) { holder.setCamera(holder); holder.teleportTo(state.originalHolder.x, state.originalHolder.y, state.originalHolder.z); holder.setYRot(state.holderYaw); holder.setXRot(state.holderPitch); holder.connection.send(new ClientboundStopSoundPacket(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "final_corridor_song"), SoundSource.MUSIC)); HubNetwork.sendJudgementCutscene(holder, 0, 0, ""); }
        if (target != null) { if (target instanceof ServerPlayer other) { other.setCamera(other); other.connection.send(new ClientboundStopSoundPacket(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "final_corridor_song"), SoundSource.MUSIC)); HubNetwork.sendJudgementCutscene(other, 0, 0, ""); } if (target.isAlive()) { target.teleportTo(state.originalTarget.x, state.originalTarget.y, state.originalTarget.z); target.setYRot(state.targetYaw); target.setXRot(state.targetPitch); } }
        for (Map.Entry<BlockPos, BlockState> entry : state.savedBlocks.entrySet()) state.level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL);
    }

    private static void cleanupCorridorContaining(UUID id) { for (CorridorState state : new ArrayList<>(CORRIDORS.values())) if (state.holder.equals(id) || state.target.equals(id)) cleanupCorridor(state.holder, true); }

    /**
     * Replaces any previous camera stand. Holder view places it 2.5 ahead of the holder's eyes
     * looking back; target view 2.5 behind the target's eyes. Views switch only if the stand
     * spawns.
     */
    private static void setCamera(CorridorState state, ServerPlayer holder, LivingEntity target, boolean holderPov) {
        if (state.camera != null) state.camera.discard(); Vec3 base = holderPov ? holder.getEyePosition() : target.getEyePosition(); Vec3 look = holderPov ? holder.getLookAngle().normalize() : target.getLookAngle().normalize();
        Vec3 cameraPos = holderPov ? base.add(look.scale(2.5D)) : base.add(look.scale(-2.5D));
        ArmorStand camera = new ArmorStand(state.level, cameraPos.x, cameraPos.y - 1.6D, cameraPos.z); camera.setInvisible(true); camera.setNoGravity(true); camera.setInvulnerable(true); camera.setSilent(true); orient(camera, base.subtract(cameraPos));
        if (state.level.addFreshEntity(camera)) { state.camera = camera; holder.setCamera(camera); if (target instanceof ServerPlayer player) player.setCamera(camera); }
    }

    /**
     * Ring of blaster visuals around the target aimed at its eyes, every third one raised; they
     * are timed visuals, not blasters, so they deal no damage.
     */
    private static void spawnCinematicBlasters(ServerLevel level, LivingEntity target, int amount, long duration) {
        Vec3 focus = target.getEyePosition(); long removeAt = level.getGameTime() + duration;
        for (int i = 0; i < amount; i++) { double a = Math.PI * 2.0D * i / amount; double y = i % 3 == 0 ? 3.4D : 1.4D; Vec3 pos = target.position().add(Math.cos(a) * 2.4D, y, Math.sin(a) * 2.4D); ArmorStand stand = spawnBlasterVisual(level, pos, focus.subtract(pos).normalize(), removeAt); if (stand != null) TIMED_VISUALS.add(new TimedVisual(stand, removeAt)); }
    }

    /**
     * Two bone walls on either side of the target along x close in from 2.35 to 0.8 blocks between
     * elapsed 360 and 420.
     */
    private static void corridorClosingBones(CorridorState state, long elapsed) {
        double ratio = Math.max(0.0D, Math.min(1.0D, (elapsed - 360D) / 60D)); double radius = 2.35D - ratio * 1.55D; Vec3 center = state.targetSpot.add(0.0D, 0.2D, 0.0D);
        for (int side = -1; side <= 1; side += 2) for (int yv = 0; yv < 5; yv++) for (int zv = -2; zv <= 2; zv++) { Vec3 p = center.add(side * radius, yv * 0.75D, zv * 0.8D); state.level.sendParticles(BONE_PARTICLE, p.x, p.y, p.z, 1, 0.04D, 0.04D, 0.04D, 0D); if (elapsed % 20L == 0L && yv % 2 == 0 && zv % 2 == 0) spawnBoneItem(state.level, p, new Vec3(-side, 0.0D, 0.0D), 22L); }
    }

    /**
     * Decorates the arena with checkerboard floor and ceiling bones plus rows along all four
     * walls, each lasting 80 ticks.
     */
    private static void corridorBoneField(CorridorState state) {
        Vec3 center = Vec3.atBottomCenterOf(state.arena.offset(0, 1, 0));
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            if ((x + z) % 2 != 0) continue;
            Vec3 floor = center.add(x, 0.15D, z); Vec3 ceil = center.add(x, 5.35D, z);
            spawnBoneItem(state.level, floor, new Vec3(0.0D, 1.0D, 0.0D), 80L); spawnBoneItem(state.level, ceil, new Vec3(0.0D, -1.0D, 0.0D), 80L);
            state.level.sendParticles(BONE_PARTICLE, floor.x, floor.y, floor.z, 3, 0.08D, 0.08D, 0.08D, 0.0D); state.level.sendParticles(BONE_PARTICLE, ceil.x, ceil.y, ceil.z, 3, 0.08D, 0.08D, 0.08D, 0.0D);
        }
        for (int y = 1; y <= 5; y++) for (int o = -2; o <= 2; o += 2) {
            Vec3 minX = center.add(-2.4D, y - 0.25D, o), maxX = center.add(2.4D, y - 0.25D, o), minZ = center.add(o, y - 0.25D, -2.4D), maxZ = center.add(o, y - 0.25D, 2.4D);
            spawnBoneItem(state.level, minX, new Vec3(1.0D, 0.0D, 0.0D), 80L); spawnBoneItem(state.level, maxX, new Vec3(-1.0D, 0.0D, 0.0D), 80L); spawnBoneItem(state.level, minZ, new Vec3(0.0D, 0.0D, 1.0D), 80L); spawnBoneItem(state.level, maxZ, new Vec3(0.0D, 0.0D, -1.0D), 80L);
        }
    }

    /**
     * Replaces floor, ceiling and the four walls of a 7×7×7 box with concrete, saving each
     * original state first in insertion order; positions holding a block entity are left alone.
     * The map drives protectsBlock and cleanupCorridor.
     */
    private static Map<BlockPos, BlockState> buildCorridor(ServerLevel level, BlockPos center) {
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) for (int y = 0; y <= 6; y++) {
            boolean floor = y == 0; boolean ceiling = y == 6; boolean wall = Math.abs(x) == 3 || Math.abs(z) == 3;
            if (!floor && !ceiling && !wall) continue; BlockPos pos = center.offset(x, y, z).immutable(); if (level.getBlockEntity(pos) != null) continue; saved.put(pos, level.getBlockState(pos));
            // The floor ring two blocks from centre is white; every other placed block is black.
            BlockState state = floor && (Math.abs(x) == 2 || Math.abs(z) == 2) ? Blocks.WHITE_CONCRETE.defaultBlockState() : Blocks.BLACK_CONCRETE.defaultBlockState();
            level.setBlock(pos, state, Block.UPDATE_ALL);
        }
        return saved;
    }

    /**
     * Scans upward from 24 blocks above the holder in steps of 8, inside build limits with
     * margins, for a 7×7×7 volume of air without block entities; if none is found it returns the
     * start height anyway.
     */
    private static BlockPos findArena(ServerLevel level, BlockPos around) {
        int min = level.getMinBuildHeight() + 8; int max = level.getMaxBuildHeight() - 10; int start = Math.max(min, Math.min(max, around.getY() + 24));
        for (int y = start; y <= max; y += 8) {
            BlockPos center = new BlockPos(around.getX(), y, around.getZ()); boolean free = true;
            for (int x = -3; x <= 3 && free; x++) for (int z = -3; z <= 3 && free; z++) for (int h = 0; h <= 6; h++) { BlockPos pos = center.offset(x, h, z); if (!level.getBlockState(pos).isAir() || level.getBlockEntity(pos) != null) { free = false; break; } }
            if (free) return center;
        }
        return new BlockPos(around.getX(), start, around.getZ());
    }

    /**
     * Plays the song at the holder; a player target more than 32 blocks away gets its own copy at
     * its position.
     */
    private static void playCorridorMusic(ServerPlayer holder, LivingEntity target) {
        holder.serverLevel().playSound(null, holder.blockPosition(), ModSounds.FINAL_CORRIDOR_SONG.get(), SoundSource.MUSIC, 1.0F, 1.0F);
        if (target instanceof ServerPlayer player && player.distanceToSqr(holder) > 1024.0D) player.serverLevel().playSound(null, player.blockPosition(), ModSounds.FINAL_CORRIDOR_SONG.get(), SoundSource.MUSIC, 1.0F, 1.0F);
    }

    private static void visualBoth(ServerPlayer holder, LivingEntity target, int scene, int duration, String text) {
        HubNetwork.sendJudgementCutscene(holder, scene, duration, text); if (target instanceof ServerPlayer player) HubNetwork.sendJudgementCutscene(player, scene, duration, text);
    }

    /**
     * Sends the line as gray chat and as a cutscene overlay to the holder and to a player target.
     */
    private static void dialogueBoth(ServerPlayer holder, LivingEntity target, int scene, int duration, String text) {
        Component line = Component.literal(text).withStyle(ChatFormatting.GRAY); holder.sendSystemMessage(line); if (target instanceof ServerPlayer player) player.sendSystemMessage(line.copy()); visualBoth(holder, target, scene, duration, text);
    }

    /**
     * Starts or restarts Blue: sets owner, expiry and a fresh movement baseline, clears the slam
     * and gravity flags, and makes the target glow for the duration. The last jump is backdated 20
     * ticks so an immediate jump counts.
     */
    private static void applyBlue(LivingEntity target, ServerPlayer owner, int duration) {
        CompoundTag tag = target.getPersistentData(); long now = target.level().getGameTime(); tag.putUUID(TAG_BLUE_OWNER, owner.getUUID()); tag.putLong(TAG_BLUE_UNTIL, now + duration);
        tag.putDouble(TAG_BLUE_LAST_X, target.getX()); tag.putDouble(TAG_BLUE_LAST_Y, target.getY()); tag.putDouble(TAG_BLUE_LAST_Z, target.getZ());
        tag.putInt(TAG_BLUE_MOVE_TICKS, 0); tag.putInt(TAG_BLUE_SPRINT_TICKS, 0); tag.putInt(TAG_BLUE_STAND_TICKS, 0); tag.putLong(TAG_BLUE_LAST_JUMP, now - 20L); tag.remove(TAG_BLUE_SLAMMED); tag.remove(TAG_BLUE_GRAVITY_CHANGED);
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, duration, 0, false, true)); KARMA_TARGETS.put(target.getUUID(), target);
    }

    /**
     * A hit by the Blue owner adds 20 ticks, capped at 200 from now; e.g. 190 ticks left becomes
     * 200. In passive mode at 10 KARMA it also rearms the slam.
     */
    private static void refreshBlueOnDirectHit(LivingEntity target, LivingEntity attacker, boolean passive) {
        CompoundTag tag = target.getPersistentData(); if (!tag.hasUUID(TAG_BLUE_OWNER) || !attacker.getUUID().equals(tag.getUUID(TAG_BLUE_OWNER))) return;
        long now = target.level().getGameTime(); long max = now + 200L; tag.putLong(TAG_BLUE_UNTIL, Math.min(max, Math.max(tag.getLong(TAG_BLUE_UNTIL), now) + 20L));
        if (passive && tag.getInt(TAG_KARMA) >= 10) tag.putBoolean(TAG_BLUE_SLAMMED, false);
    }

    private static void clearBlue(CompoundTag tag) {
        tag.remove(TAG_BLUE_UNTIL); tag.remove(TAG_BLUE_OWNER); tag.remove(TAG_BLUE_LAST_X); tag.remove(TAG_BLUE_LAST_Y); tag.remove(TAG_BLUE_LAST_Z);
        tag.remove(TAG_BLUE_MOVE_TICKS); tag.remove(TAG_BLUE_SPRINT_TICKS); tag.remove(TAG_BLUE_STAND_TICKS); tag.remove(TAG_BLUE_LAST_JUMP); tag.remove(TAG_BLUE_SLAMMED); tag.remove(TAG_BLUE_GRAVITY_CHANGED);
    }

    /**
     * Adds at least 1 Consequence, capped at 20, takes ownership, and resets the lapse time to
     * 1,200 ticks from now.
     */
    private static void addConsequence(LivingEntity target, ServerPlayer owner, int amount) {
        if (target == null || owner == null || target == owner || !target.isAlive()) return;
        CompoundTag tag = target.getPersistentData(); int value = Math.min(20, tag.getInt(TAG_CONSEQUENCE) + Math.max(1, amount));
        tag.putInt(TAG_CONSEQUENCE, value); tag.putUUID(TAG_CONSEQUENCE_OWNER, owner.getUUID()); tag.putLong(TAG_CONSEQUENCE_UNTIL, target.level().getGameTime() + 1_200L);
        if (!tag.contains(TAG_LAST_X)) { tag.putDouble(TAG_LAST_X, target.getX()); tag.putDouble(TAG_LAST_Y, target.getY()); tag.putDouble(TAG_LAST_Z, target.getZ()); }
        KARMA_TARGETS.put(target.getUUID(), target);
        if (value >= 20 && target.level() instanceof ServerLevel level) level.sendParticles(ParticleTypes.DUST_PLUME, target.getX(), target.getY() + 1.0D, target.getZ(), 6, 0.4D, 0.8D, 0.4D, 0.01D);
    }

    /**
     * Clears Consequence once lapsed or when the owner is offline or lacks Last Judgement.
     * Otherwise a move of more than 8 blocks since the last check adds one Consequence, and 2
     * KARMA under No Mercy. The baseline updates on every call, so only large single-tick jumps
     * such as teleports count.
     */
    private static void detectConsequenceMovement(LivingEntity target, ServerPlayer owner, CompoundTag tag, long now) {
        if (tag.getLong(TAG_CONSEQUENCE_UNTIL) < now || owner == null || !hasLastJudgement(owner)) { clearConsequence(tag); return; }
        double dx = target.getX() - tag.getDouble(TAG_LAST_X); double dy = target.getY() - tag.getDouble(TAG_LAST_Y); double dz = target.getZ() - tag.getDouble(TAG_LAST_Z);
        if (dx * dx + dy * dy + dz * dz > 64.0D) {
            addConsequence(target, owner, 1);
            if (tag.getLong(TAG_NO_MERCY_UNTIL) > now) applyKarma(target, owner, 2, true);
        }
        tag.putDouble(TAG_LAST_X, target.getX()); tag.putDouble(TAG_LAST_Y, target.getY()); tag.putDouble(TAG_LAST_Z, target.getZ());
    }

    /**
     * These return a mark's value only when its stored owner is this entity; Blue also requires an
     * unexpired time.
     */
    private static int karmaOwnedBy(LivingEntity target, LivingEntity owner) { CompoundTag tag = target.getPersistentData(); return tag.hasUUID(TAG_KARMA_OWNER) && tag.getUUID(TAG_KARMA_OWNER).equals(owner.getUUID()) ? tag.getInt(TAG_KARMA) : 0; }
    private static int consequenceOwnedBy(LivingEntity target, LivingEntity owner) { CompoundTag tag = target.getPersistentData(); return tag.hasUUID(TAG_CONSEQUENCE_OWNER) && tag.getUUID(TAG_CONSEQUENCE_OWNER).equals(owner.getUUID()) ? tag.getInt(TAG_CONSEQUENCE) : 0; }
    private static boolean blueOwnedBy(LivingEntity target, LivingEntity owner) { CompoundTag tag = target.getPersistentData(); return tag.hasUUID(TAG_BLUE_OWNER) && tag.getUUID(TAG_BLUE_OWNER).equals(owner.getUUID()) && tag.getLong(TAG_BLUE_UNTIL) >= target.level().getGameTime(); }

    /**
     * Needs a perfect dodge within the last 20 ticks and a target whose max EP is at most twice
     * the owner's. Then Last Judgement holders always qualify, others only against targets without
     * an ULTIMATE-type skill.
     */
    private static boolean mayShatterBarrier(LivingEntity owner, LivingEntity target, long now) {
        if (owner.getPersistentData().getLong("JudgementLastPerfectDodge") + 20L < now) return false;
        if (EnergyHelper.getMaxEP(target) > EnergyHelper.getMaxEP(owner) * 2.0D) return false;
        boolean ownerPassive = owner instanceof ServerPlayer player && hasLastJudgement(player);
        boolean targetUltimate = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream().anyMatch(instance -> instance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE);
        return ownerPassive || !targetUltimate;
    }

    /**
     * Removes the same fraction of max spiritual health and max HP, with at least 0.5 HP. With an
     * owner it is a magic hit; without one health is lowered directly. Example: 0.05 on 200 max HP
     * and 1,000 max spiritual health removes 50 spiritual health and deals 10.
     */
    private static void damageHpAndShp(ServerPlayer owner, LivingEntity target, double hpFraction) {
        if (hpFraction <= 0.0D) return;
        IExistence existence = TensuraStorages.getExistenceFrom(target); double shpLoss = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * hpFraction;
        existence.setSpiritualHealth(Math.max(0.0D, existence.getSpiritualHealth() - shpLoss)); existence.markDirty();
        float amount = (float) Math.max(0.5D, target.getMaxHealth() * hpFraction);
        INTERNAL_DAMAGE.add(target.getUUID());
        try { if (owner != null) target.hurt(owner.damageSources().magic(), amount); else target.setHealth(Math.max(0.0F, target.getHealth() - amount)); }
        finally { INTERNAL_DAMAGE.remove(target.getUUID()); }
    }

    /**
     * Pulls HP and spiritual health back down to the stored ceilings, undoing any recovery since
     * the last tick.
     */
    private static void clampKarmaRecovery(LivingEntity target, CompoundTag tag) {
        if (tag.contains(TAG_KARMA_HP_CAP) && target.getHealth() > tag.getDouble(TAG_KARMA_HP_CAP)) target.setHealth((float) Math.max(0.0D, tag.getDouble(TAG_KARMA_HP_CAP)));
        IExistence existence = TensuraStorages.getExistenceFrom(target); if (tag.contains(TAG_KARMA_SHP_CAP) && existence.getSpiritualHealth() > tag.getDouble(TAG_KARMA_SHP_CAP)) { existence.setSpiritualHealth(Math.max(0.0D, tag.getDouble(TAG_KARMA_SHP_CAP))); existence.markDirty(); }
    }

    private static void clearKarma(LivingEntity target) { CompoundTag tag = target.getPersistentData(); tag.remove(TAG_KARMA); tag.remove(TAG_KARMA_OWNER); tag.remove(TAG_KARMA_UNTIL); tag.remove(TAG_KARMA_NEXT); tag.remove(TAG_KARMA_HP_CAP); tag.remove(TAG_KARMA_SHP_CAP); tag.remove(TAG_OVERLOADED); }
    /**
     * Clearing Consequence also ends No Mercy, since those keys are removed together.
     */
    private static void clearConsequence(CompoundTag tag) { tag.remove(TAG_CONSEQUENCE); tag.remove(TAG_CONSEQUENCE_OWNER); tag.remove(TAG_CONSEQUENCE_UNTIL); tag.remove(TAG_NO_MERCY_UNTIL); tag.remove(TAG_NO_MERCY_CAP); tag.remove(TAG_NO_MERCY_OWNER); }

    /**
     * A hit on the holder by the No Mercy target extends the window by 20 ticks, never past its
     * cap, and keeps KARMA alive at least as long.
     */
    private static void extendNoMercyOnHit(LivingEntity target, ServerPlayer owner, long now) {
        CompoundTag tag = target.getPersistentData(); if (!tag.hasUUID(TAG_NO_MERCY_OWNER) || !owner.getUUID().equals(tag.getUUID(TAG_NO_MERCY_OWNER)) || tag.getLong(TAG_NO_MERCY_UNTIL) <= now) return;
        long cap = Math.max(now, tag.getLong(TAG_NO_MERCY_CAP)); tag.putLong(TAG_NO_MERCY_UNTIL, Math.min(cap, tag.getLong(TAG_NO_MERCY_UNTIL) + 20L));
        tag.putLong(TAG_KARMA_UNTIL, Math.max(tag.getLong(TAG_KARMA_UNTIL), tag.getLong(TAG_NO_MERCY_UNTIL)));
    }

    /**
     * Forgets pairs idle for more than 1,200 ticks.
     */
    private static void tickLearning(long now) { LEARNING.entrySet().removeIf(entry -> now - entry.getValue().lastCombatTick > 1_200L); }
    /**
     * Fetches or creates the pair, resets points after 1,200 idle ticks or a dimension change, and
     * stamps it active now, so every lookup also keeps the pair alive.
     */
    private static LearningState learning(UUID holder, UUID target, long now, ResourceLocation dimension) { LearningState state = LEARNING.computeIfAbsent(new LearningKey(holder, target), ignored -> new LearningState()); if (now - state.lastCombatTick > 1_200L || state.dimension != null && !state.dimension.equals(dimension)) state.learningPoints = 0; state.dimension = dimension; state.lastCombatTick = now; return state; }

    /**
     * Adds 3% total movement speed per level, so level 10 gives +30%. The modifier is only
     * replaced when the amount changes, and removed at level 0.
     */
    private static void applyBadTimeSpeed(ServerPlayer player, int level) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED); if (speed == null) return; AttributeModifier existing = speed.getModifier(BAD_TIME_SPEED);
        double amount = Math.max(0, Math.min(10, level)) * 0.03D; if (existing != null && Math.abs(existing.amount() - amount) < 0.0001D) return; if (existing != null) speed.removeModifier(BAD_TIME_SPEED);
        if (amount > 0.0D) speed.addTransientModifier(new AttributeModifier(BAD_TIME_SPEED, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void clearBadTimeSpeed(ServerPlayer player) { AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED); if (speed != null && speed.getModifier(BAD_TIME_SPEED) != null) speed.removeModifier(BAD_TIME_SPEED); }

    /**
     * Runs recharge first, then spends one charge; the timer is started only when idle, keeping an
     * earlier pending recharge.
     */
    private static boolean consumeDodgeCharge(ManasSkillInstance skill, ServerPlayer player, boolean passive, long now) {
        rechargeDodge(skill, player, passive, now); CompoundTag tag = player.getPersistentData(); int charges = tag.getInt("JudgementDodgeCharges");
        if (charges <= 0) { NewSkillSupport.send(player, "Dodge has no charge ready.", ChatFormatting.RED); return false; }
        tag.putInt("JudgementDodgeCharges", charges - 1); if (tag.getLong("JudgementDodgeRecharge") <= now) tag.putLong("JudgementDodgeRecharge", now + 30L); return true;
    }

    /**
     * Spends the shortcut's second charge without touching the recharge timer.
     */
    private static boolean consumeExtraDodgeCharge(ManasSkillInstance skill, ServerPlayer player, boolean passive, long now) { rechargeDodge(skill, player, passive, now); CompoundTag tag = player.getPersistentData(); if (tag.getInt("JudgementDodgeCharges") <= 0) return false; tag.putInt("JudgementDodgeCharges", tag.getInt("JudgementDodgeCharges") - 1); return true; }

    private static void restoreDodgeCharge(ManasSkillInstance skill, ServerPlayer player, boolean passive) {
        if (player == null) return; int max = maxDodgeCharges(skill, player, passive); CompoundTag tag = player.getPersistentData();
        tag.putInt("JudgementDodgeCharges", Math.min(max, tag.getInt("JudgementDodgeCharges") + 1));
    }

    /**
     * Sets missing charges to the max, trims values above it (e.g. after leaving Bad Time 10), and
     * regains one charge every 30 ticks below max.
     */
    private static void rechargeDodge(ManasSkillInstance skill, ServerPlayer player, boolean passive, long now) {
        CompoundTag tag = player.getPersistentData(); int max = maxDodgeCharges(skill, player, passive); if (!tag.contains("JudgementDodgeCharges")) tag.putInt("JudgementDodgeCharges", max);
        int charges = Math.min(max, tag.getInt("JudgementDodgeCharges")); tag.putInt("JudgementDodgeCharges", charges);
        if (charges >= max) { tag.remove("JudgementDodgeRecharge"); return; }
        long next = tag.getLong("JudgementDodgeRecharge"); if (next <= 0L) tag.putLong("JudgementDodgeRecharge", now + 30L); else if (now >= next) { tag.putInt("JudgementDodgeCharges", charges + 1); tag.putLong("JudgementDodgeRecharge", now + 30L); }
    }

    /**
     * 3 charges in passive mode at Bad Time 10, 2 when mastered, otherwise 1.
     */
    private static int maxDodgeCharges(ManasSkillInstance skill, ServerPlayer player, boolean passive) { if (passive && badTimeLevel(player) >= 10) return 3; return skill != null && skill.isMastered(player) ? 2 : 1; }

    /**
     * Steps toward the destination in 0.5-block increments, at most 8 blocks (16 steps), and stops
     * before the first step where the player's box would collide.
     */
    private static void safeTeleport(ServerPlayer player, Vec3 destination) {
        Vec3 start = player.position(); Vec3 delta = destination.subtract(start); double distance = Math.min(8.0D, delta.length());
        if (distance <= 0.01D) return; Vec3 direction = delta.normalize(); Vec3 safe = start; double step = 0.5D;
        for (int i = 1; i <= (int) Math.floor(distance / step); i++) { Vec3 candidate = start.add(direction.scale(i * step)); AABB box = player.getBoundingBox().move(candidate.subtract(player.position())); if (!player.level().noCollision(player, box)) break; safe = candidate; }
        player.teleportTo(safe.x, safe.y, safe.z);
    }

    /**
     * Picks a direction relative to the player: up when rising, sideways when horizontal motion is
     * at least 0.2 along the side axis, down when sneaking, otherwise up.
     */
    private static Vec3 gravityDirection(ServerPlayer player, int charge) {
        Vec3 look = player.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize(); if (look.lengthSqr() < 0.01D) look = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 side = new Vec3(-look.z, 0.0D, look.x); Vec3 velocity = player.getDeltaMovement();
        if (velocity.y > 0.08D) return new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 horizontal = new Vec3(velocity.x, 0.0D, velocity.z);
        if (horizontal.lengthSqr() > 0.002D) { double dot = horizontal.normalize().dot(side); if (Math.abs(dot) >= 0.2D) return dot >= 0.0D ? side : side.scale(-1.0D); }
        if (player.isShiftKeyDown()) return new Vec3(0.0D, -1.0D, 0.0D);
        return new Vec3(0.0D, 1.0D, 0.0D);
    }

    private static void whiteAfterimage(ServerPlayer player) {
        ServerLevel level = player.serverLevel(); level.sendParticles(ParticleTypes.POOF, player.getX(), player.getY() + 1.0D, player.getZ(), 28, 0.35D, 0.65D, 0.35D, 0.01D);
        level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0D, player.getZ(), 12, 0.25D, 0.55D, 0.25D, 0.0D);
    }

    /**
     * Particle cloud plus bone visuals, one per 4 particles between 1 and 8, spread around the
     * centre and tilted alternately up and down.
     */
    private static void boneBurst(ServerLevel level, Vec3 center, int particles) {
        level.sendParticles(BONE_PARTICLE, center.x, center.y, center.z, particles, 1.1D, 1.1D, 1.1D, 0.08D);
        int items = Math.min(8, Math.max(1, particles / 4));
        for (int i = 0; i < items; i++) { double a = Math.PI * 2.0D * i / items; Vec3 direction = new Vec3(Math.cos(a), (i & 1) == 0 ? 0.35D : -0.2D, Math.sin(a)); spawnBoneItem(level, center.add(direction.normalize().scale(0.8D)), direction, 10L); }
    }

    /**
     * Invisible stand wearing a bone, lowered 1.35 so the head sits at the position;
     * tickTimedVisuals removes it after lifetime ticks.
     */
    private static void spawnBoneItem(ServerLevel level, Vec3 position, Vec3 face, long lifetime) {
        ArmorStand stand = new ArmorStand(level, position.x, position.y - 1.35D, position.z); stand.setInvisible(true); stand.setNoGravity(true); stand.setInvulnerable(true); stand.setSilent(true);
        stand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.BONE)); orient(stand, face.lengthSqr() < 0.001D ? new Vec3(0.0D, 1.0D, 0.0D) : face);
        if (level.addFreshEntity(stand)) TIMED_VISUALS.add(new TimedVisual(stand, level.getGameTime() + lifetime));
    }

    /**
     * Discards visuals past their removal tick or already removed elsewhere.
     */
    private static void tickTimedVisuals(long now) { TIMED_VISUALS.removeIf(visual -> { if (visual.entity.isRemoved() || now > visual.removeAt) { visual.entity.discard(); return true; } return false; }); }

    /**
     * Ring of 12 particles in the plane of the side axis and vertical; bone particle speed scales
     * with charge left, with a floor of 0.01.
     */
    private static void skullChargeParticles(ServerLevel level, Vec3 origin, Vec3 direction, int chargeLeft) {
        Vec3 side = new Vec3(-direction.z, 0.0D, direction.x).normalize();
        for (int i = 0; i < 12; i++) { double a = Math.PI * 2.0D * i / 12.0D; Vec3 p = origin.add(side.scale(Math.cos(a) * 0.8D)).add(0.0D, Math.sin(a) * 0.8D, 0.0D); level.sendParticles(i % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 1, 0.02D, 0.02D, 0.02D, 0.0D); }
        level.sendParticles(BONE_PARTICLE, origin.x, origin.y, origin.z, 3, 0.35D, 0.35D, 0.35D, Math.max(0.01D, chargeLeft / 500.0D));
    }

    /**
     * Particles every 0.45 blocks over 36 blocks, matching the hit lane, with occasional sparks.
     */
    private static void renderBeam(ServerLevel level, Vec3 origin, Vec3 direction, boolean ultimate) {
        for (double d = 0.0D; d <= 36.0D; d += 0.45D) { Vec3 point = origin.add(direction.scale(d)); level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, point.x, point.y, point.z, ultimate ? 3 : 2, ultimate ? 0.22D : 0.14D, ultimate ? 0.22D : 0.14D, ultimate ? 0.22D : 0.14D, 0.0D); if ((int) (d * 10.0D) % 9 == 0) level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 1, 0.1D, 0.1D, 0.1D, 0.0D); }
    }

    /**
     * Distance to the nearest point on the segment from origin to origin + direction × max;
     * direction must be unit length for the clamp to be in blocks.
     */
    private static double distanceToRay(Vec3 point, Vec3 origin, Vec3 direction, double maxDistance) { Vec3 relative = point.subtract(origin); double forward = Math.max(0.0D, Math.min(maxDistance, relative.dot(direction))); return point.distanceTo(origin.add(direction.scale(forward))); }
    /**
     * +2% per Consequence owned by the owner; 12 becomes 16.8 at 20.
     */
    private static float boneDamage(ServerPlayer owner, LivingEntity target, float base) { return (float) (base * (1.0D + consequenceOwnedBy(target, owner) * 0.02D)); }
    /**
     * Clears the hurt cooldown so each construct hit lands.
     */
    private static void judgementHurt(ServerPlayer owner, LivingEntity target, float amount) { INTERNAL_DAMAGE.add(target.getUUID()); try { target.invulnerableTime = 0; target.hurt(owner.damageSources().magic(), amount); } finally { INTERNAL_DAMAGE.remove(target.getUUID()); } }
    /**
     * Converts a direction to yaw and pitch; previous-rotation fields are set too so clients do
     * not interpolate from an old angle.
     */
    private static void orient(ArmorStand stand, Vec3 direction) { Vec3 d = direction.normalize(); float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z)); float pitch = (float) -Math.toDegrees(Math.asin(d.y)); stand.setYRot(yaw); stand.setXRot(pitch); stand.yRotO = yaw; stand.xRotO = pitch; }
    /**
     * Lethal only if the hit reaches current HP and spiritual health is already about zero.
     */
    private static boolean wouldBeLethal(ServerPlayer player, float amount) { double shp = TensuraStorages.getExistenceFrom(player).getSpiritualHealth(); return amount + 0.001D >= player.getHealth() && shp <= 0.001D; }
    private static boolean belowHalfHealthOrShp(LivingEntity target) { IExistence existence = TensuraStorages.getExistenceFrom(target); double maxShp = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH); return target.getHealth() <= target.getMaxHealth() * 0.5F || maxShp > 0.0D && existence.getSpiritualHealth() <= maxShp * 0.5D; }
    private static boolean isInCutscene(LivingEntity entity) { if (entity == null) return false; UUID id = entity.getUUID(); for (CorridorState state : CORRIDORS.values()) if (state.holder.equals(id) || state.target.equals(id)) return true; return false; }
    private static boolean hasLastJudgement(ServerPlayer player) { return player != null && SkillAPI.getSkillsFrom(player).getSkill(ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get()).isPresent(); }
    /**
     * Online players first, then every loaded level.
     */
    private static LivingEntity livingByUuid(MinecraftServer server, UUID id) { if (server == null || id == null) return null; ServerPlayer player = server.getPlayerList().getPlayer(id); if (player != null) return player; for (ServerLevel level : server.getAllLevels()) { var entity = level.getEntity(id); if (entity instanceof LivingEntity living) return living; } return null; }
    /**
     * Null when the key is missing or the player is offline.
     */
    private static ServerPlayer owner(MinecraftServer server, CompoundTag tag, String key) { return server == null || !tag.hasUUID(key) ? null : server.getPlayerList().getPlayer(tag.getUUID(key)); }
    private static double cap(CompoundTag tag, String key, double fallback) { return tag.contains(key) ? tag.getDouble(key) : fallback; }
    private static void mastery(ManasSkillInstance skill, ServerPlayer player) { skill.addMasteryPoint(player); skill.markDirty(); }
    private static boolean refund(ServerPlayer player, double cost, String message) { refundMagicules(player, cost); NewSkillSupport.send(player, message, ChatFormatting.RED); return false; }
    private static boolean fail(ServerPlayer player, String message) { NewSkillSupport.send(player, message, ChatFormatting.RED); return false; }
    /**
     * Adds magicules back, never past the maximum.
     */
    private static void refundMagicules(LivingEntity entity, double amount) { IExistence existence = TensuraStorages.getExistenceFrom(entity); existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(entity), existence.getMagicule() + amount)); existence.markDirty(); }

    /**
     * Drops everything tied to the previous server: discards blaster and timed visuals, restores
     * corridor blocks, and empties every collection.
     */
    private static void clearRuntime() {
        for (ActiveBlaster blaster : BLASTERS) if (blaster.visual != null) blaster.visual.discard();
        for (CorridorState state : new ArrayList<>(CORRIDORS.values())) cleanupCorridor(state.holder, true);
        KARMA_TARGETS.clear(); QTES.clear(); LAST_SKILL_ACTION.clear(); LEARNING.clear(); BLASTERS.clear(); for (TimedVisual vis : TIMED_VISUALS) vis.entity.discard(); TIMED_VISUALS.clear(); BONES.clear(); GRAVITY.clear(); CORRIDORS.clear(); INTERNAL_DAMAGE.clear();
    }

    private enum BoneType { WALL, RAIN, CAGE }

    /**
     * The serial ties answers to this prompt; source and amount replay the hit on failure.
     */
    private record QteState(int serial, int expectedKey, long deadline, DamageSource source, float amount, UUID attacker, boolean lethal, boolean passive) {}
    private record LearningKey(UUID holder, UUID target) {}
    private static final class LearningState { int learningPoints; long lastCombatTick; ResourceLocation dimension; }
    /**
     * firstKarma and secondKarma record which targets already received each of the blaster's two
     * KARMA.
     */
    private static final class ActiveBlaster { final UUID owner; final UUID target; final Vec3 origin; Vec3 direction; final long fireTick; long endTick; final boolean ultimate; final ArmorStand visual; final Set<UUID> firstKarma = new HashSet<>(); final Set<UUID> secondKarma = new HashSet<>(); ActiveBlaster(UUID owner, UUID target, Vec3 origin, Vec3 direction, long fireTick, long endTick, boolean ultimate, ArmorStand visual) { this.owner = owner; this.target = target; this.origin = origin; this.direction = direction; this.fireTick = fireTick; this.endTick = endTick; this.ultimate = ultimate; this.visual = visual; } }
    private static final class TimedVisual { final ArmorStand entity; final long removeAt; TimedVisual(ArmorStand entity, long removeAt) { this.entity = entity; this.removeAt = removeAt; } }
    /**
     * Walls sit 3 blocks ahead along the flat look; rain and cage bind to the target's UUID and
     * centre on its position at cast.
     */
    private static final class BoneConstruct { final UUID owner; final UUID target; final BoneType type; long endTick; final boolean ultimate; final Vec3 center; final Vec3 direction; final Map<UUID, Long> lastDamage = new HashMap<>(); final Map<UUID, Long> lastKarma = new HashMap<>(); int karmaApplied; private BoneConstruct(UUID owner, UUID target, BoneType type, long endTick, boolean ultimate, Vec3 center, Vec3 direction) { this.owner = owner; this.target = target; this.type = type; this.endTick = endTick; this.ultimate = ultimate; this.center = center; this.direction = direction; } static BoneConstruct wall(ServerPlayer owner, long endTick, boolean ultimate) { Vec3 look = owner.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize(); if (look.lengthSqr() < 0.01D) look = new Vec3(0.0D, 0.0D, 1.0D); return new BoneConstruct(owner.getUUID(), null, BoneType.WALL, endTick, ultimate, owner.position().add(look.scale(3.0D)), look); } static BoneConstruct rain(ServerPlayer owner, LivingEntity target, long endTick, boolean ultimate) { return new BoneConstruct(owner.getUUID(), target.getUUID(), BoneType.RAIN, endTick, ultimate, target.position(), owner.getLookAngle()); } static BoneConstruct cage(ServerPlayer owner, LivingEntity target, long endTick) { return new BoneConstruct(owner.getUUID(), target.getUUID(), BoneType.CAGE, endTick, true, target.position(), owner.getLookAngle()); } }
    /**
     * lastCollision starts at -1000, so the first collision always passes the 10-tick gap.
     */
    private static final class GravityState { final UUID owner; final LivingEntity target; Vec3 direction; final long endTick; final boolean passive; int changes; long nextChange; long lastCollision = -1000L; GravityState(UUID owner, LivingEntity target, Vec3 direction, long endTick, boolean passive) { this.owner = owner; this.target = target; this.direction = direction; this.endTick = endTick; this.passive = passive; } }
    /**
     * Snapshot needed to undo the corridor, plus its camera stand and a resolved flag so
     * resolution happens only once.
     */
    private static final class CorridorState { final UUID holder; final UUID target; final ServerLevel level; final boolean passive; final long startTick; final long endTick; final Vec3 originalHolder; final Vec3 originalTarget; final float holderYaw; final float holderPitch; final float targetYaw; final float targetPitch; final Vec3 holderSpot; final Vec3 targetSpot; final BlockPos arena; final Map<BlockPos, BlockState> savedBlocks; final boolean uniqueExecution; ArmorStand camera; boolean resolved; CorridorState(UUID holder, UUID target, ServerLevel level, boolean passive, long startTick, long endTick, Vec3 originalHolder, Vec3 originalTarget, float holderYaw, float holderPitch, float targetYaw, float targetPitch, Vec3 holderSpot, Vec3 targetSpot, BlockPos arena, Map<BlockPos, BlockState> savedBlocks, boolean uniqueExecution) { this.holder = holder; this.target = target; this.level = level; this.passive = passive; this.startTick = startTick; this.endTick = endTick; this.originalHolder = originalHolder; this.originalTarget = originalTarget; this.holderYaw = holderYaw; this.holderPitch = holderPitch; this.targetYaw = targetYaw; this.targetPitch = targetPitch; this.holderSpot = holderSpot; this.targetSpot = targetSpot; this.arena = arena; this.savedBlocks = savedBlocks; this.uniqueExecution = uniqueExecution; } }
}
