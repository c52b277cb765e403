// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore.race.api;

import dev.architectury.registry.registries.Registrar;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    private static final ResourceKey<Registry<ManasRace>> KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));

    private RaceAPI() {
    }

    public static ResourceKey<Registry<ManasRace>> getRaceRegistryKey() { return KEY; }
    public static Registrar<ManasRace> getRaceRegistry() { return new Registrar<>(BuiltInRegistries.byKey(KEY)); }

    public static RaceStorage getRaceFrom(LivingEntity entity) {
        return entity.attachment(RaceStorage.KEY, () -> new RaceStorage(entity));
    }
}
