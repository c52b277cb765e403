// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.storage.unique;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/** Which entity owns each world-unique skill. */
public interface ITrulyUnique {
    UUID getOwner(ResourceLocation skill);

    void addSkill(ResourceLocation skill, UUID owner);

    void removeSkill(ResourceLocation skill);

    default void markDirty() {}
}
