/*
 * Stores every portal pair as a Link in a single SavedData file in the overworld, keyed by pair id
 * and kept in insertion order. A Link holds fixed pair, Nebula and purchaser ids plus an HQ slot
 * and an outside slot; register fills each slot only while it is empty. Lookups by block position
 * scan all links in turn. Each method that changes a link calls setDirty so the game writes the
 * data, and save and load convert the map to and from a "Links" list of compound tags.
 */
package com.jz.jeremistensura.nebula;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class NebulaPortalSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_nebula_portals";
    private static final SavedData.Factory<NebulaPortalSavedData> FACTORY =
            new SavedData.Factory<>(NebulaPortalSavedData::new, NebulaPortalSavedData::load);

    /**
     * The headquarters flag decides which Link slot register fills. The position is packed into a
     * long with BlockPos.asLong and restored with BlockPos.of.
     */
    public record Endpoint(ResourceKey<Level> dimension, BlockPos pos, boolean headquarters) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Dimension", dimension.location().toString());
            tag.putLong("Position", pos.asLong());
            tag.putBoolean("Headquarters", headquarters);
            return tag;
        }

        static Endpoint load(CompoundTag tag) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("Dimension"));
            // An unparsable dimension yields null, which Link.load stores as an empty slot.
            if (id == null) return null;
            return new Endpoint(ResourceKey.create(Registries.DIMENSION, id),
                    BlockPos.of(tag.getLong("Position")), tag.getBoolean("Headquarters"));
        }
    }

    /**
     * The ids are fixed, while the two endpoint slots are changed only by the enclosing class.
     */
    public static final class Link {
        private final UUID pairId;
        private final UUID nebulaId;
        private final UUID purchaserId;
        private Endpoint headquarters;
        private Endpoint outside;

        Link(UUID pairId, UUID nebulaId, UUID purchaserId) {
            this.pairId = pairId;
            this.nebulaId = nebulaId;
            this.purchaserId = purchaserId;
        }

        public UUID pairId() { return pairId; }
        public UUID nebulaId() { return nebulaId; }
        public UUID purchaserId() { return purchaserId; }
        public Endpoint headquarters() { return headquarters; }
        public Endpoint outside() { return outside; }

        /**
         * Returns the twin of the endpoint at this position. Null means either that the position
         * belongs to neither slot or that the twin is not placed yet; travel reports both as the
         * second block being needed.
         */
        public Endpoint other(ResourceKey<Level> dimension, BlockPos pos) {
            if (matches(headquarters, dimension, pos)) return outside;
            if (matches(outside, dimension, pos)) return headquarters;
            return null;
        }

        private static boolean matches(
                Endpoint endpoint, ResourceKey<Level> dimension, BlockPos pos) {
            return endpoint != null && endpoint.dimension().equals(dimension)
                    && endpoint.pos().equals(pos);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Pair", pairId);
            tag.putUUID("Nebula", nebulaId);
            tag.putUUID("Purchaser", purchaserId);
            if (headquarters != null) tag.put("Headquarters", headquarters.save());
            if (outside != null) tag.put("Outside", outside.save());
            return tag;
        }

        static Link load(CompoundTag tag) {
            // A link missing any of its three ids is skipped when loading.
            if (!tag.hasUUID("Pair") || !tag.hasUUID("Nebula") || !tag.hasUUID("Purchaser"))
                return null;
            Link link = new Link(tag.getUUID("Pair"), tag.getUUID("Nebula"),
                    tag.getUUID("Purchaser"));
            if (tag.contains("Headquarters", Tag.TAG_COMPOUND))
                link.headquarters = Endpoint.load(tag.getCompound("Headquarters"));
            if (tag.contains("Outside", Tag.TAG_COMPOUND))
                link.outside = Endpoint.load(tag.getCompound("Outside"));
            return link;
        }
    }

    /**
     * Insertion order means at, linksForNebula and save all visit links in the order they were
     * created or loaded.
     */
    private final Map<UUID, Link> links = new LinkedHashMap<>();

    public static NebulaPortalSavedData get(MinecraftServer server) {
        // Kept in the overworld's data storage, giving one instance per server. The factory
        // creates an empty instance or loads the saved file.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public Link create(UUID pairId, UUID nebulaId, UUID purchaserId) {
        Link link = new Link(pairId, nebulaId, purchaserId);
        // An existing link with the same pair id is replaced.
        links.put(pairId, link);
        setDirty();
        return link;
    }

    public Link link(UUID pairId) {
        return pairId == null ? null : links.get(pairId);
    }

    /**
     * Linear scan that returns the first link with a slot at this dimension and position.
     */
    public Link at(ResourceKey<Level> dimension, BlockPos pos) {
        for (Link link : links.values())
            if (Link.matches(link.headquarters, dimension, pos)
                    || Link.matches(link.outside, dimension, pos))
                return link;
        return null;
    }

    public List<Link> linksForNebula(UUID nebulaId) {
        return links.values().stream()
                .filter(link -> link.nebulaId().equals(nebulaId)).toList();
    }

    public void remove(UUID pairId) {
        if (pairId != null && links.remove(pairId) != null) setDirty();
    }

    /**
     * Returns false when the link is unknown, the endpoint is null, or the slot it names is
     * already filled.
     */
    public boolean register(UUID pairId, Endpoint endpoint) {
        Link link = link(pairId);
        if (link == null || endpoint == null) return false;
        if (endpoint.headquarters()) {
            if (link.headquarters != null) return false;
            link.headquarters = endpoint;
        } else {
            if (link.outside != null) return false;
            link.outside = endpoint;
        }
        setDirty();
        return true;
    }

    /**
     * Keeps the link and its ids so the pair can be placed again; remove deletes it outright.
     */
    public void clearEndpoints(UUID pairId) {
        Link link = link(pairId);
        if (link == null) return;
        link.headquarters = null;
        link.outside = null;
        setDirty();
    }

    /**
     * Clears whichever slot sits at the position and leaves the other intact.
     */
    public void clearEndpoint(ResourceKey<Level> dimension, BlockPos pos) {
        Link link = at(dimension, pos);
        if (link == null) return;
        if (Link.matches(link.headquarters, dimension, pos)) link.headquarters = null;
        if (Link.matches(link.outside, dimension, pos)) link.outside = null;
        setDirty();
    }

    private static NebulaPortalSavedData load(
            CompoundTag tag, HolderLookup.Provider registries) {
        NebulaPortalSavedData data = new NebulaPortalSavedData();
        ListTag list = tag.getList("Links", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Link link = Link.load(list.getCompound(i));
            if (link != null) data.links.put(link.pairId(), link);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        links.values().forEach(link -> list.add(link.save()));
        tag.put("Links", list);
        return tag;
    }
}
