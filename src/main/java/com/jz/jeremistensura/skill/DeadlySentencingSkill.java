/*
 * A unique skill with two modes that the player cycles through. Pressing it on the server hands
 * off to DeadlySentencingManager: the gavel mode summons a weapon, and any other mode opens a
 * court. All state and behaviour beyond the mode choice live in that manager.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class DeadlySentencingSkill extends Skill {
    public static final int MODE_SUMMON_GAVEL = 0;
    public static final int MODE_DOMAIN = 1;

    public DeadlySentencingSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return id("textures/skill/unique/deadly_sentencing.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000.0D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity user) {
        return false;
    }

    public int getModes(ManasSkillInstance skill) {
        return 2;
    }

    /**
     * floorMod keeps the result within 0..1 when stepping backwards, so 0 reversed becomes 1
     * rather than -1.
     */
    public int nextMode(LivingEntity user, ManasSkillInstance skill, int currentMode, boolean reverse) {
        return Math.floorMod(currentMode + (reverse ? -1 : 1), getModes(skill));
    }

    @Override
    public String getModeId(ManasSkillInstance skill, int mode) {
        return switch (mode) {
            case MODE_SUMMON_GAVEL -> "deadly_sentencing.summon_gavel";
            case MODE_DOMAIN -> "deadly_sentencing.domain";
            default -> super.getModeId(skill, mode);
        };
    }

    /**
     * Ignored on the client and for non-players. Any mode other than MODE_SUMMON_GAVEL, including
     * MODE_DOMAIN, opens the court with false as its flag.
     */
    public void onPressed(ManasSkillInstance skill, LivingEntity user, int durationInTick, int mode) {
        if (!(user instanceof ServerPlayer player) || user.level().isClientSide()) return;
        if (mode == MODE_SUMMON_GAVEL) DeadlySentencingManager.summonWeapon(player, skill, mode);
        else DeadlySentencingManager.openCourt(player, false, skill);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
