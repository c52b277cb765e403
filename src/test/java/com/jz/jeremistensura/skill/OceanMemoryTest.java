/*
 * Drives the ocean_memory skill's four modes through text commands on the shared test server. Each
 * test then checks the printed output, the player's magicule, movement speed, effects and per-mode
 * cooldowns. Before each test, OmAnn is placed at a fixed spot with 5,000,000 EP and the skill
 * learned, and a zombie OmZed is summoned near and looked at. After each test, OmAnn leaves and
 * OmZed is killed. The two fields are filled after that setup, so the assertions read the live
 * player and skill instance.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OceanMemoryTest {
    private ServerPlayer ann;
    private ManasSkillInstance ocean;

    @BeforeEach
    void join() {
        // tick 5 advances the server after the summon and look, before the player and skill are
        // looked up.
        TestServer.run("join OmAnn", "tp OmAnn 7400 64 7000", "energy OmAnn ep 5000000", "skill OmAnn learn ocean_memory",
                "summon zombie OmZed near OmAnn", "look OmAnn OmZed", "tick 5");
        ann = Lookup.player("OmAnn");
        // Lookup.skill returns null when the skill is absent, so a failed learn shows up later as
        // a NullPointerException on ocean.
        ocean = Lookup.skill("OmAnn", ModSkills.OCEAN_MEMORY.get());
    }

    @AfterEach
    void leave() {
        TestServer.leaveForGood("OmAnn");
        TestServer.run("kill OmZed");
    }

    @Test
    void abyssalGraspSeizesTheNearestFoeWhileHeldAndReleasesIt() {
        // Pressing mode 0 and then holding it with 45 makes both the seize and the release
        // messages appear in one output.
        String out = TestServer.run("skill OmAnn press ocean_memory 0", "skill OmAnn hold ocean_memory 0 45");
        // (?s) lets . match line breaks, so the seized and released messages may sit on separate
        // lines but must appear in that order.
        assertTrue(out.matches("(?s).*Abyssal Grasp seized OmZed \\(up to 30s\\)..*Abyssal Grasp released.*"), out);
        // The start is 2,500,000 magicule; 1500 for the press and 2 × 750 during the hold leave
        // 2,497,000, compared exactly.
        assertEquals(2_500_000.0D - 1500.0D - 2 * 750.0D, TensuraStorages.getExistenceFrom(ann).getMagicule());
        // With OmZed dead and 400 ticks passed, a new press finds nothing inside the grasp.
        out = TestServer.run("kill OmZed", "tick 400", "skill OmAnn press ocean_memory 0");
        assertTrue(out.contains("No target inside Abyssal Grasp."), out);
        TestServer.run("skill OmAnn release ocean_memory 0");
        // A press that found no target, followed by a release, leaves mode 0 with no cooldown.
        assertEquals(0, ocean.getCoolDown(0));
    }

    @Test
    void undertowDoublesSpeedAndShrugsOffAttacksForAMinute() {
        // The first hurt names OmZed as attacker and leaves HP at 20/20; the second has no
        // attacker and lands, giving 15/20.
        String out = TestServer.run("skill OmAnn press ocean_memory 1", "hurt OmAnn 5 OmZed", "hurt OmAnn 5");
        assertTrue(out.matches("(?s).*Undertow: ON.*OmAnn has 20/20 HP.*OmAnn has 15/20 HP.*"), out);
        // 0.2 is double the 0.1 read after the effect ends, checked with a 1e-9 tolerance.
        assertEquals(0.2D, ann.getAttributeValue(Attributes.MOVEMENT_SPEED), 1.0E-9D);
        // 1200 ticks is one minute at 20 ticks a second, after which speed is back to 0.1.
        TestServer.run("tick 1200");
        assertEquals(0.1D, ann.getAttributeValue(Attributes.MOVEMENT_SPEED), 1.0E-9D);
        assertFalse(ann.getAbilities().flying);
    }

    @Test
    void oceansBurdenLinksUnlinksAndListsSubordinates() {
        String out = TestServer.run("skill OmAnn press ocean_memory 2");
        // A successful link puts mode 2 on a 180 cooldown.
        assertTrue(out.contains("Ocean's Burden linked OmZed.") && ocean.getCoolDown(2) == 180, out);
        // Cooldowns are cleared so the repeated press is not blocked by the 180 set just above.
        ocean.setCoolDowns(0);
        out = TestServer.run("skill OmAnn press ocean_memory 2");
        // The second link fails, and magicule stands at 2,475,000, which is 25,000 below the
        // 2,500,000 start.
        assertTrue(out.contains("Couldn't link that target.") && TensuraStorages.getExistenceFrom(ann).getMagicule() == 2_475_000.0D, out);
        // While sneaking, the first press removes OmZed and the second finds no subordinate. The
        // unsneaked press between relinks OmZed, which the menu below then lists.
        out = TestServer.run("OmAnn sneak on", "skill OmAnn press ocean_memory 2", "skill OmAnn press ocean_memory 2",
                "OmAnn sneak off", "skill OmAnn press ocean_memory 2", "OmAnn sneak on", "tp OmAnn 7400 64 6900");
        assertTrue(out.matches("(?s).*Removed OmZed from Ocean's Burden.*That target is not one of your subordinates.*"), out);
        ocean.setCoolDowns(0);
        // A sneaking press opens the subordinate menu, and click 0 unlinks entry 0, so the listing
        // ends with "No subordinates".
        out = TestServer.run("skill OmAnn press ocean_memory 2", "click OmAnn 0", "OmAnn sneak off");
        assertTrue(out.matches("(?s).*\\[menu OmAnn] Ocean's Burden\n  0. OmZed - 20/20 HP at .*Unlinked a subordinate.*  0. No subordinates.*"), out);
    }

    @Test
    void absoluteStillnessCancelsDamageAndEffectsWhileHeld() {
        // While mode 3 is active, damage is cancelled and addEffect returns false for poison.
        TestServer.run("skill OmAnn press ocean_memory 3");
        assertTrue(TestServer.run("hurt OmAnn 5 OmZed").contains("OmAnn has 20/20 HP"));
        assertFalse(ann.addEffect(new MobEffectInstance(MobEffects.POISON, 100)));
        // Holding with 30 ends the stillness at a cost of 2500 magicule.
        TestServer.run("skill OmAnn hold ocean_memory 3 30");
        assertEquals(2_500_000.0D - 2500.0D, TensuraStorages.getExistenceFrom(ann).getMagicule());
        // Once the hold ends, damage lands again and mode 3 sits at a 180 cooldown.
        assertTrue(TestServer.run("hurt OmAnn 5 OmZed").contains("OmAnn has 15/20 HP") && ocean.getCoolDown(3) == 180);
        // After 20 ticks the cooldown reads 179. The press and release in between do not restart
        // it.
        TestServer.run("tick 20", "skill OmAnn press ocean_memory 3", "skill OmAnn release ocean_memory 3");
        assertEquals(179, ocean.getCoolDown(3));
    }

    @Test
    void residualPassiveBreathesWaterAndShortensDebuffsUnlessHadal() {
        // 20 ticks give the passive time to apply water breathing.
        TestServer.run("tick 20");
        assertTrue(ann.hasEffect(MobEffects.WATER_BREATHING));
        ann.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200));
        // A 200-tick weakness is cut to 130 on arrival.
        assertEquals(130, ann.getEffect(MobEffects.WEAKNESS).getDuration());
        TestServer.run("skill OmAnn learn hadal_lord_of_the_abyss");
        ann.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200));
        // Once hadal_lord_of_the_abyss is learned, the same 200-tick weakness keeps its full
        // length.
        assertEquals(200, ann.getEffect(MobEffects.WEAKNESS).getDuration());
    }
}
