/*
 * A four-mode unique skill whose mode index is cycled by nextMode and dispatched by the press,
 * hold and release hooks to Abyssal Grasp, Undertow, Ocean's Burden and Absolute Stillness. All
 * per-player state lives in the skill instance's tag: the grasped target's UUID, undertow flag and
 * deadline, stillness flag, saved flight abilities and the last mode-switch time. onTick keeps a
 * toggled Undertow running and charging upkeep, while the damage and effect hooks read the same
 * state to cancel damage or effects. Most mode methods take an ultimate flag, and the mode-index
 * hooks are overridable, so a subclass can reuse the same flow with longer durations or higher
 * costs; every call from this class passes false. onForgetSkill undoes whatever is still active.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.HubMenus;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class OceanMemorySkill extends Skill {
    /**
     * Mode indexes; their order is the cycle nextMode walks and the cases getModeId and onPressed
     * switch on.
     */
    public static final int MODE_ABYSSAL_GRASP = 0;
    public static final int MODE_UNDERTOW = 1;
    public static final int MODE_OCEANS_BURDEN = 2;
    public static final int MODE_ABSOLUTE_STILLNESS = 3;

    /**
     * Keys in the instance tag; TAG_UNDERTOW_UNTIL holds an absolute game-time deadline, and
     * TAG_LAST_SWITCH holds the game time of the last mode change.
     */
    protected static final String TAG_GRASP_TARGET = "AbyssalGraspTarget";
    protected static final String TAG_UNDERTOW_UNTIL = "AbyssalUndertowUntil";
    protected static final String TAG_UNDERTOW_ACTIVE = "AbyssalUndertowActive";
    protected static final String TAG_STILL_ACTIVE = "AbyssalStillActive";
    protected static final String TAG_STILL_START = "AbyssalStillStart";
    protected static final String TAG_LAST_SWITCH = "AbyssalLastModeSwitch";
    /**
     * Flight bookkeeping: whether this skill granted mayfly because the player lacked it, and
     * whether the player was flying, so the stop paths can restore the earlier state.
     */
    private static final String UNDERTOW_FLIGHT = "JeremisUndertowFlightGranted";
    private static final String UNDERTOW_WAS_FLYING = "JeremisUndertowWasFlying";
    private static final String HADAL_GRASP_FLIGHT_GRANTED = "JeremisHadalGraspFlightGranted";
    private static final String HADAL_GRASP_WAS_FLYING = "JeremisHadalGraspWasFlying";
    /**
     * Fixed modifier ids let replaceModifier remove the previous copy before adding, so at most
     * one of each is present.
     */
    private static final ResourceLocation UNDERTOW_SPEED = id("undertow_movement_speed");
    private static final ResourceLocation UNDERTOW_SCALE = id("undertow_half_size");

    public OceanMemorySkill() {
        this(Skill.SkillType.UNIQUE);
    }

    /**
     * Lets a subclass pick its own skill type while reusing all mode logic.
     */
    protected OceanMemorySkill(Skill.SkillType type) {
        super(type);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/ocean_memory.png");
    }

    /**
     * Acquiring and activation costs are zero; each mode instead draws MP itself through
     * consumeMagicules.
     */
    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    /**
     * Must match the four mode constants, since nextMode wraps modulo this value.
     */
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    /**
     * Cooldown slot for Undertow; with the next two hooks a subclass can move these cooldowns to
     * other indexes. Grasp always uses MODE_ABYSSAL_GRASP directly.
     */
    protected int undertowMode() {
        return MODE_UNDERTOW;
    }

    protected int burdenMode() {
        return MODE_OCEANS_BURDEN;
    }

    protected int stillnessMode() {
        return MODE_ABSOLUTE_STILLNESS;
    }

    /**
     * Undertow's on/off is handled by toggleUndertow on a normal press, not by the framework's
     * toggle.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Stamps the switch time so onPressed ignores presses within 2 ticks of it. floorMod wraps
     * both ways: from 3 forward gives (3+1) mod 4 = 0, from 0 in reverse gives -1 mod 4 = 3.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        instance.getOrCreateTag().putLong(TAG_LAST_SWITCH, entity.level().getGameTime());
        instance.markDirty();
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ABYSSAL_GRASP -> "ocean_memory.abyssal_grasp";
            case MODE_UNDERTOW -> "ocean_memory.undertow";
            case MODE_OCEANS_BURDEN -> "ocean_memory.oceans_burden";
            case MODE_ABSOLUTE_STILLNESS -> "ocean_memory.absolute_stillness";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * 2400 ticks (120 s) caps any hold; holdGrasp's 30 s and holdStillness's 60 s limits end it
     * sooner.
     */
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 20 * 120;
    }

    /**
     * Server side only. If a switch was stamped at tick 100, presses at ticks 101 and 102 are
     * ignored and one at 103 goes through. Burden is capped at 8 subordinates here.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTime, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        if (entity.level().getGameTime() - instance.getOrCreateTag().getLong(TAG_LAST_SWITCH) <= 2L) return;
        switch (mode) {
            case MODE_ABYSSAL_GRASP -> beginGrasp(instance, player, false);
            case MODE_UNDERTOW -> toggleUndertow(instance, player, false);
            case MODE_OCEANS_BURDEN -> useBurden(instance, player, 8);
            case MODE_ABSOLUTE_STILLNESS -> beginStillness(instance, player, false);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTime, int mode) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return false;
        if (mode == MODE_ABYSSAL_GRASP) return holdGrasp(instance, player, heldTime, false, 30);
        if (mode == MODE_ABSOLUTE_STILLNESS) return holdStillness(instance, player, heldTime, false, 60);
        return false;
    }

    /**
     * Both end methods return early when nothing is active, so a release after the hold already
     * ended changes nothing.
     */
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTime, int mode, int keyNumber) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        if (mode == MODE_ABYSSAL_GRASP) endGrasp(instance, player);
        if (mode == MODE_ABSOLUTE_STILLNESS) endStillness(instance, player);
    }

    /**
     * Runs each server tick; tickUndertow also strips the undertow modifiers whenever Undertow is
     * off.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        AbyssalAuthorityManager.applyResidualPassive(entity, false);
        tickUndertow(instance, entity, false);
    }

    /**
     * Stillness zeroes every hit. Undertow zeroes only hits with a direct or causing entity, so
     * damage from a source with neither still lands.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (AbyssalAuthorityManager.isAbsoluteStill(entity)) {
            amount.set(0.0F);
            return false;
        }
        if (instance.getOrCreateTag().getBoolean(TAG_UNDERTOW_ACTIVE) && (source.getDirectEntity() != null || source.getEntity() != null)) {
            amount.set(0.0F);
            return false;
        }
        return true;
    }

    /**
     * Stillness blocks each new effect by replacing it with null. Otherwise, unless hasHadal is
     * true, a non-beneficial effect is swapped for the result of shortenDebuff with factor 0.35.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        if (AbyssalAuthorityManager.isAbsoluteStill(entity)) {
            effect.set(null);
            return false;
        }
        MobEffectInstance incoming = effect.get();
        if (!AbyssalAuthorityManager.hasHadal(entity) && incoming != null && !incoming.getEffect().value().isBeneficial()) {
            effect.set(AbyssalAuthorityManager.shortenDebuff(incoming, 0.35D));
        }
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CompoundTag tag = instance.getOrCreateTag();
            if (tag.getBoolean(TAG_UNDERTOW_ACTIVE)) stopUndertow(instance, player);
            if (tag.hasUUID(TAG_GRASP_TARGET)) {
                AbyssalAuthorityManager.releaseGrasp(player, targetById(player, tag.getUUID(TAG_GRASP_TARGET)));
                tag.remove(TAG_GRASP_TARGET);
            }
            AbyssalAuthorityManager.clearAbsoluteStill(player);
            applyUndertowModifiers(player, false);
        }
        AbyssalAuthorityManager.clearResidualPassive(entity);
        super.onForgetSkill(instance, entity);
    }

    /**
     * Checks run in order: cooldown, then target, then the 1500 MP charge, so nothing is spent
     * when no target is found. The stored UUID is what holdGrasp and endGrasp look the target up
     * by. Ultimate uses 120 instead of 30 and saves flight state for endGrasp to restore.
     */
    protected void beginGrasp(ManasSkillInstance instance, ServerPlayer player, boolean ultimate) {
        if (instance.onCoolDown(MODE_ABYSSAL_GRASP)) return;
        LivingEntity target = AbyssalAuthorityManager.chooseGraspTarget(player);
        if (target == null) {
            send(player, "No target inside Abyssal Grasp.", ChatFormatting.GRAY);
            return;
        }
        double initial = 1500;
        if (!AbyssalAuthorityManager.consumeMagicules(player, initial)) {
            send(player, "Not enough MP for Abyssal Grasp.", ChatFormatting.RED);
            return;
        }
        instance.getOrCreateTag().putUUID(TAG_GRASP_TARGET, target.getUUID());
        instance.markDirty();
        AbyssalAuthorityManager.beginGrasp(player, target, ultimate ? 120 : 30, ultimate);
        if (ultimate) {
            CompoundTag tag = instance.getOrCreateTag();
            tag.putBoolean(HADAL_GRASP_FLIGHT_GRANTED, !player.getAbilities().mayfly);
            tag.putBoolean(HADAL_GRASP_WAS_FLYING, player.getAbilities().flying);
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        }
    }

    /**
     * Called each held tick. With maxSeconds 30 the hold ends at heldTime 600. Upkeep of 750 is
     * charged at heldTime 20, 40 and so on; tick 0 is skipped because beginGrasp already charged
     * the initial cost. Each pass refreshes the grasp with 4 so it keeps running only while held.
     */
    protected boolean holdGrasp(ManasSkillInstance instance, ServerPlayer player, int heldTime, boolean ultimate, int maxSeconds) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_GRASP_TARGET)) return false;
        if (heldTime >= maxSeconds * 20) {
            endGrasp(instance, player);
            return false;
        }
        LivingEntity target = targetById(player, tag.getUUID(TAG_GRASP_TARGET));
        if (target == null || !target.isAlive()) {
            endGrasp(instance, player);
            return false;
        }
        if (heldTime > 0 && heldTime % 20 == 0) {
            double upkeep = 750;
            if (!AbyssalAuthorityManager.consumeMagicules(player, upkeep)) {
                send(player, "Abyssal Grasp ended: not enough MP.", ChatFormatting.RED);
                endGrasp(instance, player);
                return false;
            }
        }
        AbyssalAuthorityManager.refreshGrasp(player, target, 4, ultimate);
        // Every other tick, a ring of 10 bubbles at radius 5 around the feet; heldTime % 40 times
        // pi/20 turns the ring once per 40 ticks, e.g. heldTime 10 gives angle pi/2.
        if (player.level() instanceof ServerLevel level && heldTime % 2 == 0) {
            double angle = heldTime % 40 * Math.PI / 20.0D;
            int count = 10;
            for (int i = 0; i < count; i++) {
                double a = angle + i * Math.PI * 2.0D / count;
                level.sendParticles(ParticleTypes.BUBBLE, player.getX() + Math.cos(a) * 5.0D,
                        player.getY() + 0.15D, player.getZ() + Math.sin(a) * 5.0D, 1, 0.02D, 0.01D, 0.02D, 0.0D);
            }
        }
        return true;
    }

    /**
     * The UUID check makes repeat calls do nothing. The flight keys exist only after an ultimate
     * grasp. Cooldown is 30 for the Hadal subclass and 18 otherwise, and one mastery point is
     * granted per finished grasp.
     */
    protected void endGrasp(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_GRASP_TARGET)) return;
        LivingEntity target = targetById(player, tag.getUUID(TAG_GRASP_TARGET));
        AbyssalAuthorityManager.releaseGrasp(player, target);
        tag.remove(TAG_GRASP_TARGET);
        if (tag.contains(HADAL_GRASP_FLIGHT_GRANTED)) {
            boolean granted = tag.getBoolean(HADAL_GRASP_FLIGHT_GRANTED);
            boolean wasFlying = tag.getBoolean(HADAL_GRASP_WAS_FLYING);
            if (granted) player.getAbilities().mayfly = false;
            // Flying is kept only if it was on and mayfly survives; e.g. granted true and
            // wasFlying true gives mayfly false, then flying false.
            player.getAbilities().flying = wasFlying && player.getAbilities().mayfly;
            tag.remove(HADAL_GRASP_FLIGHT_GRANTED);
            tag.remove(HADAL_GRASP_WAS_FLYING);
            player.onUpdateAbilities();
        }
        instance.setCoolDown(this instanceof HadalLordOfTheAbyssSkill ? 30 : 18, MODE_ABYSSAL_GRASP);
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    /**
     * A press while active turns it off, and stopUndertow sets the cooldown. The deadline is now
     * plus 60 s × 20 = 1200 ticks, or 6000 ticks when ultimate; the player is forced into flight,
     * no-clip and swimming pose.
     */
    protected void toggleUndertow(ManasSkillInstance instance, ServerPlayer player, boolean ultimate) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_UNDERTOW_ACTIVE)) {
            stopUndertow(instance, player);
            return;
        }
        if (instance.onCoolDown(undertowMode())) return;
        tag.putBoolean(TAG_UNDERTOW_ACTIVE, true);
        tag.putLong(TAG_UNDERTOW_UNTIL, player.level().getGameTime() + (ultimate ? 300L : 60L) * 20L);
        tag.putBoolean(UNDERTOW_FLIGHT, !player.getAbilities().mayfly);
        tag.putBoolean(UNDERTOW_WAS_FLYING, player.getAbilities().flying);
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.noPhysics = true;
        applyUndertowModifiers(player, true);
        player.setPose(Pose.SWIMMING);
        player.onUpdateAbilities();
        instance.markDirty();
        send(player, "Undertow: ON", ChatFormatting.AQUA);
    }

    /**
     * Checks run in order: non-player, inactive, expired, upkeep. Upkeep follows player.tickCount
     * % 20 rather than the start time, so the first 750 MP charge comes 1 to 20 ticks after
     * activation. No-clip, modifiers, pose and mayfly are set again every tick to hold them for
     * the whole duration.
     */
    protected void tickUndertow(ManasSkillInstance instance, LivingEntity entity, boolean ultimate) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!(entity instanceof ServerPlayer player)) {
            tag.putBoolean(TAG_UNDERTOW_ACTIVE, false);
            return;
        }
        if (!tag.getBoolean(TAG_UNDERTOW_ACTIVE)) {
            applyUndertowModifiers(player, false);
            return;
        }
        long now = player.level().getGameTime();
        if (now >= tag.getLong(TAG_UNDERTOW_UNTIL)) {
            stopUndertow(instance, player);
            return;
        }
        if (player.tickCount % 20 == 0) {
            double upkeep = ultimate ? 1500 : 750;
            if (!AbyssalAuthorityManager.consumeMagicules(player, upkeep)) {
                stopUndertow(instance, player);
                return;
            }
        }
        player.noPhysics = true;
        applyUndertowModifiers(player, true);
        player.setPose(Pose.SWIMMING);
        player.getAbilities().mayfly = true;
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.BUBBLE, player.getX(), player.getY() + player.getBbHeight() * 0.5D,
                    player.getZ(), 12, 0.35D, 0.5D, 0.35D, 0.03D);
        }
    }

    /**
     * The flag guard makes a second stop do nothing. Flight is restored with the same rule as
     * endGrasp, and a 5 cooldown follows every stop, whether toggled, expired or out of MP.
     */
    protected void stopUndertow(ManasSkillInstance instance, ServerPlayer player) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_UNDERTOW_ACTIVE)) return;
        tag.putBoolean(TAG_UNDERTOW_ACTIVE, false);
        tag.remove(TAG_UNDERTOW_UNTIL);
        player.noPhysics = false;
        applyUndertowModifiers(player, false);
        boolean grantedFlight = tag.getBoolean(UNDERTOW_FLIGHT);
        boolean wasFlying = tag.getBoolean(UNDERTOW_WAS_FLYING);
        if (grantedFlight) player.getAbilities().mayfly = false;
        player.getAbilities().flying = wasFlying && player.getAbilities().mayfly;
        tag.remove(UNDERTOW_FLIGHT);
        tag.remove(UNDERTOW_WAS_FLYING);
        player.onUpdateAbilities();
        instance.setCoolDown(5, undertowMode());
        instance.markDirty();
    }

    /**
     * Branches: shift on empty space opens the management menu; no target shows a hint; shift on a
     * target removes it without cost or cooldown; otherwise it checks cooldown, pays 25000 MP and
     * links the target. The cooldown of 180 and the mastery point come only after a successful
     * link.
     */
    protected void useBurden(ManasSkillInstance instance, ServerPlayer player, int max) {
        LivingEntity looked = NewSkillSupport.target(player, 12.0D);
        if (player.isShiftKeyDown() && looked == null) {
            HubMenus.openOceanBurden(player);
            return;
        }
        if (looked == null) {
            send(player, "Look at a target to link it. Shift-use empty space to manage subordinates.", ChatFormatting.GRAY);
            return;
        }
        if (player.isShiftKeyDown()) {
            if (AbyssalAuthorityManager.removeSubordinate(player, looked.getUUID())) {
                send(player, "Removed " + looked.getName().getString() + " from Ocean's Burden.", ChatFormatting.AQUA);
            } else {
                send(player, "That target is not one of your subordinates.", ChatFormatting.GRAY);
            }
            return;
        }
        if (instance.onCoolDown(burdenMode())) return;
        if (!AbyssalAuthorityManager.consumeMagicules(player, 25000.0D)) {
            send(player, "Not enough MP for Ocean's Burden.", ChatFormatting.RED);
            return;
        }
        // A failed link refunds the 25000 MP straight into the player's existence storage, so the
        // check-then-charge order above costs nothing on failure.
        if (!AbyssalAuthorityManager.addSubordinate(player, looked, max)) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setMagicule(existence.getMagicule() + 25000.0D);
            existence.markDirty();
            send(player, "Couldn't link that target. It may already be linked or you may be at the limit.", ChatFormatting.RED);
            return;
        }
        instance.setCoolDown(180, burdenMode());
        instance.addMasteryPoint(player);
        send(player, "Ocean's Burden linked " + looked.getName().getString() + ".", ChatFormatting.DARK_AQUA);
    }

    /**
     * The still state expires 4 game ticks ahead; holdStillness pushes that forward each held
     * tick, so it lapses shortly after refreshes stop even without endStillness.
     */
    protected void beginStillness(ManasSkillInstance instance, ServerPlayer player, boolean ultimate) {
        if (instance.onCoolDown(stillnessMode())) return;
        instance.getOrCreateTag().putBoolean(TAG_STILL_ACTIVE, true);
        instance.getOrCreateTag().putLong(TAG_STILL_START, player.level().getGameTime());
        AbyssalAuthorityManager.setAbsoluteStill(player, player.level().getGameTime() + 4L, player.position());
        instance.markDirty();
    }

    /**
     * With maxSeconds 60 the hold ends at heldTime 1200. The 2500 MP per second (3750 when
     * ultimate) is charged at heldTime 0, 20, 40 and so on; unlike Grasp, tick 0 is charged too.
     */
    protected boolean holdStillness(ManasSkillInstance instance, ServerPlayer player, int heldTime, boolean ultimate, int maxSeconds) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_STILL_ACTIVE)) return false;
        if (heldTime >= maxSeconds * 20) {
            endStillness(instance, player);
            return false;
        }
        double perSecond = ultimate ? 150 * 25 : 100 * 25;
        if (heldTime % 20 == 0 && !AbyssalAuthorityManager.consumeMagicules(player, perSecond)) {
            send(player, "Absolute Stillness ended: not enough MP.", ChatFormatting.RED);
            endStillness(instance, player);
            return false;
        }
        AbyssalAuthorityManager.setAbsoluteStill(player, player.level().getGameTime() + 4L, player.position());
        AbyssalAuthorityManager.enforceAbsoluteStill(player);
        return true;
    }

    /**
     * Only an active stillness sets the 180 cooldown and grants mastery, so a release after an MP
     * or time-out end adds nothing more.
     */
    protected void endStillness(ManasSkillInstance instance, ServerPlayer player) {
        if (!instance.getOrCreateTag().getBoolean(TAG_STILL_ACTIVE)) return;
        instance.getOrCreateTag().putBoolean(TAG_STILL_ACTIVE, false);
        AbyssalAuthorityManager.clearAbsoluteStill(player);
        instance.setCoolDown(180, stillnessMode());
        instance.addMasteryPoint(player);
        instance.markDirty();
    }

    /**
     * Looks up the UUID in every loaded level on the server and returns the first living match;
     * null if any argument or the server is null, or if no living entity is found.
     */
    protected static LivingEntity targetById(ServerPlayer player, UUID id) {
        if (player == null || id == null || player.getServer() == null) return null;
        for (ServerLevel level : player.getServer().getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * Passing true shows the text on the action bar instead of in chat.
     */
    protected static void send(ServerPlayer player, String text, ChatFormatting color) {
        player.displayClientMessage(Component.literal(text).withStyle(color), true);
    }

    /**
     * Under ADD_MULTIPLIED_TOTAL, +1.0 doubles movement speed and -0.5 halves scale; passing false
     * sets both to 0, which only removes them.
     */
    private static void applyUndertowModifiers(LivingEntity entity, boolean active) {
        replaceModifier(entity.getAttribute(Attributes.MOVEMENT_SPEED), UNDERTOW_SPEED,
                active ? 1.0D : 0.0D);
        replaceModifier(entity.getAttribute(Attributes.SCALE), UNDERTOW_SCALE,
                active ? -0.5D : 0.0D);
    }

    /**
     * Removing before adding keeps per-tick calls from stacking; amounts within 1e-6 of zero count
     * as removal only, and a missing attribute is skipped.
     */
    private static void replaceModifier(AttributeInstance attribute, ResourceLocation id, double amount) {
        if (attribute == null) return;
        attribute.removeModifier(id);
        if (Math.abs(amount) > 1.0E-6D) {
            attribute.addTransientModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
