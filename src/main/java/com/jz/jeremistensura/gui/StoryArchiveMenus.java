/*
 * Builds the Story Archive pages from PlayerStoryData and the story registries, and applies title,
 * awaken and equip actions. handle() maps action strings such as "grade|<name>" or "equip|<id>" to
 * a page or a change. Changes go to the player's data, then save(), and then the affected page is
 * reopened. Each page except Overview ends with a Back entry sending "overview", and Overview's
 * own Back sends "hub" to the J terminal.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.story.GiantStoryRegistry;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** The Story Archive pages (TensuraListMenu Kind.STORY): Overview, one page per grade, Giant, Fragments and Titles. */
public final class StoryArchiveMenus {
    private StoryArchiveMenus() {}

    public static void open(ServerPlayer player) {
        PlayerStoryData data = PlayerStoryData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (StoryGrade grade : StoryGrade.values()) {
            List<StoryDefinition> stories = StoryRegistry.ofGrade(grade);
            // Counts only the stories of this grade that appear among the player's completed
            // stories.
            long completed = stories.stream().filter(story -> data.completedStories().contains(story.id())).count();
            entries.add(new TensuraListMenu.Entry(grade.display() + " Stories", completed + "/" + stories.size() + " completed",
                    "grade|" + grade.name()));
        }
        entries.add(new TensuraListMenu.Entry("Giant Stories", data.awakenedGiantStories().size() + "/"
                + GiantStoryRegistry.all().size() + " awakened", "giant"));
        // Sums the counts of all fragment records. Example: records of 2 and 3 show "5 held".
        entries.add(new TensuraListMenu.Entry("Fragments", data.fragmentRecords().stream().mapToInt(PlayerStoryData.FragmentRecord::count).sum()
                + " held", "fragments"));
        // A blank title is shown as None.
        entries.add(new TensuraListMenu.Entry("Titles", "Displayed: " + (data.title().isBlank() ? "None" : data.title()), "titles"));
        entries.add(new TensuraListMenu.Entry("Back", "Player GUI", "hub"));
        show(player, "Overview", "Stories completed: " + data.completedStories().size(), entries);
    }

    public static boolean handle(ServerPlayer player, String action) {
        String[] parts = action.split("\\|", -1);
        // With the -1 limit a bare "grade" gives an empty argument, which StoryGrade.parse then
        // rejects.
        String argument = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "overview" -> open(player);
            case "hub" -> HubMenus.openPlayerHub(player);
            case "grade" -> {
                Optional<StoryGrade> grade = StoryGrade.parse(argument);
                if (grade.isEmpty()) return false;
                openGrade(player, grade.get());
            }
            case "giant" -> openGiant(player);
            case "fragments" -> openFragments(player);
            case "titles" -> openTitles(player);
            case "title" -> {
                PlayerStoryData data = PlayerStoryData.get(player);
                Optional<StoryDefinition> story = StoryRegistry.get(ResourceLocation.tryParse(argument));
                // A completed story sets its name as the title. An argument that names no
                // registered story, such as "none" from the No title entry, clears the title. A
                // registered story not yet completed is refused.
                if (story.isPresent() && !data.completedStories().contains(story.get().id())) return false;
                data.setTitle(story.map(StoryDefinition::name).orElse(""));
                data.save();
                openTitles(player);
            }
            case "awaken" -> {
                // A refused awakening returns false and leaves the page as it is. awaken() has
                // already sent the reason for a shortfall.
                if (!awaken(player, ResourceLocation.tryParse(argument))) return false;
                openGiant(player);
            }
            case "equip" -> {
                PlayerStoryData data = PlayerStoryData.get(player);
                ResourceLocation id = ResourceLocation.tryParse(argument);
                // Only awakened Giant Stories can be equipped, and an unparsable id is refused.
                if (id == null || !data.awakenedGiantStories().contains(id)) return false;
                data.equipGiant(id);
                data.save();
                openGiant(player);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void openGrade(ServerPlayer player, StoryGrade grade) {
        PlayerStoryData data = PlayerStoryData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (StoryDefinition story : StoryRegistry.ofGrade(grade)) {
            boolean completed = data.completedStories().contains(story.id());
            int progress = data.progress(story.id());
            // The detail is "Completed", progress against the trigger's target such as "3/10", or
            // "Not begun" when the story has no trigger.
            String detail = completed ? "Completed"
                    : StoryRegistry.trigger(story.id()).map(trigger -> progress + "/" + trigger.target()).orElse("Not begun");
            // Hidden Stories reveal their identity after valid progress.
            entries.add(new TensuraListMenu.Entry(completed || progress > 0 ? story.name() : "???", detail, ""));
        }
        entries.add(back());
        show(player, grade.display(), grade.display() + " Stories", entries);
    }

    private static void openGiant(ServerPlayer player) {
        PlayerStoryData data = PlayerStoryData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (GiantStoryRegistry.GiantStory giant : GiantStoryRegistry.all()) {
            if (data.awakenedGiantStories().contains(giant.id())) {
                // Compares against the equipped id, which may be null. Calling equals on the
                // giant's id means a null equipped id just counts as not equipped.
                boolean equipped = giant.id().equals(data.equippedGiant());
                entries.add(new TensuraListMenu.Entry(giant.name(), (equipped ? "Equipped" : "Awakened - equip")
                        + " | Authority " + data.authorityGrade(giant.id()).display(), "equip|" + giant.id()));
            } else {
                // A locked Giant Story shows how many completed stories of its category the player
                // has, against the required count.
                entries.add(new TensuraListMenu.Entry(giant.name(), "Awaken: " + completedIn(data, giant.category()) + "/"
                        + GiantStoryRegistry.REQUIRED_STORIES + " completed " + giant.category().id() + " Stories", "awaken|" + giant.id()));
            }
        }
        entries.add(back());
        show(player, "Giant Stories", "One Giant Story may be equipped", entries);
    }

    private static void openFragments(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (PlayerStoryData.FragmentRecord record : PlayerStoryData.get(player).fragmentRecords()) {
            // Falls back to the raw story id when the fragment's story is no longer registered.
            entries.add(new TensuraListMenu.Entry(StoryRegistry.get(record.story()).map(StoryDefinition::name).orElse(record.story().toString())
                    + " x" + record.count(), record.grade().display() + " | owner " + record.originalOwner(), ""));
        }
        entries.add(back());
        show(player, "Fragments", "Stored Story Fragments", entries);
    }

    private static void openTitles(ServerPlayer player) {
        PlayerStoryData data = PlayerStoryData.get(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("No title", data.title().isBlank() ? "Displayed" : "", "title|none"));
        // Completed ids that are no longer in the registry are skipped.
        for (ResourceLocation id : data.completedStories()) {
            StoryRegistry.get(id).ifPresent(story -> entries.add(new TensuraListMenu.Entry(story.name(),
                    story.name().equals(data.title()) ? "Displayed" : "", "title|" + id)));
        }
        entries.add(back());
        show(player, "Titles", "Every completed Story is a title", entries);
    }

    /** A Giant Story forms from completed Stories of its category; the first one awakened is also equipped. */
    private static boolean awaken(ServerPlayer player, ResourceLocation id) {
        PlayerStoryData data = PlayerStoryData.get(player);
        GiantStoryRegistry.GiantStory giant = GiantStoryRegistry.get(id).orElse(null);
        // An unknown id or one already awakened is refused without a message.
        if (giant == null || data.awakenedGiantStories().contains(id)) return false;
        if (completedIn(data, giant.category()) < GiantStoryRegistry.REQUIRED_STORIES) {
            player.sendSystemMessage(Component.literal(giant.name() + " needs " + GiantStoryRegistry.REQUIRED_STORIES
                    + " completed " + giant.category().id() + " Stories.").withStyle(ChatFormatting.RED));
            return false;
        }
        data.awaken(id);
        // Auto-equips only when nothing is equipped yet, so later awakenings leave the current
        // choice in place.
        if (data.equippedGiant() == null) data.equipGiant(id);
        data.save();
        player.sendSystemMessage(Component.literal("The Giant Story " + giant.name() + " has awakened.").withStyle(ChatFormatting.GOLD));
        return true;
    }

    private static long completedIn(PlayerStoryData data, StoryCategory category) {
        // A story counts once when any of its categories matches. Unregistered ids count for no
        // category.
        return data.completedStories().stream().map(StoryRegistry::get)
                .filter(story -> story.isPresent() && story.get().categories().contains(category)).count();
    }

    private static TensuraListMenu.Entry back() {
        // Sends "overview", which handle() turns back into open().
        return new TensuraListMenu.Entry("Back", "Overview", "overview");
    }

    private static void show(ServerPlayer player, String page, String subtitle, List<TensuraListMenu.Entry> entries) {
        TensuraListMenu.open(player, TensuraListMenu.Kind.STORY, "Story Archive - " + page, subtitle, entries);
    }
}
