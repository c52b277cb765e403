/*
 * Drives One for All through server commands. It covers the lineage copy-limit gamerule, Stockpile
 * and passing the power to an heir, the legacy listing, the admin reset commands, and how long
 * plundered unique skills are kept. Each test gets a holder and an heir with names and teleport
 * spots numbered from a static counter, so they do not clash with earlier tests on the shared
 * server. Setup sets the limit to the current active count plus one, so the holder's claim uses up
 * the last free slot.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OneForAllTest {
    private static int lineages;
    private String holder;
    private String heir;

    /** A new holder who has just claimed a lineage, with room for exactly that one more lineage in the world. */
    @BeforeEach
    void newLineage() {
        // For n = 1 this gives Nana1 and Toshinori1, placed at x 60100 with z 0 and z 3, three
        // blocks apart.
        int n = ++lineages;
        holder = "Nana" + n;
        heir = "Toshinori" + n;
        // If 2 lineages are already active the limit becomes 3; the holder's claim makes 3, so any
        // further claim is over the limit.
        int limit = OneForAllSavedData.get(TestServer.server()).activeCount() + 1;
        String out = TestServer.run("/gamerule oneForAllCopyLimit " + limit, "join " + holder, "join " + heir,
                "tp " + holder + " " + (60000 + n * 100) + " 64 0", "tp " + heir + " " + (60000 + n * 100) + " 64 3",
                "look " + holder + " " + heir, "skill " + holder + " learn one_for_all");
        assertTrue(out.contains("One for All awakens"), out);
    }

    /**
     * Reads the live player by name each call, so it reflects skills gained or lost since setup.
     */
    private static boolean has(String name, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(player(name)).getSkill(skill).isPresent();
    }

    @Test
    void theCopyLimitRefusesAnotherLineage() {
        // The tick lets the refused learn be processed before the skill is checked as absent.
        String out = TestServer.run("skill " + heir + " learn one_for_all", "tick");
        assertTrue(out.contains("The world already holds as many One for All lineages as it allows."), out);
        assertFalse(has(heir, ModSkills.ONE_FOR_ALL.get()));
    }

    @Test
    void stockpileThenPassTheTorchAndReadTheLegacy() {
        // Learning judgement first gives the Stockpile menu an entry to offer when mode 0 is
        // pressed.
        String out = TestServer.run("skill " + holder + " learn judgement", "skill " + holder + " press one_for_all 0");
        assertTrue(out.contains("[menu " + holder + "] Stockpile"), out);
        // Click 0 stockpiles the first menu entry. Mode 1 then passes One for All to the heir the
        // holder is looking at, and the heir receives judgement too.
        TestServer.run("click " + holder + " 0", "skill " + holder + " press one_for_all 1");
        assertFalse(has(holder, ModSkills.ONE_FOR_ALL.get()));
        assertTrue(has(heir, ModSkills.ONE_FOR_ALL.get()));
        assertTrue(has(heir, ModSkills.JUDGEMENT.get()));
        out = TestServer.run("skill " + heir + " press one_for_all 2");
        // Mode 2 lists each generation with its stockpiled skill id, or "No Stockpile yet".
        assertTrue(out.contains("Generation 1: " + holder + " - Stockpiled jeremis_tensura:judgement"), out);
        assertTrue(out.contains("Generation 2: " + heir + " - No Stockpile yet"), out);
        // A past owner is refused when trying to learn it again.
        out = TestServer.run("skill " + holder + " learn one_for_all", "tick");
        assertTrue(out.contains("One for All has already left you and can't return."), out);
    }

    @Test
    void adminResetsFreeTheHistoryAndClearTheLineage() {
        // reset_legacy is run on both players; only the holder has a lineage to clear, and the
        // heir gets the "holds no" reply.
        String out = TestServer.run("skill " + holder + " learn judgement", "skill " + holder + " press one_for_all 0", "click " + holder + " 0",
                "/jeremistensura admin oneforall reset_legacy " + holder, "/jeremistensura admin oneforall reset_legacy " + heir);
        assertTrue(out.contains("Cleared the One for All lineage held by " + holder + "."), out);
        assertTrue(out.contains(heir + " holds no One for All lineage."), out);
        assertTrue(OneForAllSavedData.get(TestServer.server()).storedSkillIds(player(holder).getUUID()).isEmpty());
        // Forgetting and then reset_status clear the copy and the history, so the same player can
        // awaken it again.
        out = TestServer.run("skill " + holder + " forget one_for_all", "/jeremistensura admin oneforall reset_status " + holder,
                "skill " + holder + " learn one_for_all");
        assertTrue(out.contains("Reset " + holder + "'s One for All copy and ownership history."), out);
        assertTrue(out.contains("One for All awakens"), out);
    }

    @Test
    void plunderedUniqueSkillsStayOnlyForTenMinutesUnlessTheRuleAllowsIt() {
        // The same steps run once with the gamerule off and once with it on.
        for (boolean permanent : new boolean[]{false, true}) {
            // Forgetting first means each pass's learn below makes a fresh instance, and the tick
            // lets the gamerule and forget take effect.
            TestServer.run("/gamerule permanentUniquePlusCopying " + permanent, "skill " + heir + " forget deadly_sentencing", "tick");
            Changeable<ManasSkill> plundered = Changeable.of(ModSkills.DEADLY_SENTENCING.get());
            // Every registered SKILL_PLUNDER listener is called directly with the holder and the
            // heir, rather than through a real plunder.
            TensuraSkillEvents.SKILL_PLUNDER.listeners().forEach(listener -> listener.plunder(player(holder), player(heir), true, plundered));
            TestServer.run("skill " + heir + " learn deadly_sentencing");
            ManasSkillInstance copy = SkillAPI.getSkillsFrom(player(heir)).getSkill(ModSkills.DEADLY_SENTENCING.get()).orElseThrow();
            // -1 is expected when the rule makes copies permanent; otherwise the removal time
            // equals TEMPORARY_COPY_TICKS.
            assertEquals(permanent ? -1 : SkillCopyRuleManager.TEMPORARY_COPY_TICKS, copy.getRemoveTime());
        }
    }
}
