/*
 * Turns a server player's hold and release of this Ultimate skill's seven modes into calls on
 * JudgementManager's static methods. onHeld fires once per hold, on exactly the tenth tick, and
 * only for Bone Dominion and Dodge Master. onRelease repeats the same ten-tick, not-sneaking test
 * to decide whether a release ends a held action or runs the tap version. Damage the holder deals
 * is rewritten through JudgementManager.modifyOutgoing, but only on the server side.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Last Judgement, Lord of Consequence: the Ultimate evolution of Judgement (guidebook I.3.Ja). Its modes run
 * through {@link JudgementManager} with {@code passive = true}; the mode numbers are the manager's cooldown slots.
 */
public class LastJudgementLordOfConsequenceSkill extends Skill {
    /**
     * The constants run 0 to 6 with no gaps and are the case labels in getModeId and onRelease, so
     * getModes must stay at 7 to reach them all.
     */
    public static final int MODE_BONE_DOMINION = 0;
    public static final int MODE_BLUE_JUDGEMENT = 1;
    public static final int MODE_GASTER_ARRAY = 2;
    public static final int MODE_DODGE_MASTER = 3;
    public static final int MODE_GRAVITY_SENTENCE = 4;
    public static final int MODE_NO_MERCY = 5;
    public static final int MODE_FINAL_CORRIDOR = 6;

    public LastJudgementLordOfConsequenceSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/last_judgement_lord_of_consequence.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must equal the number of MODE_ constants; any index outside 0 to 6 falls to the
        // superclass id in getModeId.
        return 7;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BONE_DOMINION -> "last_judgement.bone_dominion";
            case MODE_BLUE_JUDGEMENT -> "last_judgement.blue_judgement";
            case MODE_GASTER_ARRAY -> "last_judgement.gaster_array";
            case MODE_DODGE_MASTER -> "last_judgement.dodge_master";
            case MODE_GRAVITY_SENTENCE -> "last_judgement.gravity_sentence";
            case MODE_NO_MERCY -> "last_judgement.no_mercy";
            case MODE_FINAL_CORRIDOR -> "last_judgement.final_corridor";
            default -> super.getModeId(instance, mode);
        };
    }

    /** At ten held ticks (without sneaking) Bone Dominion raises its held wall and Dodge Master opens its hold window. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Non-player holders get false; a server player gets true on every held tick, even on
        // ticks where nothing fires.
        if (!(entity instanceof ServerPlayer player)) return false;
        // The equality makes the held action fire once per hold: a 25-tick hold in Bone Dominion
        // calls useBoneDominion only at tick 10. Sneaking at that tick skips it.
        if (heldTicks == 10 && !player.isShiftKeyDown()) {
            if (mode == MODE_BONE_DOMINION) JudgementManager.useBoneDominion(instance, player, heldTicks);
            else if (mode == MODE_DODGE_MASTER) JudgementManager.useDodge(instance, player, heldTicks, true);
        }
        return true;
    }

    /** The JudgementManager.use* of the mode; releasing a held Bone Dominion wall ends it. */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Mirrors the onHeld condition, but the sneak state is read again at release rather than
        // carried over from tick ten. At 12 ticks without sneaking, Bone Dominion stops its wall
        // and Dodge Master does nothing because its hold already ran; at 4 ticks both run their
        // tap action.
        boolean heldWindow = heldTicks >= 10 && !player.isShiftKeyDown();
        switch (mode) {
            case MODE_BONE_DOMINION -> {
                if (heldWindow) JudgementManager.stopHeldBoneWall(player);
                else JudgementManager.useBoneDominion(instance, player, heldTicks);
            }
            case MODE_BLUE_JUDGEMENT -> JudgementManager.useBlueSoul(instance, player, true);
            case MODE_GASTER_ARRAY -> JudgementManager.useGasterBlaster(instance, player, true);
            case MODE_DODGE_MASTER -> {
                if (!heldWindow) JudgementManager.useDodge(instance, player, heldTicks, true);
            }
            // Only Bone Dominion, Dodge Master and Gravity Sentence pass the held tick count on to
            // the manager.
            case MODE_GRAVITY_SENTENCE -> JudgementManager.useGravity(instance, player, heldTicks, true);
            case MODE_NO_MERCY -> JudgementManager.useNoMercy(instance, player);
            case MODE_FINAL_CORRIDOR -> JudgementManager.useFinalCorridor(instance, player, true);
            default -> { }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        // Only the server rewrites the amount; on the client it passes through unchanged. The
        // method returns true in both cases.
        if (!user.level().isClientSide()) amount.set(JudgementManager.modifyOutgoing(instance, user, target, amount.get(), true));
        return true;
    }
}
