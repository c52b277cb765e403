/*
 * Drives the shared test server with scripted commands and checks race features in two ways: by
 * matching the captured console text, and by reading race, skill and config state directly. Each
 * test joins players with fixed names. The after-each hook turns the player race gamerule back on
 * and removes those players, so one test's changes do not reach the next.
 */
package com.jz.jeremistensura.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RacesTest {
    @AfterEach
    void leave() {
        // The first test turns this gamerule off, so it is restored before the players leave;
        // otherwise a later test that sets the player race would be refused.
        TestServer.run("/gamerule playerRaceEnabled true");
        TestServer.leaveForGood("RcAnn", "RcBob");
    }

    @Test
    void thePlayerRaceRollsItsStatsOnceAndEarnsPointsThroughEp() {
        String out = TestServer.run("join RcAnn", "/tensura edit RcAnn race set jeremis_tensura:player");
        ServerPlayer ann = TestServer.server().getPlayerList().getPlayerByName("RcAnn");
        // The two groups capture the rolled MP and Aura, and find() searches the whole
        // multi-command output rather than requiring the line to stand alone.
        Matcher rolled = Pattern.compile("\\[RcAnn] Player Race rolled (\\d+) MP and (\\d+) Aura.").matcher(out);
        assertTrue(rolled.find(), out);
        int mp = Integer.parseInt(rolled.group(1));
        int aura = Integer.parseInt(rolled.group(2));
        // The rolled MP must fall in 40..200 and the Aura in 600..1500, and the rolled MP must be
        // what the player now has as maximum magicule.
        assertTrue(mp >= 40 && mp <= 200 && aura >= 600 && aura <= 1500 && mp == EnergyHelper.getMaxMagicule(ann), out);
        assertEquals(22.5F, ann.getHealth());
        // Setting the same race again after gaining 50,000 EP must grant points without a second
        // roll, which is why the output may not contain "rolled".
        out = TestServer.run("energy RcAnn ep 50000", "tick 20", "/tensura edit RcAnn race set jeremis_tensura:player");
        assertTrue(out.contains("[RcAnn] Player Race: +5 stat points (5 unspent).") && !out.contains("rolled"), out);
        // Two ticks after the gamerule is turned off, the player is reported disabled and is moved
        // to the human race, as the next line checks.
        out = TestServer.run("/gamerule playerRaceEnabled false", "tick 2");
        assertTrue(out.contains("[RcAnn] Player Race is disabled on this server."), out);
        assertEquals(ResourceLocation.parse("tensura:human"), RaceAPI.getRaceFrom(ann).getRace().orElseThrow().getRaceId());
    }

    @Test
    void aDokkaebiStageHoldsTheIntrinsicSkillsOfTheStagesItHasReached() {
        TestServer.run("join RcAnn", "/tensura edit RcAnn race set jeremis_tensura:dokkaebi_semi_advanced");
        // The list comparison is ordered, so the learned skills must come back in exactly this
        // sequence.
        assertEquals(List.of("dokkaebi_star_stream_sense", "dokkaebi_cap", "dokkaebi_probability_enforcement"),
                SkillAPI.getSkillsFrom(TestServer.player("RcAnn")).getLearnedSkills().stream().map(skill -> skill.getSkillId().getPath()).toList());
    }

    @Test
    void theRaceSelectorOptionFiltersByRace() {
        // The four selectors check, in order, a matching race, a negated race, a race nobody has,
        // and a race id that does not exist.
        String out = TestServer.run("join RcAnn", "join RcBob op", "/tensura edit RcAnn race set jeremis_tensura:dokkaebi_great",
                "RcBob /jeremistensura admin scenarios get @a[name=RcAnn,race=jeremis_tensura:dokkaebi_great]",
                "RcBob /jeremistensura admin scenarios get @a[name=RcBob,race=!jeremis_tensura:dokkaebi_great]",
                "RcBob /jeremistensura admin scenarios get @a[name=RcBob,race=jeremis_tensura:dokkaebi_great]",
                "RcBob /jeremistensura admin scenarios get @a[race=jeremis_tensura:nothing]");
        // (?s) lets .* cross line breaks, so the four outcomes only have to appear in this order
        // somewhere in the output.
        assertTrue(out.matches("(?s).*\\[RcBob] RcAnn — completed.*\\[RcBob] RcBob — completed.*No player was found.*Unknown race 'jeremis_tensura:nothing'.*"), out);
    }

    @Test
    void theReincarnationPoolsOfferTheRacesAndStarterUniques() {
        TestServer.console();
        ReincarnationConfig config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        assertTrue(config.Races.startingRaces.containsAll(List.of("jeremis_tensura:dokkaebi_egg", "jeremis_tensura:lesser_ocean_spirit",
                "jeremis_tensura:player")) && config.Skills.startingSkills.contains("jeremis_tensura:ocean_memory"), config.Races.startingRaces.toString());
    }
}
