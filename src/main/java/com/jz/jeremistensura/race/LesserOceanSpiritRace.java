package com.jz.jeremistensura.race;

import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lesser Ocean Spirit, the first race of the Ocean Spirit line (guidebook I.4.8), registered as
 * {@code jeremis_tensura:lesser_ocean_spirit}. The guidebook gives no base stats: the Player race's are used.
 */
public final class LesserOceanSpiritRace extends DefaultRace {
    private static final RaceConfig.Default CONFIG = new PlayerRace.Config();

    public LesserOceanSpiritRace() {
        super(ManasRace.Difficulty.INTERMEDIATE);
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return CONFIG;
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(600D, 1500D);
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(40D, 200D);
    }

    @Override
    public MutableComponent getName() {
        return Component.literal("Lesser Ocean Spirit");
    }

    @Override
    public ResourceLocation getRaceIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "icons/races/lesser_ocean_spirit");
    }

    @Override
    public MutableComponent getRaceDescription() {
        return Component.literal("The first stage of the Ocean Spirit line.");
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity living) {
        // Medium Ocean Spirit and the later stages are not races of this mod's registry.
        return List.of();
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity living) {
        return List.of();
    }
}
