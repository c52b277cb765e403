// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * A skill kind in the skill registry. The host calls its callbacks through {@link ManasSkillInstance}: press, hold
 * and release with the mode, every tick, toggles, learning, damage, effects and death.
 */
public abstract class ManasSkill {
    public ResourceLocation getRegistryName() {
        return net.minecraft.core.registries.BuiltInRegistries.byKey(SkillAPI.getSkillRegistryKey()).getKey(this);
    }

    public ManasSkillInstance createDefaultInstance() {
        return new ManasSkillInstance(this);
    }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        // This stub builds a literal name from the id path, unlike ManasCore, which returns a
        // translatable name.
        return Component.literal(id == null ? "?" : net.minecraft.world.item.Items.displayName(id.getPath()));
    }

    public MutableComponent getChatDisplayName(boolean withBrackets) {
        return withBrackets ? Component.literal("[" + getName().getString() + "]") : getName();
    }

    public ResourceLocation getSkillIcon() { return null; }
    public int getMaxMastery() { return 100; }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public int getModes(ManasSkillInstance instance) { return 1; }
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 72000; }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int modes = Math.max(1, getModes(instance));
        return Math.floorMod(currentMode + (reverse ? -1 : 1), modes);
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        ResourceLocation id = getRegistryName();
        return (id == null ? "skill" : id.getPath()) + ".mode_" + mode;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {}
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {}
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {}
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {}
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {}
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {}
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {}
    public void onRespawn(ManasSkillInstance instance, ServerPlayer player, boolean alive) {}

    /** False cancels the damage. */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) { return true; }

    /** False cancels the damage. */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) { return true; }

    /** False cancels the effect. */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) { return true; }

    /** False cancels the death. */
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) { return true; }

    public CompoundTag save(CompoundTag tag) { return tag; }
}
