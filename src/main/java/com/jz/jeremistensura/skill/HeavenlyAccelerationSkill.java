/*
 * Implements a toggleable three-mode skill that grants Speed and Haste scaled by a Momentum
 * counter kept in the instance tag. While toggled, onTick raises Momentum by one per 200 game
 * ticks of movement (cap 20), lowers it by one per 20 ticks after 100 ticks of stillness, and
 * refreshes short effects each tick. Untoggled, it resets Momentum to 0. onPressed dispatches on
 * mode. Accelerated Step calls dashForward and damages the helper's target at range 3, scaled by
 * Momentum. Time Compression buffs the user and allies among nearbyLiving at radius 15. Heaven's
 * Motion sets Momentum to 20 and opens a 600-tick window that onTick reads for stronger effects.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class HeavenlyAccelerationSkill extends Skill {
    public static final int MODE_ACCELERATED_STEP = 0;
    public static final int MODE_TIME_COMPRESSION = 1;
    public static final int MODE_HEAVENS_MOTION = 2;

    /**
     * Keys in the instance tag shared by onTick and the mode methods.
     */
    protected static final String TAG_MOMENTUM = "HeavenlyMomentum";
    protected static final String TAG_LAST_MOVE = "HeavenlyLastMove";
    protected static final String TAG_STILL_SINCE = "HeavenlyStillSince";
    protected static final String TAG_HEAVENS_MOTION_UNTIL = "HeavenlyMotionUntil";

    public HeavenlyAccelerationSkill() {
        this(SkillType.UNIQUE);
    }

    protected HeavenlyAccelerationSkill(SkillType type) {
        super(type);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/heavenly_acceleration.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 250000.0D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    /**
     * floorMod wraps in both directions: mode 0 reversed gives -1 mod 3 = 2, and mode 2 forward
     * gives 3 mod 3 = 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int delta = reverse ? -1 : 1;
        return Math.floorMod(currentMode + delta, getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ACCELERATED_STEP -> "heavenly_acceleration.accelerated_step";
            case MODE_TIME_COMPRESSION -> "heavenly_acceleration.time_compression";
            case MODE_HEAVENS_MOTION -> "heavenly_acceleration.heavens_motion";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ACCELERATED_STEP -> 10000.0D;
            case MODE_TIME_COMPRESSION -> 50000.0D;
            case MODE_HEAVENS_MOTION -> 150000.0D;
            default -> 0.0D;
        };
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();

        // Untoggled, Momentum is zeroed every tick; the stillness mark and the Heaven's Motion
        // deadline are left as they are.
        if (!instance.isToggled()) {
            tag.putInt(TAG_MOMENTUM, 0);
            instance.markDirty();
            return;
        }

        // Momentum builds while moving and decays after standing still for a while
        Vec3 delta = entity.getDeltaMovement();
        // A squared horizontal threshold of 0.0025 means more than 0.05 blocks per tick
        // horizontally; vertically, the raw speed must exceed 0.0025.
        boolean moving = delta.horizontalDistanceSqr() > 0.0025D || Math.abs(delta.y) > 0.0025D;
        int stacks = tag.getInt(TAG_MOMENTUM);
        if (moving) {
            tag.putLong(TAG_LAST_MOVE, now);
            // A stack is gained only on ticks where game time is a multiple of 200, so continuous
            // movement takes about 4000 ticks to go from 0 to 20.
            if (now % 200L == 0L && stacks < 20) {
                tag.putInt(TAG_MOMENTUM, ++stacks);
                instance.markDirty();
            }
        } else {
            // The first still tick records the current time. Decay starts after 100 still ticks
            // and removes one stack on each game-time multiple of 20.
            long stillSince = tag.contains(TAG_STILL_SINCE) ? tag.getLong(TAG_STILL_SINCE) : now;
            if (!tag.contains(TAG_STILL_SINCE)) tag.putLong(TAG_STILL_SINCE, now);
            if (now - stillSince >= 100L && now % 20L == 0L && stacks > 0) {
                tag.putInt(TAG_MOMENTUM, --stacks);
                instance.markDirty();
            }
        }
        // Any movement clears the stillness mark, so the next stop restarts the 100-tick delay.
        if (moving) tag.remove(TAG_STILL_SINCE);

        // Tiers by fives, clamped to 0..4: stacks 0-4 give 0, 5-9 give 1, and 20 gives 4. Speed
        // and Haste never drop below amplifier 1. For example, 7 stacks give Speed 1 and Haste 1,
        // while 20 stacks give Speed 4 and Haste 3.
        int amp = Math.min(4, Math.max(0, stacks / 5));
        int speedAmplifier = Math.max(1, amp);
        int hasteAmplifier = Math.max(1, amp - 1);
        // 40-tick effects are re-added every tick so they stay active while toggled; Slowness and
        // Mining Fatigue are stripped each tick.
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, speedAmplifier, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 40, hasteAmplifier, false, true));
        entity.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        entity.removeEffect(MobEffects.DIG_SLOWDOWN);

        // Inside the window, 20 stacks give Speed amplifier 6, Haste 5 and Resistance 0, added on
        // top of the base effects.
        if (tag.getLong(TAG_HEAVENS_MOTION_UNTIL) > now) {
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, Math.max(2, amp + 2), false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 40, Math.max(1, amp + 1), false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 0, false, true));
        }

        // Timed by the entity's own tickCount, not by game time.
        if (entity.tickCount % 20 == 0) {
            TemporalAuthorityHelper.sendAction(entity, "Momentum: " + stacks + "/20", ChatFormatting.AQUA);
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_ACCELERATED_STEP -> useAcceleratedStep(instance, entity);
            case MODE_TIME_COMPRESSION -> useTimeCompression(instance, entity);
            case MODE_HEAVENS_MOTION -> useHeavensMotion(instance, entity);
            default -> {
            }
        }
    }

    /**
     * Damage is 6 plus 0.5 per stack; for example, 20 stacks deal 16. The cooldown is 10 ticks,
     * and mastery is gained even when no target is hit.
     */
    protected void useAcceleratedStep(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_ACCELERATED_STEP)) return;
        TemporalAuthorityHelper.dashForward(entity, 25.0D);
        LivingEntity target = TemporalAuthorityHelper.getTarget(entity, 3.0D);
        if (target != null) {
            float bonus = 6.0F + instance.getOrCreateTag().getInt(TAG_MOMENTUM) * 0.5F;
            target.hurt(target.damageSources().mobAttack(entity), bonus);
        }
        instance.addMasteryPoint(entity);
        instance.setCoolDown(10, MODE_ACCELERATED_STEP);
    }

    /**
     * Grants Speed II and Haste II (amplifier 1) for 400 ticks to the user and allied entities;
     * the cooldown is 60 ticks.
     */
    protected void useTimeCompression(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_TIME_COMPRESSION)) return;
        for (LivingEntity living : TemporalAuthorityHelper.nearbyLiving(entity, 15.0D)) {
            if (living == entity || living.isAlliedTo(entity)) {
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 1, false, true));
                living.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 400, 1, false, true));
            }
        }
        instance.addMasteryPoint(entity);
        instance.setCoolDown(60, MODE_TIME_COMPRESSION);
        TemporalAuthorityHelper.sendAction(entity, "A field of compressed time accelerates allies.", ChatFormatting.AQUA);
    }

    /**
     * Sets Momentum to 20 and the deadline to game time plus 600. The extra effects appear only
     * through onTick, which runs them only while toggled; decay can still lower Momentum
     * afterward. The cooldown is 180 ticks.
     */
    protected void useHeavensMotion(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_HEAVENS_MOTION)) return;
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_MOMENTUM, 20);
        tag.putLong(TAG_HEAVENS_MOTION_UNTIL, entity.level().getGameTime() + 600L);
        instance.markDirty();
        instance.addMasteryPoint(entity);
        instance.setCoolDown(180, MODE_HEAVENS_MOTION);
        TemporalAuthorityHelper.sendAction(entity, "Heaven's Motion fixed Momentum at maximum and raised world time to 6x speed.", ChatFormatting.GOLD);
    }
}
