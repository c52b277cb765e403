/*
 * Checks Dokkaebi scenario hosting end to end. It covers the stage limit on the grade a host may
 * start, the refusal for players of another race, and offering a hosted scenario to a player who
 * joins it through a menu click. It also checks the success and failure tally printed by the
 * hosted command. A 40-tick discard gamerule lets a scenario nobody joins fail quickly, and the
 * rule is set back to 3000 before the three players leave.
 */
package com.jz.jeremistensura.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.manascore.race.api.RaceAPI;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class DokkaebiCommandTest {
    /**
     * Looks up the race jeremis_tensura:dokkaebi_<stage> in the registry, so 'low' gives
     * dokkaebi_low; the player must be online, since they are found by name.
     */
    private static void race(String player, String stage) {
        RaceAPI.getRaceFrom(TestServer.server().getPlayerList().getPlayerByName(player))
                .setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "dokkaebi_" + stage)));
    }

    @Test
    void aDokkaebiHostsWithinItsStageAndCountsTheOutcome() {
        PaidServiceManager.start(TestServer.server());
        TestServer.run("/gamerule regionalScenarioDiscardTicks 40", "join DkLow", "join DkGuest", "join DkNone",
                "tp DkLow 11000 64 0", "tp DkGuest 11005 64 0", "tp DkNone 11000 64 5", "tick 1");
        race("DkLow", "low");
        // DkNone never gets a race, so its start is refused. The invite offers a D-grade scenario
        // to DkGuest, and click 6 on DkGuest's menu is what joins them to it.
        String out = TestServer.run("DkLow /jeremistensura dokkaebi scenario start c", "DkNone /jeremistensura dokkaebi scenario start f",
                "DkLow /jeremistensura dokkaebi scenario invite DkGuest d 1", "tick 1", "click DkGuest 6");
        assertTrue(out.contains("[DkLow] Your stage can't host C-grade scenarios."), out);
        assertTrue(out.contains("[DkNone] Only a Dokkaebi can host scenarios."), out);
        assertTrue(out.contains("[DkLow] You host Dokkaebi-hosted: Survive fifteen minutes at 10% health without healing (D) as scenario "), out);
        assertTrue(out.contains("[DkLow] Offered the hosted scenario to 1 player(s)."), out);
        assertTrue(out.contains("[menu DkGuest] Dokkaebi-hosted: Survive fifteen minutes at 10% health without healing - D"), out);
        assertTrue(out.contains("[DkGuest] You joined Regional Scenario "), out);

        // 45 ticks run past the 40-tick discard setting before the tally is read, and the tally
        // must show one success and one failure.
        out = TestServer.run("DkLow /jeremistensura dokkaebi scenario start f", "tick 45", "DkLow /jeremistensura dokkaebi hosted",
                "DkNone /jeremistensura dokkaebi hosted", "/gamerule regionalScenarioDiscardTicks 3000",
                "leave DkLow", "leave DkGuest", "leave DkNone");
        assertTrue(out.contains("[DkLow] Hosted scenarios: 1 successful, 1 failed."), out);
        assertTrue(out.contains("[DkLow] Next evolution: EP "), out);
        assertTrue(out.contains("[DkNone] Only a Dokkaebi hosts scenarios."), out);
    }
}
