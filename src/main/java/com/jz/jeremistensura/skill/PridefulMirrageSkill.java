/*
 * Implements a three-mode unique skill whose outcomes come from random rolls, with timed effects
 * carried between calls in the skill instance's NBT tag. onPressed dispatches by mode to one of
 * three use methods, each of which checks its own cooldown and, when it goes ahead, grants mastery
 * and sets a cooldown. Timed invulnerability and death refusal are stored as absolute game-time
 * deadlines. onTakenDamage reads them to cancel damage, while canTick and onTick watch them so the
 * deferred self-damage or restore fires once invulnerability ends. A guaranteed-next flag, set by
 * a mastered third mode, is consumed by whichever of the first two modes runs next.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class PridefulMirrageSkill extends Skill {
    /**
     * Mode indices used for costs, cooldowns and dispatch; getModes and nextMode assume they run
     * contiguously from 0 to 2.
     */
    public static final int MODE_STUBBORN_PRIDE = 0;
    public static final int MODE_STUBBORN_REFUSAL = 1;
    public static final int MODE_UNREACHABLE_MIRRAGE = 2;

    /**
     * The two *_UNTIL keys hold absolute game-time ticks; a missing key reads as 0, which means
     * inactive.
     */
    private static final String TAG_INVUL_UNTIL = "PridefulMirrageInvulnerableUntil";
    /**
     * Fraction of current health and spiritual health removed when invulnerability ends; a
     * negative value means a full restore instead.
     */
    private static final String TAG_POST_DAMAGE = "PridefulMirragePostDamagePercent";
    private static final String TAG_REFUSAL_UNTIL = "PridefulMirrageRefusalUntil";
    private static final String TAG_UNREACHABLE_UNLOCKED = "PridefulMirrageUnreachableUnlocked";
    /**
     * Set by a mastered Unreachable Mirrage and consumed by the next Stubborn Pride roll (forced
     * 20) or Stubborn Refusal flip (forced heads), whichever runs first.
     */
    private static final String TAG_GUARANTEED_NEXT = "PridefulMirrageGuaranteedNext";

    /**
     * Counts only rolls that came up 20 naturally, not forced ones; other code can read it through
     * getNaturalTwentyCount.
     */
    public static final String TAG_NATURAL_TWENTIES =
            "PridefulMirrageNaturalTwenties";

    /**
     * A fixed modifier id, so repeated casts replace the barrier modifier instead of stacking new
     * ones.
     */
    private static final ResourceLocation UNREACHABLE_BARRIER =
            ResourceLocation.fromNamespaceAndPath(
                    "jeremis_tensura",
                    "unreachable_mirrage_barrier"
            );
    public PridefulMirrageSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "jeremis_tensura",
                "textures/skill/unique/prideful_mirrage.png"
        );
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 250000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_STUBBORN_PRIDE -> 12000.0D;
            case MODE_STUBBORN_REFUSAL -> 15000.0D;
            case MODE_UNREACHABLE_MIRRAGE -> 20000.0D;
            default -> 0.0D;
        };
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(
            LivingEntity entity,
            ManasSkillInstance instance,
            int currentMode,
            boolean reverse
    ) {
        if (reverse) {
            // Wraps around: going back from 0 gives 2, and going forward from 2 gives 0.
            return currentMode <= 0 ? MODE_UNREACHABLE_MIRRAGE : currentMode - 1;
        }

        return currentMode >= MODE_UNREACHABLE_MIRRAGE ? MODE_STUBBORN_PRIDE : currentMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_STUBBORN_PRIDE -> "prideful_mirrage.stubborn_pride";
            case MODE_STUBBORN_REFUSAL -> "prideful_mirrage.stubborn_refusal";
            case MODE_UNREACHABLE_MIRRAGE -> "prideful_mirrage.unreachable_mirrage";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        if (tag == null) {
            return false;
        }

        long now = entity.level().getGameTime();

        // Ticking stays on while any invulnerability deadline is stored, even one already passed,
        // so onTick can still apply the deferred damage; refusal counts only while its deadline is
        // in the future.
        return tag.getLong(TAG_INVUL_UNTIL) > 0L
                || tag.getLong(TAG_REFUSAL_UNTIL) > now;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();

        long invulUntil = tag.getLong(TAG_INVUL_UNTIL);

        // The keys are removed before the damage so the deferred effect fires only once; e.g. a
        // roll of 18 at tick 1000 stores 1160 and 0.30, and at tick 1160 health drops to 70%.
        if (invulUntil > 0L && now >= invulUntil) {
            double percent = tag.getDouble(TAG_POST_DAMAGE);

            tag.remove(TAG_INVUL_UNTIL);
            tag.remove(TAG_POST_DAMAGE);

            applyPercentSelfDamage(entity, percent);
            instance.markDirty();
        }

        long refusalUntil = tag.getLong(TAG_REFUSAL_UNTIL);

        // Drops the refusal key once its deadline has passed; onTakenDamage already ignores a
        // passed deadline.
        if (refusalUntil > 0L && now >= refusalUntil) {
            tag.remove(TAG_REFUSAL_UNTIL);
            instance.markDirty();
        }
    }

    @Override
    public void onPressed(
            ManasSkillInstance instance,
            LivingEntity entity,
            int heldTicks,
            int mode
    ) {
        if (entity.level().isClientSide()) {
            return;
        }

        // Any mode other than 1 or 2 falls through to Stubborn Pride.
        if (mode == MODE_STUBBORN_REFUSAL) {
            useStubbornRefusal(instance, entity);
        } else if (mode == MODE_UNREACHABLE_MIRRAGE) {
            useUnreachableMirrage(instance, entity);
        } else {
            useStubbornPride(instance, entity);
        }
    }

    @Override
    public boolean onTakenDamage(
            ManasSkillInstance instance,
            LivingEntity entity,
            DamageSource source,
            Changeable<Float> amount
    ) {
        if (entity.level().isClientSide()) {
            return true;
        }

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        float incoming = amount.get();

        // Invulnerability is checked first, so a refusal window is not used up by hits taken while
        // invulnerable.
        if (tag.getLong(TAG_INVUL_UNTIL) > now) {
            amount.set(0.0F);
            return true;
        }

        // Refusal fires only on a hit at least equal to current health, e.g. 20 damage at 18
        // health; it is spent once, restores full health and spiritual health, and adds 60% of max
        // magicules.
        if (tag.getLong(TAG_REFUSAL_UNTIL) > now
                && incoming >= entity.getHealth()) {
            tag.remove(TAG_REFUSAL_UNTIL);

            restoreHealthAndSpiritualHealth(entity);
            recoverMagicules(entity, 0.60D);

            instance.markDirty();
            send(entity, "Stubborn Refusal refused death.", ChatFormatting.GOLD);

            amount.set(0.0F);
            return true;
        }

        // The result is true in every case; only the amount is changed.
        return true;
    }

    @Override
    public boolean onEffectAdded(
            ManasSkillInstance instance,
            LivingEntity entity,
            Entity source,
            Changeable<MobEffectInstance> effect
    ) {
        return true;
    }

    /* ===================== MODE I ===================== */

    private void useStubbornPride(ManasSkillInstance instance, LivingEntity entity) {
        // Returns silently while on cooldown, before any roll is made.
        if (instance.onCoolDown(MODE_STUBBORN_PRIDE)) {
            return;
        }

        int roll = rollD20(instance, entity);
        sendRoll(entity, "Dice Roll: " + roll);

        int invulSeconds;
        double postDamagePercent;
        int cooldownSeconds;

        // Outcome table: 1 gives no invulnerability and an immediate 50% loss; 2-10, 11-15, 16-17
        // and 18-19 give 5/5/7/8 s of invulnerability followed by a 50/40/50/30% loss; 20 gives 20
        // s and then a full restore (-1).
        if (roll == 1) {
            invulSeconds = 0;
            postDamagePercent = 0.50D;
            cooldownSeconds = 60;

            send(entity, "Your Mirrage Shatters. Roll: 1", ChatFormatting.DARK_RED);
        } else if (roll <= 10) {
            invulSeconds = 5;
            postDamagePercent = 0.50D;
            cooldownSeconds = 45;

            send(entity, "Stubborn Pride holds for 5s. Roll: " + roll, ChatFormatting.GRAY);
        } else if (roll <= 15) {
            invulSeconds = 5;
            postDamagePercent = 0.40D;
            cooldownSeconds = 40;

            send(entity, "Stubborn Pride holds for 5s. Roll: " + roll, ChatFormatting.GRAY);
        } else if (roll <= 17) {
            invulSeconds = 7;
            postDamagePercent = 0.50D;
            cooldownSeconds = 30;

            send(entity, "Stubborn Pride holds for 7s. Roll: " + roll, ChatFormatting.GRAY);
        } else if (roll <= 19) {
            invulSeconds = 8;
            postDamagePercent = 0.30D;
            cooldownSeconds = 30;

            send(entity, "Stubborn Pride holds for 8s. Roll: " + roll, ChatFormatting.GRAY);
        } else {
            invulSeconds = 20;
            postDamagePercent = -1.0D;
            cooldownSeconds = 5;

            // The second d20 runs on a forced 20 as well as a natural one.
            handleNaturalTwenty(instance, entity);

            send(entity, "Perfect Pride. Roll: 20", ChatFormatting.GOLD);
        }

        instance.addMasteryPoint(entity);
        instance.setCoolDown(cooldownSeconds, MODE_STUBBORN_PRIDE);

        // A 20 restores everything now and again when the 20 s window ends, because -1 makes the
        // deferred step call restoreAll.
        if (roll == 20) {
            restoreAll(entity);
        }

        // Only a roll of 1 has zero seconds, so its damage lands at once; every other roll defers
        // it through the tag.
        if (invulSeconds <= 0) {
            applyPercentSelfDamage(entity, postDamagePercent);
        } else {
            setInvulnerableThenDamage(instance, entity, invulSeconds, postDamagePercent);
        }
    }

    /* ===================== MODE II ===================== */

    private void useStubbornRefusal(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_STUBBORN_REFUSAL)) {
            return;
        }

        // fate is 0-99: 0-49 is heads (50%), 50-98 is tails (49%) and 99 is the middle (1%).
        int fate = entity.getRandom().nextInt(100);

        // The guaranteed flag forces heads; removing it does not mark the instance dirty here, but
        // the heads branch does.
        if (instance.getOrCreateTag().getBoolean(TAG_GUARANTEED_NEXT)) {
            fate = 0;
            instance.getOrCreateTag().remove(TAG_GUARANTEED_NEXT);
        }

        instance.addMasteryPoint(entity);
        instance.setCoolDown(60, MODE_STUBBORN_REFUSAL);

        if (fate < 50) {
            // 200 ticks is 10 s at 20 ticks per second; this overwrites any earlier deadline.
            instance.getOrCreateTag().putLong(TAG_REFUSAL_UNTIL, entity.level().getGameTime() + 200L);
            instance.markDirty();

            send(entity, "Stubborn Refusal: Heads. Fatal damage will be refused for 10s.", ChatFormatting.GOLD);
        } else if (fate < 99) {
            // Keeps half of current health (never below 1) and half of current magicules.
            reduceCurrentHpAndMagicules(entity, 0.50D);

            send(entity, "Stubborn Refusal: Tails. Health and magicules fall to 50%.", ChatFormatting.RED);
        } else {
            // The middle result puts all three modes, this one included, on a 60 s cooldown and
            // then turns the skill off.
            for (int i = 0; i < getModes(instance); i++) {
                instance.setCoolDown(60, i);
            }

            forceToggleOff(instance, entity);

            send(entity, "Stubborn Refusal: Middle. Your Mirrage collapses.", ChatFormatting.DARK_RED);
        }
    }

    /* ===================== MODE III ===================== */

    private void useUnreachableMirrage(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_UNREACHABLE_MIRRAGE)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // Usable once the double-20 flag is stored or the skill is mastered; mastery alone is
        // enough even without the flag.
        boolean unreachableUnlocked =
                tag.getBoolean(TAG_UNREACHABLE_UNLOCKED)
                        || instance.isMastered(entity);

        if (!unreachableUnlocked) {
            send(entity, "Unreachable Mirrage has not been reached yet.", ChatFormatting.RED);
            return;
        }

        // The barrier equals 130% of max health, e.g. 40 max health gives 52 points.
        applyMultilayerBarrier(entity, 1.30D, UNREACHABLE_BARRIER);

        // Every mastered cast sets the flag again; setting it twice before it is used has no extra
        // effect.
        if (instance.isMastered(entity)) {
            tag.putBoolean(TAG_GUARANTEED_NEXT, true);
        }

        instance.addMasteryPoint(entity);
        instance.setCoolDown(10, MODE_UNREACHABLE_MIRRAGE);
        instance.markDirty();
    }

    /* ===================== DICE ===================== */

    private int rollD20(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();

        // A forced 20 skips the natural-twenty counter.
        if (tag.getBoolean(TAG_GUARANTEED_NEXT)) {
            tag.remove(TAG_GUARANTEED_NEXT);
            instance.markDirty();

            return 20;
        }

        // nextInt(20) yields 0-19, so the roll is 1-20 with equal odds.
        int naturalRoll = 1 + entity.getRandom().nextInt(20);

        if (naturalRoll == 20) {
            tag.putInt(
                    TAG_NATURAL_TWENTIES,
                    tag.getInt(TAG_NATURAL_TWENTIES) + 1
            );

            instance.markDirty();
        }

        return naturalRoll;
    }

    public static int getNaturalTwentyCount(ManasSkillInstance instance) {
        // Returns 0 when there is no instance or no tag yet, without creating a tag.
        if (instance == null || instance.getTag() == null) {
            return 0;
        }

        return instance.getTag().getInt(TAG_NATURAL_TWENTIES);
    }

    private void handleNaturalTwenty(ManasSkillInstance instance, LivingEntity entity) {
        // A 1-in-20 second roll; on 20 the unlock flag is stored in the tag and stays there.
        int second = 1 + entity.getRandom().nextInt(20);

        if (second == 20) {
            instance.getOrCreateTag().putBoolean(TAG_UNREACHABLE_UNLOCKED, true);
            instance.markDirty();

            send(entity, "Double 20: Unreachable Mirrage has been reached.", ChatFormatting.LIGHT_PURPLE);
        }
    }

    /* ===================== EFFECTS ===================== */

    private static void setInvulnerableThenDamage(
            ManasSkillInstance instance,
            LivingEntity entity,
            int seconds,
            double damagePercent
    ) {
        CompoundTag tag = instance.getOrCreateTag();

        // Stores an absolute deadline of seconds * 20 ticks from now, e.g. 5 s at tick 300 gives
        // 400; a new cast overwrites both the deadline and the percent.
        tag.putLong(TAG_INVUL_UNTIL, entity.level().getGameTime() + seconds * 20L);
        tag.putDouble(TAG_POST_DAMAGE, damagePercent);

        instance.markDirty();
    }

    private static void applyPercentSelfDamage(LivingEntity entity, double percent) {
        // A negative percent marks a full restore rather than damage.
        if (percent < 0.0D) {
            restoreAll(entity);
            return;
        }

        // Health is scaled by (1 - percent) and floored at the larger of 1 and 1% of max health,
        // e.g. max 200, health 150 and percent 0.5 give 75, with a floor of 2; setting health
        // directly does not pass through onTakenDamage.
        float minHealth = Math.max(1.0F, entity.getMaxHealth() * 0.01F);
        entity.setHealth(Math.max(
                minHealth,
                entity.getHealth() * (float) (1.0D - percent)
        ));

        IExistence existence = TensuraStorages.getExistenceFrom(entity);

        // Spiritual health follows the same rule with its own max attribute.
        double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        double minSHP = Math.max(1.0D, maxSHP * 0.01D);

        existence.setSpiritualHealth(Math.max(
                minSHP,
                existence.getSpiritualHealth() * (1.0D - percent)
        ));

        existence.markDirty();
    }

    /**
     * remainingMultiplier is the fraction kept, not the fraction lost; health floors at 1 and
     * magicules at 0.
     */
    private static void reduceCurrentHpAndMagicules(LivingEntity entity, double remainingMultiplier) {
        entity.setHealth(Math.max(
                1.0F,
                entity.getHealth() * (float) remainingMultiplier
        ));

        IExistence existence = TensuraStorages.getExistenceFrom(entity);

        existence.setMagicule(Math.max(
                0.0D,
                existence.getMagicule() * remainingMultiplier
        ));

        existence.markDirty();
    }

    private static void recoverMagicules(LivingEntity entity, double maxPercent) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);

        // Adds a fraction of the max and caps the result at the max, e.g. max 10000, current 7000
        // and 0.60 give 13000, capped to 10000.
        double max = EnergyHelper.getMaxMagicule(entity);

        existence.setMagicule(Math.min(
                max,
                existence.getMagicule() + max * maxPercent
        ));

        existence.markDirty();
    }

    private static void restoreHealthAndSpiritualHealth(LivingEntity entity) {
        entity.setHealth(entity.getMaxHealth());

        IExistence existence = TensuraStorages.getExistenceFrom(entity);

        existence.setSpiritualHealth(
                entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)
        );

        existence.markDirty();
    }

    /**
     * Refills health, spiritual health, magicules and aura to their maximums.
     */
    private static void restoreAll(LivingEntity entity) {
        restoreHealthAndSpiritualHealth(entity);

        IExistence existence = TensuraStorages.getExistenceFrom(entity);

        existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
        existence.setAura(EnergyHelper.getMaxAura(entity));

        existence.markDirty();
    }

    private static void forceToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Calls setToggled reflectively when the instance has it, otherwise falls back to the toggle-off callback.
        try {
            instance.getClass().getMethod("setToggled", boolean.class).invoke(instance, false);
        } catch (Throwable ignored) {
            instance.onToggleOff(entity);
        }

        instance.markDirty();
    }

    private static void applyMultilayerBarrier(
            LivingEntity entity,
            double healthMultiplier,
            ResourceLocation modifierId
    ) {
        AttributeInstance barrierAttribute =
                entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);

        // Entities without the barrier attribute get nothing.
        if (barrierAttribute == null) {
            return;
        }

        // Never less than 1 point.
        double points = Math.max(1.0D, entity.getMaxHealth() * healthMultiplier);

        // Removing the old modifier and adding one under the same id keeps a single modifier,
        // refreshed to the current max health.
        if (barrierAttribute.getModifier(modifierId) != null) {
            barrierAttribute.removeModifier(modifierId);
        }

        barrierAttribute.addOrReplacePermanentModifier(
                new AttributeModifier(
                        modifierId,
                        points,
                        AttributeModifier.Operation.ADD_VALUE
                )
        );
    }

    /* ===================== MESSAGES ===================== */

    private static void send(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) {
            // true shows the message on the action bar rather than in chat.
            player.displayClientMessage(
                    Component.literal(message).withStyle(color),
                    true
            );
        }
    }

    private static void sendRoll(LivingEntity entity, String message) {
        if (entity instanceof ServerPlayer player) {
            Component component = Component.literal(message).withStyle(ChatFormatting.AQUA);

            player.displayClientMessage(component, true);
            // Roll results go to the action bar and also to chat, where they stay in the history.
            player.sendSystemMessage(component);
        }
    }
}
