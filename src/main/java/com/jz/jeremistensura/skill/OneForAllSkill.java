/*
 * Defines a unique skill with three free modes whose shared state lives in OneForAllManager. On
 * the server, learning and forgetting the skill notify the manager. Forgetting notifies it before
 * the parent's cleanup runs. Pressing the skill as a server player opens the stockpile, passes the
 * torch or opens the legacy view.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class OneForAllSkill extends Skill {
    public static final int MODE_STOCKPILE = 0;
    public static final int MODE_PASS_TORCH = 1;
    public static final int MODE_LEGACY = 2;

    public OneForAllSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/one_for_all.png");
    }

    @Override
    public int getMaxMastery() {
        // Mastery caps at 1, so a single successful torch pass fills it.
        return 1;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    protected boolean isAffectedByStatus(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return false;
    }

    @Override
    protected boolean isAffectedByAbility(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return false;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps over getModes, so with three modes, reverse from 0 gives -1 floorMod 3 = 2.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_STOCKPILE -> "one_for_all.stockpile";
            case MODE_PASS_TORCH -> "one_for_all.pass_torch";
            case MODE_LEGACY -> "one_for_all.legacy";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (!entity.level().isClientSide()) OneForAllManager.onLearn(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The manager is told before the parent handles the forget.
        if (!entity.level().isClientSide()) OneForAllManager.onForget(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Non-player holders and the client side do nothing, because each manager call takes a
        // ServerPlayer.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_STOCKPILE -> OneForAllManager.openStockpile(player);
            case MODE_PASS_TORCH -> {
                // Mastery is added only when passTorch reports success.
                if (OneForAllManager.passTorch(player)) instance.addMasteryPoint(player);
            }
            case MODE_LEGACY -> OneForAllManager.openLegacy(player);
        }
    }
}
