/*
 * Tests the Paid Service start and the coin rewards of the first main scenario on a shared test
 * server. The world-wide state lives in saved data, so dormant reaches its factory and fields by
 * reflection to switch it off and zero the countdown before the countdown tests. The other tests
 * call PaidServiceManager.start directly. Players are joined, driven by ticks and hurt commands,
 * and checked by output text and coin balance; dead players are respawned and all of them leave.
 */
package com.jz.jeremistensura.starstream;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.nebula.CoinManager;

import java.lang.reflect.Field;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import org.junit.jupiter.api.Test;

class PaidServiceTest {
    /** Puts the world back before the Paid Service, with a fresh countdown. */
    private static void dormant() throws ReflectiveOperationException {
        // Fetches or creates the saved data under that name with the manager's own factory;
        // setting active to false and elapsed to 0 restarts the countdown from zero.
        Field factory = PaidServiceManager.class.getDeclaredField("FACTORY");
        factory.setAccessible(true);
        SavedData state = TestServer.server().overworld().getDataStorage()
                .computeIfAbsent((SavedData.Factory<SavedData>) factory.get(null), "jeremis_tensura_paid_service");
        for (String name : new String[]{"active", "elapsed"}) {
            Field field = state.getClass().getDeclaredField(name);
            field.setAccessible(true);
            if (name.equals("active")) field.setBoolean(state, false);
            else field.setLong(state, 0L);
        }
    }

    @Test
    void countdownRunsOutAndOffersProofOfValue() throws ReflectiveOperationException {
        dormant();
        MinecraftServer server = TestServer.server();
        // After 11999 ticks the service is still off; it starts within the next two ticks, and the
        // joined player is offered Main Scenario #1.
        String before = TestServer.run("/gamerule autoPaidService true", "join PsCara", "tick 11999");
        assertFalse(PaidServiceManager.isActive(server), before);
        String out = TestServer.run("tick 2", "leave PsCara");
        assertTrue(PaidServiceManager.isActive(server));
        assertTrue(out.contains("[all] [The Paid Service is beginning. The Star Stream awakens.]"), out);
        assertTrue(out.contains("[menu PsCara] MAIN SCENARIO #1 — PROVE YOUR VALUE"), out);
    }

    @Test
    void countdownWaitsWhileAutoPaidServiceIsOffAndDormantFeaturesRefuse() throws ReflectiveOperationException {
        dormant();
        // With the gamerule off, 12001 ticks pass without a start and even an op's regional
        // scenario is refused. No tick follows turning the gamerule back on, so the service stays
        // off.
        String out = TestServer.run("/gamerule autoPaidService false", "join PsDan op", "tick 12001",
                "PsDan /jeremistensura admin scenario regional start f", "/gamerule autoPaidService true", "leave PsDan");
        assertFalse(PaidServiceManager.isActive(TestServer.server()));
        // A null server counts as not active rather than failing.
        assertFalse(PaidServiceManager.isActive(null));
        assertTrue(out.contains("[PsDan] Regional Scenarios remains dormant until the Paid Service begins."), out);
        assertTrue(TestServer.run("/jeremistensura admin paidservice start").contains("[console] The Paid Service has begun."));
    }

    @Test
    void adminStartIsRefusedOnceBegunAndLateJoinersAreOffered() {
        PaidServiceManager.start(TestServer.server());
        // A second start is refused once the service has begun, and a player who joins afterwards
        // still gets the scenario menu.
        String out = TestServer.run("/jeremistensura admin paidservice start", "join PsEve", "tick 1", "leave PsEve");
        assertTrue(out.contains("[console] The Paid Service has already begun."), out);
        assertTrue(out.contains("[menu PsEve] MAIN SCENARIO #1 — PROVE YOUR VALUE"), out);
    }

    @Test
    void aPlayerWhoLeavesAndJoinsAgainKeepsTheirScenarioAndCoins() {
        PaidServiceManager.start(TestServer.server());
        TestServer.run("join PsRoy", "tick 1", "/jeremistensura admin coins give PsRoy 500");
        String out = TestServer.run("leave PsRoy", "join PsRoy", "tick 1");
        // Rejoining does not reopen the scenario menu and keeps the 500 coins.
        assertFalse(out.contains("[menu PsRoy] MAIN SCENARIO #1"), out);
        assertEquals(500L, CoinManager.balance(player("PsRoy")));
        TestServer.run("leave PsRoy");
    }

    @Test
    void aKillPaysCoinsWhenTheTimerEndsAndAPlayerWithoutAKillDies() {
        PaidServiceManager.start(TestServer.server());
        // x 300 keeps this fight away from the other tests' players. After 1220 ticks the timer
        // has ended: PsKim is paid 100 for a first kill on a zombie, and PsLee, who has no kill,
        // dies.
        String out = TestServer.run("join PsKim", "join PsLee", "tp PsKim 300 64 0", "summon zombie PsZombie near PsKim",
                "hurt PsZombie 100 PsKim", "tick 1220");
        assertEquals(100L, CoinManager.balance(player("PsKim")));
        assertTrue(player("PsLee").isDead(), out);
        assertTrue(out.contains("[menu PsKim] Main Scenario #1 — Prove Your Value — CLEARED"), out);
        assertTrue(out.contains("[menu PsLee] Main Scenario #1 — Prove Your Value — FAILED"), out);
        TestServer.run("respawn PsLee", "leave PsKim", "leave PsLee");
    }

    @Test
    void coinsFollowTheVictimAndWhetherItIsTheFirstKill() {
        PaidServiceManager.start(TestServer.server());
        // Here the zombie is a later kill, so it pays 50, against the 100 it paid as a first kill
        // in the test above.
        TestServer.run("join PsMia", "join PsNed", "tp PsMia 600 64 0", "tp PsNed 600 64 2",
                "summon cow PsCow near PsMia", "hurt PsCow 100 PsMia", "summon zombie PsZed near PsMia", "hurt PsZed 100 PsMia",
                "hurt PsNed 100 PsMia", "tick 1220");
        // A passive first kill 50, a hostile later kill 50, a player as a later kill 150.
        assertEquals(250L, CoinManager.balance(player("PsMia")));
        String after = TestServer.run("summon zombie PsLate near PsMia", "hurt PsLate 100 PsMia");
        // A kill after the timer has ended leaves the balance at 250.
        assertEquals(250L, CoinManager.balance(player("PsMia")), after);
        // PsMia killed PsNed above, so PsNed respawns before leaving.
        TestServer.run("respawn PsNed", "leave PsMia", "leave PsNed");
    }
}
