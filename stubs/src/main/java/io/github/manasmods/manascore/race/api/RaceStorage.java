// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore.race.api;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** The race of one entity. */
public class RaceStorage {
    public static final String KEY = "manascore:race";
    private LivingEntity owner;
    private ManasRaceInstance race;

    public RaceStorage(LivingEntity owner) {
        this.owner = owner;
    }

    public void setOwner(LivingEntity value) { owner = value; }
    public Optional<ManasRaceInstance> getRace() { return Optional.ofNullable(race); }

    /** Sets the race, runs its set callback and teaches its intrinsic skills; false when the race is missing. */
    public boolean setRace(ManasRace newRace, boolean evolution, Component message) {
        // The stub ignores evolution and message, unlike ManasCore, which uses them.
        if (newRace == null) return false;
        race = newRace.createDefaultInstance();
        newRace.onRaceSet(race, owner);
        newRace.learnIntrinsicSkills(race, owner);
        return true;
    }

    public boolean setRace(ManasRace newRace) { return setRace(newRace, false, null); }

    /** Runs the race's tick when it asks to tick. */
    public void tick() {
        if (race != null && race.getRace().canTick(race, owner)) race.getRace().onTick(race, owner);
    }

    public void markDirty() {}
}
