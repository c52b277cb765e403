/*
 * Checks Dawn of Creation through TestServer scripts: who may receive it, each numbered mode, and
 * its menus. Before each test a new operator gets it through the Tensura edit command and faces a
 * new player three blocks away. A static counter keeps names and places unique, because all tests
 * share one server. The entry helper finds menu entries by their text, so tests do not depend on
 * entry order.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DawnOfCreationTest {
    private static int creators;
    private String god;
    private String mortal;

    /** A new operator granted Dawn of Creation by the Tensura command, looking at a new player three blocks away. */
    @BeforeEach
    void newGod() {
        // Pairs sit 1000 blocks apart along x, so the third pair, for example, is at x 23000.
        int n = ++creators;
        god = "Dawn" + n;
        mortal = "Mortal" + n;
        int x = 20000 + n * 1000;
        TestServer.run("join " + god + " op", "join " + mortal, god + " /tensura edit " + god + " ability grant jeremis_tensura:dawn_of_creation",
                "energy " + god + " ep 10000000", "energy " + mortal + " ep 100000", "tp " + god + " " + x + " 64 0",
                "tp " + mortal + " " + x + " 64 3", "look " + god + " " + mortal, "tick");
    }

    private static Optional<ManasSkillInstance> skill(String name, ResourceLocation id) {
        return SkillAPI.getSkillsFrom(player(name)).getSkill(id);
    }

    /** The number of the printed menu entry whose line contains the text. */
    private static int entry(String out, String text) {
        // Matches a line of two spaces, a number, a dot, and the text anywhere after it. For "  5.
        // Become True Hero" it returns 5, and the test fails if no line matches.
        Matcher line = Pattern.compile("(?m)^  (\\d+)\\. .*" + Pattern.quote(text)).matcher(out);
        assertTrue(line.find(), out);
        return Integer.parseInt(line.group(1));
    }

    @Test
    void onlyAnExplicitOperatorGrantTeachesIt() {
        assertTrue(skill(god, DawnOfCreationManager.ID).isPresent());
        // Neither the skill learn command nor the operator's grant to the other player teaches it.
        String out = TestServer.run("skill " + mortal + " learn dawn_of_creation", god + " /tensura edit " + mortal + " ability grant jeremis_tensura:dawn_of_creation");
        assertTrue(out.contains("Dawn of Creation requires permission level 4 and an explicit Tensura ability grant."), out);
        assertTrue(skill(mortal, DawnOfCreationManager.ID).isEmpty());
        // The Tensura get command lists the skill as ???.
        assertTrue(TestServer.run(god + " /tensura get " + god + " skill").contains("???"));
    }

    @Test
    void divineSmiteLeavesTheTargetAtOnePercent() {
        double mp = TensuraStorages.getExistenceFrom(player(god)).getMagicule();
        // A 100-tick hold of mode 1 leaves the target at 1 HP with no magicules, and costs the
        // caster 100,000.
        TestServer.run("skill " + god + " hold dawn_of_creation 1 100");
        assertEquals(1.0F, player(mortal).getHealth());
        assertEquals(0.0D, TensuraStorages.getExistenceFrom(player(mortal)).getMagicule());
        assertEquals(100_000.0D, mp - TensuraStorages.getExistenceFrom(player(god)).getMagicule());
    }

    @Test
    void worldCreatorGrantsAndDiscardRemoves() {
        ResourceLocation judgement = ModSkills.JUDGEMENT.getId();
        String out = TestServer.run("skill " + god + " press dawn_of_creation 2");
        // Clicking the entry that grants Judgement makes the caster own it already mastered.
        TestServer.run("click " + god + " " + entry(out, judgement + " • grants"), "tick");
        assertTrue(skill(god, judgement).orElseThrow().isMastered(player(god)));
        out = TestServer.run("skill " + god + " press dawn_of_creation 3");
        // Mode 3 lists owned skills, and clicking one opens a menu whose removal entry deletes it.
        out = TestServer.run("click " + god + " " + entry(out, judgement.toString()), "tick");
        TestServer.run("click " + god + " " + entry(out, "Remove the skill instance"), "tick");
        assertTrue(skill(god, judgement).isEmpty());
    }

    @Test
    void worldCreatorGrantsStayPermanentWhenCopiesAreTemporary() {
        ResourceLocation judgement = ModSkills.JUDGEMENT.getId();
        String out = TestServer.run("/gamerule permanentUniquePlusCopying false", "skill " + god + " press dawn_of_creation 2");
        // The rule is set back to true afterwards, for the tests that follow on the shared server.
        TestServer.run("click " + god + " " + entry(out, judgement + " • grants"), "/gamerule permanentUniquePlusCopying true");
        // A remove time of -1 keeps the granted skill permanent even while copies are temporary.
        assertEquals(-1, skill(god, judgement).orElseThrow().getRemoveTime());
    }

    @Test
    void divineEvolutionAwakensATrueHero() {
        String out = TestServer.run("skill " + god + " press dawn_of_creation 5");
        TestServer.run("click " + god + " " + entry(out, "Become True Hero"));
        assertTrue(TensuraStorages.getExistenceFrom(player(god)).isTrueHero());
    }

    @Test
    void retaliatoryAuthorityCoolsDownTheAttackersSkill() {
        TestServer.run("skill " + mortal + " learn deadly_sentencing", "hurt " + god + " 1 " + mortal);
        // A hit on the caster already puts the attacker's skill on a cooldown of 60.
        assertEquals(60, skill(mortal, ModSkills.DEADLY_SENTENCING.getId()).orElseThrow().getCoolDown(0));
        TestServer.run("skill " + god + " toggle dawn_of_creation", "tick 700", "hurt " + god + " 1 " + mortal);
        // 700 ticks are 35 seconds, and 60 minus 35 is 25, so the hit after the toggle left the
        // cooldown to keep falling.
        assertEquals(25, skill(mortal, ModSkills.DEADLY_SENTENCING.getId()).orElseThrow().getCoolDown(0));
    }

    @Test
    void judgementDayKillsWithoutDropsAndTheVictimWaitsInTheVoid() {
        TestServer.run("give " + mortal + " minecraft:diamond 3");
        UUID victim = player(mortal).getUUID();
        // A 600-tick hold of mode 4, followed by 25 ticks, kills the target.
        String out = TestServer.run("skill " + god + " hold dawn_of_creation 4 600", "tick 25");
        assertTrue(out.contains(mortal + " has met the divine"), out);
        // There are no item entities within 16 blocks, so the three diamonds were not dropped.
        assertTrue(player(god).level().getEntitiesOfClass(ItemEntity.class, player(god).getBoundingBox().inflate(16.0D), item -> true).isEmpty());
        TestServer.run("respawn " + mortal, "tick");
        ServerPlayer respawned = player(mortal);
        assertEquals(victim, respawned.getUUID());
        // The respawned player keeps the UUID and starts below the world's build floor, then is
        // above it 100 ticks later.
        assertTrue(respawned.getY() < respawned.level().getMinBuildHeight());
        TestServer.run("tick 100");
        assertTrue(respawned.getY() > respawned.level().getMinBuildHeight());
    }

    @Test
    void descendNeedsTheHeldChannelAndTheExactWord() {
        // Confirming without the hold is refused.
        String out = TestServer.run(god + " /jeremistensura dawn descend DESCEND");
        assertTrue(out.contains("Hold Descend for ten seconds before confirming."), out);
        // 200 ticks are the ten seconds of hold, and the lowercase word is then refused.
        out = TestServer.run("skill " + god + " hold dawn_of_creation 6 200", god + " /jeremistensura dawn descend descend");
        assertTrue(out.contains("[menu " + god + "] Descend"), out);
        assertTrue(out.contains("The confirmation must be exactly DESCEND."), out);
        out = TestServer.run(god + " /jeremistensura dawn descend DESCEND",
                god + " /tensura edit " + god + " ability grant jeremis_tensura:dawn_of_creation");
        assertTrue(out.contains("Dawn of Creation has been permanently relinquished."), out);
        assertTrue(skill(god, DawnOfCreationManager.ID).isEmpty());
    }

    @Test
    void timeStopHoldsTheZoneAndCostsMagicules() {
        double mp = TensuraStorages.getExistenceFrom(player(god)).getMagicule();
        TestServer.run("skill " + god + " hold dawn_of_creation 0 40");
        assertFalse(TemporalStasisManager.hasActiveZone(player(god)));
        // A 40-tick hold of mode 0 costs 200 magicules, leaves no active zone afterwards, and sets
        // a cooldown of 15.
        assertEquals(200.0D, mp - TensuraStorages.getExistenceFrom(player(god)).getMagicule(), 1.0E-6);
        assertEquals(15, skill(god, DawnOfCreationManager.ID).orElseThrow().getCoolDown(0));
    }
}
