// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

public final class TensuraAttributes {
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 100.0D);
    public static final Holder<Attribute> MULTILAYER_BARRIER = register("multilayer_barrier", 0.0D);
    public static final Holder<Attribute> ABILITY_MASTERY_GAIN = register("ability_mastery_gain", 1.0D);
    public static final Holder<Attribute> ANALYSIS_LEVEL = register("analysis_level", 0.0D);
    public static final Holder<Attribute> ANALYSIS_DISTANCE = register("analysis_distance", 0.0D);

    private TensuraAttributes() {
    }

    private static Holder<Attribute> register(String id, double defaultValue) {
        return BuiltInRegistries.ATTRIBUTE.register(ResourceLocation.fromNamespaceAndPath("tensura", id),
                new Attribute("attribute.tensura." + id, defaultValue, 0.0D, Double.MAX_VALUE));
    }
}
