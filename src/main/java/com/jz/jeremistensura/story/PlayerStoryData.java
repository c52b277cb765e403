package com.jz.jeremistensura.story;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** A player's Story progress, fragments, counters and equipment. */
public final class PlayerStoryData {
    public record FragmentRecord(ResourceLocation story, UUID originalOwner, StoryGrade grade,
                                 Set<StoryCategory> categories, int count) {}

    private PlayerStoryData() {}

    public static PlayerStoryData get(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void save() {
        throw new UnsupportedOperationException("not written yet");
    }

    public int counter(String key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void addCounter(String key, int amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Set<ResourceLocation> completedStories() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Set<ResourceLocation> awakenedGiantStories() {
        throw new UnsupportedOperationException("not written yet");
    }

    public ResourceLocation equippedGiant() {
        throw new UnsupportedOperationException("not written yet");
    }

    public StoryGrade authorityGrade(ResourceLocation giantStory) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<FragmentRecord> fragmentRecords() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean removeStoryFragments(ResourceLocation story, UUID originalOwner, int count, boolean save) {
        throw new UnsupportedOperationException("not written yet");
    }
}
