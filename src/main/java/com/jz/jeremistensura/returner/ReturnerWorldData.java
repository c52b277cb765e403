package com.jz.jeremistensura.returner;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** World-wide record of Returner cell allocations and generated camps. */
public final class ReturnerWorldData extends SavedData {
    public record Cell(UUID owner, int centerX, int centerZ) {}

    public record LocatedCell(Cell cell) {}

    public record LocatedPoint(int x, int z) {}

    private ReturnerWorldData() {}

    public static ReturnerWorldData get(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public LocatedPoint nearestCamp(double x, double z) {
        throw new UnsupportedOperationException("not written yet");
    }

    public LocatedCell nearestCell(double x, double z) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        throw new UnsupportedOperationException("not written yet");
    }
}
