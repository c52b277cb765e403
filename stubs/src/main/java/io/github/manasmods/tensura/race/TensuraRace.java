// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import net.minecraft.resources.ResourceLocation;

public abstract class TensuraRace extends ManasRace {
    /** The id of the attribute modifiers a race's base stats are applied with. */
    public static final ResourceLocation DEFAULT_RACE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "race_base");

    protected TensuraRace(Difficulty difficulty) {
        super(difficulty);
    }
}
