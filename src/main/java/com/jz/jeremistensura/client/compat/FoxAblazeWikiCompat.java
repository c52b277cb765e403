/*
 * Injects this mod's skill names and descriptions into another mod's client wiki data through
 * reflection. The tick handler throttles attempts and records the outcome in static flags: merged
 * stops further work, and permanentlyFailed gives up. mergeDescriptions reads a bundled JSON file
 * and builds wiki entry objects through their private constructor. It then swaps the wiki's static
 * map for an immutable merged copy and checks the result with a lookup.
 */
package com.jz.jeremistensura.client.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jz.jeremistensura.JeremisTensura;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Adds JeremisTensura skill descriptions to the optional wiki mod by reflectively merging them
 * into its private static entry map.
 *
 * <p>The merge runs on client ticks and is retried every 20 ticks until it succeeds or the wiki
 * classes turn out to be missing.</p>
 */
@EventBusSubscriber(modid = JeremisTensura.MODID, value = Dist.CLIENT)
public final class FoxAblazeWikiCompat {
    /**
     * When no mod with this id is loaded, the tick handler returns at once and never touches
     * reflection.
     */
    private static final String WIKI_MOD_ID = "foxablazeaqzl_wiki";
    private static final ResourceLocation COMPAT_DATA = ResourceLocation.fromNamespaceAndPath(
            JeremisTensura.MODID, "wiki/foxablazeaqzl_skill_descriptions.json");
    /**
     * A skill of the base mod that is queried and discarded before the map is read, so any loading
     * getDescription performs has already happened.
     */
    private static final ResourceLocation PROBE_SKILL = ResourceLocation.fromNamespaceAndPath("tensura", "darkness_transform");
    /**
     * Marker key: finding it in the map means an earlier merge already ran, and a present lookup
     * for it afterwards counts as success. The JSON data therefore needs an entry with id
     * "collector".
     */
    private static final ResourceLocation OUR_PROBE_SKILL = ResourceLocation.fromNamespaceAndPath(JeremisTensura.MODID, "collector");

    private static boolean merged;
    private static boolean permanentlyFailed;
    /**
     * Starts at 0, so the first qualifying tick attempts at once.
     */
    private static int retryDelay;

    private FoxAblazeWikiCompat() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (merged || permanentlyFailed || !ModList.get().isLoaded(WIKI_MOD_ID)) return;
        // Post-decrement throttling: after a reset to 20, the next 20 ticks return, and the 21st
        // tick (seeing 0) runs the attempt.
        if (retryDelay-- > 0) return;
        retryDelay = 20;
        Minecraft minecraft = Minecraft.getInstance();
        // No resource manager yet; the delay is already reset, so the check repeats 21 ticks
        // later.
        if (minecraft.getResourceManager() == null) return;
        try {
            merged = mergeDescriptions(minecraft);
        } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException exception) {
            permanentlyFailed = true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Retried on a later tick.
        }
    }

    /**
     * Returns true only when the marker lookup confirms the merge. A false result leaves merged
     * false, so the tick handler tries again.
     */
    private static boolean mergeDescriptions(Minecraft minecraft) throws ReflectiveOperationException {
        Optional<Resource> resource = minecraft.getResourceManager().getResource(COMPAT_DATA);
        // Bundled data is absent from the loaded resources; retried later.
        if (resource.isEmpty()) return false;

        Class<?> wikiDataClass = Class.forName("com.foxablazeaqzl.wiki.client.FoxWikiData");
        Method getDescription = wikiDataClass.getMethod("getDescription", ResourceLocation.class);
        getDescription.invoke(null, PROBE_SKILL);

        Field entriesField = wikiDataClass.getDeclaredField("entries");
        entriesField.setAccessible(true);
        Object currentValue = entriesField.get(null);
        // Pattern match fails on null or a non-Map value, which is also treated as not ready yet.
        if (!(currentValue instanceof Map<?, ?> currentEntries)) return false;

        // If our probe skill is already present, the merge was done earlier.
        if (currentEntries.get(OUR_PROBE_SKILL.toString().toLowerCase(Locale.ROOT)) != null) return true;

        Class<?> entryClass = Class.forName("com.foxablazeaqzl.wiki.client.FoxWikiData$Entry");
        // Argument order is Chinese name, English name, Chinese description, English description,
        // matching the call below.
        Constructor<?> constructor = entryClass.getDeclaredConstructor(String.class, String.class, String.class, String.class);
        constructor.setAccessible(true);

        // A mutable copy so new entries can be added. The cast assumes String keys, as the
        // lowercase key lookup above also does.
        Map<String, Object> mergedEntries = new HashMap<>((Map<String, Object>) currentEntries);
        try (var reader = resource.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A file without an "entries" array returns false and is retried on later ticks.
            if (!root.has("entries") || !root.get("entries").isJsonArray()) return false;
            for (JsonElement element : root.getAsJsonArray("entries")) {
                if (!element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();
                String id = string(object, "id");
                // Entries without a usable id are skipped rather than stored under a bare
                // namespace key.
                if (id.isBlank()) continue;
                // A missing or non-object name or description becomes an empty object, so every
                // language string for it falls back to "".
                JsonObject name = object.has("name") && object.get("name").isJsonObject() ? object.getAsJsonObject("name") : new JsonObject();
                JsonObject description = object.has("description") && object.get("description").isJsonObject() ? object.getAsJsonObject("description") : new JsonObject();
                Object entry = constructor.newInstance(
                        string(name, "zh_cn"),
                        string(name, "en_us"),
                        string(description, "zh_cn"),
                        string(description, "en_us")
                );
                // Key is "jeremis_tensura:" plus the id, lowercased: id "Collector" gives
                // "jeremis_tensura:collector", matching the marker. A duplicate id overwrites the
                // earlier or existing entry.
                mergedEntries.put((JeremisTensura.MODID + ":" + id).toLowerCase(Locale.ROOT), entry);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Rethrown so onClientTick can tell layout failures from retryable ones. Other checked
            // exceptions, such as I/O errors while reading, return false instead.
            throw exception;
        } catch (Exception exception) {
            return false;
        }
        // The field is replaced with a new immutable map rather than changing the wiki's existing
        // one.
        entriesField.set(null, Map.copyOf(mergedEntries));

        return getDescription.invoke(null, OUR_PROBE_SKILL) instanceof Optional<?> optional && optional.isPresent();
    }

    /**
     * Yields "" for a null object, a missing key or a non-primitive value; numbers and booleans
     * come back as their text.
     */
    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }
}
