// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public final class TensuraTags {
    private TensuraTags() {
    }

    public static final class DamageTypes {
        public static final TagKey<DamageType> IS_SPIRITUAL = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", "is_spiritual"));

        private DamageTypes() {
        }
    }
}
