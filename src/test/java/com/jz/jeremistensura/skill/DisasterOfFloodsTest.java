/*
 * Drives the Disaster of Floods skill through server commands and checks the chat output, the
 * player's persistent data and the skill's cooldowns. Before each test FdAnn joins at 8200 64 7000
 * with 100000 EP and the skill learned. After each test FdAnn leaves for good and the three named
 * mobs are killed, so no beast carries over into the next test. The stored-beast count is read
 * straight from the JeremisBeastStorage list in the player's persistent data.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.skill.Lookup.mob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DisasterOfFloodsTest {
    private ServerPlayer ann;

    /**
     * Counts the compound entries in JeremisBeastStorage. A missing list reads as empty, so the
     * count is 0 before anything is stored.
     */
    private int stored() {
        return ann.getPersistentData().getList("JeremisBeastStorage", Tag.TAG_COMPOUND).size();
    }

    @BeforeEach
    void join() {
        TestServer.run("join FdAnn", "tp FdAnn 8200 64 7000", "energy FdAnn ep 100000", "skill FdAnn learn disaster_of_floods");
        ann = Lookup.player("FdAnn");
    }

    @AfterEach
    void leave() {
        TestServer.leaveForGood("FdAnn");
        TestServer.run("kill FdCow", "kill FdPig", "kill FdZed");
    }

    @Test
    void tamingPolymerisationAndFloodManagement() {
        // The cow is tamed first. FdAnn then moves five blocks east before the pig is summoned, so
        // the two beasts stand apart, and 200 ticks pass before the next mode 0 press.
        String out = TestServer.run("summon cow FdCow near FdAnn", "look FdAnn FdCow", "skill FdAnn press disaster_of_floods 0",
                "tp FdAnn 8205 64 7000", "summon pig FdPig near FdAnn", "look FdAnn FdPig", "tick 200");
        // With a million max magicules the pig must answer with "FdPig resists taming". Lowering
        // the value back to 1000 afterwards lets the later press tame it.
        TensuraStorages.getExistenceFrom(mob("FdPig")).setBaseMaxMagicule(1_000_000.0D);
        out += TestServer.run("skill FdAnn press disaster_of_floods 0");
        TensuraStorages.getExistenceFrom(mob("FdPig")).setBaseMaxMagicule(1000.0D);
        // After 100 more ticks, mode 0 tames the pig, mode 1 makes it absorb the cow as a General
        // with 40 max HP, and mode 2 stores it, filling 1 of 1024 slots.
        out += TestServer.run("tick 100", "skill FdAnn press disaster_of_floods 0", "skill FdAnn press disaster_of_floods 1",
                "skill FdAnn press disaster_of_floods 2");
        // The (?s) flag lets .* cross line breaks, so the pattern checks only that the messages
        // appear in this order in the joined output.
        assertTrue(out.matches("(?s).*FdCow was tamed.*FdPig resists taming.*FdPig was tamed.*FdPig absorbed FdCow and leads as a General "
                + "\\(40 max HP\\).*Stored FdPig. Flood storage: 1/1024 beasts.*"), out);
    }

    @Test
    void theFloodReleasesTheStorageForFiveMinutesThenTakesItBack() {
        // Mode 3 is pressed on an empty store first. The pig is then tamed and stored with modes 0
        // and 2 before mode 3 releases it.
        String out = TestServer.run("skill FdAnn press disaster_of_floods 3", "summon pig FdPig near FdAnn", "look FdAnn FdPig",
                "skill FdAnn press disaster_of_floods 0", "skill FdAnn press disaster_of_floods 2", "skill FdAnn press disaster_of_floods 3");
        assertTrue(out.matches("(?s).*The Flood contains no stored beasts.*Flood Gates: 1 beasts summoned for 5 minutes.*"), out);
        // Release empties the storage list and brings the pig back into the world with its
        // JeremisTamedBeast flag set.
        assertTrue(stored() == 0 && mob("FdPig").getPersistentData().getBoolean("JeremisTamedBeast"));
        // 6020 ticks cover the five minutes (6000 ticks at 20 per second) plus a small margin,
        // after which the released beast is back in storage.
        out = TestServer.run("tick 6020");
        assertTrue(out.contains("1 Flood beasts returned to storage.") && stored() == 1, out);
        // The delta of 1 accepts a mode 3 cooldown anywhere from 298 to 300 when it is read right
        // after the return.
        assertEquals(299, Lookup.skill("FdAnn", ModSkills.DISASTER_OF_FLOODS.get()).getCoolDown(3), 1);
    }

    @Test
    void passivesHalveHarmClaimWeakBeastsAndRescueDyingOnes() {
        // A 10-point hit leaves 15 of 20 HP, which shows the harm was halved.
        assertTrue(TestServer.run("hurt FdAnn 10").contains("FdAnn has 15/20 HP"));
        // Resetting invulnerableTime lets this direct hit land right after the previous one
        // instead of being ignored by the hurt cooldown.
        ann.invulnerableTime = 0;
        ann.hurt(ann.damageSources().magic(), 4.0F);
        assertEquals(12.0F, ann.getHealth());
        // The zombie is aimed at FdAnn, and its owner UUID is checked after 20 ticks.
        TestServer.run("energy FdAnn ep 5000000", "summon zombie FdZed near FdAnn");
        ((Mob) mob("FdZed")).setTarget(ann);
        TestServer.run("tick 20");
        // A claimed beast stores its owner's UUID and drops its attack target.
        assertTrue(mob("FdZed").getPersistentData().hasUUID("JeremisBeastOwner"));
        assertNull(((Mob) mob("FdZed")).getTarget());
        // At 1 HP the claimed zombie is rescued within 20 ticks: it is gone from the world and
        // sits in storage.
        mob("FdZed").setHealth(1.0F);
        TestServer.run("tick 20");
        assertTrue(mob("FdZed") == null && stored() == 1);
    }
}
