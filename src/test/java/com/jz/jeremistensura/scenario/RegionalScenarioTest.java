/*
 * Tests regional scenarios on the shared server: an admin starts one at a grade near the host,
 * nearby players are offered a card and may accept or decline, and the scenario ends when it
 * expires, is discarded or the server stops. Each test teleports its players to a separate x far
 * from the others, so the scenarios do not overlap. Scenario ids are read from the creation
 * message.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RegionalScenarioTest {
    @BeforeEach
    void paidService() {
        // Started before every test, so each one has the paid service manager running on the
        // server.
        PaidServiceManager.start(TestServer.server());
    }

    private static String id(String out) {
        // Captures the UUID printed when a scenario is created, and fails the test if the message
        // is missing.
        Matcher matcher = Pattern.compile("Created regional scenario ([0-9a-f-]+) ").matcher(out);
        assertTrue(matcher.find(), out);
        return matcher.group(1);
    }

    /** Whether the player was shown a Regional card of that grade. */
    private static boolean card(String out, String name, String grade) {
        // MULTILINE anchors ^ and $ at each line, so a card line must end exactly in " - " and the
        // grade; the name goes into the regex unescaped.
        return Pattern.compile("^\\[menu " + name + "\\] .* - " + grade + "$", Pattern.MULTILINE).matcher(out).find();
    }

    @Test
    void aScenarioIsStartedAcceptedDeclinedAndExpires() {
        // The discard delay is set to 60 ticks, 12 ticks let the offer reach RsBea, and click 6 on
        // its card joins, as the asserts confirm.
        String out = TestServer.run("/gamerule regionalScenarioDiscardTicks 60", "join RsHost op", "join RsBea", "tp RsHost 5000 64 0",
                "tp RsBea 5010 64 0", "RsHost /jeremistensura admin scenario regional start f 1", "tick 12", "click RsBea 6");
        String id = id(out);
        assertTrue(out.contains("[menu RsBea] Defeat 50 entities - F"), out);
        assertTrue(out.contains("[RsBea] You joined Regional Scenario " + id + "."), out);
        assertTrue(WorldScenarioManager.isActiveParticipant(player("RsBea")));
        // Declining by the first 8 characters of the id works; the 12 and 50 ticks together pass
        // the 60-tick delay, and the setting is then put back to 3000.
        out = TestServer.run("RsHost /jeremistensura scenario regional decline " + id.substring(0, 8), "tick 50",
                "/gamerule regionalScenarioDiscardTicks 3000", "leave RsHost", "leave RsBea");
        assertTrue(out.contains("[RsHost] You declined Regional Scenario " + id.substring(0, 8) + "."), out);
        assertTrue(out.contains("[all] Regional scenario expired or was declined."), out);
    }

    @Test
    void onlyPlayersInsideTheRadiusAreOfferedOrMayAccept() {
        // With radius 20, RsDee at 15 blocks from the host is inside and RsFay at 30 blocks is
        // outside.
        String out = TestServer.run("/gamerule regionalScenarioRadius 20", "join RsCal op", "join RsDee", "join RsFay",
                "tp RsCal 7000 64 0", "tp RsDee 7015 64 0", "tp RsFay 7030 64 0", "RsCal /jeremistensura admin scenario regional start c", "tick 12");
        String id = id(out);
        assertTrue(card(out, "RsDee", "C"), out);
        assertFalse(card(out, "RsFay", "C"), out);
        out = TestServer.run("RsFay /jeremistensura scenario regional accept " + id, "RsDee /jeremistensura scenario regional accept " + id,
                "RsFay /jeremistensura scenario regional card", "/gamerule regionalScenarioRadius 50");
        assertTrue(out.contains("[RsFay] No Regional Scenario " + id + " is within range."), out);
        assertTrue(out.contains("[RsDee] You joined Regional Scenario " + id + "."), out);
        assertTrue(card(out, "RsFay", "C"), out); // the card itself is shown up to 512 blocks away
        // Discards the scenario by id so it does not outlast the test.
        RegionalScenarioManager.discard(TestServer.server(), java.util.UUID.fromString(id), "");
        TestServer.run("leave RsCal", "leave RsDee", "leave RsFay");
    }

    @Test
    void aDeclinedScenarioNobodyJoinedEndsAfterThirtySecondsAndUnknownGradesAreRefused() {
        // Grade z is refused with the list of grades, mythical starts, and a decline without an id
        // targets the nearest scenario.
        String out = TestServer.run("join RsGus op", "tp RsGus 9000 64 0", "RsGus /jeremistensura admin scenario regional start z",
                "RsGus /jeremistensura admin scenario regional start mythical", "RsGus /jeremistensura scenario regional decline", "tick 590");
        assertTrue(out.contains("[RsGus] Choose f, d, c, b, a, s, historical, narrative or mythical."), out);
        assertTrue(out.contains("[RsGus] You declined the nearest Regional Scenario."), out);
        assertFalse(out.contains("expired or was declined"), out);
        // 590 ticks were not enough; after 20 more, 610 in all, the scenario has ended, just past
        // thirty seconds at 20 ticks each.
        out = TestServer.run("tick 20", "RsGus /jeremistensura scenario regional status", "leave RsGus");
        assertTrue(out.contains("[all] Regional scenario expired or was declined."), out);
        assertTrue(out.contains("[RsGus] No Regional Scenario is within range."), out);
    }

    @Test
    void aReloadedNpcStaysBoundAndEndsWithItsScenario() {
        String out = TestServer.run("join RsHal op", "tp RsHal 11000 64 0", "RsHal /jeremistensura admin scenario regional start c",
                "summon jeremis_tensura:npc_incarnation RsNia near RsHal", "tick 12");
        ServerLevel level = player("RsHal").serverLevel();
        NpcIncarnationEntity nia = level.getEntitiesOfClass(NpcIncarnationEntity.class, player("RsHal").getBoundingBox().inflate(8),
                npc -> npc.getCustomName().getString().equals("RsNia")).get(0);
        CompoundTag saved = nia.saveWithoutId(new CompoundTag()); // its chunk unloads and loads again
        nia.discard();
        // The NPC is recreated from its saved tag and added back, so its tie to the scenario must
        // come from the saved data for the discard to remove it.
        NpcIncarnationEntity reloaded = ModEntities.NPC_INCARNATION.get().create(level);
        reloaded.load(saved);
        level.addFreshEntity(reloaded);
        RegionalScenarioManager.discard(TestServer.server(), UUID.fromString(id(out)), "");
        assertTrue(reloaded.isRemoved());
        TestServer.run("leave RsHal");
    }

    @Test
    void aStoppingServerEndsItsScenariosAndReleasesTheirChunk() {
        String out = TestServer.run("join RsIda op", "tp RsIda 13000 64 0", "RsIda /jeremistensura admin scenario regional start f");
        id(out);
        ServerLevel level = player("RsIda").serverLevel();
        // Starting the scenario forces the chunk at the player's position; posting the stopping
        // event must release it.
        long chunk = new ChunkPos(player("RsIda").blockPosition()).toLong();
        assertTrue(level.getForcedChunks().contains(chunk));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(TestServer.server()));
        assertFalse(level.getForcedChunks().contains(chunk));
        TestServer.run("leave RsIda");
    }
}
