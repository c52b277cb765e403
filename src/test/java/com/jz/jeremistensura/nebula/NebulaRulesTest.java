/*
 * Drives a shared test server through command strings to check the rules that gate Nebula actions:
 * the role hierarchy and founder-only powers, the deserter cooldown after leaving during a war,
 * treasury withdrawal limits, headquarters protection, and war deaths and objectives. Each command
 * string begins with the name of the player who issues it. The combined output is checked with
 * assertLines, and then Nebula state, membership, inventories, dimensions and block states are
 * read back directly. Each test works with its own player names and Nebulas.
 */
package com.jz.jeremistensura.nebula;

import static com.jz.jeremistensura.nebula.NebulaJobsTest.assertLines;
import static com.jz.jeremistensura.nebula.NebulaJobsTest.nebula;
import static com.jz.jeremistensura.nebula.NebulaJobsTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the Nebula jobs rest on: ranks and permissions, deserters, treasury limits, plot protection and war deaths. */
class NebulaRulesTest {
    /**
     * Command prefix for the player-facing Nebula commands; the issuing player's name goes before
     * it.
     */
    private static final String N = "/jeremistensura nebula ";
    /**
     * Admin prefix that already names NrOp as its issuer, and NrOp joins as an operator in
     * joinEveryone.
     */
    private static final String ADMIN = "NrOp /jeremistensura admin nebula ";

    /**
     * Joins every player that any test uses, with NrOp as operator, then starts the paid service
     * on the test server.
     */
    @BeforeAll
    static void joinEveryone() {
        for (String name : new String[]{"NrOp op", "NrA1", "NrA2", "NrA3", "NrA4", "NrB1", "NrB2", "NrB3", "NrB4", "NrC1", "NrC2", "NrC3", "NrD1", "NrD2",
                "NrD3", "NrD4", "NrE1", "NrE2", "NrE3", "NrE4"}) TestServer.run("join " + name);
        TestServer.startPaidService();
    }

    @Test
    void ranksLimitWhatEachRoleMayDoToOthers() {
        // Ara has four members. NrA2 becomes an executive, and the executive role is given
        // manage_roles, so the refusals below come from hierarchy and founder rules rather than
        // from a missing permission.
        TestServer.run(ADMIN + "createas NrA1 Ara AR \"Altar\" earth", ADMIN + "addmember Ara NrA2", ADMIN + "addmember Ara NrA3",
                ADMIN + "addmember Ara NrA4", "NrA1 " + N + "role assign NrA2 executive",
                "NrA1 " + N + "role permission executive manage_roles true");
        // Seven attempts, each expected to be refused: NrA3 is a plain member, NrA2 acts on a role
        // at its own level or on the Founder, and NrA1 is the Founder.
        String out = TestServer.run("NrA3 " + N + "kick NrA4", "NrA2 " + N + "role assign NrA3 executive", "NrA2 " + N + "kick NrA1",
                "NrA2 " + N + "treasury settings coin_reserve 10", "NrA3 " + N + "role create guard Guard", "NrA1 " + N + "leave",
                "NrA2 " + N + "role priority executive -10");
        assertLines(out, "[NrA3] Your role cannot remove members.", "[NrA2] You cannot assign or modify a role at or above your own hierarchy level.",
                "[NrA2] The Founder or current Leader cannot be kicked.", "[NrA2] Only the Founder may set the protected Coin reserve.",
                "[NrA3] Your role cannot create roles.", "[NrA1] The historical Founder must dissolve the Nebula instead of leaving it.",
                "[NrA2] You cannot reorder a role at or above your hierarchy level.");
        // After the transfer NrA2 leads, but the founder-only powers stay with NrA1.
        TestServer.run("NrA1 " + N + "transfer NrA2");
        // As Leader, NrA2 may now reorder the executive role and kick NrA4, but still may not
        // delegate ownership permissions or leave while leading.
        out = TestServer.run("NrA2 " + N + "role permission member delete_nebula true", "NrA2 " + N + "role priority executive 10",
                "NrA2 " + N + "leave", "NrA2 " + N + "kick NrA4");
        assertLines(out, "[NrA2] Only the Founder may delegate ownership permissions.", "[NrA2] Transfer leadership before leaving.");
        // The earlier -10 was refused, so 70 is the priority after the accepted command with
        // argument 10.
        assertEquals(70, nebula("Ara").role("executive").priority());
        assertNull(NebulaManager.membership(player("NrA4")));
        // After the transfer, DELETE_NEBULA stays with the Founder and does not pass to the new
        // Leader.
        assertTrue(nebula("Ara").hasPermission(player("NrA1").getUUID(), Nebula.Permission.DELETE_NEBULA));
        assertFalse(nebula("Ara").hasPermission(player("NrA2").getUUID(), Nebula.Permission.DELETE_NEBULA));
    }

    @Test
    void leavingDuringAWarMarksADeserterUntilTheCooldownEnds() {
        // Carina gets level 2 and open recruitment; with recruitment open, an apply joins without
        // an invite, as NrB3 shows before any war starts.
        TestServer.run(ADMIN + "createas NrB1 Carina CA \"Keel\" earth", ADMIN + "createas NrB4 Columba CO \"Dove\" earth",
                ADMIN + "addmember Carina NrB2", ADMIN + "addmember Carina NrB3", ADMIN + "level set Carina 2", "NrB1 " + N + "settings recruitment open");
        // Leaving outside a war sets no cooldown, so NrB3 can apply straight back.
        TestServer.run("NrB3 " + N + "leave");
        assertLines(TestServer.run("NrB3 " + N + "apply Carina"), "[NrB1] NrB3 joined Carina.");
        // A started war first sits in PREPARING, and leaving in that state already counts as
        // desertion.
        TestServer.run(ADMIN + "war start Carina Columba");
        assertEquals(NebulaWar.State.PREPARING, NebulaWarManager.activeForPlayer(player("NrB2")).state());
        // NrB2 leaves during preparation, then dies and respawns, and the deserter mark has to
        // survive this.
        TestServer.run("NrB2 " + N + "leave", "kill NrB2", "respawn NrB2");
        // The invite from NrB4 does not lift the cooldown either.
        assertLines(TestServer.run("NrB2 " + N + "apply Columba", "NrB4 " + N + "invite NrB2", "NrB2 " + N + "apply Columba"),
                "[NrB2] Your deserter cooldown has not expired.");
        // Reconnecting reports the remaining cooldown, and NrB2 still belongs to no Nebula.
        assertLines(TestServer.run("leave NrB2", "join NrB2"), "[NrB2] Deserter cooldown: ");
        assertNull(NebulaManager.membership(player("NrB2")));
        // The cooldown end is a millisecond timestamp in the player's persisted tag; setting it 1
        // ms in the past expires it without waiting.
        CompoundTag persisted = NebulaManager.persisted(player("NrB2"));
        persisted.putLong("JeremisNebulaDeserterUntil", System.currentTimeMillis() - 1L);
        NebulaManager.savePersisted(player("NrB2"), persisted);
        // With the cooldown over, the apply to Columba succeeds; the war is then stopped so it
        // ends with this test.
        TestServer.run("NrB2 " + N + "apply Columba", ADMIN + "war stop Carina Columba");
        assertSame(nebula("Columba"), NebulaManager.membership(player("NrB2")));
    }

    @Test
    void treasuryWithdrawalsKeepToTheLimitsReserveAndLocks() {
        // The treasury starts at 1000 coins, members may withdraw, the daily limit is 300 and the
        // protected reserve is 600.
        TestServer.run(ADMIN + "createas NrC1 Crux CX \"Cross\" earth", ADMIN + "addmember Crux NrC2", ADMIN + "treasury add Crux coins 1000",
                "NrC1 " + N + "role permission member withdraw_treasury true", "NrC1 " + N + "treasury settings daily_limit 300",
                "NrC1 " + N + "treasury settings coin_reserve 600");
        // Worked numbers: the first 200 passes (800 left, 200 used today); a second 200 would make
        // 400 > 300; with the daily limit at 0, the 250 is refused only by the reserve, since 800
        // - 250 = 550 < 600; the Founder's 700 goes through.
        String out = TestServer.run("NrC2 " + N + "withdraw coins 200", "NrC2 " + N + "withdraw coins 200",
                "NrC1 " + N + "treasury settings daily_limit 0", "NrC2 " + N + "withdraw coins 250", "NrC1 " + N + "withdraw coins 700");
        assertLines(out, "[NrC2] That withdrawal exceeds your daily treasury limit.", "[NrC2] That withdrawal would cross the Founder-configured Coin reserve.");
        // 1000 - 200 - 700 = 100 left in the treasury, and NrC2 holds only the first 200.
        assertEquals(100L, nebula("Crux").coins());
        assertEquals(200L, CoinManager.balance(player("NrC2")));
        // Five cooked beef enter the item treasury as entry 0, then the food category is locked.
        TestServer.run("give NrC2 minecraft:cooked_beef 5", "NrC2 select 1", "NrC2 " + N + "contribute helditem", "NrC1 " + N + "treasury category food true");
        // The locked category refuses NrC2's item withdrawal, and an unknown category name makes
        // the reply list the allowed names.
        assertLines(TestServer.run("NrC2 " + N + "withdraw item 0", "NrC1 " + N + "treasury category nothing true"),
                "[NrC2] The food treasury category is locked by the Founder.", "Category must be building, combat, food, story, utility or other.");
        // Starting a war puts Crux into preparation, which limits withdrawals to war-approval
        // roles; the Founder still takes item 0 even though food is locked.
        TestServer.run(ADMIN + "createas NrC3 Delphinus DE \"Dolphin\" earth", ADMIN + "war start Crux Delphinus");
        assertLines(TestServer.run("NrC2 " + N + "withdraw coins 50", "NrC1 " + N + "withdraw item 0"),
                "[NrC2] War preparation restricts treasury withdrawals to war-approval roles.");
        // All five beef reached the Founder.
        assertEquals(5, player("NrC1").getInventory().countItem(Items.COOKED_BEEF));
        // Stopping the war keeps it from outliving the test.
        TestServer.run(ADMIN + "war stop Crux Delphinus");
    }

    @Test
    void headquartersFieldsKeepOutsidersMobsAndExplosionsAway() {
        // NrD2 is made a recruit and NrD4 stays a plain member; home puts each player at the earth
        // headquarters.
        TestServer.run(ADMIN + "createas NrD1 Lacerta LC \"Lizard\" earth", ADMIN + "addmember Lacerta NrD2", ADMIN + "addmember Lacerta NrD4",
                "NrD1 " + N + "role assign NrD2 recruit", "NrD1 " + N + "home", "NrD2 " + N + "home");
        Nebula.Headquarters base = nebula("Lacerta").headquarters(Nebula.Dimension.EARTH);
        ServerLevel level = TestServer.server().getLevel(Nebula.Dimension.EARTH.key());
        // The headquarters beacon stands at y 64 at the headquarters x and z, with smooth stone
        // floor around it; floor is two blocks east of it.
        BlockPos beacon = new BlockPos(base.x(), 64, base.z());
        BlockPos floor = beacon.offset(2, 0, 0);
        // Teleport target two blocks south of the beacon at y 66, inside the protected area.
        String at = " " + base.x() + " 66 " + (base.z() + 2);
        // NrD3 belongs to no Nebula and may not break or use blocks there, and recruit NrD2 may
        // not break the beacon; after one tick the outsider is sent back to the overworld.
        String out = TestServer.run("tp NrD3" + at + " jeremis_tensura:nebula_earth", "NrD3 break " + floor.getX() + " 64 " + floor.getZ(),
                "NrD3 use " + base.x() + " 65 " + base.z(), "NrD2 break " + base.x() + " 64 " + base.z(), "tick 1");
        assertLines(out, "[NrD3 bar] This Nebula headquarters is protected.", "[NrD2 bar] This Nebula headquarters is protected.",
                "[NrD3 bar] You don't have access to this Nebula.");
        // Neither the floor nor the beacon was changed.
        assertTrue(level.getBlockState(floor).is(Blocks.SMOOTH_STONE) && level.getBlockState(beacon).is(Blocks.BEACON));
        assertEquals(Level.OVERWORLD, player("NrD3").level().dimension());
        // With access granted, NrD3 stays in the Nebula dimension after a tick, and the recruit
        // may break floor blocks, though not the beacon.
        TestServer.run("NrD1 " + N + "headquarters access NrD3 true", "tp NrD3" + at + " jeremis_tensura:nebula_earth", "tick 1",
                "NrD2 break " + floor.getX() + " 64 " + floor.getZ());
        assertEquals(Nebula.Dimension.EARTH.key(), player("NrD3").level().dimension());
        assertTrue(level.getBlockState(floor).isAir());
        // Hostile mobs cannot be summoned at the headquarters.
        assertLines(TestServer.run("summon zombie NrZombie near NrD1"), "NrZombie could not be summoned");
        // 700 blocks east lies beyond the protected field, as the explosion there shows.
        BlockPos outside = beacon.offset(700, 0, 0);
        level.setBlock(outside, Blocks.STONE.defaultBlockState(), 3);
        // Two equal TNT-style blasts: the one beside the beacon leaves the floor three blocks east
        // intact, while the one outside removes the placed stone.
        level.explode(null, beacon.getX() + 2, 64, beacon.getZ() + 2, 3.0F, Level.ExplosionInteraction.TNT);
        level.explode(null, outside.getX(), 64, outside.getZ(), 3.0F, Level.ExplosionInteraction.TNT);
        assertTrue(level.getBlockState(beacon.offset(3, 0, 0)).is(Blocks.SMOOTH_STONE) && level.getBlockState(outside).isAir());
        // A barrier block stands 300 blocks east at y 70 as the field's wall, and even a member
        // cannot break it.
        assertTrue(level.getBlockState(new BlockPos(base.x() + 300, 70, base.z())).is(ModBlocks.DOKKAEBI_BARRIER.get()));
        TestServer.run("NrD4 " + N + "home", "NrD4 break " + (base.x() + 300) + " 70 " + base.z());
        assertTrue(level.getBlockState(new BlockPos(base.x() + 300, 70, base.z())).is(ModBlocks.DOKKAEBI_BARRIER.get()));
    }

    @Test
    void aWarDeathKeepsTheInventoryAndCostsASharedLife() {
        // The extra argument true is passed to war start; NrE3 fights for Lynx as attacker and
        // NrE2 for Monoceros as defender.
        TestServer.run(ADMIN + "createas NrE1 Lynx LX \"Cats\" earth", ADMIN + "createas NrE2 Monoceros MO \"Unicorn\" earth",
                ADMIN + "addmember Lynx NrE3", ADMIN + "war start Lynx Monoceros true", "NrE3 " + N + "war join", "NrE2 " + N + "war join");
        // The war opens no wall of a Nebula outside it
        TestServer.run(ADMIN + "createas NrE4 Hercules HC \"Hero\" earth");
        // NrE3 waits 20 ticks ten blocks outside Hercules' wall, which lies 300 blocks west of its
        // headquarters; the wall stays because Hercules is not a side in the war.
        Nebula.Headquarters bystander = nebula("Hercules").headquarters(Nebula.Dimension.EARTH);
        TestServer.run("tp NrE3 " + (bystander.x() - 310) + " 66 " + bystander.z() + " jeremis_tensura:nebula_earth", "tick 20");
        assertTrue(TestServer.server().getLevel(Nebula.Dimension.EARTH.key()).getBlockState(new BlockPos(bystander.x() - 300, 70, bystander.z()))
                .is(ModBlocks.DOKKAEBI_BARRIER.get()));
        Nebula.Headquarters enemy = nebula("Monoceros").headquarters(Nebula.Dimension.EARTH);
        // Inside the enemy headquarters NrE3 seizes the core and may not leave while carrying it;
        // delivering it at home gives 100 of the 300 war points.
        String out = TestServer.run("tp NrE3 " + enemy.x() + " 66 " + enemy.z() + " jeremis_tensura:nebula_earth", "tick 1",
                "NrE3 " + N + "war objective", "NrE3 " + N + "leave", "NrE3 " + N + "home", "NrE3 " + N + "war objective");
        assertLines(out, "[NrE2] NrE3 seized the war core of Monoceros!", "[NrE3] You cannot leave while carrying a Nebula objective.",
                "[NrE1] NrE3 delivered a war core: 100/300 war points.");
        // A war death keeps the inventory and respawns the player in the Nebula dimension; only
        // exit returns the player to the overworld.
        TestServer.run("give NrE3 minecraft:diamond 3", "kill NrE3", "respawn NrE3");
        assertEquals(3, player("NrE3").getInventory().countItem(Items.DIAMOND));
        assertEquals(Nebula.Dimension.EARTH.key(), player("NrE3").level().dimension());
        TestServer.run("NrE3 " + N + "exit");
        assertEquals(Level.OVERWORLD, player("NrE3").level().dimension());
        // NrE3's single death left the attackers with 5 shared lives.
        assertEquals(5, NebulaWarManager.activeForPlayer(player("NrE3")).attackerLives);
        // Three defender deaths leave Monoceros no shared lives, so Lynx wins, the war ends, and a
        // later war join is refused.
        out = TestServer.run("kill NrE2", "respawn NrE2", "kill NrE2", "respawn NrE2", "kill NrE2", "respawn NrE2", "NrE2 " + N + "war join");
        assertLines(out, "[NrE2] NrE2 fell: 0 shared lives left for the defenders.",
                "[all] [Star Stream] The war between Lynx and Monoceros was won by Lynx (shared lives).", "[NrE2] Your Nebula is not in a war.");
        // The shared-lives win counts as Lynx's one war victory.
        assertEquals(1, nebula("Lynx").warVictories);
    }
}
