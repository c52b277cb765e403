package com.jz.jeremistensura.nebula;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Every Nebula, kept in the overworld's saved data. */
public final class NebulaSavedData extends SavedData {
    private NebulaSavedData() {}

    public static NebulaSavedData get(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Collection<Nebula> nebulas() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Nebula membership(UUID playerId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Nebula byName(String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Nebula byId(UUID id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void add(Nebula nebula) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void remove(UUID id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public int nextPlot(Nebula.Dimension dimension) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean markEndIslandChunk(int chunkX, int chunkZ) {
        throw new UnsupportedOperationException("not written yet");
    }

    public CompoundTag snapshot() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int repair() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        throw new UnsupportedOperationException("not written yet");
    }
}
