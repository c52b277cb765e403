/*
 * Stores One For All ownership for the whole server in the overworld's data storage. Each legacy
 * is a chain of generations with one current owner. Each generation may record one contributed
 * skill id. A separate set of every player who has ever held a copy blocks repeat claims and
 * transfers to those players. Claim, transfer, rollback and the reset methods mutate this state
 * and call setDirty so it is saved. Load accepts both the per-legacy list and an older single
 * top-level owner, then rebuilds the ever-owned set from every legacy it read.
 */
package com.jz.jeremistensura.skill;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

public final class OneForAllSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_one_for_all";
    private static final int DATA_VERSION = 2;
    /**
     * New worlds get an empty instance; existing files are read through load.
     */
    private static final Factory<OneForAllSavedData> FACTORY = new Factory<>(OneForAllSavedData::new, OneForAllSavedData::load);

    public record Generation(UUID ownerId, String ownerName, String skillId) {
        /**
         * Normalizes inputs so saved records never hold null: a missing or blank name becomes
         * "Unknown" and a null skill id becomes the empty string, which the class treats as "no
         * contribution yet".
         */
        public Generation {
            ownerName = ownerName == null || ownerName.isBlank() ? "Unknown" : ownerName;
            skillId = skillId == null ? "" : skillId;
        }

        public Generation withSkill(String id) {
            return new Generation(ownerId, ownerName, id);
        }
    }

    /**
     * legacyId is the fixed map key, while currentOwner changes on transfer; generations keep
     * insertion order, so index i is generation i + 1.
     */
    private static final class Legacy {
        final UUID legacyId;
        UUID currentOwner;
        final List<Generation> generations = new ArrayList<>();

        Legacy(UUID legacyId, UUID currentOwner) {
            this.legacyId = legacyId;
            this.currentOwner = currentOwner;
        }
    }

    /**
     * Insertion order is kept, so save writes legacies and owners in a stable order.
     */
    private final Map<UUID, Legacy> legacies = new LinkedHashMap<>();
    private final Set<UUID> everOwned = new LinkedHashSet<>();

    public static OneForAllSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public int activeCount() { return legacies.size(); }
    public boolean hasEverOwned(UUID id) { return id != null && everOwned.contains(id); }
    public boolean isCurrentOwner(UUID id) { return legacyForOwner(id) != null; }

    /**
     * Only current owners resolve to a legacy, so a past owner gets 0; if the current owner is the
     * third entry, the result is 3.
     */
    public int generationNumber(UUID id) {
        Legacy legacy = legacyForOwner(id);
        if (legacy == null) return 0;
        for (int i = 0; i < legacy.generations.size(); i++) {
            if (id.equals(legacy.generations.get(i).ownerId())) return i + 1;
        }
        return 0;
    }

    public boolean claim(UUID id, String name, int maximumCopies) {
        if (id == null || everOwned.contains(id) || legacyForOwner(id) != null) return false;
        // A cap of zero or less is treated as 1; with maximumCopies 3 and three legacies present,
        // the claim fails.
        if (legacies.size() >= Math.max(1, maximumCopies)) return false;
        UUID legacyId = UUID.randomUUID();
        Legacy legacy = new Legacy(legacyId, id);
        legacy.generations.add(new Generation(id, name, ""));
        legacies.put(legacyId, legacy);
        everOwned.add(id);
        setDirty();
        return true;
    }

    public boolean transfer(UUID from, UUID to, String toName) {
        Legacy legacy = legacyForOwner(from);
        // The sender stays in everOwned, and a receiver who ever held a copy is refused.
        if (legacy == null || to == null || everOwned.contains(to) || legacyForOwner(to) != null) return false;
        legacy.currentOwner = to;
        everOwned.add(to);
        legacy.generations.add(new Generation(to, toName, ""));
        setDirty();
        return true;
    }

    /**
     * Undoes a transfer only while the receiver is still the newest generation; it drops that
     * generation and removes the receiver from everOwned so they may receive or claim again.
     */
    public void rollbackTransfer(UUID from, UUID to) {
        Legacy legacy = legacyForOwner(to);
        if (legacy == null || from == null || legacy.generations.isEmpty()) return;
        Generation last = legacy.generations.get(legacy.generations.size() - 1);
        if (!to.equals(last.ownerId())) return;
        legacy.generations.remove(legacy.generations.size() - 1);
        everOwned.remove(to);
        legacy.currentOwner = from;
        setDirty();
    }

    public List<Generation> generations(UUID owner) {
        Legacy legacy = legacyForOwner(owner);
        // Returns a copy, so callers cannot change the stored list.
        return legacy == null ? List.of() : List.copyOf(legacy.generations);
    }

    public String contributionFor(UUID owner) {
        Legacy legacy = legacyForOwner(owner);
        if (legacy == null) return "";
        for (Generation generation : legacy.generations) if (owner.equals(generation.ownerId())) return generation.skillId();
        return "";
    }

    /**
     * Each generation can contribute once: a blank id is rejected, and so is a generation that
     * already holds a skill. Only the first generation owned by this player is considered.
     */
    public boolean setContribution(UUID owner, String skillId) {
        Legacy legacy = legacyForOwner(owner);
        if (legacy == null || skillId == null || skillId.isBlank()) return false;
        for (int i = 0; i < legacy.generations.size(); i++) {
            Generation generation = legacy.generations.get(i);
            if (!owner.equals(generation.ownerId())) continue;
            if (!generation.skillId().isBlank()) return false;
            legacy.generations.set(i, generation.withSkill(skillId));
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Blank ids never match, since the empty string marks a missing contribution.
     */
    public boolean containsStoredSkill(UUID owner, String skillId) {
        return skillId != null
                && !skillId.isBlank()
                && generations(owner).stream().anyMatch(generation -> skillId.equals(generation.skillId()));
    }

    public List<String> storedSkillIds(UUID owner) {
        List<String> out = new ArrayList<>();
        for (Generation generation : generations(owner)) {
            if (!generation.skillId().isBlank()) out.add(generation.skillId());
        }
        return out;
    }

    /**
     * Former owners stay in everOwned, so they still cannot claim a new copy after the legacy is
     * gone.
     */
    public boolean destroyLegacy(UUID owner) {
        Legacy legacy = legacyForOwner(owner);
        if (legacy == null) return false;
        legacies.remove(legacy.legacyId);
        setDirty();
        return true;
    }

    /**
     * Keeps the legacy and its id but collapses history to one fresh generation; past owners
     * remain in everOwned.
     */
    public boolean resetLegacy(UUID owner, String ownerName) {
        Legacy legacy = legacyForOwner(owner);
        if (legacy == null) return false;
        legacy.generations.clear();
        legacy.generations.add(new Generation(owner, ownerName, ""));
        setDirty();
        return true;
    }

    /**
     * Clears only this player: their legacy, if they currently own one, and their everOwned entry.
     * changed only marks the data dirty when something was removed.
     */
    public boolean resetStatus(UUID owner) {
        if (owner == null) return false;
        Legacy legacy = legacyForOwner(owner);
        boolean changed = false;
        if (legacy != null) {
            legacies.remove(legacy.legacyId);
            changed = true;
        }
        changed |= everOwned.remove(owner);
        if (changed) setDirty();
        return changed;
    }

    /**
     * Linear scan over all legacies, returning the first whose current owner matches.
     */
    private Legacy legacyForOwner(UUID owner) {
        if (owner == null) return null;
        for (Legacy legacy : legacies.values()) {
            if (owner.equals(legacy.currentOwner)) return legacy;
        }
        return null;
    }

    private static OneForAllSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        OneForAllSavedData data = new OneForAllSavedData();
        ListTag storedLegacies = tag.getList("Legacies", Tag.TAG_COMPOUND);
        for (int i = 0; i < storedLegacies.size(); i++) {
            CompoundTag stored = storedLegacies.getCompound(i);
            // Entries without an owner are dropped; a missing LegacyId gets a random one, and an
            // empty history gets an "Unknown" first generation.
            if (!stored.hasUUID("CurrentOwner")) continue;
            UUID owner = stored.getUUID("CurrentOwner");
            UUID legacyId = stored.hasUUID("LegacyId") ? stored.getUUID("LegacyId") : UUID.randomUUID();
            Legacy legacy = new Legacy(legacyId, owner);
            readGenerations(stored.getList("Generations", Tag.TAG_COMPOUND), legacy.generations);
            if (legacy.generations.isEmpty()) legacy.generations.add(new Generation(owner, "Unknown", ""));
            data.legacies.put(legacyId, legacy);
        }
        // The older format held one legacy at the top level. Its id comes from nameUUIDFromBytes
        // on a fixed prefix plus the owner, so repeated loads of the same file yield the same id.
        if (data.legacies.isEmpty() && tag.hasUUID("CurrentOwner")) {
            UUID owner = tag.getUUID("CurrentOwner");
            UUID legacyId = UUID.nameUUIDFromBytes(("jeremis_tensura:legacy:" + owner).getBytes(StandardCharsets.UTF_8));
            Legacy legacy = new Legacy(legacyId, owner);
            readGenerations(tag.getList("Generations", Tag.TAG_COMPOUND), legacy.generations);
            if (legacy.generations.isEmpty()) legacy.generations.add(new Generation(owner, "Unknown", ""));
            data.legacies.put(legacyId, legacy);
        }
        ListTag owners = tag.getList("EverOwned", Tag.TAG_COMPOUND);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag entry = owners.getCompound(i);
            if (entry.hasUUID("Owner")) data.everOwned.add(entry.getUUID("Owner"));
        }
        // Current and past owners of every loaded legacy are added back, even if the stored
        // EverOwned list lacked them.
        for (Legacy legacy : data.legacies.values()) {
            data.everOwned.add(legacy.currentOwner);
            for (Generation generation : legacy.generations) data.everOwned.add(generation.ownerId());
        }
        // A missing DataVersion reads as 0, so older files are marked dirty and rewritten in the
        // current layout.
        if (tag.getInt("DataVersion") < DATA_VERSION) data.setDirty();
        return data;
    }

    private static void readGenerations(ListTag stored, List<Generation> out) {
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag entry = stored.getCompound(i);
            // Generations without an Owner are skipped; a missing Name reads as empty and becomes
            // "Unknown" in the record.
            if (entry.hasUUID("Owner")) out.add(new Generation(entry.getUUID("Owner"), entry.getString("Name"), entry.getString("Skill")));
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("DataVersion", DATA_VERSION);
        ListTag storedLegacies = new ListTag();
        for (Legacy legacy : legacies.values()) {
            CompoundTag stored = new CompoundTag();
            stored.putUUID("LegacyId", legacy.legacyId);
            stored.putUUID("CurrentOwner", legacy.currentOwner);
            ListTag generationList = new ListTag();
            for (Generation generation : legacy.generations) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("Owner", generation.ownerId());
                entry.putString("Name", generation.ownerName());
                entry.putString("Skill", generation.skillId());
                generationList.add(entry);
            }
            stored.put("Generations", generationList);
            storedLegacies.add(stored);
        }
        tag.put("Legacies", storedLegacies);
        ListTag owners = new ListTag();
        for (UUID owner : everOwned) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", owner);
            owners.add(entry);
        }
        tag.put("EverOwned", owners);
        return tag;
    }
}
