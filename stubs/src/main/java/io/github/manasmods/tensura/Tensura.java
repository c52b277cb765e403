// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.command.TensuraRaceCommand;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Tensura as a loaded mod: the skills, entity types and races that the mod uses of it. */
public final class Tensura {
    private static final DeferredRegister<ManasRace> RACES = DeferredRegister.create(RaceAPI.getRaceRegistryKey(), "tensura");

    static {
        RACES.register("human", () -> new DefaultRace(ManasRace.Difficulty.EASY) {
            private final RaceConfig.Default config = new RaceConfig.Default();
            @Override public RaceConfig.Default getDefaultConfig() { return config; }
            @Override public Pair<Double, Double> getBaseAuraRange() { return Pair.of(1000D, 2000D); }
            @Override public Pair<Double, Double> getBaseMagiculeRange() { return Pair.of(1000D, 2000D); }
        });
    }

    private Tensura() {
    }

    public static void init(IEventBus modBus) {
        IntrinsicSkills.SKILLS.register(modBus);
        UniqueSkills.SKILLS.register(modBus);
        HumanEntityTypes.ENTITY_TYPES.register(modBus);
        RACES.register(modBus);
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, TensuraRaceCommand::register);
    }
}
