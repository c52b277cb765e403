/*
 * Turns the holder electric through a toggleable extra skill with seven modes. While it is on, it
 * drains MP and Aura once per second, builds a 0–100 strain value, grants speed and attack-speed
 * modifiers, and runs the mode handlers dispatched from onPressed, onHeld and onRelease.
 * Per-holder state lives in the skill instance's tag: strain, the dodge flag, and deadlines stored
 * as absolute game times. Two static collections are shared by all holders: one holds users whose
 * skill damage is in flight, the other holds redstone blocks that Lightning Discharge powered,
 * which only revert when tickServer is driven each server tick. Compatibility, derived from the
 * holder's stats, scales strain gain and unlocks perfect-conductor behaviour.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ElectrificationSkill extends Skill {
    /**
     * Mode indices run contiguously from 0 to 6, so nextMode's wrap-around and the loop in
     * unlockModes reach every mode only while MODES equals their count.
     */
    public static final int MODE_LIGHTNING_STEP = 0;
    public static final int MODE_ELECTRIFIED_STRIKE = 1;
    public static final int MODE_LIGHTNING_DISCHARGE = 2;
    public static final int MODE_LIGHTNING_SPEAR = 3;
    public static final int MODE_THUNDERCLAP = 4;
    public static final int MODE_ELECTRICAL_DODGE = 5;
    public static final int MODE_MAXIMUM_ELECTRIFICATION = 6;
    private static final int MODES = 7;
    /**
     * Keys in the instance tag. The DISABLED_UNTIL, MAXIMUM_UNTIL, MAXIMUM_COOLDOWN and
     * DISCHARGE_RING values are absolute level game times, so a missing key reads as 0 and counts
     * as already expired.
     */
    private static final String TAG_STRAIN = "ElectrificationStrain";
    private static final String TAG_DODGE = "ElectrificationDodge";
    private static final String TAG_DISABLED_UNTIL = "ElectrificationDisabledUntil";
    private static final String TAG_MAXIMUM_UNTIL = "ElectrificationMaximumUntil";
    private static final String TAG_MAXIMUM_COOLDOWN = "ElectrificationMaximumCooldown";
    private static final String TAG_LAST_SECOND = "ElectrificationLastSecond";
    private static final String TAG_LAST_LIGHTNING = "ElectrificationLastLightning";
    private static final String TAG_DISCHARGE_RING = "ElectrificationDischargeRing";
    private static final String TAG_ACTIVATED = "ElectrificationActivated";
    /**
     * MP and Aura prices are paired and passed together to consume, which deducts neither when
     * either is short; several chat messages repeat these numbers as literal text.
     */
    private static final double ACQUISITION_COST = 250_000D;
    private static final double TOGGLE_MP = 25_000D;
    private static final double TOGGLE_AURA = 5_000D;
    private static final double ELECTRIFIED_STRIKE_MP = 15_000D;
    private static final double ELECTRIFIED_STRIKE_AURA = 5_000D;
    private static final double LIGHTNING_STEP_MP = 10_000D;
    private static final double LIGHTNING_STEP_AURA = 2_500D;
    private static final double DISCHARGE_MP = 30_000D;
    private static final double DISCHARGE_AURA = 10_000D;
    private static final double SPEAR_MP = 40_000D;
    private static final double SPEAR_AURA = 15_000D;
    private static final double THUNDERCLAP_MP = 100_000D;
    private static final double THUNDERCLAP_AURA = 40_000D;
    private static final double MAXIMUM_MP = 250_000D;
    private static final double MAXIMUM_AURA = 100_000D;
    /**
     * Fixed modifier ids let replaceModifier and removeModifier find the one modifier this skill
     * owns on each attribute.
     */
    private static final ResourceLocation SPEED = id("electrification_speed");
    private static final ResourceLocation ATTACK_SPEED = id("electrification_attack_speed");
    // Users currently dealing skill damage, so onDamageEntity does not add the electric bonus to it again.
    private static final Set<java.util.UUID> INTERNAL_DAMAGE = new HashSet<>();
    /**
     * Keyed by dimension plus packed block position; each value holds the block state before
     * powering and the game time at which tickServer restores it.
     */
    private static final Map<PoweredKey, PoweredState> POWERED = new HashMap<>();
    /**
     * ensureServer compares against this reference and empties both static collections when a
     * different server instance shows up, so no entries carry over from a previous server.
     */
    private static net.minecraft.server.MinecraftServer activeServer;

    /**
     * Declaration order matters: collectorCompatible compares ordinals, so only COMPATIBLE and
     * PERFECT rank at or above COMPATIBLE.
     */
    public enum Compatibility {
        INCOMPATIBLE("Incompatible"), UNSTABLE("Unstable"), COMPATIBLE("Compatible"), PERFECT("Perfect Conductor");
        public final String display;
        Compatibility(String display) { this.display = display; }
    }

    public ElectrificationSkill() { super(SkillType.EXTRA); }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura","textures/skill/extra/electrification.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return ACQUISITION_COST; }
    /**
     * Returns zero because every price is deducted by consume inside the handlers themselves,
     * which lets toggle, upkeep and each mode charge different MP and Aura amounts.
     */
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }
    @Override public int getMaxMastery() { return 1000; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public int getModes(ManasSkillInstance instance) { return MODES; }
    /**
     * The 60-tick hold cap sits above both charge thresholds checked in onRelease: 20 ticks for
     * Discharge and 40 for Thunderclap.
     */
    @Override public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 60; }
    @Override public List<Integer> getModeLearningList(ManasSkillInstance instance) { return List.of(MODE_LIGHTNING_STEP, MODE_ELECTRIFIED_STRIKE, MODE_LIGHTNING_DISCHARGE, MODE_LIGHTNING_SPEAR, MODE_THUNDERCLAP, MODE_ELECTRICAL_DODGE, MODE_MAXIMUM_ELECTRIFICATION); }
    /**
     * floorMod wraps in both directions: moving back from mode 0 gives 6, and moving forward from
     * 6 gives 0.
     */
    @Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverseDirection) { return Math.floorMod(currentMode + (reverseDirection ? -1 : 1), getModes(instance)); }
    /**
     * These ids double as tag keys in unlockModes, so renaming one changes where its learning
     * value is stored.
     */
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return switch (mode) { case MODE_LIGHTNING_STEP -> "electrification.lightning_step"; case MODE_ELECTRIFIED_STRIKE -> "electrification.electrified_strike"; case MODE_LIGHTNING_DISCHARGE -> "electrification.lightning_discharge"; case MODE_LIGHTNING_SPEAR -> "electrification.lightning_spear"; case MODE_THUNDERCLAP -> "electrification.thunderclap"; case MODE_ELECTRICAL_DODGE -> "electrification.electrical_dodge"; case MODE_MAXIMUM_ELECTRIFICATION -> "electrification.maximum_electrification"; default -> super.getModeId(instance, mode); }; }

    /**
     * Dodge defaults to enabled only when the key is absent, so relearning keeps an earlier
     * choice; unlockModes then prefills every mode's learning value.
     */
    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) { super.onLearnSkill(instance, entity); var tag = instance.getOrCreateTag(); if (!tag.contains(TAG_DODGE)) tag.putBoolean(TAG_DODGE, true); unlockModes(instance, entity); instance.markDirty(); }
    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) { removeModifiers(entity); super.onForgetSkill(instance, entity); }

    /**
     * The overload lockout is checked before the cost, so a locked-out toggle charges nothing;
     * either failure undoes the toggle with setToggled(false). Stamping LAST_SECOND pushes the
     * first upkeep charge 20 ticks into the future.
     */
    @Override public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        long now = entity.level().getGameTime(); var tag = instance.getOrCreateTag();
        // Example: turning off at tick 1000 stores 1200 through onToggleOff, so toggling on at
        // tick 1100 is refused here.
        if (now < tag.getLong(TAG_DISABLED_UNTIL)) { send(entity, "Electrification is recovering from overload.", ChatFormatting.RED); instance.setToggled(false); return; }
        if (!consume(entity, TOGGLE_MP, TOGGLE_AURA)) { send(entity, "Electrification requires 25,000 MP and 5,000 Aura.", ChatFormatting.RED); instance.setToggled(false); return; }
        tag.putBoolean(TAG_ACTIVATED, true); tag.putLong(TAG_LAST_SECOND, now); instance.markDirty(); applyModifiers(instance, entity);
        send(entity, "Electrification: ON • " + compatibility(instance, entity).display, ChatFormatting.AQUA);
    }

    @Override public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Any active Maximum is ended first so its backlash applies. The 200-tick lockout is
        // merged with max, so a longer lockout from an overload or from endMaximum is never
        // shortened.
        var tag = instance.getOrCreateTag(); boolean boosted = tag.getLong(TAG_MAXIMUM_UNTIL) > entity.level().getGameTime(); if (boosted) endMaximum(instance, entity, true);
        tag.putBoolean(TAG_ACTIVATED, false); tag.putLong(TAG_DISABLED_UNTIL, Math.max(tag.getLong(TAG_DISABLED_UNTIL), entity.level().getGameTime() + 200L)); instance.markDirty(); removeModifiers(entity);
    }

    @Override public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return; var tag = instance.getOrCreateTag(); long now = entity.level().getGameTime();
        // While untoggled, modifiers are stripped every tick and strain decays by 1 every 10
        // ticks, which is 2 per second, so a strain of 100 reaches 0 after 500 ticks.
        if (!instance.isToggled()) {
            removeModifiers(entity);
            if (now % 10L == 0L && strain(instance) > 0.0D) setStrain(instance, Math.max(0.0D, strain(instance) - 1.0D));
            return;
        }
        // When the instance is toggled but the activated flag is false, this only starts the
        // upkeep clock and marks it active, without charging the toggle price.
        if (!tag.getBoolean(TAG_ACTIVATED)) { tag.putBoolean(TAG_ACTIVATED, true); tag.putLong(TAG_LAST_SECOND, now); }
        boolean maximum = tag.getLong(TAG_MAXIMUM_UNTIL) > now;
        // A positive MAXIMUM_UNTIL that lies in the past means the 600-tick window has just run
        // out. endMaximum zeroes it and turns the skill off, so the rest of the tick is skipped.
        if (tag.getLong(TAG_MAXIMUM_UNTIL) > 0L && !maximum) { endMaximum(instance, entity, false); return; }
        applyModifiers(instance, entity); tickVisuals(instance, entity, maximum); tickDischargeRing(entity, tag, now);
        // Upkeep runs once per 20 ticks of game time, measured from the last stamp rather than
        // from tick parity.
        if (now - tag.getLong(TAG_LAST_SECOND) >= 20L) {
            tag.putLong(TAG_LAST_SECOND, now); double drainScale = instance.isMastered(entity) ? 0.7D : 1.0D; double multiplier = strainScale(instance, entity);
            // Worked example, unmastered, strain 60, wearing metal without lightning resistance:
            // drainScale is 1.0 × 1.25 × 1.1 = 1.375, so the drain is 3,437.5 MP and 687.5 Aura
            // per second.
            if (strain(instance) >= 50.0D) drainScale *= 1.25D;
            // The water and metal factors stack on strainScale: an unmastered UNSTABLE holder
            // starts at 2.0, becomes 2.4 in water and about 2.64 with metal, and gains that much
            // strain per second.
            if (entity.isInWater() && !instance.isMastered(entity)) multiplier *= 1.2D;
            if (wearsMetal(entity) && !hasLightningResistance(entity)) { drainScale *= 1.1D; multiplier *= 1.1D; }
            // Maximum ignores drainScale entirely and charges a flat 40,000 MP and 5,000 Aura per
            // second.
            double mpCost = maximum ? 40_000D : 2_500D * drainScale; double auraCost = maximum ? 5_000D : 500D * drainScale;
            // On failure, an active Maximum takes its backlash first; forceOff's 600-tick lockout
            // is then merged with max against the one endMaximum just set.
            if (!consume(entity, mpCost, auraCost)) { if (maximum) endMaximum(instance, entity, true); forceOff(instance, entity, 600L, "Electrification: OFF (out of MP/Aura)"); return; }
            // strainScale is 0 for a perfect conductor, so neither branch adds strain for one. For
            // everyone else, Maximum adds five times the normal per-second strain.
            if (maximum) addStrain(instance, entity, 5.0D * multiplier, false); else addStrain(instance, entity, 1.0D * multiplier, true);
            // Penalties are evaluated only after this second's strain has been added, so an
            // overload triggers within the same upkeep step.
            applyStrainPenalties(instance, entity);
            if (entity instanceof ServerPlayer player) player.displayClientMessage(Component.literal(String.format(Locale.ROOT, "Electrical Strain: %.0f/100 | %s%s", strain(instance), compatibility(instance, entity).display, maximum ? " | MAXIMUM" : "")).withStyle(maximum ? ChatFormatting.WHITE : ChatFormatting.AQUA), true);
        }
        if (maximum) {
            // Slow falling lasts 25 ticks and is refreshed every tick, so it never lapses during
            // Maximum.
            entity.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 25, 0, false, false, false));
            // Airborne vertical speed follows look pitch, scaled by 0.32 and floored at -0.05:
            // looking straight up rises at 0.32 per tick, and looking down only sinks slowly.
            if (!entity.onGround()) { var look = entity.getLookAngle(); var motion = entity.getDeltaMovement(); entity.setDeltaMovement(motion.x, Math.max(-0.05D, look.y * 0.32D), motion.z); }
            // The aura pulse hits entities within 4 blocks once per 20 ticks; see damageNearbyAura
            // for the resulting numbers.
            if (now % 20L == 0L) damageNearbyAura(instance, entity);
        } else if (instance.isMastered(entity) && entity.isInWater()) { var motion = entity.getDeltaMovement(); entity.setDeltaMovement(motion.x, Math.max(0.08D, motion.y), motion.z); }
        // The horizontal boost is applied every tick while an item is in use, so it compounds with
        // the existing velocity.
        if (!maximum && entity.isUsingItem()) { var motion = entity.getDeltaMovement(); entity.setDeltaMovement(motion.x * 1.08D, motion.y, motion.z * 1.08D); }
        // Inside a cobweb, horizontal motion is multiplied by 2.5 and vertical motion gets a small
        // upward floor.
        if (entity.level().getBlockState(entity.blockPosition()).is(Blocks.COBWEB)) { var motion = entity.getDeltaMovement(); entity.setDeltaMovement(motion.x * 2.5D, Math.max(motion.y, 0.02D), motion.z * 2.5D); }
    }

    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        // The dodge toggle is handled before the toggled check, so it can be switched while
        // Electrification is off.
        if (mode == MODE_ELECTRICAL_DODGE) { boolean value=!instance.getOrCreateTag().getBoolean(TAG_DODGE); instance.getOrCreateTag().putBoolean(TAG_DODGE,value); instance.markDirty(); send(entity,"Electrical Dodge: "+(value?"enabled":"disabled")+".",value?ChatFormatting.AQUA:ChatFormatting.GRAY); return; }
        if (!instance.isToggled()) { send(entity,"Activate Electrification first.",ChatFormatting.RED); return; }
        // Discharge and Thunderclap fall to the empty default because they fire from onRelease
        // after a charge. Electrical Dodge never reaches this switch.
        switch (mode) { case MODE_LIGHTNING_STEP -> lightningStep(instance, entity, 8.0D, false); case MODE_ELECTRIFIED_STRIKE -> electrifiedStrike(instance, entity); case MODE_LIGHTNING_SPEAR -> lightningSpear(instance, entity); case MODE_MAXIMUM_ELECTRIFICATION -> toggleMaximum(instance, entity); default -> { } }
    }

    /**
     * Spark bursts every 5 ticks while a charge mode is held: 16 particles for Thunderclap and 8
     * for Discharge. It returns true in every case.
     */
    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { if (!entity.level().isClientSide() && instance.isToggled() && heldTicks % 5 == 0 && (mode == MODE_LIGHTNING_DISCHARGE || mode == MODE_THUNDERCLAP)) chargeParticles(entity, mode == MODE_THUNDERCLAP ? 2.0D : 1.0D); return true; }
    /**
     * Thunderclap checks sneaking at the moment of release, not during the hold, and needs at
     * least 40 held ticks.
     */
    @Override public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) { if (entity.level().isClientSide() || !instance.isToggled()) return; if (mode == MODE_LIGHTNING_DISCHARGE) { if (heldTicks < 20) send(entity,"Lightning Discharge needs a one-second charge.",ChatFormatting.GRAY); else lightningDischarge(instance, entity); } else if (mode == MODE_THUNDERCLAP) { if (entity.isShiftKeyDown() && heldTicks >= 40) thunderclap(instance, entity); else send(entity,"Sneak-hold Thunderclap for two seconds.",ChatFormatting.GRAY); } }

    @Override public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Electric damage is recognised by substrings of the damage source's message id, so any id
        // containing lightning, electric or thunder counts.
        if (entity.level().isClientSide() || !FeatureConfig.skillEnabled(ModSkills.ELECTRIFICATION.get())) return true; String id=source.getMsgId().toLowerCase(Locale.ROOT); boolean electric=id.contains("lightning")||id.contains("electric")||id.contains("thunder");
        if (electric) {
            // The Aura refund is computed from the amount before any reduction: 2% when mastered,
            // otherwise 0.5%, at least 1 and capped at max Aura. Example: 100 unmastered damage
            // restores max(1, 0.5) = 1 Aura.
            instance.getOrCreateTag().putLong(TAG_LAST_LIGHTNING, entity.level().getGameTime()); var existence=TensuraStorages.getExistenceFrom(entity); double restore=instance.isMastered(entity)?amount.get()*0.02D:amount.get()*0.005D; existence.setAura(Math.min(EnergyHelper.getMaxAura(entity), existence.getAura()+Math.max(1.0D,restore))); existence.markDirty();
            // Lightning-bolt ids also extinguish the holder; a mastered holder takes no damage
            // from them and returns before the halving below.
            if (id.contains("lightningbolt") || id.contains("lightning_bolt")) { entity.clearFire(); if (instance.isMastered(entity)) { amount.set(0.0F); return false; } }
            // Remaining electric damage is scaled to 50% when mastered or 75% otherwise; an
            // unmastered bolt hit of 20 becomes 15.
            amount.set(amount.get() * (instance.isMastered(entity) ? 0.5F : 0.75F));
        }
        // Fall damage is only reduced while toggled: cancelled when mastered, halved otherwise.
        if (instance.isToggled() && id.equals("fall")) { if(instance.isMastered(entity)) {amount.set(0.0F); return false;} amount.set(amount.get()*0.5F); }
        // The dodge roll happens after the electric and fall reductions, and a successful dodge
        // zeroes whatever amount is left.
        if (instance.isToggled() && canDodge(instance, entity, source) && tryDodge(instance, entity)) { amount.set(0.0F); return false; }
        return true;
    }

    @Override public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // INTERNAL_DAMAGE filters out the hits this skill deals through dealElectrical, so those
        // do not receive the bonus a second time.
        if (user.level().isClientSide() || !FeatureConfig.skillEnabled(ModSkills.ELECTRIFICATION.get()) || !instance.isToggled() || INTERNAL_DAMAGE.contains(user.getUUID())) return true;
        // Both the causing and the direct entity must be the user, which excludes projectiles and
        // other indirect hits.
        if (source.getEntity()!=user || source.getDirectEntity()!=user) return true;
        if (!canElectrifyTarget(user, target)) return true;
        // Lightning is min(250, 10 + Aura × 0.05). Example: 2,000 Aura gives 110, and a
        // metal-wearing target raises it to 132. A mastered user (×1.5) hitting for 20 deals 30 +
        // 132 = 162. In Maximum the multiplier is 3 and the total is further ×1.5. Spiritual
        // damage is 10% of lightning, and the chain uses half of lightning.
        var existence=TensuraStorages.getExistenceFrom(user); double lightning=Math.min(250.0D, 10.0D+existence.getAura()*0.05D); double multiplier=instance.getOrCreateTag().getLong(TAG_MAXIMUM_UNTIL)>user.level().getGameTime()?3.0D:instance.isMastered(user)?1.5D:1.3D; if (wearsMetal(target)) lightning*=1.2D; if (hasLightningNullification(target)) lightning=0.0D; else if (hasLightningResistance(target)) lightning*=0.5D; if (wearsMetal(user)&&hasLightningResistance(user)) lightning*=1.05D; double total=amount.get()*multiplier+lightning; if (isMaximum(instance,user)) total*=1.5D; amount.set((float)Math.max(0.0D,total)); damageSpiritual(target, lightning*0.1D); addStrain(instance,user,5.0D*strainScale(instance,user),true); applyParalysis(target,20,0); damageArmor(target,wearsMetal(target)?2:1); if(isMaximum(instance,user)) chainLightning(instance,user,target,lightning*0.5D); if(user instanceof ServerPlayer)instance.addMasteryPoint(user); return true;
    }

    @Override public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @org.jetbrains.annotations.Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // Only paralysis is changed: its duration is scaled to 50% when mastered or 75% otherwise,
        // with at least 1 tick, so 60 ticks become 30 or 45; amplifier and visibility flags are
        // kept.
        if(!FeatureConfig.skillEnabled(ModSkills.ELECTRIFICATION.get()))return true; MobEffectInstance current=effect.get(); if(current==null||!current.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS)))return true; double multiplier=instance.isMastered(entity)?0.5D:0.75D; effect.set(new MobEffectInstance(current.getEffect(), Math.max(1,(int)Math.round(current.getDuration()*multiplier)), current.getAmplifier(), current.isAmbient(), current.isVisible(), current.showIcon())); return true;
    }

    private static void lightningStep(ManasSkillInstance instance, LivingEntity user, double range, boolean thunderclap) {
        // Shared by Lightning Step and Thunderclap. Maximum skips the cooldown check. A backward
        // movement input reverses only a normal step. The path is capped 0.75 blocks before a
        // wall, and a sneaking step stops 0.35 blocks short of the first crossed target (at least
        // 0.5). safeDestination then backs off until the hitbox fits, and the user is teleported
        // with motion zeroed. Step damage is min(300, 20 + max EP × 0.000005): 10,000,000 EP gives
        // 70.
        int mode=thunderclap?MODE_THUNDERCLAP:MODE_LIGHTNING_STEP; if(!isMaximum(instance,user)&&instance.onCoolDown(mode)) return; double mp=thunderclap?THUNDERCLAP_MP:LIGHTNING_STEP_MP, aura=thunderclap?THUNDERCLAP_AURA:LIGHTNING_STEP_AURA; if(!consume(user,mp,aura)){send(user,"Not enough MP or Aura.",ChatFormatting.RED);return;} Vec3 look=user.getLookAngle().normalize(); if(!thunderclap&&user.zza<-0.1F)look=look.scale(-1.0D); List<LivingEntity> crossed=targetsOnLine(user,look,range,thunderclap?1.5D:1.0D,thunderclap?1:Integer.MAX_VALUE); double allowed=wallLimitedDistance(user,look,range); if(!thunderclap&&user.isShiftKeyDown()&&!crossed.isEmpty())allowed=Math.min(allowed,Math.max(0.5D,user.distanceTo(crossed.get(0))-0.35D)); Vec3 destination=safeDestination(user,look,allowed); streak(user,user.position(),destination,thunderclap); user.teleportTo(destination.x,destination.y,destination.z); user.setDeltaMovement(Vec3.ZERO); if(thunderclap){ if(!crossed.isEmpty()){LivingEntity target=crossed.get(0); dealElectrical(instance,user,target,450.0D,100.0D,true,true); target.knockback(2.0D,user.getX()-target.getX(),user.getZ()-target.getZ()); applyParalysis(target,60,2); target.stopUsingItem();} scorchLine(user,look,allowed); addStrain(instance,user,35.0D*strainScale(instance,user),false); instance.setCoolDown(60,MODE_THUNDERCLAP);} else { double damage=Math.min(300.0D,20.0D+EnergyHelper.getMaxEP(user)*0.000005D); for(LivingEntity target:crossed){dealElectrical(instance,user,target,damage,0.0D,false,false); applyParalysis(target,20,0);} addStrain(instance,user,10.0D*strainScale(instance,user),true); if(!isMaximum(instance,user))instance.setCoolDown(instance.isMastered(user)?2:4,MODE_LIGHTNING_STEP);} if(user instanceof ServerPlayer)instance.addMasteryPoint(user);
    }

    /**
     * Requires sneaking and a target within 5 blocks at width 1.1. The bonus is 10% of the
     * target's spiritual health, capped at 250 for players, withers and dragons. Example: attack
     * 10 and spiritual health 1,000 give 125 + 10 + 100 = 235, doubled to 470 against metal armour
     * or mechanical targets. The spiritual part is also capped at 250.
     */
    private static void electrifiedStrike(ManasSkillInstance instance, LivingEntity user) { if(!user.isShiftKeyDown()){send(user,"Sneak-press while targeting an entity.",ChatFormatting.GRAY);return;} if(instance.onCoolDown(MODE_ELECTRIFIED_STRIKE))return; LivingEntity target=firstTarget(user,5.0D,1.1D); if(target==null){send(user,"No target within melee reach.",ChatFormatting.RED);return;} if(!consume(user,ELECTRIFIED_STRIKE_MP,ELECTRIFIED_STRIKE_AURA)){send(user,"Electrified Strike needs 15,000 MP and 5,000 Aura.",ChatFormatting.RED);return;} double spiritualBonus=TensuraStorages.getExistenceFrom(target).getSpiritualHealth()*0.1D; if(target instanceof Player||target instanceof net.minecraft.world.entity.boss.wither.WitherBoss||target instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon) spiritualBonus=Math.min(250.0D,spiritualBonus); double damage=125.0D+user.getAttributeValue(Attributes.ATTACK_DAMAGE)+spiritualBonus; if(wearsMetal(target)||mechanical(target))damage*=2.0D; dealElectrical(instance,user,target,damage,Math.min(250.0D,spiritualBonus),true,false); target.stopUsingItem(); applyParalysis(target,40,1); damageArmor(target,wearsMetal(target)?8:4); addStrain(instance,user,15.0D*strainScale(instance,user),true); instance.setCoolDown(6,MODE_ELECTRIFIED_STRIKE); if(user instanceof ServerPlayer)instance.addMasteryPoint(user); }

    /**
     * Damage grows with strain read before the release: at strain 50 it is 60 × 1.5 = 90. Every
     * live projectile within 8 blocks is discarded. Strain gains 20 × scale and then loses 20, so
     * at scale 1 and strain 50 it returns to 50, while at scale 2 and strain 90 it caps at 100 and
     * then drops to 80.
     */
    private static void lightningDischarge(ManasSkillInstance instance, LivingEntity user) { if(instance.onCoolDown(MODE_LIGHTNING_DISCHARGE))return; if(!consume(user,DISCHARGE_MP,DISCHARGE_AURA)){send(user,"Lightning Discharge needs 30,000 MP and 10,000 Aura.",ChatFormatting.RED);return;} double strain=strain(instance), damage=60.0D*(1.0D+strain*0.01D); for(LivingEntity target:nearby(user,8.0D)){dealElectrical(instance,user,target,damage,30.0D,false,false); applyParalysis(target,60,0); target.stopUsingItem(); target.knockback(1.6D,user.getX()-target.getX(),user.getZ()-target.getZ());} for(var projectile:user.level().getEntitiesOfClass(net.minecraft.world.entity.projectile.Projectile.class,user.getBoundingBox().inflate(8.0D),projectile->projectile.isAlive()))projectile.discard(); powerNearbyRedstone(user); instance.getOrCreateTag().putLong(TAG_DISCHARGE_RING,user.level().getGameTime()+60L); addStrain(instance,user,20.0D*strainScale(instance,user),true); setStrain(instance,Math.max(0.0D,strain(instance)-20.0D)); instance.setCoolDown(15,MODE_LIGHTNING_DISCHARGE); if(user instanceof ServerPlayer)instance.addMasteryPoint(user); thunder(user,1.2F); }

    /**
     * Needs mastery and a first target more than 5 blocks away among up to 5 targets along 30
     * blocks. The target check runs before consume, so a miss costs nothing. Each further target
     * takes 90% of the previous one's damage: the third takes 250 × 0.81 = 202.5 health damage
     * (doubled in water, rain or bubbles) and 405 spiritual.
     */
    private static void lightningSpear(ManasSkillInstance instance, LivingEntity user) { if(!instance.isMastered(user)){send(user,"Lightning Spear unlocks when Electrification is mastered.",ChatFormatting.RED);return;} if(instance.onCoolDown(MODE_LIGHTNING_SPEAR))return; List<LivingEntity> targets=targetsOnLine(user,user.getLookAngle().normalize(),30.0D,1.2D,5); if(targets.isEmpty()||user.distanceTo(targets.get(0))<=5.0D){send(user,"Aim at a target beyond melee range.",ChatFormatting.GRAY);return;} if(!consume(user,SPEAR_MP,SPEAR_AURA)){send(user,"Lightning Spear needs 40,000 MP and 15,000 Aura.",ChatFormatting.RED);return;} double scale=1.0D; for(LivingEntity target:targets){double damage=250.0D*scale*(target.isInWaterRainOrBubble()?2.0D:1.0D); dealElectrical(instance,user,target,damage,500.0D*scale,true,false); applyParalysis(target,40,0); scale*=0.9D;} streak(user,user.getEyePosition(),user.getEyePosition().add(user.getLookAngle().scale(30.0D)),false); addStrain(instance,user,15.0D*strainScale(instance,user),true); instance.setCoolDown(12,MODE_LIGHTNING_SPEAR); if(user instanceof ServerPlayer)instance.addMasteryPoint(user); }

    /**
     * Thunderclap is a 25-block lightningStep in thunderclap mode, gated on mastery here and on
     * the cooldown there.
     */
    private static void thunderclap(ManasSkillInstance instance, LivingEntity user) { if(!instance.isMastered(user)){send(user,"Thunderclap requires maximum mastery.",ChatFormatting.RED);return;} lightningStep(instance,user,25.0D,true); }

    /**
     * A press during Maximum ends it without needing to sneak; starting it requires sneaking, an
     * expired recovery deadline and the price. The window lasts 600 ticks, and the next start is
     * possible 6,000 ticks after this one.
     */
    private static void toggleMaximum(ManasSkillInstance instance, LivingEntity user) { var tag=instance.getOrCreateTag(); long now=user.level().getGameTime(); if(!instance.isMastered(user)){send(user,"Maximum Electrification requires mastery.",ChatFormatting.RED);return;} if(isMaximum(instance,user)){endMaximum(instance,user,true);return;} if(!user.isShiftKeyDown()){send(user,"Sneak-press to release Maximum Electrification.",ChatFormatting.GRAY);return;} if(now<tag.getLong(TAG_MAXIMUM_COOLDOWN)){send(user,"Maximum Electrification is still recovering.",ChatFormatting.RED);return;} if(!consume(user,MAXIMUM_MP,MAXIMUM_AURA)){send(user,"Maximum Electrification needs 250,000 MP and 100,000 Aura.",ChatFormatting.RED);return;} tag.putLong(TAG_MAXIMUM_UNTIL,now+600L); tag.putLong(TAG_MAXIMUM_COOLDOWN,now+6_000L); instance.markDirty(); applyModifiers(instance,user); thunder(user,2.0F); send(user,"MAXIMUM ELECTRIFICATION",ChatFormatting.WHITE); }

    /**
     * Does nothing when MAXIMUM_UNTIL is already 0, so a repeated call cannot apply the backlash
     * twice. The backlash raises strain to at least 75, costs 20% of max spiritual health, applies
     * Weakness III for 400 ticks and Slowness II for 200, and sets a 600-tick lockout merged with
     * max.
     */
    private static void endMaximum(ManasSkillInstance instance, LivingEntity entity, boolean manual) { var tag=instance.getOrCreateTag(); if(tag.getLong(TAG_MAXIMUM_UNTIL)<=0L)return; tag.putLong(TAG_MAXIMUM_UNTIL,0L); setStrain(instance,Math.max(75.0D,strain(instance))); damageSpiritual(entity,entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)*0.2D); entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,400,2,false,true,true)); entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,200,1,false,true,true)); tag.putLong(TAG_DISABLED_UNTIL,Math.max(tag.getLong(TAG_DISABLED_UNTIL),entity.level().getGameTime()+600L)); tag.putBoolean(TAG_ACTIVATED,false); instance.setToggled(false); instance.markDirty(); removeModifiers(entity); send(entity,manual?"Maximum Electrification released.":"Maximum Electrification reached its limit.",ChatFormatting.RED); }

    /**
     * Called once per upkeep second. The darkness and health bands apply only when gameTime/20 is
     * even. From 50 to under 75 strain the holder gets darkness; at 75 or more they take 1% of max
     * health (at least 1) as magic damage plus weakness; at 90 or more there is a 1-in-5 roll for
     * paralysis and 1% spiritual damage; at 100 a non-perfect holder overloads.
     */
    private static void applyStrainPenalties(ManasSkillInstance instance, LivingEntity entity) { double strain=strain(instance); if(strain>=50.0D&&strain<75.0D&&entity.level().getGameTime()/20L%2L==0L)entity.addEffect(new MobEffectInstance(MobEffects.DARKNESS,8,0,false,false,false)); if(strain>=75.0D&&entity.level().getGameTime()/20L%2L==0L){entity.hurt(entity.damageSources().magic(),Math.max(1.0F,entity.getMaxHealth()*0.01F)); entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,45,0,false,false,false));} if(strain>=90.0D&&entity.getRandom().nextInt(5)==0){applyParalysis(entity,20,0); damageSpiritual(entity,entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)*0.01D);} if(strain>=100.0D&&compatibility(instance,entity)!=Compatibility.PERFECT)overload(instance,entity); }

    /**
     * Pins strain at 100, costs 15% of max spiritual health, applies paralysis II for 60 ticks and
     * locks the skill for 400 ticks.
     */
    private static void overload(ManasSkillInstance instance, LivingEntity entity) { setStrain(instance,100.0D); damageSpiritual(entity,entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)*0.15D); applyParalysis(entity,60,1); forceOff(instance,entity,400L,"Electrical overload forced Electrification to shut down."); }

    /**
     * Clears MAXIMUM_UNTIL without any backlash, so a caller that wants the Maximum penalties must
     * call endMaximum first, as the upkeep failure path does.
     */
    private static void forceOff(ManasSkillInstance instance, LivingEntity entity, long disabledTicks, String message) { var tag=instance.getOrCreateTag(); tag.putLong(TAG_MAXIMUM_UNTIL,0L); tag.putLong(TAG_DISABLED_UNTIL,Math.max(tag.getLong(TAG_DISABLED_UNTIL),entity.level().getGameTime()+disabledTicks)); tag.putBoolean(TAG_ACTIVATED,false); instance.setToggled(false); instance.markDirty(); removeModifiers(entity); send(entity,message,ChatFormatting.RED); }

    /**
     * Needs the dodge flag and a source entity. Excluded message-id substrings, paralysis,
     * slowness, or an attacker with more than three times the holder's max EP all block the roll.
     * The chance is 35% in Maximum, 20% when mastered and 15% otherwise; the slowness from
     * endMaximum therefore disables dodging for 200 ticks.
     */
    private static boolean canDodge(ManasSkillInstance instance,LivingEntity entity,DamageSource source){ if(!instance.getOrCreateTag().getBoolean(TAG_DODGE)||source.getEntity()==null)return false; String id=source.getMsgId().toLowerCase(Locale.ROOT); if(id.contains("explosion")||id.contains("outofworld")||id.contains("generic_kill")||id.contains("starve")||id.contains("wither")||id.contains("spiritual")||id.contains("soul")||id.contains("domain")||id.contains("guaranteed")||id.contains("admin"))return false; if(entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS))||entity.hasEffect(MobEffects.MOVEMENT_SLOWDOWN))return false; if(source.getEntity() instanceof LivingEntity attacker&&EnergyHelper.getMaxEP(attacker)>EnergyHelper.getMaxEP(entity)*3.0D)return false; double chance=isMaximum(instance,entity)?0.35D:instance.isMastered(entity)?0.20D:0.15D; return entity.getRandom().nextDouble()<chance; }

    /**
     * Costs 5,000 magicule and no Aura. The side vector is perpendicular to the look direction in
     * the horizontal plane, with its sign picked at random. If the safe destination lies within
     * 0.5 blocks (0.25 squared), it fails before charging.
     */
    private static boolean tryDodge(ManasSkillInstance instance,LivingEntity entity){ var existence=TensuraStorages.getExistenceFrom(entity); if(existence.getMagicule()<5_000.0D)return false; Vec3 side=new Vec3(-entity.getLookAngle().z,0.0D,entity.getLookAngle().x).normalize().scale(entity.getRandom().nextBoolean()?3.0D:-3.0D); Vec3 destination=safeDestination(entity,side.normalize(),3.0D); if(destination.distanceToSqr(entity.position())<0.25D)return false; existence.setMagicule(existence.getMagicule()-5_000.0D); existence.markDirty(); Vec3 origin=entity.position(); entity.teleportTo(destination.x,destination.y,destination.z); streak(entity,origin,destination,false); addStrain(instance,entity,5.0D*strainScale(instance,entity),true); send(entity,"Electrical Dodge",ChatFormatting.AQUA); return true; }

    /**
     * Runs every 20 ticks during Maximum. With Maximum's 1.5 multiplier and the 1.1
     * armour-ignoring factor, each target takes 16.5 health damage and 7.5 spiritual damage before
     * metal or resistance adjustments.
     */
    private static void damageNearbyAura(ManasSkillInstance instance,LivingEntity user){for(LivingEntity target:nearby(user,4.0D))dealElectrical(instance,user,target,10.0D,5.0D,true,false);}    
    /**
     * Picks up to 4 more targets within 8 blocks of the first, ordered by distance to it. Each arc
     * is drawn from the previous target, and every link deals the same damage.
     */
    private static void chainLightning(ManasSkillInstance instance,LivingEntity user,LivingEntity first,double damage){List<LivingEntity>others=new ArrayList<>(user.level().getEntitiesOfClass(LivingEntity.class,first.getBoundingBox().inflate(8.0D),e->e!=user&&e!=first&&e.isAlive()&&canElectrifyTarget(user,e)));others.sort(Comparator.comparingDouble(first::distanceToSqr));LivingEntity previous=first;for(int index=0;index<Math.min(4,others.size());index++){LivingEntity target=others.get(index);streak(user,previous.getEyePosition(),target.getEyePosition(),false);dealElectrical(instance,user,target,damage,0.0D,true,false);previous=target;}}
    /**
     * Metal raises the multiplier ×1.2 and Maximum ×1.5. Outside Maximum, nullification cancels
     * the hit and resistance halves it; in Maximum only nullification halves it. ignoreArmor is
     * expressed as an extra ×1.1. invulnerableTime is reset so back-to-back hits land. The finally
     * block removes the user from INTERNAL_DAMAGE even if hurt throws. Spiritual damage is skipped
     * when the training manager's intercept returns true. Example: Maximum against metal, 100 with
     * ignoreArmor gives 100 × 1.5 × 1.2 × 1.1 = 198.
     */
    private static void dealElectrical(ManasSkillInstance instance,LivingEntity user,LivingEntity target,double healthDamage,double spiritualDamage,boolean ignoreArmor,boolean barrierRupture){if(target==null||target==user||!target.isAlive())return;if(!canElectrifyTarget(user,target))return;double multiplier=isMaximum(instance,user)?1.5D:1.0D;if(wearsMetal(target))multiplier*=1.2D;if(hasLightningNullification(target)&&!isMaximum(instance,user))return;if(hasLightningResistance(target)&&!isMaximum(instance,user))multiplier*=0.5D;else if(hasLightningNullification(target))multiplier*=0.5D;float finalDamage=(float)Math.max(0.0D,healthDamage*multiplier*(ignoreArmor?1.1D:1.0D));INTERNAL_DAMAGE.add(user.getUUID());try{target.invulnerableTime=0;target.hurt(user.damageSources().mobAttack(user),finalDamage);}finally{INTERNAL_DAMAGE.remove(user.getUUID());}double finalMentalDamage=spiritualDamage*multiplier;if(!ElectrificationTrainingManager.interceptTrainingSpiritualDamage(user,target,finalMentalDamage))damageSpiritual(target,finalMentalDamage);if(barrierRupture){target.removeEffect(MobEffects.ABSORPTION);damageArmor(target,12);}}
    /**
     * Non-positive amounts are ignored and spiritual health is floored at 0.
     */
    private static void damageSpiritual(LivingEntity target,double amount){if(amount<=0.0D)return;var existence=TensuraStorages.getExistenceFrom(target);existence.setSpiritualHealth(Math.max(0.0D,existence.getSpiritualHealth()-amount));existence.markDirty();}
    /**
     * All-or-nothing: the 0.001 tolerance lets an exact balance pass despite floating-point
     * rounding, and each deduction is floored at 0.
     */
    private static boolean consume(LivingEntity entity,double mp,double aura){var existence=TensuraStorages.getExistenceFrom(entity);if(existence.getMagicule()+1.0E-3D<mp||existence.getAura()+1.0E-3D<aura)return false;existence.setMagicule(Math.max(0.0D,existence.getMagicule()-mp));existence.setAura(Math.max(0.0D,existence.getAura()-aura));existence.markDirty();return true;}

    /**
     * A mastered holder with more than 2,500,000 max EP is PERFECT outright; a null instance can
     * never be. Otherwise the score adds max health × 350, max spiritual health × 18 and max Aura
     * × 0.12, then applies the resistance and small-race factors. Example: 100,000 EP, 20 health,
     * 100 spiritual and 50,000 Aura give 114,800, or 172,200 for a small race, which is still
     * INCOMPATIBLE (below 250,000; UNSTABLE lies below 1,000,000).
     */
    public static Compatibility compatibility(ManasSkillInstance instance, LivingEntity entity) { double effectiveEp=EnergyHelper.getMaxEP(entity); if(instance!=null&&instance.isMastered(entity)&&effectiveEp>2_500_000.0D)return Compatibility.PERFECT; effectiveEp+=entity.getMaxHealth()*350.0D; effectiveEp+=entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)*18.0D; effectiveEp+=EnergyHelper.getMaxAura(entity)*0.12D; if(hasLightningResistance(entity))effectiveEp*=1.15D; if(hasPhysicalResistance(entity))effectiveEp*=1.08D; if(isSmallRace(entity))effectiveEp*=1.5D; if(effectiveEp<250_000.0D)return Compatibility.INCOMPATIBLE; if(effectiveEp<1_000_000.0D)return Compatibility.UNSTABLE; return Compatibility.COMPATIBLE; }
    /**
     * Passes a null instance, so the result is decided by the stat score alone and must reach
     * COMPATIBLE.
     */
    public static boolean collectorCompatible(LivingEntity entity) { return compatibility(null, entity).ordinal() >= Compatibility.COMPATIBLE.ordinal(); }
    /**
     * Counts a hitbox under 1 block tall, certain race-id substrings, or slow falling combined
     * with a scale below 0.75; any runtime exception is treated as not small.
     */
    private static boolean isSmallRace(LivingEntity entity){if(entity.getBbHeight()<1.0F)return true;try{String race=RaceAPI.getRaceFrom(entity).getRace().map(form->form.getRaceId().toString()).orElse("").toLowerCase(Locale.ROOT);return race.contains("tiny")||race.contains("small")||race.contains("dwarf")||race.contains("fairy")||(entity.hasEffect(MobEffects.SLOW_FALLING)&&entity.getScale()<0.75F);}catch(RuntimeException ignored){return false;}}
    private static boolean hasPhysicalResistance(LivingEntity entity){return hasSkillMatching(entity,"physical","resistance")||hasSkillMatching(entity,"physical","nullification");}
    /**
     * Having mastered Electrification also counts as lightning resistance, and so does any
     * nullification; lookup exceptions count as no resistance.
     */
    private static boolean hasLightningResistance(LivingEntity entity){boolean electricResistance=false;try{electricResistance=io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.ELECTRIFICATION.get()).filter(instance->instance.isMastered(entity)).isPresent();}catch(RuntimeException ignored){}return electricResistance||hasSkillMatching(entity,"electric","resistance")||hasSkillMatching(entity,"lightning","resistance")||hasLightningNullification(entity);}
    private static boolean hasLightningNullification(LivingEntity entity){return hasSkillMatching(entity,"electric","nullification")||hasSkillMatching(entity,"lightning","nullification");}
    /**
     * Matches when a learned skill's lowercased id contains both keywords anywhere, for example
     * one containing both "paralysis" and "resistance".
     */
    private static boolean hasSkillMatching(LivingEntity entity,String primaryKeyword,String secondaryKeyword){try{for(var instance:io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).getLearnedSkills()){String id=instance.getSkillId()==null?"":instance.getSkillId().toString().toLowerCase(Locale.ROOT);if(id.contains(primaryKeyword)&&id.contains(secondaryKeyword))return true;}}catch(RuntimeException ignored){}return false;}
    /**
     * Example: a mastered UNSTABLE holder gets 0.6 × 2 = 1.2 strain per nominal point, while a
     * perfect conductor gets 0 whether mastered or not.
     */
    private static double strainScale(ManasSkillInstance instance, LivingEntity entity) { double base=instance.isMastered(entity)?0.6D:1.0D; return switch(compatibility(instance, entity)) { case INCOMPATIBLE -> base*3.0D; case UNSTABLE -> base*2.0D; case COMPATIBLE -> base; case PERFECT -> 0.0D; }; }
    /**
     * Every positive gain also costs an INCOMPATIBLE holder 2% of max health (at least 1) as magic
     * damage. The naturalCap flag limits a perfect conductor to 99 instead of 100.
     */
    private static void addStrain(ManasSkillInstance instance,LivingEntity entity,double amount,boolean naturalCap){if(amount<=0.0D)return;double maximum=naturalCap&&compatibility(instance,entity)==Compatibility.PERFECT?99.0D:100.0D;setStrain(instance,Math.min(maximum,strain(instance)+amount));if(compatibility(instance,entity)==Compatibility.INCOMPATIBLE)entity.hurt(entity.damageSources().magic(),Math.max(1.0F,entity.getMaxHealth()*0.02F));}
    /**
     * A null instance or a missing key both read as 0 strain.
     */
    public static double strain(ManasSkillInstance instance){return instance==null?0.0D:instance.getOrCreateTag().getDouble(TAG_STRAIN);}    
    /**
     * Every write is clamped to the 0–100 range and marks the instance dirty.
     */
    private static void setStrain(ManasSkillInstance instance,double value){instance.getOrCreateTag().putDouble(TAG_STRAIN,Math.max(0.0D,Math.min(100.0D,value)));instance.markDirty();}
    private static boolean isMaximum(ManasSkillInstance instance,LivingEntity entity){return instance!=null&&instance.getOrCreateTag().getLong(TAG_MAXIMUM_UNTIL)>entity.level().getGameTime();}
    /**
     * Uses ADD_MULTIPLIED_TOTAL modifiers: speed +40%, +60% when mastered or +150% in Maximum, and
     * attack speed +25%, +40% or +75%. Jump boost (amplifier 0, 1 or 3) lasts 25 ticks and is
     * renewed every toggled tick.
     */
    private static void applyModifiers(ManasSkillInstance instance,LivingEntity entity){double speed=isMaximum(instance,entity)?1.5D:instance.isMastered(entity)?0.6D:0.4D;double attack=isMaximum(instance,entity)?0.75D:instance.isMastered(entity)?0.4D:0.25D;replaceModifier(entity.getAttribute(Attributes.MOVEMENT_SPEED),SPEED,speed);replaceModifier(entity.getAttribute(Attributes.ATTACK_SPEED),ATTACK_SPEED,attack);int jumpAmplifier=isMaximum(instance,entity)?3:instance.isMastered(entity)?1:0;entity.addEffect(new MobEffectInstance(MobEffects.JUMP,25,jumpAmplifier,false,false,false));}
    private static void removeModifiers(LivingEntity entity){removeModifier(entity.getAttribute(Attributes.MOVEMENT_SPEED),SPEED);removeModifier(entity.getAttribute(Attributes.ATTACK_SPEED),ATTACK_SPEED);}
    /**
     * Skips the change when the existing amount is within 1e-4 of the target, so calling it every
     * tick does not churn modifiers. The modifier is added as permanent, so removeModifiers has to
     * run on toggle-off and forget.
     */
    private static void replaceModifier(net.minecraft.world.entity.ai.attributes.AttributeInstance attribute,ResourceLocation id,double value){if(attribute==null)return;AttributeModifier existing=attribute.getModifier(id);if(existing!=null&&Math.abs(existing.amount()-value)<1.0E-4D)return;if(existing!=null)attribute.removeModifier(id);attribute.addOrReplacePermanentModifier(new AttributeModifier(id,value,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));}
    private static void removeModifier(net.minecraft.world.entity.ai.attributes.AttributeInstance attribute,ResourceLocation id){if(attribute!=null&&attribute.getModifier(id)!=null)attribute.removeModifier(id);}
    /**
     * Each mode's tag entry is raised to at least the value returned by
     * getLearningPointRequirement and never lowered; all cooldowns are then cleared.
     */
    private void unlockModes(ManasSkillInstance instance,LivingEntity entity){var tag=instance.getOrCreateTag();for(int mode=0;mode<getModes(instance);mode++){String key=getModeId(instance,mode);double required=Math.max(0.0D,getLearningPointRequirement(instance,entity,mode));tag.putDouble(key,Math.max(tag.getDouble(key),required));}instance.setCoolDowns(0);instance.markDirty();}

    /**
     * Cuts a player's healing by 25% while their instance is toggled with strain of at least 75,
     * so 8 becomes 6. It returns the original amount for null players, non-positive heals, a
     * disabled feature or any exception.
     */
    public static float modifyHealing(ServerPlayer player, float original) { if(player==null||original<=0.0F||!FeatureConfig.skillEnabled(ModSkills.ELECTRIFICATION.get()))return original; try { return io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ELECTRIFICATION.get()).filter(ManasSkillInstance::isToggled).filter(instance->strain(instance)>=75.0D).map(instance->original*0.75F).orElse(original); } catch(RuntimeException ignored){return original;} }
    /**
     * inflate makes a box rather than a sphere, so entities near its corners farther than radius
     * away still count.
     */
    private static List<LivingEntity> nearby(LivingEntity user,double radius){return user.level().getEntitiesOfClass(LivingEntity.class,user.getBoundingBox().inflate(radius),target->target!=user&&target.isAlive()&&canElectrifyTarget(user,target));}
    private static LivingEntity firstTarget(LivingEntity user,double reach,double width){List<LivingEntity>values=targetsOnLine(user,user.getLookAngle().normalize(),reach,width,1);return values.isEmpty()?null:values.get(0);}
    /**
     * A widened box along the path finds candidates. Each target's centre is then projected onto
     * the ray: it must lie between 0 and range ahead of the eyes and within width plus half the
     * target's hitbox width of the line, so width 1.0 and hitbox 0.6 allow 1.3 blocks. Results are
     * sorted by distance to the user and cut to limit.
     */
    private static List<LivingEntity> targetsOnLine(LivingEntity user,Vec3 look,double range,double width,int limit){Vec3 origin=user.getEyePosition();AABB box=user.getBoundingBox().expandTowards(look.scale(range)).inflate(width+1.0D);List<LivingEntity>values=new ArrayList<>(user.level().getEntitiesOfClass(LivingEntity.class,box,target->{if(target==user||!target.isAlive()||!canElectrifyTarget(user,target))return false;Vec3 center=target.getBoundingBox().getCenter();double distance=center.subtract(origin).dot(look);return distance>=0.0D&&distance<=range&&center.distanceTo(origin.add(look.scale(distance)))<=width+target.getBbWidth()*0.5D;}));values.sort(Comparator.comparingDouble(user::distanceToSqr));return values.size()>limit?new ArrayList<>(values.subList(0,limit)):values;}
    /**
     * An incarnation NPC with this exact preset id can only hit the entity whose UUID is stored
     * under STUDENT_TAG, and hits nothing when that tag is absent; every other user is
     * unrestricted.
     */
    private static boolean canElectrifyTarget(LivingEntity user,LivingEntity target){if(user instanceof NpcIncarnationEntity npc&&"kyrgios".equals(npc.customPresetId())){CompoundTag data=npc.getPersistentData();return data.hasUUID(ElectrificationTrainingManager.STUDENT_TAG)&&data.getUUID(ElectrificationTrainingManager.STUDENT_TAG).equals(target.getUUID());}return true;}
    /**
     * The ray runs from the eyes against block colliders while ignoring fluids; on a hit the
     * distance stops 0.75 blocks short, never below 0.
     */
    private static double wallLimitedDistance(LivingEntity entity,Vec3 direction,double maxDistance){Vec3 start=entity.getEyePosition(),end=start.add(direction.scale(maxDistance));BlockHitResult hit=entity.level().clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,entity));return hit.getType()==HitResult.Type.BLOCK?Math.max(0.0D,start.distanceTo(hit.getLocation())-0.75D):maxDistance;}
    /**
     * Steps back from the desired distance in 0.25-block increments (3, 2.75 and so on down to 0)
     * until the moved hitbox collides with nothing. If even 0 fails, it returns the current
     * position.
     */
    private static Vec3 safeDestination(LivingEntity entity,Vec3 direction,double desired){for(double distance=desired;distance>=0.0D;distance-=0.25D){Vec3 candidate=entity.position().add(direction.scale(distance));AABB box=entity.getBoundingBox().move(candidate.subtract(entity.position()));if(entity.level().noCollision(entity,box))return candidate;}return entity.position();}
    /**
     * Sparks every 2 ticks in Maximum and every 4 ticks otherwise, 22, 12 or 7 at a time. Fire is
     * cleared for 10 ticks after the last electric hit recorded in onTakenDamage.
     */
    private static void tickVisuals(ManasSkillInstance instance,LivingEntity entity,boolean maximum){if(!(entity.level() instanceof ServerLevel level)||level.getGameTime()%(maximum?2L:4L)!=0L)return;int count=maximum?22:instance.isMastered(entity)?12:7;level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,entity.getX(),entity.getY()+entity.getBbHeight()*0.55D,entity.getZ(),count,entity.getBbWidth()*0.8D,entity.getBbHeight()*0.5D,entity.getBbWidth()*0.8D,maximum?0.25D:0.12D);if(entity.level().getGameTime()-instance.getOrCreateTag().getLong(TAG_LAST_LIGHTNING)<10L)entity.clearFire();}
    /**
     * The ring expands from radius 0 to 8 over the 60 ticks set by lightningDischarge: with 30
     * ticks left, progress is 0.5 and the radius is 4. Each tick draws 32 evenly spaced points.
     */
    private static void tickDischargeRing(LivingEntity entity,CompoundTag tag,long now){if(!(entity.level() instanceof ServerLevel level)||tag.getLong(TAG_DISCHARGE_RING)<=now)return;double progress=1.0D-(tag.getLong(TAG_DISCHARGE_RING)-now)/60.0D,radius=8.0D*progress;for(int index=0;index<32;index++){double angle=Math.PI*2.0D*index/32.0D;level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,entity.getX()+Math.cos(angle)*radius,entity.getY()+0.2D,entity.getZ()+Math.sin(angle)*radius,1,0,0.1D,0,0.02D);}}
    private static void chargeParticles(LivingEntity entity,double chargeSeconds){if(entity.level() instanceof ServerLevel level)level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,entity.getX(),entity.getY()+entity.getBbHeight()*0.5D,entity.getZ(),(int)(8.0D*chargeSeconds),0.4D,0.8D,0.4D,0.18D);}
    /**
     * Places a particle every 0.3 blocks along the segment. The 0.001 floor on length avoids
     * dividing by zero for a zero-length streak, and the true flag switches to end-rod particles.
     */
    private static void streak(LivingEntity source,Vec3 start,Vec3 end,boolean maximum){if(!(source.level() instanceof ServerLevel level))return;Vec3 delta=end.subtract(start);double distance=Math.max(0.001D,delta.length());Vec3 step=delta.scale(1.0D/distance);for(double value=0.0D;value<=distance;value+=0.3D){Vec3 point=start.add(step.scale(value));level.sendParticles(maximum?net.minecraft.core.particles.ParticleTypes.END_ROD:net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,point.x,point.y+0.5D,point.z,maximum?2:1,0.05D,0.12D,0.05D,0.02D);}level.playSound(null,source.blockPosition(),net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_IMPACT,net.minecraft.sounds.SoundSource.PLAYERS,0.7F,1.7F);}
    private static void thunder(LivingEntity entity,float volume){if(entity.level() instanceof ServerLevel level)level.playSound(null,entity.blockPosition(),net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER,net.minecraft.sounds.SoundSource.PLAYERS,volume,1.25F);}
    /**
     * Nullification blocks the effect entirely; resistance halves the duration with a minimum of 1
     * tick, so 60 becomes 30.
     */
    private static void applyParalysis(LivingEntity target,int ticks,int amplifier){int resistedTicks=hasSkillMatching(target,"paralysis","resistance")?Math.max(1,ticks/2):ticks;if(hasSkillMatching(target,"paralysis","nullification"))return;target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),resistedTicks,amplifier,false,true,true));}
    /**
     * Only the four armour slots take durability damage; held items are left alone.
     */
    private static void damageArmor(LivingEntity target,int amount){if(amount<=0)return;for(EquipmentSlot slot:new EquipmentSlot[]{EquipmentSlot.HEAD,EquipmentSlot.CHEST,EquipmentSlot.LEGS,EquipmentSlot.FEET}){ItemStack stack=target.getItemBySlot(slot);if(!stack.isEmpty()&&stack.isDamageableItem())stack.hurtAndBreak(amount,target,slot);}}
    /**
     * Needs at least two armour pieces whose item path contains one of the metal words.
     */
    private static boolean wearsMetal(LivingEntity entity){int count=0;for(EquipmentSlot slot:new EquipmentSlot[]{EquipmentSlot.HEAD,EquipmentSlot.CHEST,EquipmentSlot.LEGS,EquipmentSlot.FEET}){ItemStack stack=entity.getItemBySlot(slot);if(!stack.isEmpty()){String id=BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().toLowerCase(Locale.ROOT);if(id.contains("iron")||id.contains("gold")||id.contains("chainmail")||id.contains("netherite")||id.contains("copper")||id.contains("steel")||id.contains("metal"))count++;}}return count>=2;}
    private static boolean mechanical(LivingEntity target){String id=BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath().toLowerCase(Locale.ROOT);return id.contains("golem")||id.contains("machine")||id.contains("robot")||id.contains("construct");}
    /**
     * Places fire every 2 blocks along the line, only where the block is air and the block beneath
     * renders as solid.
     */
    private static void scorchLine(LivingEntity user,Vec3 direction,double length){if(!(user.level() instanceof ServerLevel level))return;for(double distance=2.0D;distance<=length;distance+=2.0D){BlockPos position=BlockPos.containing(user.position().add(direction.scale(distance)));BlockPos support=position.below();if(level.getBlockState(position).isAir()&&level.getBlockState(support).isSolidRender(level,support))level.setBlock(position,Blocks.FIRE.defaultBlockState(),Block.UPDATE_ALL);}}
    /**
     * Scans a 17×7×17 block area. Only blocks that have a POWERED property and are currently
     * unpowered are switched on and recorded for restoring 100 ticks later. putIfAbsent keeps the
     * earliest original state when discharges overlap.
     */
    private static void powerNearbyRedstone(LivingEntity entity){if(!(entity.level() instanceof ServerLevel level))return;ensureServer(level.getServer());long until=level.getGameTime()+100L;BlockPos center=entity.blockPosition();for(BlockPos pos:BlockPos.betweenClosed(center.offset(-8,-3,-8),center.offset(8,3,8))){BlockState state=level.getBlockState(pos);if(state.hasProperty(BlockStateProperties.POWERED)&&!state.getValue(BlockStateProperties.POWERED)){PoweredKey key=new PoweredKey(level.dimension(),pos.asLong());POWERED.putIfAbsent(key,new PoweredState(state,until));level.setBlock(pos,state.setValue(BlockStateProperties.POWERED,true),Block.UPDATE_ALL);}}}
    /**
     * A due entry is restored only if the block is still the same block and still powered, and it
     * is dropped either way. Entries whose level is not loaded are kept for later.
     */
    public static void tickServer(net.minecraft.server.MinecraftServer server){if(server==null)return;ensureServer(server);var iterator=POWERED.entrySet().iterator();while(iterator.hasNext()){var entry=iterator.next();ServerLevel level=server.getLevel(entry.getKey().dimension());if(level==null||level.getGameTime()<entry.getValue().until())continue;BlockPos pos=BlockPos.of(entry.getKey().position());BlockState current=level.getBlockState(pos);if(current.getBlock()==entry.getValue().original().getBlock()&&current.hasProperty(BlockStateProperties.POWERED)&&current.getValue(BlockStateProperties.POWERED))level.setBlock(pos,entry.getValue().original(),Block.UPDATE_ALL);iterator.remove();}}
    private static void ensureServer(net.minecraft.server.MinecraftServer server){if(server==null)return;if(activeServer!=server){POWERED.clear();INTERNAL_DAMAGE.clear();activeServer=server;}}
    /**
     * Messages go to the player's action bar; non-player entities receive nothing.
     */
    private static void send(LivingEntity entity,String message,ChatFormatting color){if(entity instanceof ServerPlayer player)player.displayClientMessage(Component.literal(message).withStyle(color),true);}    
    private static ResourceLocation id(String path){return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",path);}    
    private record PoweredKey(net.minecraft.resources.ResourceKey<Level> dimension,long position){}
    private record PoweredState(BlockState original,long until){}
}
