/*
 * Drives the Adaptor, Sila and Electrification skills through TestServer scripts, and checks
 * printed lines, health, energy and the skills' stored state. Each test joins one player far from
 * spawn with 2,000,000 EP, which shows up as 1,000,000 magicules and 1,000,000 aura. Cleanup frees
 * both player names and both mob names. Many checks use a zero-damage hurt as a probe: it prints
 * the target's health, or an error once the target is gone.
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

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AdaptorElectrificationTest {
    /**
     * The output of the setup commands and of the test's own lines is concatenated, so assertions
     * see both.
     */
    private static String join(String name, String... lines) {
        return TestServer.run("join " + name, "tp " + name + " -5000 64 -5000", "energy " + name + " ep 2000000")
                + TestServer.run(lines);
    }

    private static ManasSkillInstance electrification(String name) {
        return SkillAPI.getSkillsFrom(player(name)).getSkill(ModSkills.ELECTRIFICATION.get()).orElseThrow();
    }

    @AfterEach
    void leave() {
        // Runs after every test, passed or failed, so the next test can reuse the same names.
        TestServer.leaveForGood("Adap", "Volt");
        TestServer.run("kill AeZombie", "kill AeFar");
    }

    @Test
    void repeatedDamageTeachesAnAdaptationAfterItsDelay() {
        String out = join("Adap", "skill Adap learn adaptor", "skill Adap toggle adaptor", "summon zombie AeZombie near Adap",
                "hurt Adap 10 AeZombie", "tick 50", "hurt Adap 2 AeZombie");
        // With (?s) the .* spans lines, so the pattern only requires the 16/20 report to come
        // before the 14/20 one.
        assertTrue(out.matches("(?s).*Adap has 16/20 HP\n.*Adap has 14/20 HP.*"), out);
        // 1,000 of the starting 1,000,000 magicules were spent.
        assertEquals(999_000D, TensuraStorages.getExistenceFrom(player("Adap")).getMagicule());
        out = TestServer.run("tick 50", "hurt Adap 5 AeZombie", "hurt Adap 12 AeZombie");
        // Another 50 ticks brings the wait since the first hit to 100, and after that the
        // adaptation is learned.
        assertTrue(out.contains("[Adap bar] Adapted to Physical Attack Resistance."), out);
        assertTrue(out.matches("(?s).*Adap has 16/20 HP\n.*Adap has 10/20 HP.*"), out);
    }

    @Test
    void theThreeMenusOpenAndAct() {
        join("Adap", "skill Adap learn adaptor", "skill Adap toggle adaptor", "summon zombie AeZombie near Adap",
                "hurt Adap 10 AeZombie", "tick 100");
        // Mode 1 opens Defense Mode, and its entry 0 picks the learned resistance. Pressing again
        // during the cooldown reports 90s.
        String out = TestServer.run("skill Adap press adaptor 1", "click Adap 0", "hurt Adap 15 AeZombie", "skill Adap press adaptor 1");
        assertTrue(out.contains("[menu Adap] Adaptor - Defense Mode"), out);
        assertTrue(out.contains("[Adap] Defense Mode: Physical Attack Resistance"), out);
        assertTrue(out.contains("Adap has 18/20 HP"), out);
        assertTrue(out.contains("is on cooldown (90s)"), out);
        // Mode 2 opens the slot chooser, and the two clicks put the resistance in archive slot 2.
        out = TestServer.run("skill Adap press adaptor 2", "click Adap 0", "click Adap 1");
        assertTrue(out.contains("[menu Adap] Adaptor - Choose Adaptation Slot"), out);
        assertTrue(out.contains("[Adap] Archive slot 2: Physical Attack Resistance for 120s."), out);
        // Mode 0 opens management, whose entry 0 deletes the adaptation. With MP set to 0, the
        // next open is refused for its 20000 cost.
        out = TestServer.run("skill Adap press adaptor 0", "click Adap 0", "energy Adap mp 0", "tick 200", "skill Adap press adaptor 0");
        assertTrue(out.contains("[Adap] Deleted adaptation: Physical Attack Resistance"), out);
        assertTrue(out.contains("Not enough magicules (20000 needed)"), out);
    }

    @Test
    void anExpiredArchiveTakesBackOnlyTheAdaptationItSlottedIn() {
        join("Adap", "skill Adap learn adaptor", "skill Adap toggle adaptor", "summon zombie AeZombie near Adap",
                "hurt Adap 10 AeZombie", "tick 100");
        // Fire damage is dealt directly, which gives a second adaptation to learn beside the
        // physical one.
        player("Adap").hurt(player("Adap").damageSources().inFire(), 4.0F);
        // 2400 ticks are the archive's 120 seconds at 20 ticks a second.
        String out = TestServer.run("tick 100", "skill Adap press adaptor 0", "click Adap 1", "skill Adap press adaptor 2", "click Adap 1",
                "click Adap 1", "tick 2400", "skill Adap press adaptor 0");
        assertTrue(out.contains("[Adap] Archive slot 2: Flame Attack Resistance for 120s.\n[Adap] Archive expired."), out);
        // Only the flame resistance that the archive put in is gone, and the physical one learned
        // earlier remains.
        assertTrue(out.endsWith("Adaptation Management\n  0. Physical Attack Resistance - physical_attack_resistance\n"), out);
    }

    @Test
    void aMenuLeftOpenTimesOutAndCostsHalfTheHealth() {
        String out = join("Adap", "skill Adap learn adaptor", "skill Adap press adaptor 0", "tick 201", "hurt Adap 0");
        assertTrue(out.contains("[Adap bar] Adaptor menu timed out."), out);
        // The timeout costs half of the 20 HP.
        assertTrue(out.contains("Adap has 10/20 HP"), out);
    }

    @Test
    void silaAdaptsToAMobAfterThreeHitsAndTheSound() {
        String out = join("Adap", "skill Adap learn sword_divergent_sila_divine_general_of_adaption", "summon zombie AeZombie near Adap",
                "hurt AeZombie 1 Adap", "hurt AeZombie 1 Adap", "hurt AeZombie 1 Adap", "tick 69", "hurt AeZombie 2 Adap");
        // The hit after 69 ticks still lands unboosted: 20 minus three hits of 1 and one hit of 2
        // leaves 15.
        assertTrue(out.contains("[Adap bar] Adapting: Zombie"), out);
        assertTrue(out.contains("AeZombie has 15/20 HP"), out);
        out = TestServer.run("tick 2", "hurt AeZombie 2 Adap");
        assertTrue(out.contains("[Adap bar] Adapted: Zombie • 30s • 1.5x damage"), out);
        // Two ticks later the adaptation is done, so 2 damage times 1.5 takes 3 HP, from 15 down
        // to 12.
        assertTrue(out.contains("AeZombie has 12/20 HP"), out);
    }

    @Test
    void silaAdaptsToASecondMobWhileTheFirstStaysAdapted() {
        join("Adap", "skill Adap learn sword_divergent_sila_divine_general_of_adaption", "summon skeleton AeFar near Adap",
                "summon zombie AeZombie near Adap", "hurt AeFar 1 Adap", "hurt AeFar 1 Adap", "hurt AeFar 1 Adap", "tick 71",
                "hurt AeZombie 1 Adap", "hurt AeZombie 1 Adap", "hurt AeZombie 1 Adap", "tick 71");
        String out = TestServer.run("hurt AeZombie 2 Adap");
        // Three hits of 1 leave 17, and 2 times 1.5 then takes 3 more, leaving 14. So the
        // skeleton's adaptation did not stop a second one.
        assertTrue(out.contains("[Adap bar] Adapted: Zombie") && out.contains("AeZombie has 14/20 HP"), out);
    }

    @Test
    void theToggleCostsAndLocksAndTooLittleMpIsRefused() {
        String out = join("Volt", "skill Volt learn electrification", "skill Volt press electrification 0", "skill Volt toggle electrification");
        // Using a mode before toggling is refused, and the toggle then takes 25,000 magicules and
        // 5,000 aura.
        assertTrue(out.contains("Activate Electrification first."), out);
        assertEquals(975_000D, TensuraStorages.getExistenceFrom(player("Volt")).getMagicule());
        assertEquals(995_000D, TensuraStorages.getExistenceFrom(player("Volt")).getAura());
        // The first toggle turns it off, and the immediate toggle back on is refused while it
        // recovers. After 200 ticks with MP cut to 100, the refusal is about the cost instead.
        out = TestServer.run("skill Volt toggle electrification", "skill Volt toggle electrification", "energy Volt mp 100",
                "tick 200", "skill Volt toggle electrification");
        assertTrue(out.contains("Electrification is recovering from overload."), out);
        assertTrue(out.contains("Electrification requires 25,000 MP and 5,000 Aura."), out);
        assertFalse(electrification("Volt").isToggled());
    }

    @Test
    void strainOverloadsAtOneHundredAndSlowsHealingFromSeventyFive() {
        join("Volt", "skill Volt learn electrification", "skill Volt toggle electrification");
        // Strain is read from the skill instance's tag, so writing it there sets the state
        // directly.
        electrification("Volt").getOrCreateTag().putDouble("ElectrificationStrain", 80.0D);
        player("Volt").setHealth(10.0F);
        player("Volt").heal(4.0F);
        // At strain 80 a heal of 4 gives only 3, so 10 HP becomes 13.
        assertEquals(13.0F, player("Volt").getHealth());
        electrification("Volt").getOrCreateTag().putDouble("ElectrificationStrain", 99.5D);
        // Starting from 99.5, strain reaches the overload within these 20 ticks and forces the
        // shutdown.
        String out = TestServer.run("tick 20");
        assertTrue(out.contains("Electrical overload forced Electrification to shut down."), out);
        assertFalse(electrification("Volt").isToggled());
    }

    @Test
    void strainPenaltiesStrikeEveryTwoSecondsWhicheverTickItWasToggledOn() {
        join("Volt", "skill Volt learn electrification");
        // Ticks until game time mod 20 equals 7, then toggles. For example, at time 45 (mod 5) it
        // ticks 22 and reaches 67.
        TestServer.run("tick " + (27L - player("Volt").level().getGameTime() % 20L), "skill Volt toggle electrification");
        electrification("Volt").getOrCreateTag().putDouble("ElectrificationStrain", 80.0D);
        TestServer.run("tick 40");
        // After 40 ticks the penalties have cost 1 HP and applied Weakness.
        assertEquals(19.0F, player("Volt").getHealth());
        assertTrue(player("Volt").hasEffect(MobEffects.WEAKNESS));
    }

    @Test
    void theModesStrikeDischargeStepAndDodge() {
        String out = join("Volt", "skill Volt learn electrification", "skill Volt toggle electrification",
                "summon zombie AeZombie near Volt", "look Volt AeZombie", "skill Volt press electrification 1",
                "Volt sneak on", "skill Volt press electrification 1", "Volt sneak off", "hurt AeZombie 0", "skill Volt press electrification 5");
        // A plain press of mode 1 asks for a sneak, and the sneaking press removes the zombie, so
        // the probe errors right after. Mode 5 turns the dodge off.
        assertTrue(out.contains("Sneak-press while targeting an entity.\nError: No player or entity named AeZombie"), out);
        assertTrue(out.contains("Electrical Dodge: disabled."), out);
        out = TestServer.run("summon zombie AeZombie near Volt", "skill Volt hold electrification 2 10", "hurt AeZombie 0",
                "skill Volt hold electrification 2 25", "hurt AeZombie 0");
        // A 10-tick hold falls short of the one-second charge and leaves the zombie whole, while a
        // 25-tick hold removes it.
        assertTrue(out.contains("Lightning Discharge needs a one-second charge.\nAeZombie has 20/20 HP"), out);
        assertTrue(out.endsWith("Error: No player or entity named AeZombie\n"), out);
        Vec3 before = player("Volt").position();
        out = TestServer.run("summon zombie AeZombie near Volt", "look Volt AeZombie", "skill Volt press electrification 0", "hurt AeZombie 0");
        assertTrue(out.contains("No player or entity named AeZombie"), out);
        // Mode 0 removes the zombie ahead and moves Volt exactly 8 blocks.
        assertEquals(8.0D, player("Volt").position().distanceTo(before), 0.01D);
        // zza is the forward movement input, and -1 holds it backward. With it, the mode 0 press
        // leaves the new zombie at full health.
        player("Volt").zza = -1.0F;
        out = TestServer.run("tick 80", "summon zombie AeZombie near Volt", "look Volt AeZombie", "skill Volt press electrification 0", "hurt AeZombie 0");
        assertTrue(out.contains("AeZombie has 20/20 HP"), out);
    }

    @Test
    void masteredModesSpearThunderclapAndMaximum() {
        String out = join("Volt", "skill Volt learn electrification", "skill Volt toggle electrification", "skill Volt press electrification 3");
        // Spear mode is refused until mastery, and setMastery(1000) then unlocks it.
        assertTrue(out.contains("Lightning Spear unlocks when Electrification is mastered."), out);
        electrification("Volt").setMastery(1000);
        // Volt is moved 10 blocks along z after the mob spawns, so the spear hits a distant
        // target.
        out = TestServer.run("summon zombie AeFar near Volt", "tp Volt -5000 64 -5010", "look Volt AeFar", "skill Volt press electrification 3",
                "hurt AeFar 0");
        assertTrue(out.endsWith("Error: No player or entity named AeFar\n"), out);
        // A sneaking 45-tick hold of mode 4 removes the new target, and mode 6 starts Maximum
        // Electrification.
        out = TestServer.run("summon zombie AeFar near Volt", "look Volt AeFar", "Volt sneak on", "skill Volt hold electrification 4 45",
                "hurt AeFar 0", "skill Volt press electrification 6");
        assertTrue(out.contains("No player or entity named AeFar"), out);
        assertTrue(out.contains("MAXIMUM ELECTRIFICATION"), out);
    }
}
