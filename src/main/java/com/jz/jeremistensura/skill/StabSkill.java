package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Base of the stab skills: modes 0-2 are the stabs. World After the Fall extends it.
 * A successful stab writes the instance tag {@code StabLastTick} (game time).
 */
public class StabSkill extends Skill {
    public static final int MODE_WEAK_STAB = 0;
    public static final int MODE_NORMAL_STAB = 1;
    public static final int MODE_STRONG_STAB = 2;

    protected StabSkill(Skill.SkillType type) {
        super(type);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_WEAK_STAB -> "stab.weak_stab";
            case MODE_NORMAL_STAB -> "stab.normal_stab";
            case MODE_STRONG_STAB -> "stab.strong_stab";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Records a hit of a stab; writes {@code StabLastTick}. */
    protected void registerSuccessfulStab(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                          boolean weak, boolean normal, float damage, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** True when the user may use a weapon mode now. */
    protected boolean canUseWeaponMode(LivingEntity user, ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Gives the learning points of every mode, like ElectrificationSkill.unlockModes. */
    protected void unlockAllModes(ManasSkillInstance instance, LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Deals a stab's damage to the target; returns the damage dealt (0 on a miss). World After the Fall's World
     * Stab passes {@code (base, 1.25, true, true, 1.0, 2.0, true)}; what the trailing arguments mean isn't known
     * from that single call.
     */
    protected float applyStabDamage(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                    double baseDamage, double multiplier, boolean flagA, boolean flagB,
                                    double factorA, double factorB, boolean flagC) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Bookkeeping for a stab that hit nothing. */
    protected void consumeMiss(ManasSkillInstance instance) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Action-bar message. */
    protected static void action(ServerPlayer player, String message, ChatFormatting color) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected static void send(LivingEntity entity, String message, ChatFormatting color) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Deducts the Aura; false when the entity has too little. */
    protected static boolean drainAura(LivingEntity entity, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The damage of the weapon in the main hand. */
    protected static double weaponDamage(LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Living entities on the look line, nearest first, at most {@code max}. */
    protected static List<LivingEntity> selectTargetsOnLine(LivingEntity user, double range, double width, int max) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Stops the target's item use. */
    protected static void interruptUse(LivingEntity target) {
        throw new UnsupportedOperationException("not written yet");
    }
}
