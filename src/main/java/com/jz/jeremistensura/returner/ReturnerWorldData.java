/*
 * Keeps one cell centre and one camp point per owner UUID, stored once in the overworld's
 * saved-data storage and shared by every dimension. allocate hands out cells lazily along the
 * positive X axis and places each camp on a random bearing around the centre. nearestCamp and
 * nearestCell scan every entry and compare squared distances. load and save round-trip both maps
 * through a single "Cells" list, one compound per owner holding centre and camp together.
 * Insertion-ordered maps keep that list in allocation order.
 */
package com.jz.jeremistensura.returner;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;

/** World-wide record of Returner cell allocations and generated camps. */
public final class ReturnerWorldData extends SavedData {
    /**
     * Gap between successive cell centres along X.
     */
    public static final int CELL_SPACING = 10_000;
    public static final int CELL_RADIUS = 1_000;
    private static final String FILE = "jeremis_tensura_returner_world";
    /**
     * A fresh world gets an empty record from the constructor; an existing file goes through load.
     */
    private static final SavedData.Factory<ReturnerWorldData> FACTORY = new SavedData.Factory<>(ReturnerWorldData::new, ReturnerWorldData::load);

    public record Cell(UUID owner, int centerX, int centerZ) {}

    public record LocatedCell(Cell cell) {}

    public record LocatedPoint(int x, int z) {}

    private final Map<UUID, Cell> cells = new LinkedHashMap<>();
    private final Map<UUID, LocatedPoint> camps = new LinkedHashMap<>();

    private ReturnerWorldData() {}

    public static ReturnerWorldData get(MinecraftServer server) {
        // Created empty and kept by the storage on the first request.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public Cell cell(UUID owner) {
        return cells.get(owner);
    }

    public LocatedPoint camp(UUID owner) {
        return camps.get(owner);
    }

    /** The owner's cell; a new owner gets the next centre, 10,000 blocks on, with its camp 800-900 blocks from the citadel. */
    public Cell allocate(UUID owner, RandomSource random) {
        Cell existing = cells.get(owner);
        if (existing != null) return existing;
        // The centre comes from the count of cells already held, and Z is always 0: the first
        // owner gets (10000, 0), the second (20000, 0).
        Cell cell = new Cell(owner, (cells.size() + 1) * CELL_SPACING, 0);
        // The angle is uniform over a full turn, and nextInt(101) yields 0 to 100, so the distance
        // runs from 800 to 900 inclusive.
        double angle = random.nextDouble() * Math.PI * 2.0D;
        int distance = 800 + random.nextInt(101);
        cells.put(owner, cell);
        // Each offset is rounded to the nearest block. For example, angle 0 at distance 850 puts
        // the first owner's camp at (10850, 0).
        camps.put(owner, new LocatedPoint(cell.centerX() + (int) Math.round(Math.cos(angle) * distance),
                cell.centerZ() + (int) Math.round(Math.sin(angle) * distance)));
        // Flags the record so the new entry is written on the next save.
        setDirty();
        return cell;
    }

    /**
     * Null when no camp exists yet.
     */
    public LocatedPoint nearestCamp(double x, double z) {
        return camps.values().stream()
                .min(Comparator.comparingDouble(camp -> distanceSqr(camp.x(), camp.z(), x, z)))
                .orElse(null);
    }

    /**
     * Null when no cell has been allocated.
     */
    public LocatedCell nearestCell(double x, double z) {
        return cells.values().stream()
                .min(Comparator.comparingDouble(cell -> distanceSqr(cell.centerX(), cell.centerZ(), x, z)))
                .map(LocatedCell::new)
                .orElse(null);
    }

    /**
     * Squared distance keeps the same ordering as true distance without a square root.
     */
    private static double distanceSqr(int x, int z, double otherX, double otherZ) {
        double dx = x - otherX;
        double dz = z - otherZ;
        return dx * dx + dz * dz;
    }

    /**
     * Entries without an owner UUID are skipped. Absent coordinates read as 0.
     */
    private static ReturnerWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        ReturnerWorldData data = new ReturnerWorldData();
        ListTag stored = tag.getList("Cells", Tag.TAG_COMPOUND);
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag entry = stored.getCompound(i);
            if (!entry.hasUUID("Owner")) continue;
            UUID owner = entry.getUUID("Owner");
            data.cells.put(owner, new Cell(owner, entry.getInt("CenterX"), entry.getInt("CenterZ")));
            data.camps.put(owner, new LocatedPoint(entry.getInt("CampX"), entry.getInt("CampZ")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag stored = new ListTag();
        for (Cell cell : cells.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", cell.owner());
            entry.putInt("CenterX", cell.centerX());
            entry.putInt("CenterZ", cell.centerZ());
            entry.putInt("CampX", camps.get(cell.owner()).x());
            entry.putInt("CampZ", camps.get(cell.owner()).z());
            stored.add(entry);
        }
        tag.put("Cells", stored);
        return tag;
    }
}
