/*
 * Registers the Player race, the Lesser Ocean Spirit race, and one Dokkaebi race per stage under
 * jeremis_tensura. PLAYER is the holder that PlayerRaceStats reads for its rolling ranges.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.LesserOceanSpiritRace;
import com.jz.jeremistensura.race.PlayerRace;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.Locale;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All {@link ManasRace} registrations for Jeremis Tensura.
 */
public final class ModRaces {

    private ModRaces() {}

    // ── Deferred Register ─────────────────────────────────────────────────────

    private static final DeferredRegister<ManasRace> RACES =
            DeferredRegister.create(RaceAPI.getRaceRegistryKey(), "jeremis_tensura");

    // ── Races ─────────────────────────────────────────────────────────────────

    public static final DeferredHolder<ManasRace, PlayerRace> PLAYER =
            RACES.register("player", PlayerRace::new);

    public static final DeferredHolder<ManasRace, LesserOceanSpiritRace> LESSER_OCEAN_SPIRIT =
            RACES.register("lesser_ocean_spirit", LesserOceanSpiritRace::new);

    // ── Dokkaebi line: jeremis_tensura:dokkaebi_<stage> ───────────────────────

    static {
        // No holders are kept, so each stage race is reached only by its id: a stage named FOO
        // would register as dokkaebi_foo. Locale.ROOT keeps the lowercasing the same under any
        // system locale.
        for (DokkaebiRace.Stage stage : DokkaebiRace.Stage.values()) {
            RACES.register("dokkaebi_" + stage.name().toLowerCase(Locale.ROOT), () -> new DokkaebiRace(stage));
        }
    }

    // ── Initialisation ────────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        // Call once with the mod event bus; no race above exists before then.
        RACES.register(modEventBus);
    }
}
