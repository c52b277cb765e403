/*
 * Runs a toggleable four-mode unique skill whose state lives mostly in the skill instance's NBT
 * tag: a Probability pool, per-character comprehension (CC) scores, kill counts, recognized attack
 * signatures and mode end ticks. onTick runs once a second on the server to regenerate or drain
 * Probability, grant proximity comprehension and expire timers, while the combat hooks feed
 * comprehension and apply dodges, damage bonuses and Stage effects. Pressing a mode dispatches to
 * Bookmark copying, Giant Story or Stage Transformation, and holding Presence Detection pulses
 * glowing and block particles. CC earned through proximity, combat and kills decides which targets
 * Bookmark can copy from and for how long.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.GiantStoryRegistry;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryTitleManager;
import com.jz.jeremistensura.util.PlunderProtectionHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Most hooks return early on the client, so the tag changes below happen on the server and are
 * published through markDirty.
 */
public class ReaderSkill extends Skill {
    /**
     * Mode indices are the values passed as mode to onPressed, onHeld and getMagiculeCost, and
     * cover 0 to 3 to match getModes.
     */
    public static final int MODE_PRESENCE_DETECTION = 0;
    public static final int MODE_BOOKMARK = 1;
    public static final int MODE_GIANT_STORY = 2;
    public static final int MODE_STAGE_TRANSFORMATION = 3;

    /**
     * Keys into the skill instance's NBT tag; each names one piece of persisted Reader state.
     */
    public static final String TAG_PROBABILITY = "ReaderProbability";
    public static final String TAG_CC = "ReaderCharacterComprehension";
    public static final String TAG_KILLS = "ReaderRecordedKills";
    protected static final String TAG_READ_ATTACKS = "ReaderRecognizedAttacks";
    protected static final String TAG_GIANT_UNTIL = "ReaderGiantStoryUntil";
    protected static final String TAG_STAGE_UNTIL = "ReaderStageUntil";
    protected static final String TAG_STAGE_REDUCE_NEXT = "ReaderStageReduceNext";
    protected static final String TAG_DETECTION_MODE = "ReaderDetectionMode";
    protected static final String TAG_BOOKMARK_COPIES = "ReaderBookmarkCopies";
    protected static final String TAG_ELECTRIFICATION_COPIES = "ReaderElectrificationCopies";
    public static final String TAG_READER_ELECTRIFICATION = "ReaderElectrificationTemporary";
    protected static final String TAG_WIKI_COOLDOWN_UNTIL = "ReaderWikiCooldownUntil";
    protected static final String TAG_NAMED_SEEN = "ReaderNamedSeen";
    protected static final String TAG_LAST_CC_TICK = "ReaderLastCCTick";
    protected static final String TAG_LAST_COMBAT_CC = "ReaderLastCombatCC";

    /**
     * A fixed id lets onLearnSkill detect an existing mastery modifier and lets onForgetSkill
     * remove exactly that one.
     */
    private static final ResourceLocation MASTERY_MODIFIER = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "reader_mastery_speed");

    /**
     * Defaults to the unique tier; the protected overload lets a subclass choose another SkillType
     * while keeping all of this behaviour.
     */
    public ReaderSkill() { this(SkillType.UNIQUE); }
    protected ReaderSkill(SkillType type) { super(type); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/reader.png");
    }

    @Override public double getDefaultAcquiringMagiculeCost() { return 400_000D; }
    @Override public int getMaxMastery() { return 1_000; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public int getModes(ManasSkillInstance instance) { return 4; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod keeps the result in 0..3 when stepping backwards: mode 0 reversed gives
        // floorMod(-1, 4) = 3, where % would give -1.
        int delta = reverse ? -1 : 1;
        return Math.floorMod(currentMode + delta, this.getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_PRESENCE_DETECTION -> "reader.presence_detection";
            case MODE_BOOKMARK -> "reader.bookmark";
            case MODE_GIANT_STORY -> "reader.giant_story";
            case MODE_STAGE_TRANSFORMATION -> "reader.stage_transformation";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Bookmark costs half (25,000 instead of 50,000) while the Giant Story timer runs;
        // Presence Detection and unknown modes cost nothing.
        if (mode == MODE_BOOKMARK && this.isGiantStoryActive(instance, entity)) return 25_000D;
        return switch (mode) {
            case MODE_BOOKMARK -> 50_000D;
            case MODE_GIANT_STORY -> 250_000D;
            case MODE_STAGE_TRANSFORMATION -> 500_000D;
            default -> 0D;
        };
    }

    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        // Adds a 10% ADD_MULTIPLIED_TOTAL bonus to ability mastery gain; the presence check keeps
        // a relearn from stacking a second copy under the same id.
        if (mastery != null && mastery.getModifier(MASTERY_MODIFIER) == null) {
            mastery.addOrReplacePermanentModifier(new AttributeModifier(MASTERY_MODIFIER, 0.1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        // Removal only happens when the modifier is present, so forgetting without it is a no-op.
        if (mastery != null && mastery.getModifier(MASTERY_MODIFIER) != null) mastery.removeModifier(MASTERY_MODIFIER);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All Probability, comprehension and timer bookkeeping is server-only.
        if (entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();

        // Runs once per 20 entity ticks. While the skill is toggled, Probability regenerates by
        // 0.1% of current EP, so 50,000 EP yields +50 per second.
        if (entity.tickCount % 20 == 0) {
            if (instance.isToggled()) {
                double regen = Math.max(0D, TensuraStorages.getExistenceFrom(entity).getEP() * 0.001D);
                setProbability(instance, getProbability(instance) + regen);
            }
            // Stage Transformation drains 100 Probability per second; reaching 0 ends the stage at
            // once by deleting its end tick, even if the 2,400 ticks have not passed.
            if (this.isStageActive(instance, entity)) {
                double next = Math.max(0D, getProbability(instance) - 100D);
                setProbability(instance, next);
                if (next <= 0D) tag.remove(TAG_STAGE_UNTIL);
            }
            // This call has its own 200-tick throttle, so it only grants CC on every tenth
            // once-a-second call.
            this.gainProximityComprehension(instance, entity, now);
            // Danger warnings are only given while the skill sits in an active slot.
            if (this.isInSlot(entity, instance)) this.warnDanger(entity);
        }

        // Timers store an absolute game tick and 0 means unset. isGiantStoryActive and
        // isStageActive already treat a past tick as inactive, so this only removes stale keys.
        if (tag.getLong(TAG_GIANT_UNTIL) > 0L && now >= tag.getLong(TAG_GIANT_UNTIL)) {
            tag.remove(TAG_GIANT_UNTIL); instance.markDirty();
        }
        // Expiring Stage also drops the pending max-health reduction so that an unused first-hit
        // reduction does not linger in the tag.
        if (tag.getLong(TAG_STAGE_UNTIL) > 0L && now >= tag.getLong(TAG_STAGE_UNTIL)) {
            tag.remove(TAG_STAGE_UNTIL); tag.remove(TAG_STAGE_REDUCE_NEXT); instance.markDirty();
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_PRESENCE_DETECTION -> {
                // A press in this mode only acts while sneaking, to cycle the filter; the scan
                // itself runs from onHeld.
                if (entity.isShiftKeyDown()) this.cycleDetectionMode(instance, entity);
            }
            case MODE_BOOKMARK -> this.useBookmark(instance, entity);
            case MODE_GIANT_STORY -> this.useGiantStory(instance, entity);
            case MODE_STAGE_TRANSFORMATION -> this.useStageTransformation(instance, entity);
            default -> {}
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Every path returns true so the hold continues; only Presence Detection does any work
        // here.
        if (mode != MODE_PRESENCE_DETECTION || entity.level().isClientSide()) return true;
        // Nothing happens unless PaidServiceManager.isActive returns true for this server.
        if (!PaidServiceManager.isActive(entity.level().getServer())) return true;
        // Scans every 10 held ticks; the 15-tick glow it applies outlasts that interval, so
        // detected entities keep glowing without a gap while the key is held.
        if (heldTicks % 10 == 0) this.runPresenceDetection(instance, entity);
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;
        if (!PaidServiceManager.isActive(entity.level().getServer())) return true;
        // Being hit by another living entity grants 2 CC toward the attacker, throttled per key,
        // even when the skill is toggled off.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != entity) {
            grantCombatComprehension(instance, attacker, entity.level().getGameTime(), 2);
        }
        if (!instance.isToggled()) return true;
        boolean projectile = source.getDirectEntity() instanceof Projectile;
        String signature = attackSignature(source);
        boolean recognized = readStringSet(instance.getOrCreateTag(), TAG_READ_ATTACKS).contains(signature);
        // Dodge odds: projectiles 50%, recognized non-projectile attacks 35%, anything else 0%.
        // With at least 1,000 Probability a recognized attack rises to 50%, and each successful
        // dodge of it spends 100 Probability.
        int chance = projectile ? 50 : recognized ? 35 : 0;
        if (recognized && getProbability(instance) >= 1_000D) chance = 50;
        if (chance > 0 && entity.getRandom().nextInt(100) < chance) {
            if (recognized && getProbability(instance) >= 1_000D) addProbability(instance, -100D);
            // Zeroing the amount and returning false cancels the hit; a dodged attack is not added
            // to the recognized set.
            amount.set(0F);
            sendAction(entity, "Reader avoided a recognized attack.", ChatFormatting.AQUA);
            return false;
        }
        // Only hits that land are learned, so the next attack with the same signature can be
        // dodged at 35%.
        addRecognizedAttack(instance, signature);
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (user.level().isClientSide() || !PaidServiceManager.isActive(user.level().getServer())) return true;
        // Hitting a target also grants 2 CC toward it, and shares the 20-tick throttle with the
        // taken-damage path.
        grantCombatComprehension(instance, target, user.level().getGameTime(), 2);
        CompoundTag tag = instance.getOrCreateTag();
        if (this.isGiantStoryActive(instance, user)) {
            // Giant Story adds 5% damage per recorded kill of that character key: 4 kills multiply
            // the hit by 1.2.
            int kills = getKillCount(instance, comprehensionKey(target));
            if (kills > 0) amount.set((float) (amount.get() * (1D + kills * 0.05D)));
        }
        if (this.isStageActive(instance, user)) {
            // Stage multiplies after the Giant Story bonus, so the two stack multiplicatively, and
            // on every hit it strips the target's barrier modifiers and spiritual health.
            amount.set(amount.get() * 1.5F);
            clearBarrier(target);
            // Only the first hit after activation lowers max health, by the final boosted amount;
            // the flag is then cleared.
            if (tag.getBoolean(TAG_STAGE_REDUCE_NEXT)) {
                reduceMaxHealth(target, amount.get());
                tag.putBoolean(TAG_STAGE_REDUCE_NEXT, false);
                instance.markDirty();
            }
        }
        return true;
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        if (!PaidServiceManager.isActive(entity.level().getServer())) return true;
        MobEffectInstance incoming = effect.get();
        if (incoming == null) return true;
        // The registry id is lower-cased, and an effect without a key yields an empty string,
        // which matches none of the words. The test below is a plain substring match on the full
        // id, namespace included.
        String id = incoming.getEffect().unwrapKey().map(key -> key.location().toString()).orElse("").toLowerCase(Locale.ROOT);
        // Mind-affecting effects are blocked by their registry id
        if (id.contains("confusion") || id.contains("mind") || id.contains("psych") || id.contains("memory")
                || id.contains("thought") || id.contains("control") || id.contains("charm")) {
            // Setting the effect to null and returning false drops it entirely.
            effect.set(null);
            return false;
        }
        return true;
    }

    protected void useBookmark(ManasSkillInstance instance, LivingEntity entity) {
        // Bookmark is player-only. Its reach is 32 blocks scaled by the player's appraisal
        // multiplier, and the Character Wiki uses the same reach.
        if (!(entity instanceof ServerPlayer player)) return;
        double storyRange = 32.0D
                * StoryEffectManager.appraisalRangeMultiplier(player);
        // A sneaking press is always consumed by the wiki, whatever its outcome, so copying never
        // happens on a shift-use.
        if (this.tryWikiInspection(instance, entity, storyRange)) return;
        boolean giant = this.isGiantStoryActive(instance, entity);
        // While Giant Story runs, the cooldown is neither checked here nor set on any branch
        // below.
        if (!giant && instance.onCoolDown(MODE_BOOKMARK)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, storyRange, false);
        // The "kyrgios" preset takes its own path that grants Electrification instead of a random
        // copy; success sets cooldown 300 and failure sets 30.
        if (target instanceof NpcIncarnationEntity npc && "kyrgios".equals(npc.customPresetId())) {
            if (copyKyrgiosElectrification(instance, player)) {
                instance.addMasteryPoint(entity);
                if (!giant) instance.setCoolDown(300, MODE_BOOKMARK);
            } else if (!giant) instance.setCoolDown(30, MODE_BOOKMARK);
            return;
        }
        // Protected targets fail without a message and get the short cooldown.
        if (target != null && PlunderProtectionHelper.isAnyPlunderProtected(target)) {
            if (!giant) instance.setCoolDown(30, MODE_BOOKMARK);
            return;
        }
        // Aiming at nothing lists nearby copyable targets instead.
        if (target == null) {
            this.listEligibleBookmarkTargets(instance, player);
            if (!giant) instance.setCoolDown(30, MODE_BOOKMARK);
            return;
        }
        int cc = this.effectiveCC(instance, target);
        // Gate: at least 50 CC, and target max EP no more than user max EP × CC / 10. With 100 CC
        // and 1,000 max EP, targets up to 10,000 max EP qualify.
        if (cc < 50 || EnergyHelper.getMaxEP(target) * 10D > EnergyHelper.getMaxEP(entity) * cc) {
            sendAction(entity, "You do not understand that character well enough.", ChatFormatting.RED);
            if (!giant) instance.setCoolDown(30, MODE_BOOKMARK);
            return;
        }
        if (this.copyRandomAllowedAbility(instance, entity, target, cc, giant)) {
            instance.addMasteryPoint(entity);
            if (!giant) instance.setCoolDown(300, MODE_BOOKMARK);
        } else if (!giant) {
            instance.setCoolDown(30, MODE_BOOKMARK);
        }
    }

    protected boolean tryWikiInspection(ManasSkillInstance instance, LivingEntity entity, double range) {
        // Only sneaking players are handled; returning false lets useBookmark go on to copying.
        if (!entity.isShiftKeyDown() || !(entity instanceof ServerPlayer player)) return false;
        long now = entity.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        long cooldown = tag.getLong(TAG_WIKI_COOLDOWN_UNTIL);
        if (now < cooldown) {
            // Remaining ticks become tenths of a second, rounded up with a floor of 1: 100 ticks
            // left gives 101 / 2 = 50 tenths, shown as 5.0s.
            long tenths = Math.max(1L, (cooldown - now + 1L) / 2L);
            sendAction(entity, "Character Wiki is recharging for " + (tenths / 10D) + "s.", ChatFormatting.GRAY);
            return true;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, range, false);
        if (target == null) {
            sendAction(entity, "Shift-use Bookmark while looking directly at a living target.", ChatFormatting.RED);
        } else if (ManifestationManager.isManifestation(target)) {
            sendAction(entity, "A constellation manifestation cannot be recorded in the Character Wiki.", ChatFormatting.RED);
        } else {
            this.sendWiki(player, target);
        }
        // The 100-tick cooldown starts even when no target was found or it was a manifestation,
        // and true is returned so the press is spent.
        tag.putLong(TAG_WIKI_COOLDOWN_UNTIL, now + 100L);
        instance.markDirty();
        return true;
    }

    protected void useGiantStory(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_GIANT_STORY)) return;
        // Giant Story lasts 1,200 game ticks from now, and the mode cooldown is set to 600.
        instance.getOrCreateTag().putLong(TAG_GIANT_UNTIL, entity.level().getGameTime() + 1_200L);
        instance.setCoolDown(600, MODE_GIANT_STORY);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        sendAction(entity, "Giant Story has begun.", ChatFormatting.GOLD);
    }

    protected void useStageTransformation(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_STAGE_TRANSFORMATION)) return;
        // At least 100 Probability is needed, which is one second of the drain onTick applies
        // while Stage is active.
        if (getProbability(instance) < 100D) {
            sendAction(entity, "Not enough Probability.", ChatFormatting.RED);
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Stage lasts 2,400 ticks unless Probability runs out first, and it arms the one-time
        // max-health reduction for the next hit.
        tag.putLong(TAG_STAGE_UNTIL, entity.level().getGameTime() + 2_400L);
        tag.putBoolean(TAG_STAGE_REDUCE_NEXT, true);
        instance.setCoolDown(600, MODE_STAGE_TRANSFORMATION);
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }

    protected void runPresenceDetection(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level) || !(entity instanceof ServerPlayer player)) return;
        // The filter is stored by cycleDetectionMode: 0 shows all living entities, 1 shows only
        // Mob instances, and 2 and 3 show all living entities and also highlight blocks.
        int detectionMode = instance.getOrCreateTag().getInt(TAG_DETECTION_MODE);
        double range = 40.0D;
        // inflate grows each side by 40, so the scan box spans the player's own box plus 80 blocks
        // on each axis.
        AABB area = entity.getBoundingBox().inflate(range);
        for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class, area, e -> e != entity && e.isAlive())) {
            boolean show = detectionMode == 0 || (detectionMode == 1 && nearby instanceof Mob) || detectionMode > 1;
            // Glowing lasts 15 ticks at amplifier 0, with particles and icon hidden.
            if (show) nearby.addEffect(new MobEffectInstance(MobEffects.GLOWING, 15, 0, false, false, false));
        }
        // Trap blocks show in mode 2; treasure blocks show only in mode 3, and only once the skill
        // is mastered.
        if (detectionMode == 2 || (detectionMode == 3 && instance.isMastered(entity))) {
            this.highlightBlocks(level, player, detectionMode == 3, 20);
        }
    }

    protected void cycleDetectionMode(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Treasure mode (3) can only be reached when mastered; unmastered, the cycle is 0→1→2→0,
        // and a stored 3 left after losing mastery wraps to 1.
        int max = instance.isMastered(entity) ? 4 : 3;
        int next = (tag.getInt(TAG_DETECTION_MODE) + 1) % max;
        tag.putInt(TAG_DETECTION_MODE, next);
        instance.markDirty();
        String label = switch (next) { case 1 -> "Monsters"; case 2 -> "Traps"; case 3 -> "Treasure"; default -> "All"; };
        sendAction(entity, "Presence Detection: " + label, ChatFormatting.AQUA);
    }

    protected boolean copyRandomAllowedAbility(ManasSkillInstance reader, LivingEntity user, LivingEntity target, int cc, boolean giant) {
        // The check is repeated here because commandCopyTarget calls this method directly.
        if (PlunderProtectionHelper.isAnyPlunderProtected(target)) return false;
        SkillStorage userSkills = SkillAPI.getSkillsFrom(user);
        Collection<ManasSkillInstance> targetSkills = SkillAPI.getSkillsFrom(target).getLearnedSkills();
        List<ManasSkillInstance> choices = new ArrayList<>();
        // CC thresholds 100, 200, 300, 1,000 and 2,000 raise the tier from 0 to 5; for example,
        // 250 CC is tier 2.
        int tier = cc >= 2000 ? 5 : cc >= 1000 ? 4 : cc >= 300 ? 3
                : cc >= 200 ? 2 : cc >= 100 ? 1 : 0;
        for (ManasSkillInstance candidate : targetSkills) {
            if (candidate == null || candidate.getSkill() == null || !this.canReaderCopy(candidate, tier)) continue;
            // Skills the user already has are excluded, so a copy never replaces an existing
            // instance.
            if (userSkills.getSkill(candidate.getSkill()).isPresent()) continue;
            choices.add(candidate);
        }
        if (choices.isEmpty()) { sendAction(user, "No copyable ability was found.", ChatFormatting.RED); return false; }
        ManasSkillInstance chosen;
        // At tier 5 outside Giant Story, half of the picks are limited to UNIQUE skills when there
        // are any.
        if (tier == 5 && !giant && user.getRandom().nextBoolean()) {
            List<ManasSkillInstance> uniqueChoices = choices.stream().filter(s -> s.getSkill() instanceof Skill ts && ts.getType() == SkillType.UNIQUE).toList();
            chosen = uniqueChoices.isEmpty() ? choices.get(user.getRandom().nextInt(choices.size())) : uniqueChoices.get(user.getRandom().nextInt(uniqueChoices.size()));
        } else {
            chosen = choices.get(user.getRandom().nextInt(choices.size()));
        }
        // Duration is in seconds and is converted to ticks for the removal timer: 250 CC at tier 2
        // gives (int)(250 × 0.8 + 20) = 220 s, or 4,400 ticks.
        int duration = durationForTier(cc, tier);
        ManasSkillInstance copy = chosen.copy();
        copy.setRemoveTime(duration * 20);
        // If learnSkill refuses, false is returned without tracking the copy, and useBookmark then
        // applies the short cooldown.
        if (!userSkills.learnSkill(copy, Component.literal("Reader Bookmark"))) return false;
        trackBookmarkCopy(reader, copy.getSkillId().toString());
        sendAction(user, "Bookmarked " + copy.getDisplayName().getString() + " for " + duration + "s.", ChatFormatting.GOLD);
        return true;
    }

    private boolean copyKyrgiosElectrification(ManasSkillInstance reader, ServerPlayer player) {
        var storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> existing = storage.getSkill(ModSkills.ELECTRIFICATION.get());
        // A copy without the temporary flag counts as permanently owned and is refused.
        if (existing.isPresent() && !existing.get().getOrCreateTag().getBoolean(TAG_READER_ELECTRIFICATION)) {
            ReaderSkill.sendAction(player, "You already possess permanent Electrification.", ChatFormatting.GRAY);
            return false;
        }
        ManasSkillInstance copied;
        // Reading again while a temporary copy exists refreshes that same instance instead of
        // learning another.
        if (existing.isPresent()) {
            copied = existing.get();
        } else {
            copied = ModSkills.ELECTRIFICATION.get().createDefaultInstance();
            copied.setMastery(0D);
            copied.getOrCreateTag().putBoolean(TAG_READER_ELECTRIFICATION, true);
            if (!storage.learnSkill(copied, Component.literal("Reader Bookmark: Kyrgios"))) return false;
        }
        CompoundTag readerTag = reader.getOrCreateTag();
        // The read counter saturates at 25 and rises on every successful read, refreshes included.
        int copies = Math.min(25, readerTag.getInt(TAG_ELECTRIFICATION_COPIES) + 1);
        readerTag.putInt(TAG_ELECTRIFICATION_COPIES, copies);
        reader.markDirty();
        // The 25th read makes the copy permanent, with removal time -1, full mastery and the
        // temporary flag dropped; after that the check above refuses further reads.
        if (copies >= 25) {
            copied.setRemoveTime(-1);
            copied.setMastery(copied.getMaxMastery());
            copied.getOrCreateTag().remove(TAG_READER_ELECTRIFICATION);
            ReaderSkill.sendAction(player, "Kyrgios has been read 25 times. Electrification is now permanent and mastered.", ChatFormatting.AQUA);
        } else {
            // Otherwise the copy lasts 6,000 ticks, matching the 300s in the message, and its
            // mastery resets to 0 on each read.
            copied.setRemoveTime(6000); copied.setMastery(0D); copied.getOrCreateTag().putBoolean(TAG_READER_ELECTRIFICATION, true);
            ReaderSkill.sendAction(player, "Bookmarked Kyrgios's Electrification for 300s (" + copies + "/25).", ChatFormatting.GOLD);
        }
        copied.markDirty(); storage.markDirty();
        trackBookmarkCopy(reader, ModSkills.ELECTRIFICATION.get().getRegistryName().toString());
        return true;
    }

    protected boolean canReaderCopy(ManasSkillInstance candidate, int tier) {
        ResourceLocation id = candidate.getSkillId();
        // The listed paths in this mod's namespace, plus any path starting with stigma_, can never
        // be copied at any tier.
        if (id != null && id.getNamespace().equals("jeremis_tensura")) {
                if (id.getPath().equals("the_oldest_dream") || id.getPath().equals("regressor")
                        || id.getPath().equals("return_by_death") || id.getPath().equals("returner")
                        || id.getPath().equals("dawn_of_creation") || id.getPath().equals("one_for_all")
                        || id.getPath().equals("breaking_the_sky_swordsmanship") || id.getPath().equals("disaster_of_questions")
                        || id.getPath().equals("red_fire_cannon") || id.getPath().startsWith("stigma_")) return false;
        }
        // Abilities that are not a Skill subclass have no type to check and pass for any tier of 0
        // or above.
        if (!(candidate.getSkill() instanceof Skill skill)) return tier >= 0;
        SkillType type = skill.getType();
        // Tier 0 allows COMMON; tier 1 adds EXTRA; tiers 2 and 3 allow everything except UNIQUE
        // and ULTIMATE; tier 4 excludes only ULTIMATE; tier 5 allows all.
        return switch (tier) {
            case 0 -> type == SkillType.COMMON;
            case 1 -> type == SkillType.COMMON || type == SkillType.EXTRA;
            case 2, 3 -> type != SkillType.UNIQUE && type != SkillType.ULTIMATE;
            case 4 -> type != SkillType.ULTIMATE;
            default -> true;
        };
    }

    protected int durationForTier(int cc, int tier) {
        // Higher tiers copy stronger skills for a smaller share of CC: 2,000 CC at tier 5 gives
        // (int)(100 + 5) = 105 s, while 1,000 CC at tier 4 gives 510 s.
        return switch (tier) { case 0 -> cc + 20; case 1 -> (int)(cc * 0.9D + 20D); case 2 -> (int)(cc * 0.8D + 20D);
            case 3 -> (int)(cc * 0.7D + 10D); case 4 -> (int)(cc * 0.5D + 10D); default -> (int)(cc * 0.05D + 5D); };
    }

    protected void listEligibleBookmarkTargets(ManasSkillInstance reader, ServerPlayer player) {
        // Uses a fixed 32-block box, not the appraisal-scaled range that useBookmark targets with.
        List<LivingEntity> targets = player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(32.0D), e -> e != player && e.isAlive());
        // Sorted by highest effective CC first, so the 12-line cap keeps the best-understood
        // targets.
        targets.sort(Comparator.comparingInt((LivingEntity e) -> this.effectiveCC(reader, e)).reversed());
        player.sendSystemMessage(Component.literal("Eligible Bookmark targets:").withStyle(ChatFormatting.AQUA));
        int shown = 0;
        for (LivingEntity target : targets) {
            if (PlunderProtectionHelper.isAnyPlunderProtected(target)) continue;
            int cc = this.effectiveCC(reader, target);
            // Uses the same CC and EP gate as useBookmark, so only targets a press could copy from
            // are listed.
            if (cc < 50 || EnergyHelper.getMaxEP(target) * 10D > EnergyHelper.getMaxEP(player) * cc) continue;
            // Clicking a line runs a copy command that names players by profile name and other
            // entities by entity type id.
            String command = target instanceof ServerPlayer targetPlayer
                    ? "/jeremistensura reader copy player " + targetPlayer.getGameProfile().getName()
                    : "/jeremistensura reader copy entity " + BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
            Component line = Component.literal(target.getDisplayName().getString() + " \u2014 " + cc + " CC")
                    .withStyle(style -> style.withColor(ChatFormatting.GOLD)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
            player.sendSystemMessage(line);
            if (++shown >= 12) break;
        }
        if (shown == 0) player.sendSystemMessage(Component.literal("None nearby.").withStyle(ChatFormatting.GRAY));
    }

    protected void highlightBlocks(ServerLevel level, ServerPlayer player, boolean treasure, int radius) {
        BlockPos center = player.blockPosition();
        int found = 0;
        // Scans a box 2×radius+1 wide and 17 blocks tall; radius 20 is 41 × 41 × 17 = 28,577
        // positions, and the scan stops after 16 matches.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -8, -radius), center.offset(radius, 8, radius))) {
            BlockState state = level.getBlockState(pos);
            boolean match = treasure ? isTreasure(state) : isTrap(state);
            if (!match) continue;
            // Sends two particles per matched block, centred in it: end rods for treasure, damage
            // indicators for traps.
            level.sendParticles(treasure ? ParticleTypes.END_ROD : ParticleTypes.DAMAGE_INDICATOR,
                    pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, 2, 0.15D, 0.15D, 0.15D, 0D);
            if (++found >= 16) break;
        }
    }

    protected boolean isTrap(BlockState state) {
        return state.is(Blocks.LAVA) || state.is(Blocks.POINTED_DRIPSTONE) || state.is(Blocks.TRIPWIRE)
                || state.is(Blocks.SCULK_SENSOR) || state.is(Blocks.SCULK_SHRIEKER) || state.is(Blocks.COBWEB)
                || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.TRAPPED_CHEST) || state.is(Blocks.TNT);
    }

    protected boolean isTreasure(BlockState state) {
        return state.is(Blocks.CHEST) || state.is(Blocks.BARREL) || state.is(Blocks.DRAGON_EGG)
                || state.is(Blocks.ANCIENT_DEBRIS) || state.is(Blocks.ENDER_CHEST);
    }

    protected void sendWiki(ServerPlayer player, LivingEntity target) {
        // Targets flagged by ReturnByDeathManager.isHiddenAuthorityTarget get only a refusal
        // message and fire no story events.
        if (ReturnByDeathManager.isHiddenAuthorityTarget(target)) {
            player.sendSystemMessage(Component.literal("You can't read this target.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            return;
        }
        StringBuilder skills = new StringBuilder();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (skills.length() > 0) skills.append(", ");
            skills.append(learned.getDisplayName().getString());
            // Appending stops once the list passes 140 characters, and the cut is marked with an
            // ellipsis.
            if (skills.length() > 140) { skills.append("\u2026"); break; }
        }
        double ep = EnergyHelper.getMaxEP(target);
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        String storyInfo = "";
        // Story details (displayed title and equipped Giant Story) appear only for player targets;
        // the authority grade is added only when StoryEffectManager allows the reader to see it.
        if (target instanceof ServerPlayer targetPlayer) {
            PlayerStoryData stories = PlayerStoryData.get(targetPlayer);
            String giant = GiantStoryRegistry.get(stories.equippedGiant())
                    .map(value -> value.name()
                            + (StoryEffectManager.showsGiantStoryGrade(player)
                            ? " (" + stories.authorityGrade(value.id()).display() + ")" : ""))
                    .orElse("None");
            String displayedTitle = StoryTitleManager.displayed(targetPlayer);
            storyInfo = " | Title " + (displayedTitle.isBlank() ? "None" : displayedTitle)
                    + " | Giant Story " + giant;
        }
        player.sendSystemMessage(Component.literal("[Character Wiki] " + target.getDisplayName().getString()
                + " | HP " + Math.round(target.getHealth()) + "/" + Math.round(target.getMaxHealth())
                + " | SHP " + Math.round(existence.getSpiritualHealth())
                + " | MP " + Math.round(existence.getMagicule())
                + " | Aura " + Math.round(existence.getAura())
                + " | EP " + Math.round(ep)
                + " | Skills: " + (skills.length() == 0 ? "None" : skills) + storyInfo)
                .withStyle(ChatFormatting.DARK_AQUA));
        ResourceLocation targetId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        // Each completed read dispatches an appraisal event, flagged as mythical when the target
        // has at least 10,000,000 max EP, followed by a hidden-stat event.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.APPRAISAL_USED, player)
                .target(target).resource(targetId).unique(targetId == null ? "" : targetId.toString())
                .flag("mythical_entity", EnergyHelper.getMaxEP(target) >= 10_000_000D).build());
        StoryEventDispatcher.fire(player,
                StoryEventType.HIDDEN_STAT_REVEALED);
        // A further god-class event fires for each ULTIMATE skill the target has that the reader
        // lacks.
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            ResourceLocation skillId = learned.getSkillId();
            if (skillId == null || SkillAPI.getSkillsFrom(player).getSkill(skillId).isPresent()) continue;
            if (learned.getSkill() instanceof Skill skill && skill.getType() == SkillType.ULTIMATE) {
                StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.HIDDEN_STAT_REVEALED, player)
                        .target(target).resource(skillId).unique(skillId.toString())
                        .flag("god_class_skill", true).build());
            }
        }
        // Invisible targets also count as detected, keyed by UUID so each entity is reported
        // separately.
        if (target.isInvisible()) {
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.INVISIBLE_ENTITY_DETECTED, player)
                    .target(target).resource(targetId).unique(target.getUUID().toString()).build());
        }
    }

    protected void warnDanger(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || !this.isInSlot(entity)) return;
        // Only living mobs within 12 blocks whose current target is this player count; the warning
        // goes to the action bar.
        List<Mob> hostiles = player.serverLevel().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(12.0D), m -> m.isAlive() && m.getTarget() == player);
        if (!hostiles.isEmpty()) player.displayClientMessage(Component.literal("Spoiler: immediate danger nearby.").withStyle(ChatFormatting.RED), true);
    }

    protected static String attackSignature(DamageSource source) {
        // The signature joins the damage message id, the direct entity type and the attacker type
        // with |, using none for absent entities. A skeleton's arrow gives
        // arrow|minecraft:arrow|minecraft:skeleton, so recognition is per entity type, not per
        // individual.
        String direct = source.getDirectEntity() == null ? "none" : BuiltInRegistries.ENTITY_TYPE.getKey(source.getDirectEntity().getType()).toString();
        String attacker = source.getEntity() == null ? "none" : BuiltInRegistries.ENTITY_TYPE.getKey(source.getEntity().getType()).toString();
        return source.getMsgId() + "|" + direct + "|" + attacker;
    }

    protected static void addRecognizedAttack(ManasSkillInstance instance, String signature) {
        Set<String> values = readStringSet(instance.getOrCreateTag(), TAG_READ_ATTACKS);
        // The list is only rewritten when the signature is new; the set has no size limit.
        if (values.add(signature)) writeStringSet(instance.getOrCreateTag(), TAG_READ_ATTACKS, values);
        instance.markDirty();
    }

    public static double getProbability(ManasSkillInstance instance) {
        // A missing tag, a negative value or a non-finite stored value all read as 0.
        if (instance == null || instance.getTag() == null) return 0D;
        double value = instance.getTag().getDouble(TAG_PROBABILITY);
        return Double.isFinite(value) ? Math.max(0D, value) : 0D;
    }

    public static void setProbability(ManasSkillInstance instance, double amount) {
        if (instance == null) return;
        // Negative amounts clamp to 0; non-finite amounts keep the current value instead of
        // storing NaN or infinity.
        instance.getOrCreateTag().putDouble(TAG_PROBABILITY, Double.isFinite(amount) ? Math.max(0D, amount) : getProbability(instance));
        instance.markDirty();
    }
    public static void addProbability(ManasSkillInstance instance, double amount) {
        // Non-finite deltas are ignored; negative deltas subtract but cannot push the value below
        // 0.
        if (!Double.isFinite(amount)) return;
        setProbability(instance, getProbability(instance) + amount);
    }
    public static int getCC(ManasSkillInstance instance, String key) {
        if (instance == null || instance.getTag() == null) return 0;
        // The key is sanitized the same way setCC stores it, so raw comprehension keys can be
        // passed in.
        return instance.getTag().getCompound(TAG_CC).getInt(safeKey(key));
    }
    public static void setCC(ManasSkillInstance instance, String key, int amount) {
        CompoundTag root = instance.getOrCreateTag();
        // getCompound yields a fresh empty compound when the key is missing, so the result must be
        // put back into the root for a first write to persist.
        CompoundTag cc = root.getCompound(TAG_CC);
        cc.putInt(safeKey(key), Math.max(0, amount));
        root.put(TAG_CC, cc);
        instance.markDirty();
    }
    public static void addCC(ManasSkillInstance instance, String key, int amount) {
        if (instance == null || amount == 0) return;
        // The sum is done in long and clamped to 0..Integer.MAX_VALUE, so Integer.MAX_VALUE - 1
        // plus 5 stores Integer.MAX_VALUE instead of overflowing.
        long updated = Math.max(0L, Math.min(Integer.MAX_VALUE, Math.max(0L, getCC(instance, key)) + (long) amount));
        setCC(instance, key, (int) updated);
    }
    /** Copies the character comprehension data from one Reader instance to another. */
    public static void transferCharacterComprehension(ManasSkillInstance from, ManasSkillInstance to) {
        if (from == null || to == null || from.getTag() == null) return;
        CompoundTag source = from.getTag();
        // The source's CC compound replaces the destination's whole compound, and the deep copy
        // keeps the two instances from sharing one tag.
        if (!source.contains(ReaderSkill.TAG_CC, Tag.TAG_COMPOUND)) return;
        to.getOrCreateTag().put(ReaderSkill.TAG_CC, source.getCompound(ReaderSkill.TAG_CC).copy());
        to.markDirty();
    }
    /**
     * Players are tracked per UUID and every other entity per entity type, so all zombies share
     * one CC score and one kill count.
     */
    public static String comprehensionKey(LivingEntity target) { return target instanceof ServerPlayer ? "player_" + target.getUUID() : "mob_" + targetKey(target); }
    public static String targetKey(LivingEntity target) { return BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString(); }
    /**
     * Each kill adds one to the counter, saturating, and adds 25 CC, or 40 for custom-named
     * targets.
     */
    public static void recordKill(ManasSkillInstance instance, LivingEntity target) {
        if (instance == null || target == null) return;
        CompoundTag root = instance.getOrCreateTag();
        CompoundTag kills = root.getCompound(TAG_KILLS);
        String comprehension = comprehensionKey(target);
        String key = safeKey(comprehension);
        kills.putInt(key, (int) Math.min(Integer.MAX_VALUE, Math.max(0L, kills.getInt(key)) + 1L));
        root.put(TAG_KILLS, kills);
        addCC(instance, comprehension, target.hasCustomName() ? 40 : 25);
        instance.markDirty();
    }
    public static int getKillCount(ManasSkillInstance instance, String key) {
        if (instance == null || instance.getTag() == null) return 0;
        CompoundTag kills = instance.getTag().getCompound(TAG_KILLS);
        return kills.getInt(safeKey(key));
    }

    /** Command entry point for copying an ability from a target through the player's Reader-like skill. */
    public static boolean commandCopyTarget(ServerPlayer player, Entity targetEntity) {
        // Non-living or protected entities fail immediately.
        if (!(targetEntity instanceof LivingEntity target) || PlunderProtectionHelper.isAnyPlunderProtected(target))
            return false;
        Optional<ManasSkillInstance> reader = getReaderLike(player);
        if (reader.isEmpty()) return false;
        // The instance found may belong to a skill that is not a ReaderSkill, in which case no
        // copy happens.
        ReaderSkill skill = reader.get().getSkill() instanceof ReaderSkill r ? r : null;
        // The CC passed is effective CC, which doubles while Giant Story runs.
        return skill != null && skill.copyRandomAllowedAbility(reader.get(), player, target,
                skill.effectiveCC(reader.get(), target), skill.isGiantStoryActive(reader.get(), player));
    }

    public static Optional<ManasSkillInstance> getReaderLike(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // The Oldest Dream takes priority over Reader when an entity has both.
        Optional<ManasSkillInstance> oldest = storage.getSkill(ModSkills.THE_OLDEST_DREAM.get());
        if (oldest.isPresent()) return oldest;
        return storage.getSkill(ModSkills.READER.get());
    }

    protected int effectiveCC(ManasSkillInstance instance, LivingEntity target) {
        int cc = getCC(instance, comprehensionKey(target));
        // CC doubles while Giant Story is active; the timer is compared with the target's level
        // time.
        return this.isGiantStoryActive(instance, target) ? cc * 2 : cc;
    }
    /**
     * Active while the stored end tick lies in the future; an unset key reads 0 and counts as
     * inactive.
     */
    protected boolean isGiantStoryActive(ManasSkillInstance instance, LivingEntity entity) { return instance.getOrCreateTag().getLong(TAG_GIANT_UNTIL) > entity.level().getGameTime(); }
    protected boolean isStageActive(ManasSkillInstance instance, LivingEntity entity) { return instance.getOrCreateTag().getLong(TAG_STAGE_UNTIL) > entity.level().getGameTime(); }
    protected void gainProximityComprehension(ManasSkillInstance instance, LivingEntity entity, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        long last = tag.getLong(TAG_LAST_CC_TICK);
        // Runs at most once per 200 ticks; the tick is stored before the level check, so the
        // window restarts either way.
        if (now - last < 200L) return;
        tag.putLong(TAG_LAST_CC_TICK, now);
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(8.0D), e -> e != entity && e.isAlive())) {
            // Each nearby entity adds 1 CC to its key, so five zombies within 8 blocks add 5 to
            // the shared zombie score; owned tamed animals get 2 more, and named entities get a
            // one-time 20.
            addCC(instance, comprehensionKey(nearby), 1);
            if (nearby.hasCustomName()) grantNamedCCOnce(instance, nearby);
            if (nearby instanceof TamableAnimal tamable && tamable.isOwnedBy(entity)) addCC(instance, comprehensionKey(nearby), 2);
        }
        instance.markDirty();
    }
    protected static void grantCombatComprehension(ManasSkillInstance instance, LivingEntity target, long now, int amount) {
        if (instance == null || target == null || amount <= 0) return;
        CompoundTag root = instance.getOrCreateTag();
        CompoundTag lastCombat = root.getCompound(TAG_LAST_COMBAT_CC);
        String key = safeKey(comprehensionKey(target));
        long last = lastCombat.getLong(key);
        // A per-key 20-tick throttle is shared by hitting and being hit, so trading blows with one
        // target yields at most 2 CC per second.
        if (now - last < 20L) return;
        lastCombat.putLong(key, now);
        root.put(TAG_LAST_COMBAT_CC, lastCombat);
        addCC(instance, comprehensionKey(target), amount);
        instance.markDirty();
    }
    protected void grantNamedCCOnce(ManasSkillInstance instance, LivingEntity target) {
        CompoundTag tag = instance.getOrCreateTag(); Set<String> named = readStringSet(tag, TAG_NAMED_SEEN);
        // Seen UUIDs accumulate without limit, so each named entity grants its bonus once per
        // Reader instance.
        if (named.add(target.getUUID().toString())) { addCC(instance, comprehensionKey(target), 20); writeStringSet(tag, TAG_NAMED_SEEN, named); }
    }
    protected static void clearBarrier(LivingEntity target) {
        AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        // Iterates over a copy because removing modifiers changes the live collection; spiritual
        // health is then zeroed as well.
        if (barrier != null) for (AttributeModifier modifier : new ArrayList<>(barrier.getModifiers())) barrier.removeModifier(modifier.id());
        IExistence existence = TensuraStorages.getExistenceFrom(target); existence.setSpiritualHealth(0D); existence.markDirty();
    }
    protected static void reduceMaxHealth(LivingEntity target, float damage) {
        AttributeInstance maxHealth = target.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null || damage <= 0F) return;
        // Uses one modifier per target UUID, with dashes stripped to keep a valid resource path;
        // repeated reductions fold into that one modifier.
        String path = "stage_reduction_" + target.getUUID().toString().replace("-", "");
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
        // The reduction is capped so max health never drops below 1: a target with 20 max health
        // hit for 30 gets −19, and later reductions on it do nothing.
        double reducible = Math.min(Math.max(0D, maxHealth.getValue() - 1D), damage);
        if (reducible <= 0D) return;
        AttributeModifier old = maxHealth.getModifier(id);
        // old.amount() is negative, so total adds the previous reduction: an existing −10 plus 15
        // new gives a single −25 modifier.
        double total = reducible + (old == null ? 0D : -old.amount());
        if (old != null) maxHealth.removeModifier(id);
        maxHealth.addOrReplacePermanentModifier(new AttributeModifier(id, -total, AttributeModifier.Operation.ADD_VALUE));
        // Current health is clamped to the new maximum.
        if (target.getHealth() > target.getMaxHealth()) target.setHealth(target.getMaxHealth());
    }
    /**
     * Strings are read from a TAG_STRING list into a HashSet, so duplicates and order are lost.
     */
    protected static Set<String> readStringSet(CompoundTag tag, String key) { Set<String> out = new HashSet<>(); var list = tag.getList(key, Tag.TAG_STRING); for (int i = 0; i < list.size(); i++) out.add(list.getString(i)); return out; }
    protected static void writeStringSet(CompoundTag tag, String key, Collection<String> values) { var list = new ListTag(); for (String value : values) list.add(StringTag.valueOf(value)); tag.put(key, list); }
    /**
     * Replaces the characters found in ids and UUIDs: mob_minecraft:zombie becomes
     * mob_minecraft_zombie.
     */
    protected static String safeKey(String key) { return key.replace(':', '_').replace('-', '_').replace('.', '_').replace('/', '_'); }
    /**
     * Records each bookmarked skill id once, as a set.
     */
    protected static void trackBookmarkCopy(ManasSkillInstance instance, String id) { CompoundTag tag = instance.getOrCreateTag(); Set<String> copies = readStringSet(tag, TAG_BOOKMARK_COPIES); copies.add(id); writeStringSet(tag, TAG_BOOKMARK_COPIES, copies); instance.markDirty(); }
    protected static void sendAction(LivingEntity entity, String message, ChatFormatting color) {
        // Non-player entities receive no message.
        if (entity instanceof ServerPlayer player) player.displayClientMessage(Component.literal(message).withStyle(color), true);
    }
}
