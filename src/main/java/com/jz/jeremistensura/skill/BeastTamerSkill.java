package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Base of the beast-taming skills: modes 0 tame, 1 fuse, 2 storage, and a fourth mode for the subclass
 * (Disaster of Floods' Flood). Stored beasts are kept in the player's persistent ListTag
 * {@code JeremisBeastStorage} of {Type, Entity, Group, General}; owned beasts carry {@code JeremisBeastOwner}.
 */
public class BeastTamerSkill extends Skill {
    /** Disaster of Floods passes 3.0; its meaning isn't known from that call. */
    protected final double power;
    /** The most beasts the storage holds. */
    protected final int storageLimit;

    protected BeastTamerSkill(Skill.SkillType type, double power, int storageLimit) {
        super(type);
        this.power = power;
        this.storageLimit = storageLimit;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public static boolean isBeast(LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected boolean isBoss(LivingEntity entity) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** True when the entity's {@code JeremisBeastOwner} is the player. */
    protected boolean ownedBy(LivingEntity entity, ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void tame(ManasSkillInstance instance, ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void fuse(ManasSkillInstance instance, ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void storage(ManasSkillInstance instance, ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void neutralizeNearby(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    protected void tickOwnedBeasts(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
