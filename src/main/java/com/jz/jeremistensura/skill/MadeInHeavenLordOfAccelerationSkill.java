package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Made in Heaven, Lord of Acceleration: the Ultimate acceleration skill (guidebook I.3.10a). Stages develop while
 * toggled; TemporalAuthorityHelper reads the tags {@code MadeInHeavenActive} and {@code MadeInHeavenStage}.
 */
public class MadeInHeavenLordOfAccelerationSkill extends Skill {
    protected static final String TAG_ACTIVE = "MadeInHeavenActive";
    protected static final String TAG_STAGE = "MadeInHeavenStage";
    public static final int MAX_STAGE = 20;
    public static final long TICKS_PER_STAGE = 200L;

    public MadeInHeavenLordOfAccelerationSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/made_in_heaven_lord_of_acceleration.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 2_000_000D;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        setActive(instance, TAG_ACTIVE, TAG_STAGE, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        setActive(instance, TAG_ACTIVE, TAG_STAGE, false);
    }

    /** Writes the active flag and starts the stage at 1 (or clears it at 0) under the given keys. */
    static void setActive(ManasSkillInstance instance, String activeKey, String stageKey, boolean active) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(activeKey, active);
        tag.putInt(stageKey, active ? 1 : 0);
        instance.markDirty();
    }

    /** While toggled the stage rises every 10 s up to 20, and Speed and Haste grow with it. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || !instance.isToggled()) return;
        int stage = advanceStage(instance, entity, TAG_STAGE);
        TemporalAuthorityHelper.applyMovementBuff(entity, 40, 1 + stage / 5);
        if (entity.tickCount % 20 == 0)
            TemporalAuthorityHelper.sendAction(entity, "Made in Heaven: Stage " + stage + "/" + MAX_STAGE, ChatFormatting.LIGHT_PURPLE);
    }

    /** Raises the stage under the key by one every TICKS_PER_STAGE ticks, up to MAX_STAGE; returns the stage. */
    static int advanceStage(ManasSkillInstance instance, LivingEntity entity, String key) {
        CompoundTag tag = instance.getOrCreateTag();
        int stage = Math.max(1, tag.getInt(key));
        if (stage < MAX_STAGE && entity.tickCount % TICKS_PER_STAGE == 0) {
            stage++;
            tag.putInt(key, stage);
            instance.markDirty();
        }
        return stage;
    }
}
