/*
 * Uses a shared test server to check the mod's setup end to end: registered command roots, game
 * rule defaults, a skill disabled through the features config, the first-join guidebook, summoning
 * of two mod entities and the permission gate on admin commands. Most tests drive the server with
 * command strings through TestServer.run and assert on the returned output text or on a player's
 * state.
 */
package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModItems;
import com.mojang.brigadier.tree.RootCommandNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import org.junit.jupiter.api.Test;

class JeremisTensuraStartTest {
    @Test
    void commandRootsAreRegistered() {
        RootCommandNode<CommandSourceStack> root = TestServer.server().getCommands().getDispatcher().getRoot();
        // Passing the name as the message makes a failed assertion report which root is missing.
        for (String name : new String[]{"jeremistensura", "nebula", "nebulachat", "locate"}) assertNotNull(root.getChild(name), name);
        // locate must carry a demon_lord branch and jeremistensura an admin branch beneath their
        // roots.
        assertNotNull(root.getChild("locate").getChild("demon_lord"));
        assertNotNull(root.getChild("jeremistensura").getChild("admin"));
    }

    @Test
    void gameRulesHaveTheirDefaults() {
        GameRules rules = TestServer.server().getGameRules();
        assertTrue(rules.getBoolean(ModGameRules.AUTO_PAID_SERVICE));
        assertTrue(rules.getBoolean(ModGameRules.PERMANENT_UNIQUE_PLUS_COPYING));
        assertTrue(rules.getBoolean(ModGameRules.EXECUTION));
        assertEquals(false, rules.getBoolean(ModGameRules.DOKKAEBI_USE_CUSTOM));
        assertEquals(1, rules.getInt(ModGameRules.ONE_FOR_ALL_COPY_LIMIT));
        assertEquals(3000, rules.getInt(ModGameRules.REGIONAL_SCENARIO_DISCARD_TICKS));
        assertEquals(50, rules.getInt(ModGameRules.REGIONAL_SCENARIO_RADIUS));
        // Querying the rule by its typed name confirms that it is registered under that name, not
        // just readable through the Java key.
        assertTrue(TestServer.run("/gamerule regionalScenarioRadius").contains("regionalScenarioRadius is currently set to: 50"));
    }

    @Test
    void aSkillSwitchedOffInFeaturesCantBeLearnedPressedToggledOnOrTickedButCanBeToggledOff() throws IOException {
        TestServer.run("join SwAnn", "join SwBob", "energy SwAnn ep 1000000", "skill SwAnn learn electrification");
        // Speed is read before toggling on, so the later equality shows that the toggle-on effect
        // was undone.
        double speed = TestServer.player("SwAnn").getAttributeValue(Attributes.MOVEMENT_SPEED);
        TestServer.run("skill SwAnn toggle electrification");
        Path features = Path.of("config", "jeremistensura", "features.toml");
        // The file is saved so the finally block can restore it for the other tests.
        String before = Files.readString(features);
        Files.writeString(features, "\n[skills]\n\telectrification = false\n", StandardOpenOption.APPEND);
        try {
            // The reload applies the appended table; the first toggle turns the skill off, and the
            // second tries to turn it back on.
            String out = TestServer.run("/jeremistensura admin config reload", "tick 40", "skill SwAnn press electrification 5",
                    "skill SwAnn toggle electrification", "skill SwAnn toggle electrification", "skill SwBob learn electrification");
            assertTrue(out.contains("SwBob could not learn jeremis_tensura:electrification"), out);
            // Neither the press, the forty ticks nor the second toggle may produce any of these
            // texts.
            assertTrue(!out.contains("Electrical Strain") && !out.contains("Electrical Dodge") && !out.contains("Electrification on."), out);
            assertTrue(out.contains("Electrification off."), out);
            assertEquals(speed, TestServer.player("SwAnn").getAttributeValue(Attributes.MOVEMENT_SPEED));
        } finally {
            // Runs even when an assertion fails, restoring and reloading the config and removing
            // both players.
            Files.writeString(features, before);
            TestServer.run("/jeremistensura admin config reload", "leave SwAnn", "leave SwBob");
        }
    }

    @Test
    void aPlayerIsGivenTheGuidebookOnlyOnTheFirstJoin() {
        // Rejoining under the same name must not add a second book.
        TestServer.run("join Reader1", "leave Reader1", "join Reader1");
        assertEquals(1, TestServer.player("Reader1").getInventory().countItem(ModItems.GUIDEBOOK.get()));
    }

    @Test
    void theNpcEntitiesCanBeSummoned() {
        String out = TestServer.run("join Summoner", "tp Summoner 30000 64 30000", "summon jeremis_tensura:npc_incarnation SumNpc near Summoner",
                "summon jeremis_tensura:constellation_manifestation SumMan near Summoner", "kill SumNpc", "kill SumMan", "leave Summoner");
        assertTrue(out.contains("Summoned jeremis_tensura:npc_incarnation SumNpc"), out);
        assertTrue(out.contains("Summoned jeremis_tensura:constellation_manifestation SumMan"), out);
    }

    @Test
    void adminCommandsNeedPermission() {
        // An unprivileged player gets the unknown-command reply because Brigadier hides nodes
        // whose requirement fails.
        String out = TestServer.run("join Nonop", "Nonop /jeremistensura admin config reload", "leave Nonop");
        assertTrue(out.contains("[Nonop] Unknown or incomplete command"), out);
    }
}
