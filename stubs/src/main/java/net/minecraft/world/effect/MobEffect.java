// Stand-in for Minecraft (net.minecraft.world.effect), written for this project.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath();
    }

    /**
     * Gives a literal of the registry path, where Minecraft gives a translatable component of the
     * description id.
     */
    public Component getDisplayName() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return Component.literal(id == null ? "?" : id.getPath());
    }

    /** Called every tick while the effect lasts, when {@link #shouldApplyEffectTickThisTick} allows; false removes it. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }
}
