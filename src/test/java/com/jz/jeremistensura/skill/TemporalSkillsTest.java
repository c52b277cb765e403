/*
 * Pits the time-stop and acceleration skills against each other with two players, Chrono and
 * Accel, placed three blocks apart near 5000 64 5000. Each test builds its scene through setUp,
 * then runs presses, toggles, ticks and hurt commands and matches the text output, position or
 * effects. A hurt with 0 damage only prints current health. After each test both players leave for
 * good, so the next setUp joins fresh ones.
 */
package com.jz.jeremistensura.skill;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Time stops and accelerations, far from spawn so that their 100-block zones touch no other test's entities. */
class TemporalSkillsTest {
    /**
     * Returns the setup output followed by the test's own lines, so assertions see messages from
     * both. Both players get 10,000,000 EP, which is what makes their authorities equal in the
     * ten-percent cancel test.
     */
    private static String setUp(String... lines) {
        return TestServer.run("tick", "join Chrono op", "join Accel", "tp Chrono 5000 64 5000", "tp Accel 5000 64 5003",
                "energy Chrono ep 10000000", "energy Accel ep 10000000") + TestServer.run(lines);
    }

    @AfterEach
    void leave() {
        TestServer.leaveForGood("Chrono", "Accel");
        TestServer.run("tick");
    }

    @Test
    void timeStopFreezesAMobAndReleasesItsStoredDamageWhenTimeResumes() {
        String out = setUp("skill Chrono learn the_world", "summon zombie TsZombie near Chrono",
                "skill Chrono press the_world 0", "tick 5", "hurt TsZombie 5 Chrono", "tick 20", "hurt TsZombie 0");
        assertTrue(out.contains("[Chrono bar] Time Stop: 5.00s"), out);
        // Splitting with limit -1 keeps trailing pieces, so length minus one counts matches. There
        // are exactly two, because neither the 5-damage hit nor the probe lowered health while
        // time was stopped.
        assertEquals(2, out.split("TsZombie has 20/20 HP", -1).length - 1, out);
        // 5 + 20 + 80 = 105 ticks outlasts the 5.00s stop (100 ticks at 20 per second), so the
        // stored 5 damage lands and the zombie shows 15/20.
        out = TestServer.run("tick 80", "hurt TsZombie 0", "skill Chrono press the_world 0");
        assertTrue(out.contains("TsZombie has 15/20 HP"), out);
        assertTrue(out.contains("is on cooldown"), out);
    }

    @Test
    void aDeathInStoppedTimeWaitsUntilTimeResumes() {
        // Only Chrono joins here, so no acceleration can interfere with the stop.
        TestServer.run("tick", "join Chrono op", "tp Chrono 5000 64 5000", "energy Chrono ep 10000000", "skill Chrono learn the_world",
                "summon zombie TsVictim near Chrono", "skill Chrono press the_world 0", "tick");
        LivingEntity victim = player("Chrono").level().getEntitiesOfClass(Mob.class, player("Chrono").getBoundingBox().inflate(5), Mob::isAlive).get(0);
        victim.setHealth(0.0F);
        // A death at zero health is held back: the mob stays alive and reads 20 health while time
        // is stopped.
        victim.die(victim.damageSources().generic());
        assertTrue(victim.isAlive());
        assertEquals(20.0F, victim.getHealth());
        // 110 ticks outlast the 100-tick stop started one tick earlier, so the held death then
        // happens.
        TestServer.run("tick 110");
        assertFalse(victim.isAlive());
    }

    @Test
    void aWeakerTimeStopBreaksOnAStrongerAcceleration() {
        String out = setUp("skill Chrono learn the_world", "skill Accel learn made_in_heaven_lord_of_acceleration",
                "skill Accel toggle made_in_heaven_lord_of_acceleration", "skill Chrono press the_world 0",
                "skill Chrono press the_world 0");
        assertTrue(out.contains("[Chrono bar] A stronger acceleration effect broke the Time Stop."), out);
        assertTrue(out.contains("on cooldown (60s)"), out);
    }

    @Test
    void aStrongerAccelerationFreesItsHolderFromAWeakerStopAndReleasesTheStoredDamage() {
        String out = setUp("skill Chrono learn the_world", "skill Accel learn made_in_heaven_lord_of_acceleration",
                "skill Chrono press the_world 0", "tick", "hurt Accel 6 Chrono",
                "skill Accel toggle made_in_heaven_lord_of_acceleration", "tick", "hurt Accel 0");
        assertTrue(out.contains("[Accel] Your acceleration resisted the Time Stop."), out);
        // The 6 damage stored during the stop applies once acceleration frees Accel: 20 - 6 = 14.
        assertTrue(out.contains("Accel has 14/20 HP"), out);
    }

    @Test
    void equalAuthoritiesWithinTenPercentEpCancel() {
        String out = setUp("skill Chrono learn chronos_lord_of_stopped_time", "skill Accel learn made_in_heaven_lord_of_acceleration",
                "skill Accel toggle made_in_heaven_lord_of_acceleration", "skill Chrono press chronos_lord_of_stopped_time 0");
        // Both players hold 10,000,000 EP, well within ten percent of each other, so neither
        // authority wins.
        assertTrue(out.contains("[Chrono bar] Equal Temporal Authorities cancelled one another."), out);
    }

    @Test
    void aStrongerTimeStopCancelsAccelerationAndFreezes() {
        String out = setUp("skill Chrono learn chronos_lord_of_stopped_time", "skill Accel learn heavenly_acceleration",
                "skill Accel toggle heavenly_acceleration", "skill Chrono press chronos_lord_of_stopped_time 0",
                "tick", "hurt Accel 4 Chrono");
        assertTrue(out.contains("[Accel] A superior Time Stop cancelled your acceleration."), out);
        // Accel stays at 20/20 because the 4 damage is held while frozen, and this stronger stop
        // runs 7.50s rather than 5.00s.
        assertTrue(out.contains("Accel has 20/20 HP"), out);
        assertTrue(out.contains("[Chrono bar] Time Stop: 7.50s"), out);
    }

    @Test
    void timeBeyondTimeEscapesAWeakerStopAndReleasesTheStoredDamage() {
        String out = setUp("skill Chrono learn the_world", "skill Accel learn chronos_lord_of_stopped_time",
                "skill Chrono press the_world 0", "tick", "hurt Accel 6 Chrono", "skill Accel press chronos_lord_of_stopped_time 2",
                "hurt Accel 0");
        assertTrue(out.contains("[Accel bar] The opposing Time Stop was broken."), out);
        // Ability 2 of chronos breaks the weaker stop, releases the stored 6 damage (14/20) and
        // leaves Accel with Resistance.
        assertTrue(out.contains("Accel has 14/20 HP"), out);
        assertTrue(player("Accel").hasEffect(MobEffects.DAMAGE_RESISTANCE));
    }

    @Test
    void returnToTheMomentRestoresTheStoredPositionAndHealth() {
        String out = setUp("skill Accel learn chronos_lord_of_stopped_time", "skill Accel press chronos_lord_of_stopped_time 1",
                "tp Accel 5010 64 5003", "hurt Accel 8", "skill Accel press chronos_lord_of_stopped_time 1");
        assertTrue(out.contains("Returned to the stored moment."), out);
        // The same ability 1 both stores and returns: the first press keeps 5000 64 5003 at full
        // health, and the second undoes the teleport and the 8 damage.
        assertEquals(new Vec3(5000, 64, 5003), player("Accel").position());
        assertEquals(20.0F, player("Accel").getHealth());
    }

    @Test
    void acceleratedStepDashesAndTheToggleBuffs() {
        String out = setUp("skill Accel learn heavenly_acceleration", "skill Accel toggle heavenly_acceleration", "tick",
                "skill Accel press heavenly_acceleration 0", "skill Accel press heavenly_acceleration 0",
                "skill Accel press heavenly_acceleration 2");
        // Only one 25-block dash happened, because the second press hit the 10s cooldown.
        assertEquals(25.0D, player("Accel").position().distanceTo(new Vec3(5000, 64, 5003)), 0.01D);
        assertTrue(player("Accel").hasEffect(MobEffects.MOVEMENT_SPEED) && player("Accel").hasEffect(MobEffects.DIG_SPEED));
        assertTrue(out.contains("is on cooldown (10s)"), out);
        assertTrue(out.contains("Heaven's Motion fixed Momentum at maximum"), out);
    }

    @Test
    void newUniverseLoopsTheEntitiesBackAfterStageTwenty() {
        String out = setUp("skill Accel learn new_heaven_king_of_universal_acceleration",
                "skill Accel toggle new_heaven_king_of_universal_acceleration", "tick 4000");
        assertTrue(out.contains("[Accel] New Universe has begun."), out);
        out = TestServer.run("tp Chrono 5040 64 5000", "tick 600");
        assertTrue(out.contains("New Universe is complete."), out);
        // Chrono was moved 40 blocks after New Universe began, and is put back at its setup
        // position once the loop completes.
        assertEquals(new Vec3(5000, 64, 5000), player("Chrono").position());
    }
}
