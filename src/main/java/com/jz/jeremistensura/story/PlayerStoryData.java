/*
 * Wraps a detached copy of the player's JeremisStories compound under PlayerPersisted; every read
 * and write works on that copy, and nothing reaches the player until save writes a fresh copy
 * back. The copy holds Counters, Progress and Seen compounds, Completed, Awakened and Fragments
 * lists, EquippedGiant and Title strings and an Authority compound. Callers get, change, then
 * save; two wrappers taken before either saves do not see each other, and the last save replaces
 * the other's changes.
 */
package com.jz.jeremistensura.story;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's Story progress, fragments, counters and equipment, kept under PlayerPersisted so that it survives death.
 * {@link #get} reads a copy; changes are kept by {@link #save}.
 */
public final class PlayerStoryData {
    public record FragmentRecord(ResourceLocation story, UUID originalOwner, StoryGrade grade,
                                 Set<StoryCategory> categories, int count) {}

    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String KEY = "JeremisStories";

    private final ServerPlayer player;
    private final CompoundTag tag;

    private PlayerStoryData(ServerPlayer player, CompoundTag tag) {
        this.player = player;
        this.tag = tag;
    }

    public static PlayerStoryData get(ServerPlayer player) {
        // Missing compounds read as empty, so a player with no data starts blank; the copy keeps
        // edits off the player until save.
        return new PlayerStoryData(player, player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(KEY).copy());
    }

    public void save() {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        // Copying again means later edits to this wrapper do not leak into stored data until the
        // next save.
        persisted.put(KEY, tag.copy());
        // Putting the parent back is needed because getCompound hands back a new, unattached
        // compound when PlayerPersisted is absent.
        root.put(PLAYER_PERSISTED, persisted);
    }

    public int counter(String key) {
        // An unknown key reads as 0.
        return tag.getCompound("Counters").getInt(key);
    }

    public void addCounter(String key, int amount) {
        CompoundTag counters = tag.getCompound("Counters");
        counters.putInt(key, counters.getInt(key) + amount);
        // Re-putting attaches the compound when Counters did not exist yet; the same pattern
        // recurs in addProgress.
        tag.put("Counters", counters);
    }

    public Set<ResourceLocation> completedStories() {
        // Each call builds a new set, so editing it changes nothing until it is written with
        // putIds.
        return ids("Completed");
    }

    public Set<ResourceLocation> awakenedGiantStories() {
        return ids("Awakened");
    }

    /** Marks the Story complete; false when it already was. */
    public boolean complete(ResourceLocation story) {
        return addId("Completed", story);
    }

    public boolean awaken(ResourceLocation giantStory) {
        return addId("Awakened", giantStory);
    }

    /** Forgets the Story's completion and progress; false when there was neither. */
    public boolean reset(ResourceLocation story) {
        Set<ResourceLocation> completed = completedStories();
        // The non-short-circuit | runs both checks, so either a completion or stored progress
        // counts as a change; Seen entries are cleared below but do not affect the result.
        boolean changed = completed.remove(story) | tag.getCompound("Progress").contains(story.toString());
        putIds("Completed", completed);
        tag.getCompound("Progress").remove(story.toString());
        // Clearing Seen lets the same unique keys count again after a reset.
        tag.getCompound("Seen").remove(story.toString());
        return changed;
    }

    public void resetAll() {
        // Iterating a copy of the keys avoids removing from the set being walked; this wipes
        // everything, fragments, title and equipped Giant included.
        for (String key : List.copyOf(tag.getAllKeys())) tag.remove(key);
    }

    public int progress(ResourceLocation story) {
        return tag.getCompound("Progress").getInt(story.toString());
    }

    /**
     * Counts one event toward the Story and returns the progress. A non-blank unique key counts only the first time it
     * is seen, so that a Story asking for N different targets is not filled by one target read N times.
     */
    public int addProgress(ResourceLocation story, String unique) {
        String key = story.toString();
        // A null or blank key counts every event.
        if (unique != null && !unique.isBlank()) {
            CompoundTag seen = tag.getCompound("Seen");
            ListTag list = seen.getList(key, Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                // A repeat of an already seen key returns the current progress unchanged; a new
                // key is recorded and then counted.
                if (list.getString(i).equals(unique)) return progress(story);
            }
            list.add(StringTag.valueOf(unique));
            seen.put(key, list);
            tag.put("Seen", seen);
        }
        CompoundTag progress = tag.getCompound("Progress");
        progress.putInt(key, progress.getInt(key) + 1);
        tag.put("Progress", progress);
        return progress.getInt(key);
    }

    public ResourceLocation equippedGiant() {
        // Returns null when the stored string is not a valid id.
        return ResourceLocation.tryParse(tag.getString("EquippedGiant"));
    }

    public void equipGiant(ResourceLocation giantStory) {
        // No check here that the Giant Story is awakened.
        tag.putString("EquippedGiant", giantStory.toString());
    }

    /** The grade of the Authority gathered by an awakened Giant Story; Historical until it is raised. */
    public StoryGrade authorityGrade(ResourceLocation giantStory) {
        // String.valueOf looks a null id up as the text "null" instead of throwing; a missing or
        // unparsable grade gives HISTORICAL.
        return StoryGrade.parse(tag.getCompound("Authority").getString(String.valueOf(giantStory))).orElse(StoryGrade.HISTORICAL);
    }

    public String title() {
        return tag.getString("Title");
    }

    public void setTitle(String title) {
        tag.putString("Title", title);
    }

    public List<FragmentRecord> fragmentRecords() {
        List<FragmentRecord> records = new ArrayList<>();
        ListTag list = tag.getList("Fragments", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ResourceLocation story = ResourceLocation.tryParse(entry.getString("Story"));
            // Entries with an unparsable story or no owner UUID are skipped, and the next
            // putFragments rewrite drops them for good.
            if (story == null || !entry.hasUUID("OriginalOwner")) continue;
            Set<StoryCategory> categories = new LinkedHashSet<>();
            // Categories are stored joined by ';' and unknown names are dropped; a missing or
            // unknown grade becomes HISTORICAL.
            for (String raw : entry.getString("Categories").split(";")) StoryCategory.parse(raw).ifPresent(categories::add);
            records.add(new FragmentRecord(story, entry.getUUID("OriginalOwner"),
                    StoryGrade.parse(entry.getString("Grade")).orElse(StoryGrade.HISTORICAL), categories, entry.getInt("Count")));
        }
        return records;
    }

    /** Stores consumed fragments; fragments of the same Story and original owner share one record. */
    public void addStoryFragments(FragmentRecord record) {
        List<FragmentRecord> records = fragmentRecords();
        int index = indexOf(records, record.story(), record.originalOwner());
        if (index < 0) records.add(record);
        else records.set(index, withCount(records.get(index), records.get(index).count() + record.count()));
        // Unlike removeStoryFragments, this never saves; the caller must call save.
        putFragments(records);
    }

    /** Takes the fragments away; false (and nothing taken) when fewer are held. Saves when asked to. */
    public boolean removeStoryFragments(ResourceLocation story, UUID originalOwner, int count, boolean save) {
        List<FragmentRecord> records = fragmentRecords();
        int index = indexOf(records, story, originalOwner);
        // Holding 2 and removing 3 returns false with nothing changed.
        if (index < 0 || records.get(index).count() < count) return false;
        int left = records.get(index).count() - count;
        // A count that reaches exactly 0 removes the record instead of keeping an empty one.
        if (left > 0) records.set(index, withCount(records.get(index), left));
        else records.remove(index);
        putFragments(records);
        if (save) save();
        return true;
    }

    private static int indexOf(List<FragmentRecord> records, ResourceLocation story, UUID originalOwner) {
        for (int i = 0; i < records.size(); i++) {
            // Records match on story and original owner only; grade and categories are ignored.
            if (records.get(i).story().equals(story) && records.get(i).originalOwner().equals(originalOwner)) return i;
        }
        return -1;
    }

    private static FragmentRecord withCount(FragmentRecord record, int count) {
        return new FragmentRecord(record.story(), record.originalOwner(), record.grade(), record.categories(), count);
    }

    private void putFragments(List<FragmentRecord> records) {
        ListTag list = new ListTag();
        for (FragmentRecord record : records) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Story", record.story().toString());
            entry.putUUID("OriginalOwner", record.originalOwner());
            entry.putString("Grade", record.grade().name());
            // Written with StoryCategory.id and read back with StoryCategory.parse, so the two
            // must stay consistent.
            entry.putString("Categories", String.join(";", record.categories().stream().map(StoryCategory::id).toList()));
            entry.putInt("Count", record.count());
            list.add(entry);
        }
        // Replaces the whole list, so the list given is the complete new state.
        tag.put("Fragments", list);
    }

    private Set<ResourceLocation> ids(String key) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            // Strings that do not parse as ids are skipped.
            if (id != null) ids.add(id);
        }
        return ids;
    }

    private boolean addId(String key, ResourceLocation id) {
        Set<ResourceLocation> ids = ids(key);
        // A duplicate id leaves the list untouched and returns false; new ids keep their insertion
        // order.
        if (!ids.add(id)) return false;
        putIds(key, ids);
        return true;
    }

    private void putIds(String key, Set<ResourceLocation> ids) {
        ListTag list = new ListTag();
        for (ResourceLocation id : ids) list.add(StringTag.valueOf(id.toString()));
        tag.put(key, list);
    }
}
