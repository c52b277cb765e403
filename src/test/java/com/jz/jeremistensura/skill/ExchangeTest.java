/*
 * Checks Equivalent Exchange and Janus between ExAnn and ExBob, who join three blocks apart with
 * 5000000 EP each, with ExAnn facing ExBob. ExAnn starts with Electrification, and ExBob starts
 * with Possession, Reader and Stigma Storm Crown, so each test can see which skills move and which
 * stay. The has helper checks skills by parsed resource id. Both players leave for good after
 * every test.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExchangeTest {
    /** True when the player has every skill of the ids. */
    private static boolean has(String player, String... ids) {
        // Returns false at the first missing id, and true when every id is held or the id list is
        // empty.
        for (String id : ids) if (SkillAPI.getSkillsFrom(Lookup.player(player)).getSkill(ResourceLocation.parse(id)).isEmpty()) return false;
        return true;
    }

    /**
     * Short alias for TestServer.run.
     */
    private static String run(String... lines) {
        return TestServer.run(lines);
    }

    @BeforeEach
    void join() {
        TestServer.run("join ExAnn", "join ExBob", "tp ExAnn 8000 64 7000", "tp ExBob 8000 64 7003", "energy ExAnn ep 5000000",
                "energy ExBob ep 5000000", "skill ExAnn learn electrification", "skill ExBob learn tensura:possession",
                "skill ExBob learn reader", "skill ExBob learn stigma_storm_crown", "look ExAnn ExBob", "skill ExAnn learn equivalent_exchange");
    }

    @AfterEach
    void leave() {
        TestServer.leaveForGood("ExAnn", "ExBob");
    }

    @Test
    void totalExchangeSwapsTheCommonSetsAndKeepsUniquesAndStigmas() {
        String out = run("skill ExAnn press equivalent_exchange 0");
        assertTrue(out.matches("(?s).*\\[ExAnn] Total Exchange complete.*\\[ExBob] Your abilities were exchanged.*"), out);
        // Total Exchange gives ExAnn Possession and takes away Electrification, while ExAnn keeps
        // Equivalent Exchange itself. ExBob gains Electrification and keeps Reader and Stigma
        // Storm Crown. One distinct exchange is counted.
        assertTrue(has("ExAnn", "tensura:possession", "jeremis_tensura:equivalent_exchange") && !has("ExAnn", "jeremis_tensura:electrification"));
        assertTrue(has("ExBob", "jeremis_tensura:electrification", "jeremis_tensura:reader", "jeremis_tensura:stigma_storm_crown"));
        assertEquals(1, EquivalentExchangeSkill.getDistinctExchangeCount(Lookup.skill("ExAnn", ModSkills.EQUIVALENT_EXCHANGE.get())));
    }

    @Test
    void theEpCapRisesWithMasteryTheAnchorRestoresAndProtectedTargetsAreSpared() {
        // 7000000 EP is over the Total Exchange cap at the starting mastery. Mastery 1000 raises
        // the cap enough for the swap to complete.
        String out = run("energy ExBob ep 7000000", "skill ExAnn press equivalent_exchange 0");
        assertTrue(out.contains("Target EP is too high for Total Exchange."), out);
        ManasSkillInstance exchange = Lookup.skill("ExAnn", ModSkills.EQUIVALENT_EXCHANGE.get());
        exchange.setMastery(1000);
        // Clearing the cooldowns lets mode 0 be pressed again at once.
        exchange.setCoolDowns(0);
        assertTrue(run("skill ExAnn press equivalent_exchange 0").contains("Total Exchange complete."));
        exchange.setCoolDowns(0);
        // A press after a completed exchange lets the Identity Anchor give ExAnn back
        // Electrification.
        out = run("skill ExAnn press equivalent_exchange 0");
        assertTrue(out.contains("Identity Anchor restored the exchanged skills.") && has("ExAnn", "jeremis_tensura:electrification"), out);
        // With JeremisEmergencyDefense set on ExBob, the press leaves ExAnn's skills unchanged and
        // puts mode 0 on a cooldown of 10.
        Lookup.player("ExBob").getPersistentData().putBoolean("JeremisEmergencyDefense", true);
        exchange.setCoolDowns(0);
        run("skill ExAnn press equivalent_exchange 0");
        assertTrue(has("ExAnn", "jeremis_tensura:electrification") && exchange.getCoolDown(0) == 10);
    }

    @Test
    void janusExchangesUniquesAndStolenThroneBorrowsOneForThirtySeconds() {
        // At 50000000 EP, Janus mode 1 borrows one of ExBob's skills, and the pattern accepts
        // either Reader or Possession.
        String out = run("energy ExBob ep 50000000", "skill ExAnn learn janus_lord_of_exchange", "skill ExAnn press janus_lord_of_exchange 1");
        assertTrue(out.matches("(?s).*Stolen Throne borrowed (Reader|Possession) for 30s.*"), out);
        // The stolen skill's id is taken from the message. Its remove time of 600 ticks equals 30s
        // at 20 ticks per second.
        String stolen = out.contains("borrowed Reader") ? "jeremis_tensura:reader" : "tensura:possession";
        assertEquals(600, SkillAPI.getSkillsFrom(Lookup.player("ExAnn")).getSkill(ResourceLocation.parse(stolen)).orElseThrow().getRemoveTime());
        // After those 600 ticks, Janus mode 0 rewrites ownership: ExAnn holds Reader, while ExBob
        // holds Electrification and Stigma Storm Crown.
        out = run("tick 600", "skill ExAnn press janus_lord_of_exchange 0");
        assertTrue(out.contains("Janus rewrote ownership.") && has("ExAnn", "jeremis_tensura:reader"), out);
        assertTrue(has("ExBob", "jeremis_tensura:electrification", "jeremis_tensura:stigma_storm_crown"));
    }
}
