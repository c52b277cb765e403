// Stand-in for Minecraft (net.minecraft.world.level.storage), written for this project.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's SavedData by file name. The "disk" is in memory: {@link #save()} writes dirty data out and forgets the
 * loaded objects, so the next {@link #computeIfAbsent} reads them back through their factory, as after a restart.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> disk = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData loaded = cache.get(name);
        if (loaded == null) {
            CompoundTag stored = disk.get(name);
            loaded = stored == null ? factory.constructor().get() : factory.deserializer().apply(stored.getCompound("data").copy(), HolderLookup.Provider.EMPTY);
            cache.put(name, loaded);
        }
        return (T) loaded;
    }

    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty() && disk.containsKey(entry.getKey())) continue;
            CompoundTag file = new CompoundTag();
            file.put("data", data.save(new CompoundTag(), HolderLookup.Provider.EMPTY));
            disk.put(entry.getKey(), file);
            data.setDirty(false);
        }
        cache.clear();
    }
}
