/*
 * Tests player Stories: completing and resetting them by admin command, the Story Archive menu,
 * and story events that count toward progress. It also covers fragment items becoming stored
 * records with the bonuses they give, and choosing a title and a Giant Story. Each test joins a
 * player under its own name, runs commands or dispatches events, then checks the output text or
 * reads PlayerStoryData and the effect and title managers.
 */
package com.jz.jeremistensura.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.item.StoryFragmentItem;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Stories: the archive, the admin branch, story events, fragments and their effects. */
class StoryTest {
    private static final String ADMIN = "/jeremistensura admin story ";

    private static ServerPlayer join(String name) {
        TestServer.run("join " + name);
        return TestServer.server().getPlayerList().getPlayerByName(name);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }

    @Test
    void archiveListsAStoryCompletedByTheAdminCommand() {
        join("Sto7");
        // Completing twice reports the story as already done, and an unknown id is named back.
        // Sto7, joined without op, gets "Unknown or incomplete command" for the admin line, and
        // click 3 opens the Mythical category at 1/1.
        String out = TestServer.run(ADMIN + "complete Sto7 jeremis_tensura:witness_of_a_myth",
                ADMIN + "complete Sto7 jeremis_tensura:witness_of_a_myth",
                ADMIN + "complete Sto7 jeremis_tensura:no_such_story",
                "Sto7 /jeremistensura admin story complete Sto7 jeremis_tensura:the_first_page",
                "Sto7 /jeremistensura story", "click Sto7 3");
        for (String line : new String[]{"[Sto7] Story completed: Witness of a Myth (Mythical)", "Sto7 has already completed Witness of a Myth.",
                "Unknown Story: jeremis_tensura:no_such_story", "[Sto7] Unknown or incomplete command", "3. Mythical Stories - 1/1 completed",
                "[menu Sto7] Story Archive - Mythical", "0. Witness of a Myth - Completed"}) assertTrue(out.contains(line), out);
    }

    @Test
    void resetForgetsOneStoryAndResetAllEverything() {
        ServerPlayer player = join("Res7");
        TestServer.run(ADMIN + "complete Res7 jeremis_tensura:the_first_page",
                ADMIN + "complete Res7 jeremis_tensura:character_wiki");
        // The second reset finds nothing left and says so; only character_wiki stays completed.
        String out = TestServer.run(ADMIN + "reset Res7 jeremis_tensura:the_first_page",
                ADMIN + "reset Res7 jeremis_tensura:the_first_page");
        assertTrue(out.contains("Res7 has no progress in jeremis_tensura:the_first_page."), out);
        assertEquals(Set.of(id("character_wiki")), PlayerStoryData.get(player).completedStories());
        TestServer.run(ADMIN + "resetall Res7");
        assertTrue(PlayerStoryData.get(player).completedStories().isEmpty());
    }

    @Test
    void storyEventsCountTowardTheStoriesThatNameThem() {
        ServerPlayer player = join("Eve7");
        // Three appraisals over two distinct targets complete the_first_page and count 2 toward
        // character_wiki.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.APPRAISAL_USED, player).unique("minecraft:cow").build());
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.APPRAISAL_USED, player).unique("minecraft:cow").build());
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.APPRAISAL_USED, player).unique("minecraft:pig").build());
        PlayerStoryData data = PlayerStoryData.get(player);
        assertTrue(data.completedStories().contains(id("the_first_page")));
        // Distinct targets only; the Mythical Story wants the mythical_entity flag
        assertEquals(2, data.progress(id("character_wiki")));
        assertEquals(0, data.progress(id("witness_of_a_myth")));
        // Each firing of HIDDEN_STAT_REVEALED adds one to behind_the_status_window.
        StoryEventDispatcher.fire(player, StoryEventType.HIDDEN_STAT_REVEALED);
        StoryEventDispatcher.fire(player, StoryEventType.HIDDEN_STAT_REVEALED);
        assertEquals(2, PlayerStoryData.get(player).progress(id("behind_the_status_window")));
        // Flagging the appraisal as mythical_entity completes witness_of_a_myth, which the plain
        // appraisals left at 0.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.APPRAISAL_USED, player).unique("minecraft:wither")
                .flag("mythical_entity", true).build());
        assertTrue(PlayerStoryData.get(player).completedStories().contains(id("witness_of_a_myth")));
    }

    @Test
    void fragmentsAreConsumedIntoStoriesAndStrengthenThem() {
        ServerPlayer player = join("Fra7");
        UUID owner = UUID.randomUUID();
        ItemStack stack = StoryFragmentItem.create(new PlayerStoryData.FragmentRecord(id("character_wiki"), owner,
                StoryGrade.LEGENDARY, Set.of(StoryCategory.KNOWLEDGE), 25));
        // The record read back from the item has count 1, and an ordinary item reads as null.
        assertEquals(1, StoryFragmentItem.read(stack).count());
        assertNull(StoryFragmentItem.read(new ItemStack(Items.DIAMOND)));
        player.setItemSlot(EquipmentSlot.MAINHAND, stack);
        // Twenty-five uses in the main hand empty the stack and leave one stored record that
        // carries 25.
        for (int i = 0; i < 25; i++) TestServer.run("Fra7 use");
        assertTrue(stack.isEmpty());
        PlayerStoryData data = PlayerStoryData.get(player);
        assertEquals(new PlayerStoryData.FragmentRecord(id("character_wiki"), owner, StoryGrade.LEGENDARY,
                Set.of(StoryCategory.KNOWLEDGE), 25), data.fragmentRecords().get(0));
        // A full Legendary set borrows the Story's whole power: 4 maximum HP
        assertEquals(24.0F, player.getMaxHealth());
        // Removing 26 is refused because only 25 are stored; removing exactly 25 succeeds.
        assertFalse(data.removeStoryFragments(id("character_wiki"), owner, 26, true));
        assertTrue(data.removeStoryFragments(id("character_wiki"), owner, 25, true));
        // Reapplying after the removal drops the borrowed 4 HP, bringing maximum health back to
        // 20.
        StoryEffectManager.reapply(player);
        assertTrue(PlayerStoryData.get(player).fragmentRecords().isEmpty());
        assertEquals(20.0F, player.getMaxHealth());
    }

    @Test
    void titlesAndGiantStoriesAreChosenInTheArchive() {
        ServerPlayer player = join("Gia7");
        // Archive clicks 6 then 1 choose The First Page as the displayed title.
        TestServer.run(ADMIN + "complete Gia7 jeremis_tensura:the_first_page",
                "Gia7 /jeremistensura story", "click Gia7 6", "click Gia7 1");
        assertEquals("The First Page", StoryTitleManager.displayed(player));
        // The first attempt at the Giant Story is refused with only one knowledge Story. After
        // character_wiki is completed and the archive reopened, the same two clicks awaken and
        // equip The Last Reader.
        String out = TestServer.run("click Gia7 2", "click Gia7 4", "click Gia7 4",
                ADMIN + "complete Gia7 jeremis_tensura:character_wiki", "Gia7 /jeremistensura story", "click Gia7 4", "click Gia7 4");
        assertTrue(out.contains("The Last Reader needs 2 completed knowledge Stories."), out);
        assertTrue(out.contains("The Giant Story The Last Reader has awakened.") && out.contains("4. The Last Reader - Equipped | Authority Historical"), out);
        assertEquals(id("the_last_reader"), PlayerStoryData.get(player).equippedGiant());
        assertTrue(StoryEffectManager.showsGiantStoryGrade(player));
        // With The Last Reader equipped, the appraisal range multiplier reads 1.2.
        assertEquals(1.2D, StoryEffectManager.appraisalRangeMultiplier(player), 1e-9);
    }
}
