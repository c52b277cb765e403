/*
 * Checks the NPC Sponsor system by issuing commands on the shared test server and searching the
 * returned text for expected messages. Players reach a Sponsor hand through EP, and sponsored
 * writes a one-offer hand straight into a player's constellation data, so a test can accept a
 * fixed constellation without a random draw. Operator NsOp uses admin commands to set cooldowns,
 * Favor, probability and scenario counts, which lets each rule be reached within a few ticks. Each
 * test uses its own player name.
 */
package com.jz.jeremistensura.npc;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** NPC Sponsors: offer hands, personal scenarios, requests, Favor, manifestations and Stigmas. */
class NpcSponsorTest {
    /**
     * Starts the paid service and joins NsOp as operator before any test runs.
     */
    @BeforeAll
    static void paidService() {
        PaidServiceManager.start(TestServer.server());
        TestServer.run("join NsOp op");
    }

    /** Joins a player whose hand holds exactly the given constellation, and accepts it. */
    private static String sponsored(String name, String constellation) {
        TestServer.run("join " + name, "energy " + name + " ep 150000");
        // The hand lives under NpcSponsor in the constellation data: Offers lists constellation
        // ids and Hands counts the hands.
        CompoundTag data = ConstellationData.data(player(name));
        // getCompound returns a new empty tag when the key is missing, so the tag is put back into
        // data before saving.
        CompoundTag npc = data.getCompound("NpcSponsor");
        ListTag offers = new ListTag();
        offers.add(StringTag.valueOf(constellation));
        npc.put("Offers", offers);
        npc.putInt("Hands", 1);
        data.put("NpcSponsor", npc);
        ConstellationData.save(player(name), data);
        // Returns the accept output so a caller can check the initial ability line.
        return TestServer.run(name + " /jeremistensura sponsor accept " + constellation);
    }

    @Test
    void offersAreViewedDeclinedAndAccepted() {
        // 150000 EP and 20 ticks are enough for a hand to appear.
        String out = TestServer.run("join NsHand", "energy NsHand ep 150000", "tick 20", "NsHand /jeremistensura sponsor offers");
        assertTrue(out.contains("[NsHand] A new Sponsor hand appeared."), out);
        // Each offer is printed with a clickable accept command; the regex pulls the constellation
        // id from each one, and the loop keeps the first two.
        Matcher offers = Pattern.compile("\\[click: /jeremistensura sponsor accept ([a-z_]+)\\]").matcher(out);
        int count = 0;
        String first = null;
        String second = null;
        while (offers.find()) {
            if (count == 0) first = offers.group(1);
            if (count == 1) second = offers.group(1);
            count++;
        }
        // A hand holds five offers.
        assertEquals(5, count, out);
        NpcConstellation chosen = NpcConstellation.byId(first).orElseThrow();
        // Declining the second offer removes it, so accepting it afterwards finds no pending
        // offer, while the first can still be accepted.
        out = TestServer.run("NsHand /jeremistensura sponsor view " + first, "NsHand /jeremistensura sponsor decline " + second,
                "NsHand /jeremistensura sponsor accept " + second, "NsHand /jeremistensura sponsor accept " + first,
                "NsHand /jeremistensura sponsor status");
        assertTrue(out.contains("[NsHand] " + chosen.displayName() + " offers to become your permanent Sponsor."), out);
        assertTrue(out.contains("[NsHand] No pending Sponsor offer named " + second + "."), out);
        // Accepting grants a Stigma skill at once; only the id prefix is checked, since the full
        // id depends on the drawn offer.
        assertTrue(out.contains("[NsHand] " + chosen.displayName() + " is now your Sponsor. Initial ability granted: jeremis_tensura:stigma_"), out);
        assertTrue(out.contains("[NsHand] NPC Sponsor: " + chosen.displayName()), out);
    }

    @Test
    void declinedHandsWaitForTheNextEpThreshold() {
        // Declines every offer of the new hand; out keeps only the reply to the last decline.
        String out = TestServer.run("join NsDecline", "energy NsDecline ep 150000", "tick 20");
        Matcher offers = Pattern.compile("\\[click: /jeremistensura sponsor decline ([a-z_]+)\\]")
                .matcher(TestServer.run("NsDecline /jeremistensura sponsor offers"));
        while (offers.find()) out = TestServer.run("NsDecline /jeremistensura sponsor decline " + offers.group(1));
        // After a full decline the next hand waits for 200,000 EP: another 20 ticks at 150,000
        // bring none, while 250,000 does.
        assertTrue(out.contains("[NsDecline] Every offer in this hand was declined. The next hand appears at 200,000 EP."), out);
        assertFalse(TestServer.run("tick 20").contains("[NsDecline] A new Sponsor hand"));
        assertTrue(TestServer.run("energy NsDecline ep 250000", "tick 20").contains("[NsDecline] A new Sponsor hand appeared."));
    }

    @Test
    void personalScenarioIsOfferedOnTheTimerAndCleared() {
        sponsored("NsTimer", "supreme_god_of_light");
        // The cooldown is set to 30 seconds, and 600 ticks at 20 ticks per second is exactly 30
        // seconds of play, which issues the scenario.
        String out = TestServer.run("NsOp /jeremistensura admin cooldown set 30", "NsTimer /jeremistensura sponsor status", "tick 600",
                "NsTimer /jeremistensura sponsor scenario view", "NsTimer /jeremistensura sponsor scenario accept");
        assertTrue(out.contains("[NsTimer] Next personal scenario in 30 seconds (every 30 seconds of play)."), out);
        assertTrue(out.contains("[NsTimer] Your Sponsor issued a personal scenario."), out);
        assertTrue(out.contains("[NsTimer] [Sponsor Scenario — Normal] Offered"), out);
        assertTrue(out.contains("[NsTimer] Clear condition: Defeat 10 living entities (0/10)"), out);
        // Resetting the cooldown restores the 600-second interval reported further down.
        TestServer.run("NsOp /jeremistensura admin cooldown reset");
        // Ten kills credited to NsTimer meet the clear condition; out keeps the reply of the last
        // summon and hurt pair.
        for (int i = 0; i < 10; i++) out = TestServer.run("summon minecraft:zombie NsZombie" + i + " near NsTimer", "hurt NsZombie" + i + " 1000 NsTimer");
        assertTrue(out.contains("[NsTimer] [Sponsor Scenario cleared] Reward: "), out);
        // The admin adds two narrative scenarios to the counts; the single clear has left Favor at
        // 20.
        out = TestServer.run("NsOp /jeremistensura admin scenarios add NsTimer narrative 2", "NsTimer /jeremistensura sponsor status");
        assertTrue(out.contains("[NsTimer] Favor: 20"), out);
        assertTrue(out.contains("[NsTimer] Completed Sponsor scenarios: 1 (Narrative 2, Mythical 0)"), out);
        assertTrue(out.contains("[NsTimer] Next personal scenario in 600 seconds (every 600 seconds of play)."), out);

        // A second scenario, given by the admin, asks the player to survive 10 minutes; dying
        // right after accepting fails it and costs 10 Favor.
        out = TestServer.run("NsOp /jeremistensura admin scenarios give NsTimer", "NsTimer /jeremistensura sponsor scenario accept",
                "kill NsTimer", "respawn NsTimer");
        assertTrue(out.contains("[NsTimer] Clear condition: Survive for 10 minutes (0/600 s)"), out);
        assertTrue(out.contains("[NsTimer] [Sponsor Scenario failed] You lost 10 Favor."), out);
    }

    @Test
    void anMpRewardRaisesTheMaximumBeforeTheClearFillsThePool() {
        sponsored("NsMp", "supreme_god_of_light");
        TestServer.run("NsOp /jeremistensura admin scenarios give NsMp");
        CompoundTag data = ConstellationData.data(player("NsMp"));
        // The stored scenario's Reward is rewritten to mp:10000 before accepting, so the clear
        // pays raised maximum MP.
        data.getCompound("NpcSponsor").getCompound("Scenario").putString("Reward", "mp:10000");
        ConstellationData.save(player("NsMp"), data);
        String out = TestServer.run("NsMp /jeremistensura sponsor scenario accept");
        // Unlike the timer test, outputs are concatenated here, so the reward line from whichever
        // kill clears the scenario stays in out.
        for (int i = 0; i < 10; i++) out += TestServer.run("summon minecraft:zombie NsMpZombie" + i + " near NsMp", "hurt NsMpZombie" + i + " 1000 NsMp");
        // The energy command's reply carries the MP readout; 85000/85000 shows the pool full at
        // the raised maximum.
        out += TestServer.run("energy NsMp shp 0");
        assertTrue(out.contains("Reward: 10,000 maximum MP") && out.contains("MP 85000/85000"), out);
    }

    @Test
    void requestsTakeTypedRewardsAndRecharge() {
        sponsored("NsRequest", "scribe_of_heaven");
        // A Skill reward request is refused, and an item reward request is answered with a
        // Historical scenario offering the diamond and 40 Favor; after that is declined, a fresh
        // request hits the 180-second request cooldown.
        String out = TestServer.run("NsRequest /jeremistensura sponsor request narrative reward skill:tensura:great_sage",
                "NsRequest /jeremistensura sponsor request historical reward item:minecraft:diamond",
                "NsRequest /jeremistensura sponsor scenario decline",
                "NsRequest /jeremistensura sponsor request scenario");
        assertTrue(out.contains("[NsRequest] That Skill can't be requested."), out);
        assertTrue(out.contains("[NsRequest] [Sponsor Scenario — Historical] Offered"), out);
        assertTrue(out.contains("[NsRequest] Reward: the item minecraft:diamond, +40 Favor"), out);
        assertTrue(out.contains("[NsRequest] Your Sponsor will answer again in 180 seconds or at the next Minecraft day."), out);
        // With the request cooldown at 1 second, 20 ticks are enough for a new request to be
        // answered; the reset restores the default for later tests.
        out = TestServer.run("NsOp /jeremistensura admin requestcooldown set 1", "tick 20", "NsRequest /jeremistensura sponsor request scenario",
                "NsOp /jeremistensura admin requestcooldown reset");
        assertTrue(out.contains("[NsRequest] [Sponsor Scenario — Historical] Offered"), out);
    }

    @Test
    void favorsCostFavorAndUnlockStigmas() {
        sponsored("NsFavor", "lightning_throne");
        // Starting from 150 Favor: the 250-Favor gift is refused, and the secondary blessing
        // leaves 50, so it costs 100; the next Stigma needs 500.
        String out = TestServer.run("NsOp /jeremistensura favors edit NsFavor set 150", "NsFavor /jeremistensura sponsor favor gift",
                "NsFavor /jeremistensura sponsor favor secondary", "NsOp /jeremistensura favors get NsFavor",
                "NsFavor /jeremistensura sponsor favor stigma");
        assertTrue(out.contains("[NsFavor] A gift costs 250 Favor."), out);
        assertTrue(out.contains("[NsFavor] Lightning Throne bestowed a secondary blessing for five minutes."), out);
        assertTrue(out.contains("[NsOp] NsFavor has 50 Sponsor Favor."), out);
        assertTrue(out.contains("[NsFavor] The next Stigma unlocks at 500 Favor."), out);
        // Adding 500 gives 550, enough for one Stigma; a second request finds every Stigma of
        // Lightning Throne already held.
        out = TestServer.run("NsOp /jeremistensura favors edit NsFavor add 500", "NsFavor /jeremistensura sponsor favor stigma",
                "NsFavor /jeremistensura sponsor favor stigma");
        assertTrue(out.contains("[NsFavor] Lightning Throne bestowed the Stigma jeremis_tensura:stigma_thunderous_decree."), out);
        assertTrue(out.contains("[NsFavor] You already hold every Stigma of Lightning Throne."), out);

        // The admin reset removes the Sponsor and also the storm crown Stigma, which belongs to
        // Lightning Throne.
        TestServer.run("NsOp /jeremistensura admin reset NsFavor");
        assertFalse(NpcSponsorManager.hasSponsor(player("NsFavor")));
        assertFalse(SkillAPI.getSkillsFrom(player("NsFavor")).getSkill(ResourceLocation.parse("jeremis_tensura:stigma_storm_crown")).isPresent());
    }

    @Test
    void manifestationNeedsFavorProbabilityAndScenarios() {
        sponsored("NsManifest", "abyssal_black_flame_dragon");
        // Without enough Favor the summon is refused with the Historical requirement of 300.
        String out = TestServer.run("NsManifest /jeremistensura sponsor summon");
        assertTrue(out.contains("[NsManifest] A Historical manifestation requires 300 Favor"), out);
        // Favor 300, probability 10000 and a scenario total of 5 meet the conditions, so the
        // summon succeeds.
        out = TestServer.run("NsOp /jeremistensura favors edit NsManifest set 300",
                "NsOp /jeremistensura admin probability NsManifest set 10000",
                "NsOp /jeremistensura admin scenarios set NsManifest total 5",
                "NsManifest /jeremistensura sponsor summon", "NsManifest /jeremistensura sponsor manifest status");
        assertTrue(out.contains("[NsManifest] Abyssal Black Flame Dragon manifested beside you (Historical-grade, 2000 HP)."), out);
        assertTrue(out.contains("[NsManifest] Abyssal Black Flame Dragon is manifested (Historical-grade, "), out);
        // The first dismiss withdraws the manifestation, and the second finds none.
        out = TestServer.run("NsManifest /jeremistensura sponsor dismiss", "NsManifest /jeremistensura sponsor dismiss");
        assertTrue(out.contains("[NsManifest] Your Sponsor's manifestation withdrew."), out);
        assertTrue(out.contains("[NsManifest] No manifestation is active."), out);
    }

    @Test
    void stigmaAnswersOnlyItsSponsorsIncarnation() {
        // Mass Production Maker's initial Stigma works for its own incarnation and gives Haste
        // (DIG_SPEED); storm crown, learned directly, refuses because it answers only Lightning
        // Throne's incarnation.
        String out = sponsored("NsStigma", "mass_production_maker")
                + TestServer.run("energy NsStigma mp 2000000", "skill NsStigma press jeremis_tensura:stigma_industrial_replication 0",
                "skill NsStigma learn jeremis_tensura:stigma_storm_crown", "skill NsStigma press jeremis_tensura:stigma_storm_crown 0");
        assertTrue(out.contains("Initial ability granted: jeremis_tensura:stigma_industrial_replication."), out);
        assertTrue(player("NsStigma").hasEffect(MobEffects.DIG_SPEED));
        assertTrue(out.contains("[NsStigma] This Stigma only answers the Incarnation of Lightning Throne."), out);
    }

    @Test
    void sponsorlessPlayersAreRefused() {
        // Without a Sponsor each sponsor command is refused, and accept names an offer that was
        // never made.
        String out = TestServer.run("join NsNone", "NsNone /jeremistensura sponsor request scenario", "NsNone /jeremistensura sponsor favor status",
                "NsNone /jeremistensura sponsor scenario view", "NsNone /jeremistensura sponsor accept lightning_throne");
        assertTrue(out.contains("[NsNone] You do not have an NPC Sponsor."), out);
        assertTrue(out.contains("[NsNone] You have no offered or active Sponsor scenario."), out);
        assertTrue(out.contains("[NsNone] No pending Sponsor offer named lightning_throne."), out);
    }
}
