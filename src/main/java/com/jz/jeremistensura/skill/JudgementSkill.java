/*
 * Unique skill whose six modes are charged by holding and fired on release, routed to
 * JudgementManager for server players only. While the skill is learned, each server tick applies a
 * one-time multiplicative cut to max health and spiritual health under one modifier id; forgetting
 * the skill removes both. Outgoing damage from the holder is rewritten on the server by
 * JudgementManager.modifyOutgoing.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Judgement: the starter Unique of dodging and KARMA (guidebook I.3.J). Its modes run through
 * {@link JudgementManager}; the mode numbers are the manager's cooldown slots.
 */
public class JudgementSkill extends Skill {
    /**
     * These numbers double as JudgementManager's cooldown slots, so they must stay aligned with
     * it.
     */
    public static final int MODE_BONE_SPEAR = 0;
    public static final int MODE_BLUE_SOUL = 1;
    public static final int MODE_GASTER_BLASTER = 2;
    public static final int MODE_DODGE = 3;
    public static final int MODE_GRAVITY_FLIP = 4;
    public static final int MODE_FINAL_CORRIDOR = 5;
    /**
     * One id is used on both attributes, so onForgetSkill can remove both modifiers by the same
     * key.
     */
    private static final ResourceLocation FRAILTY = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "judgement_frailty");

    public JudgementSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/judgement.png");
    }

    /** Toggled with KARMA 3 or more, hits become Certain Outcome (JudgementManager.modifyOutgoing). */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 6;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BONE_SPEAR -> "judgement.bone_spear";
            case MODE_BLUE_SOUL -> "judgement.blue_soul";
            case MODE_GASTER_BLASTER -> "judgement.gaster_blaster";
            case MODE_DODGE -> "judgement.dodge";
            case MODE_GRAVITY_FLIP -> "judgement.gravity_flip";
            case MODE_FINAL_CORRIDOR -> "judgement.final_corridor";
            default -> super.getModeId(instance, mode);
        };
    }

    /** Maximum HP -80% and SHP -50% while Judgement is learned (guidebook I.3.J). */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // ADD_MULTIPLIED_TOTAL with -0.8 multiplies the final value by 0.2, so 20 max health
        // becomes 4; -0.5 halves spiritual health.
        cut(entity.getAttribute(Attributes.MAX_HEALTH), -0.8D);
        cut(entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH), -0.5D);
        // Current health is clamped down to the reduced maximum.
        if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Each attribute may be absent on the entity, hence the null checks before removal.
        AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.removeModifier(FRAILTY);
        AttributeInstance spiritual = entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (spiritual != null) spiritual.removeModifier(FRAILTY);
    }

    private static void cut(AttributeInstance attribute, double amount) {
        // The modifier is added only when absent, which makes the every-tick call a no-op after
        // the first.
        if (attribute != null && attribute.getModifier(FRAILTY) == null) {
            attribute.addPermanentModifier(new AttributeModifier(FRAILTY, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Holding charges the mode; the release uses it. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return true;
    }

    /** The JudgementManager.use* of the mode, with the held ticks as the charge. */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {
        // Non-player entities release without effect.
        if (!(entity instanceof ServerPlayer player)) return;
        switch (mode) {
            // Only Bone Spear, Dodge and Gravity Flip receive the held ticks; the other modes
            // ignore the charge. Every call except Bone Spear also passes false.
            case MODE_BONE_SPEAR -> JudgementManager.useBoneSpear(instance, player, heldTicks);
            case MODE_BLUE_SOUL -> JudgementManager.useBlueSoul(instance, player, false);
            case MODE_GASTER_BLASTER -> JudgementManager.useGasterBlaster(instance, player, false);
            case MODE_DODGE -> JudgementManager.useDodge(instance, player, heldTicks, false);
            case MODE_GRAVITY_FLIP -> JudgementManager.useGravity(instance, player, heldTicks, false);
            case MODE_FINAL_CORRIDOR -> JudgementManager.useFinalCorridor(instance, player, false);
            default -> { }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        // The damage amount is replaced only on the server, and the method returns true in every
        // case.
        if (!user.level().isClientSide()) amount.set(JudgementManager.modifyOutgoing(instance, user, target, amount.get(), false));
        return true;
    }
}
