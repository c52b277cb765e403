/*
 * Exercises Divine Blessing and its successor Od Laguna on player DbAnn, who joins with 5000000 EP
 * before each test. After each test DbAnn leaves for good and any zombie named DbZed is killed.
 * Blessings come from exposure or from prayer; for example, one tick on fire gives Fire
 * Resistance. The tests check the three blessing slots, the management menu, cancelled or reduced
 * harm, and the fatal-survival and seed-kill counters kept on the skill instance. Output is
 * matched with (?s) patterns, so the messages need only appear in the given order.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DivineBlessingTest {
    private ServerPlayer ann;

    private ManasSkillInstance blessing() {
        return Lookup.skill("DbAnn", ModSkills.DIVINE_BLESSING.get());
    }

    /** A tick on fire grants the Fire Resistance blessing. */
    private void burn() {
        // Thirty fire ticks outlast the single tick, so the player is burning when the server
        // ticks. Clearing the fire afterwards keeps further burn damage out of later health
        // checks.
        ann.setRemainingFireTicks(30);
        TestServer.run("tick 1");
        ann.clearFire();
    }

    @BeforeEach
    void join() {
        TestServer.run("join DbAnn", "tp DbAnn 7600 64 7000", "energy DbAnn ep 5000000", "skill DbAnn learn divine_blessing");
        ann = Lookup.player("DbAnn");
    }

    @AfterEach
    void leave() {
        TestServer.leaveForGood("DbAnn");
        TestServer.run("kill DbZed");
    }

    @Test
    void prayerGrantsABlessingAndMiraclePurges() {
        // Poison is added first so that Miracle has something to purge.
        ann.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        String out = TestServer.run("skill DbAnn press divine_blessing 0", "skill DbAnn press divine_blessing 1");
        // The mode 0 prayer is expected to leave its cooldown at 45.
        assertTrue(out.matches("(?s).*Received Divine Blessing: .*Miracle purged all negativity.*") && blessing().getCoolDown(0) == 45, out);
        assertFalse(ann.hasEffect(MobEffects.POISON));
        // Miracle also grants Regeneration at amplifier 2.
        assertEquals(2, ann.getEffect(MobEffects.REGENERATION).getAmplifier());
    }

    @Test
    void blessingManagementDisablesAndRemovesStoredBlessings() {
        burn();
        // Mode 2 lists the stored blessings. Clicking option 0 disables Fire Resistance, clicking
        // option 1 then removes it, and the list ends empty.
        String out = TestServer.run("skill DbAnn press divine_blessing 2", "click DbAnn 0", "click DbAnn 1");
        assertTrue(out.matches("(?s).*  0. Fire Resistance - \\d+s left - click to disable\n.*Fire Resistance disabled..*"
                + "  0. Fire Resistance \\(disabled\\) - .*Fire Resistance was removed; its slot is free..*  0. No stored Blessings.*"), out);
    }

    @Test
    void threeSlotsHoldTheBlessingsAndInspirationNeedsAFreeOne() {
        String out = TestServer.run("skill DbAnn press divine_blessing 3");
        // Menu numbers can vary, so The World's entry is found by pattern and its number is reused
        // for the click.
        Matcher choice = Pattern.compile("  (\\d+)\\. The World - jeremis_tensura:the_world").matcher(out);
        assertTrue(choice.find(), out);
        out = TestServer.run("click DbAnn " + choice.group(1));
        assertTrue(out.contains("Received Divine Blessing: Divine Inspiration"), out);
        // Divine Inspiration lends the chosen skill with a remove time of 900.
        assertEquals(900, Lookup.skill("DbAnn", ModSkills.THE_WORLD.get()).getRemoveTime());
        // Divine Inspiration, Fire Resistance and Poison Resistance fill the three slots. The
        // Blindness exposure then finds no slot free, and the mode 3 press reports that
        // Inspiration cannot be added.
        burn();
        ann.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        out = TestServer.run("tick 1");
        ann.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200));
        out += TestServer.run("tick 1", "skill DbAnn press divine_blessing 3");
        assertTrue(out.matches("(?s).*Poison Resistance.*All Blessing Slots are occupied.*No Blessing Slot is free for Divine Inspiration.*"), out);
        // Twenty further ticks must not repeat the occupied-slots message, so it is not reported
        // on every tick.
        out = TestServer.run("tick 20");
        assertFalse(out.contains("All Blessing Slots are occupied"), out);
    }

    @Test
    void blessedHarmIsCancelledOrHalvedAndSurvivalsAndSeedKillsAreCounted() {
        burn();
        // Under Fire Resistance the two fire hits together cost only 6 of 20 HP.
        ann.hurt(ann.damageSources().inFire(), 9.0F);
        ann.hurt(ann.damageSources().inFire(), 12.0F);
        assertEquals(14.0F, ann.getHealth());
        // Health stays at 8 after a 9-point hit that is larger than the remaining health, and the
        // skill counts one fatal survival.
        ann.setHealth(8.0F);
        ann.hurt(ann.damageSources().inFire(), 9.0F);
        assertEquals(8.0F, ann.getHealth());
        assertEquals(1, DivineBlessingSkill.getFatalSurvivalCount(blessing()));
        TestServer.run("summon zombie DbZed near DbAnn");
        // Marking the zombie as a Demon Lord seed makes DbAnn's 100-damage kill count toward the
        // seed-kill counter.
        TensuraStorages.getExistenceFrom(Lookup.mob("DbZed")).setDemonLordSeed(true);
        TestServer.run("hurt DbZed 100 DbAnn");
        assertEquals(1, DivineBlessingSkill.getDemonLordSeedKillCount(blessing()));
    }

    @Test
    void odLagunaArchivesTenBlessingsAndProtectsWithThem() {
        // Od Laguna replaces Divine Blessing. Modes 0 and 3, a 10-point hit and mode 1 are
        // together expected to give ten blessings, an elevated nullification and a Miracle, with
        // health back at full.
        String out = TestServer.run("skill DbAnn forget divine_blessing", "skill DbAnn learn od_laguna_lord_of_divine_protection",
                "skill DbAnn press od_laguna_lord_of_divine_protection 0", "skill DbAnn press od_laguna_lord_of_divine_protection 3",
                "hurt DbAnn 10", "skill DbAnn press od_laguna_lord_of_divine_protection 1");
        // Splitting with limit -1 keeps trailing empty pieces. Pieces minus one therefore counts
        // every occurrence of the phrase, including one at the very end of the output.
        assertEquals(10, out.split("Received Divine Blessing", -1).length - 1, out);
        assertTrue(out.matches("(?s).*Divine Protection elevated .* into a Nullification.*Od Laguna answered with a Miracle.*"), out);
        assertFalse(out.contains("All Blessing Slots are occupied.") || ann.getHealth() < 20.0F, out);
        // Holding the given iron sword for one tick is expected to grant Haste at amplifier 1.
        TestServer.run("give DbAnn minecraft:iron_sword", "DbAnn select 1", "tick 1");
        assertEquals(1, ann.getEffect(MobEffects.DIG_SPEED).getAmplifier());
    }

    @Test
    void odLagunaNullificationCancelsTheElevatedBlessingsHarm() {
        TestServer.run("skill DbAnn forget divine_blessing", "skill DbAnn learn od_laguna_lord_of_divine_protection");
        // The 1-point magic hit is the exposure that earns Holy Resistance, which mode 3 then
        // elevates.
        ann.hurt(ann.damageSources().magic(), 1.0F);
        String out = TestServer.run("skill DbAnn press od_laguna_lord_of_divine_protection 3");
        assertTrue(out.contains("Divine Protection elevated Holy Resistance into a Nullification."), out);
        ann.hurt(ann.damageSources().magic(), 20.0F);
        // Health at 20 after a 20-point magic hit shows that the nullification cancelled the harm
        // entirely.
        assertEquals(20.0F, ann.getHealth());
    }
}
