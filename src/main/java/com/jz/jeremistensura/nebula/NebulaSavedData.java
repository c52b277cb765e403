/*
 * Keeps every Nebula record, a per-dimension headquarters plot counter, the marked End island
 * chunks, the wars and the Scenarios together in one SavedData held by the overworld's data
 * storage, so every caller of get shares one instance. The mutating methods call setDirty so the
 * game writes the file on its next save. wars() and scenarios() hand out the live lists, so
 * changes made through them are written only once something marks the data dirty. load builds an
 * instance from the same tag keys that save writes, and repair reconciles cross-references between
 * Nebulas, wars and Scenarios.
 */
package com.jz.jeremistensura.nebula;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Every Nebula, kept in the overworld's saved data, with the wars and Nebula Scenarios between them. */
public final class NebulaSavedData extends SavedData {
    /**
     * Name under which the overworld's data storage reads and writes this data.
     */
    private static final String FILE = "jeremis_tensura_nebulas";
    /**
     * Supplies a fresh, empty instance when no saved file exists, and load when one does.
     */
    private static final SavedData.Factory<NebulaSavedData> FACTORY = new SavedData.Factory<>(NebulaSavedData::new, NebulaSavedData::load);

    /**
     * Keyed by Nebula id, in insertion order. The lookups, nebulas(), save and repair all follow
     * this order, so the earliest-added Nebula wins any first-match search.
     */
    private final Map<UUID, Nebula> nebulas = new LinkedHashMap<>();
    /**
     * Next unused plot index for each dimension; a dimension with no entry starts at 0.
     */
    private final Map<Nebula.Dimension, Integer> plots = new EnumMap<>(Nebula.Dimension.class);
    /**
     * Each chunk is packed into one long, with x in the high 32 bits and z in the low 32 bits.
     */
    private final Set<Long> endIslandChunks = new HashSet<>();
    private final List<NebulaWar> wars = new ArrayList<>();
    private final List<NebulaScenario> scenarios = new ArrayList<>();

    private NebulaSavedData() {}

    /**
     * computeIfAbsent loads or creates the data once and then returns the cached instance. It
     * always uses the overworld, whichever dimension the caller is in.
     */
    public static NebulaSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public Collection<Nebula> nebulas() {
        // Returns an unmodifiable copy of the values, so later add or remove calls do not change a
        // list already handed out, though the Nebula objects are shared.
        return List.copyOf(nebulas.values());
    }

    /**
     * Linear scan that returns the first Nebula, in insertion order, whose members contain the
     * player, or null.
     */
    public Nebula membership(UUID playerId) {
        for (Nebula nebula : nebulas.values()) {
            if (nebula.members.containsKey(playerId)) return nebula;
        }
        return null;
    }

    /** The Nebula of that name, else of that tag, else of that id; names and tags ignore case. */
    public Nebula byName(String name) {
        // Null or blank input gives null. Each pass covers all Nebulas before the next begins, so
        // a name match beats a tag match: if one Nebula is named "abc" and another has the tag
        // "ABC", the first is returned.
        if (name == null || name.isBlank()) return null;
        String wanted = name.trim();
        for (Nebula nebula : nebulas.values()) if (nebula.name().equalsIgnoreCase(wanted)) return nebula;
        for (Nebula nebula : nebulas.values()) if (nebula.shortTag().equalsIgnoreCase(wanted)) return nebula;
        for (Nebula nebula : nebulas.values()) if (nebula.id().toString().equalsIgnoreCase(wanted)) return nebula;
        return null;
    }

    public Nebula byId(UUID id) {
        return id == null ? null : nebulas.get(id);
    }

    public void add(Nebula nebula) {
        // A Nebula with the same id replaces the stored one.
        nebulas.put(nebula.id(), nebula);
        setDirty();
    }

    public void remove(UUID id) {
        // Marks the data dirty only when something was removed. Wars, Scenarios and relations
        // naming the id stay in place until repair drops them.
        if (nebulas.remove(id) != null) setDirty();
    }

    /** The next headquarters plot of the dimension; plots are never reused, as a deleted headquarters keeps its blocks. */
    public int nextPlot(Nebula.Dimension dimension) {
        // Example: the first call for a dimension reads the default 0, stores 1 and returns 0; the
        // next call returns 1.
        int plot = plots.getOrDefault(dimension, 0);
        plots.put(dimension, plot + 1);
        setDirty();
        return plot;
    }

    /** True the first time the chunk is marked as holding generated End island terrain. */
    public boolean markEndIslandChunk(int chunkX, int chunkZ) {
        // The mask keeps a negative chunkZ from sign-extending over the x bits, so (1, -1) packs
        // to 0x00000001FFFFFFFF. Set.add returns false for an already marked chunk, and then
        // nothing is marked dirty.
        if (!endIslandChunks.add(((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL))) return false;
        setDirty();
        return true;
    }

    /**
     * Live list shared with package code.
     */
    List<NebulaWar> wars() {
        return wars;
    }

    List<NebulaScenario> scenarios() {
        return scenarios;
    }

    public CompoundTag snapshot() {
        // Writes the current state into a new tag through save; registries can be null because
        // save never reads them.
        return save(new CompoundTag(), null);
    }

    /**
     * Mends what the records can disagree on: a player in two Nebulas keeps the first, a member of an unknown role
     * becomes a Member, a missing Leader falls back to the Founder and relations to vanished Nebulas are dropped.
     * Returns the number of mended entries.
     */
    public int repair() {
        int repaired = 0;
        // Shared across all Nebulas, so a player's first membership in insertion order survives
        // and every later one is removed.
        Set<UUID> seen = new HashSet<>();
        for (Nebula nebula : nebulas.values()) {
            // Explicit iterator so entries can be removed while looping.
            var members = nebula.members.values().iterator();
            while (members.hasNext()) {
                Nebula.Member member = members.next();
                if (!seen.add(member.playerId())) {
                    members.remove();
                    repaired++;
                } else if (nebula.role(member.role()) == null) {
                    member.role = "member";
                    repaired++;
                }
            }
            // Only applies when the founder is still a member; otherwise the leader is left as it
            // is.
            if (nebula.member(nebula.leader) == null && nebula.member(nebula.founder()) != null) {
                nebula.leader = nebula.founder();
                repaired++;
            }
            // Total taken before the three removals, so the difference counts the relation entries
            // dropped.
            int before = nebula.diplomacy.size() + nebula.incomingAllianceRequests.size() + nebula.allianceSince.size();
            nebula.diplomacy.keySet().removeIf(other -> !nebulas.containsKey(other));
            nebula.incomingAllianceRequests.removeIf(other -> !nebulas.containsKey(other));
            nebula.allianceSince.keySet().removeIf(other -> !nebulas.containsKey(other));
            repaired += before - nebula.diplomacy.size() - nebula.incomingAllianceRequests.size() - nebula.allianceSince.size();
        }
        int before = wars.size() + scenarios.size();
        // A war is dropped when either main side has vanished; ally sets are not checked.
        wars.removeIf(war -> !nebulas.containsKey(war.attacker) || !nebulas.containsKey(war.defender));
        scenarios.removeIf(scenario -> !nebulas.containsKey(scenario.nebulaId));
        repaired += before - wars.size() - scenarios.size();
        // Marks the data dirty even when nothing was mended.
        setDirty();
        return repaired;
    }

    /**
     * A Nebula that Nebula.load returns as null is skipped; wars and Scenarios are added as
     * loaded.
     */
    private static NebulaSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        NebulaSavedData data = new NebulaSavedData();
        ListTag list = tag.getList("Nebulas", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Nebula nebula = Nebula.load(list.getCompound(i));
            if (nebula != null) data.nebulas.put(nebula.id(), nebula);
        }
        CompoundTag plots = tag.getCompound("Plots");
        for (Nebula.Dimension dimension : Nebula.Dimension.values()) {
            // Only dimensions present in the tag get an entry; the others keep the default of 0.
            if (plots.contains(dimension.name())) data.plots.put(dimension, plots.getInt(dimension.name()));
        }
        int[] chunks = tag.getIntArray("EndIslandChunks");
        // Reads the array as x, z pairs using the same packing as markEndIslandChunk; an odd
        // trailing value is ignored.
        for (int i = 0; i + 1 < chunks.length; i += 2) data.endIslandChunks.add(((long) chunks[i] << 32) | (chunks[i + 1] & 0xFFFFFFFFL));
        ListTag wars = tag.getList("Wars", Tag.TAG_COMPOUND);
        for (int i = 0; i < wars.size(); i++) data.wars.add(NebulaWar.load(wars.getCompound(i)));
        ListTag scenarios = tag.getList("Scenarios", Tag.TAG_COMPOUND);
        for (int i = 0; i < scenarios.size(); i++) data.scenarios.add(NebulaScenario.load(scenarios.getCompound(i)));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        nebulas.values().forEach(nebula -> list.add(nebula.save()));
        tag.put("Nebulas", list);
        CompoundTag plotTag = new CompoundTag();
        plots.forEach((dimension, plot) -> plotTag.putInt(dimension.name(), plot));
        tag.put("Plots", plotTag);
        // Two ints per chunk: the high half (x), then the low half (z).
        int[] chunks = new int[endIslandChunks.size() * 2];
        int index = 0;
        for (long chunk : endIslandChunks) {
            // The shift returns x, and the plain cast keeps the low 32 bits, which is z; load
            // re-packs these pairs.
            chunks[index++] = (int) (chunk >> 32);
            chunks[index++] = (int) chunk;
        }
        tag.putIntArray("EndIslandChunks", chunks);
        ListTag warList = new ListTag();
        wars.forEach(war -> warList.add(war.save()));
        tag.put("Wars", warList);
        ListTag scenarioList = new ListTag();
        scenarios.forEach(scenario -> scenarioList.add(scenario.save()));
        tag.put("Scenarios", scenarioList);
        return tag;
    }
}
