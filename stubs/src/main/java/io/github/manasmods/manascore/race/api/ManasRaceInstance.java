// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore.race.api;

import net.minecraft.nbt.CompoundTag;

public class ManasRaceInstance {
    private final ManasRace race;
    private CompoundTag tag;

    public ManasRaceInstance(ManasRace race) {
        this.race = race;
    }

    public ManasRace getRace() { return race; }
    public net.minecraft.resources.ResourceLocation getRaceId() { return race.getRegistryName(); }
    public CompoundTag getOrCreateTag() { if (tag == null) tag = new CompoundTag(); return tag; }
    public CompoundTag getTag() { return tag; }
    public void markDirty() {}
}
