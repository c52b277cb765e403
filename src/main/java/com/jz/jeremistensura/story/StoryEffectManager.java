package com.jz.jeremistensura.story;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Applies the benefits of equipped Stories, titles and fragments. */
public final class StoryEffectManager {
    private static final ResourceLocation STORY_POWER = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "story_power");
    /** Fragments of one Story that give the borrowed Story its full power. */
    private static final int FULL_FRAGMENT_SET = 25;

    private StoryEffectManager() {}

    /**
     * Recomputes the Story power: each completed Story adds 2 maximum HP per grade step (Historical 2 to Mythical 8);
     * a Story borrowed through fragments adds its share by the number of fragments held, and none once they are gone.
     */
    public static void reapply(ServerPlayer player) {
        PlayerStoryData data = PlayerStoryData.get(player);
        double bonus = 0.0D;
        for (ResourceLocation id : data.completedStories()) {
            bonus += StoryRegistry.get(id).map(story -> 2.0D * (story.grade().power() + 1)).orElse(0.0D);
        }
        for (PlayerStoryData.FragmentRecord record : data.fragmentRecords()) {
            if (data.completedStories().contains(record.story())) continue;
            bonus += 2.0D * (record.grade().power() + 1) * Math.min(record.count(), FULL_FRAGMENT_SET) / FULL_FRAGMENT_SET;
        }
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) return;
        maxHealth.removeModifier(STORY_POWER);
        if (bonus > 0.0D) maxHealth.addOrReplacePermanentModifier(new AttributeModifier(STORY_POWER, bonus, AttributeModifier.Operation.ADD_VALUE));
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /** Reader appraisal reaches 10% further for each completed Knowledge Story. */
    public static double appraisalRangeMultiplier(ServerPlayer player) {
        long knowledge = PlayerStoryData.get(player).completedStories().stream().map(StoryRegistry::get)
                .filter(story -> story.isPresent() && story.get().categories().contains(StoryCategory.KNOWLEDGE)).count();
        return 1.0D + 0.1D * knowledge;
    }

    /** Only a reader who has awakened a Giant Story can tell the grade of another's Giant Story Authority. */
    public static boolean showsGiantStoryGrade(ServerPlayer player) {
        return !PlayerStoryData.get(player).awakenedGiantStories().isEmpty();
    }
}
