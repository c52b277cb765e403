// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes), written for this project.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    /** Tensura raises the maximum health cap far past vanilla's 1024 for its strong beings. */
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", 20.0D, 1.0D, 1.0E9D);
    /**
     * Minecraft registers movement speed with default 0.7; players and mobs set their own base.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed", 0.1D, 0.0D, 1024.0D);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("generic.attack_damage", 1.0D, 0.0D, 2048.0D);
    public static final Holder<Attribute> ATTACK_SPEED = register("generic.attack_speed", 4.0D, 0.0D, 1024.0D);
    public static final Holder<Attribute> SCALE = register("generic.scale", 1.0D, 0.0625D, 16.0D);
    public static final Holder<Attribute> ARMOR = register("generic.armor", 0.0D, 0.0D, 30.0D);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("generic.knockback_resistance", 0.0D, 0.0D, 1.0D);

    private Attributes() {
    }

    public static Holder<Attribute> register(String id, double defaultValue, double min, double max) {
        return BuiltInRegistries.ATTRIBUTE.register(ResourceLocation.withDefaultNamespace(id), new Attribute("attribute.name." + id, defaultValue, min, max));
    }
}
