// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/** A kind of damage: its message id, and the damage type tags it belongs to. */
public record DamageType(String msgId, Set<ResourceLocation> tags) {
    public DamageType(String msgId) {
        this(msgId, Set.of());
    }
}
