// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SkillAPI {
    private static final ResourceKey<Registry<ManasSkill>> KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));

    private SkillAPI() {
    }

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() {
        return KEY;
    }

    public static Registrar<ManasSkill> getSkillRegistry() {
        return new Registrar<>(BuiltInRegistries.byKey(KEY));
    }

    /** The skills an entity has learned; kept with the entity and through a player's death. */
    public static SkillStorage getSkillsFrom(LivingEntity entity) {
        return entity.attachment(SkillStorage.KEY, () -> new SkillStorage(entity));
    }
}
