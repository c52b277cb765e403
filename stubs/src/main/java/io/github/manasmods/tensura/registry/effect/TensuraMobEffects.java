// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.registry.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class TensuraMobEffects {
    public static final MobEffect PARALYSIS = register("paralysis");
    public static final MobEffect SILENCE = register("silence");

    private TensuraMobEffects() {
    }

    private static MobEffect register(String id) {
        MobEffect effect = new MobEffect(MobEffectCategory.HARMFUL, 0) {
        };
        BuiltInRegistries.MOB_EFFECT.register(ResourceLocation.fromNamespaceAndPath("tensura", id), effect);
        return effect;
    }

    public static Holder<MobEffect> getReference(MobEffect effect) {
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
    }
}
