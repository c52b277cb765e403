// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes), written for this project.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * The attributes of each living entity type: vanilla's types have theirs (here every attribute at its default), a mod's
 * types have those given at EntityAttributeCreationEvent, and a type without any can't be made.
 */
public final class DefaultAttributes {
    private static final AttributeSupplier VANILLA = AttributeSupplier.builder().build();
    private static final Map<EntityType<?>, AttributeSupplier> MODDED = new HashMap<>();

    private DefaultAttributes() {}

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        ResourceLocation id = EntityType.getKey(type);
        return id != null && id.getNamespace().equals("minecraft") ? VANILLA : MODDED.get(type);
    }

    /** Where EntityAttributeCreationEvent puts the mods' attributes. */
    public static Map<EntityType<?>, AttributeSupplier> modded() { return MODDED; }
}
