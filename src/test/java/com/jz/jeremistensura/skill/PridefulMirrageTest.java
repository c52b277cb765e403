/*
 * Tests prideful_mirrage: the die of mode 0, the coin of mode 1, the locked barrier of mode 2, and
 * that the holder still takes mob effects. The die and coin are random, so those tests press
 * repeatedly, calling refresh before each press, until every outcome has been seen or the try
 * limit runs out. refresh edits the skill's tag entries and the player's health and energy
 * directly, so one result cannot carry into the next press.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PridefulMirrageTest {
    private ServerPlayer ann;

    /**
     * Fetched afresh on each call so it always reads the current instance.
     */
    private ManasSkillInstance pride() {
        return Lookup.skill("PmAnn", ModSkills.PRIDEFUL_MIRRAGE.get());
    }

    private IExistence existence() {
        return TensuraStorages.getExistenceFrom(ann);
    }

    /** Full health, no pending effect and no cooldown: the next press starts afresh. */
    private void refresh() {
        // The invulnerability and refusal timers are stored as tag entries; removing them stops a
        // previous Heads or roll from still protecting the player.
        pride().getOrCreateTag().remove("PridefulMirrageInvulnerableUntil");
        pride().getOrCreateTag().remove("PridefulMirrageRefusalUntil");
        pride().setCoolDowns(0);
        ann.setHealth(20.0F);
        existence().setSpiritualHealth(100.0D);
        // The 1,000,000 magicule baseline is what the Tails check measures against.
        existence().setMagicule(1_000_000.0D);
    }

    @BeforeEach
    void join() {
        TestServer.run("join PmAnn", "tp PmAnn 7200 64 7000", "energy PmAnn ep 5000000", "skill PmAnn learn prideful_mirrage");
        ann = Lookup.player("PmAnn");
    }

    @AfterEach
    void leave() {
        TestServer.leaveForGood("PmAnn");
    }

    @Test
    void stubbornPrideRollsADieWhoseOutcomesHurtHoldOrRestore() {
        // Captures the number from the roll line that each mode 0 press prints.
        Pattern rolled = Pattern.compile("\\[PmAnn] Dice Roll: (\\d+)");
        boolean one = false, middle = false, twenty = false;
        // Up to 600 presses; the loop stops early once a 1, a middle roll and a 20 have each been
        // seen.
        for (int i = 0; i < 600 && !(one && middle && twenty); i++) {
            refresh();
            String out = TestServer.run("skill PmAnn press prideful_mirrage 0");
            Matcher roll = rolled.matcher(out);
            assertTrue(roll.find(), out);
            int value = Integer.parseInt(roll.group(1));
            if (value == 1) {
                one = true;
                // A roll of 1 halves health from 20 to 10 and spiritual health from 100 to 50, and
                // sets a 60 cooldown.
                assertTrue(ann.getHealth() == 10.0F && existence().getSpiritualHealth() == 50.0D && pride().getCoolDown(0) == 60);
            } else if (value < 20 && !middle) {
                middle = true;
                // After a middle roll, a 15-damage hit is blocked and HP stays 20/20.
                assertTrue(TestServer.run("hurt PmAnn 15").contains("PmAnn has 20/20 HP"));
                TestServer.run("tick 160");
                // After 160 ticks health must lie between 10 and 14 inclusive; the output and
                // health are shown if it does not.
                assertTrue(ann.getHealth() >= 10.0F && ann.getHealth() <= 14.0F, out + ann.getHealth());
            } else if (value == 20) {
                twenty = true;
                assertTrue(out.contains("Perfect Pride. Roll: 20") && ann.getHealth() == 20.0F, out);
                // A natural 20 is counted on the skill instance.
                assertTrue(PridefulMirrageSkill.getNaturalTwentyCount(pride()) >= 1);
            }
        }
        assertTrue(one && middle && twenty);
    }

    @Test
    void stubbornRefusalFlipsACoinThatRefusesDeathOrHalvesTheUser() {
        boolean heads = false, tails = false;
        // Up to 200 flips, stopping once both faces have been seen.
        for (int i = 0; i < 200 && !(heads && tails); i++) {
            refresh();
            String out = TestServer.run("skill PmAnn press prideful_mirrage 1");
            if (out.contains("Heads")) {
                heads = true;
                out = TestServer.run("hurt PmAnn 30");
                // After Heads, 30 damage, more than the 20 HP, is refused and health stays full.
                assertTrue(out.contains("Stubborn Refusal refused death.") && out.contains("PmAnn has 20/20 HP"), out);
            } else if (out.contains("Tails")) {
                tails = true;
                // Tails halves health from 20 to 10 and takes magicule from 1,000,000 to 492,500:
                // half, less a further 7,500.
                assertTrue(ann.getHealth() == 10.0F && existence().getMagicule() == 492_500.0D);
            }
        }
        assertTrue(heads && tails);
    }

    @Test
    void unreachableMirrageNeedsTheDoubleTwentyThenRaisesABarrier() {
        String out = TestServer.run("skill PmAnn press prideful_mirrage 2");
        assertTrue(out.contains("Unreachable Mirrage has not been reached yet."), out);
        // The unlock flag is set directly instead of rolling for it.
        pride().getOrCreateTag().putBoolean("PridefulMirrageUnreachableUnlocked", true);
        TestServer.run("skill PmAnn press prideful_mirrage 2");
        // Once unlocked, the press raises the multilayer barrier attribute to 26, checked with a
        // 1e-6 tolerance.
        assertEquals(26.0D, ann.getAttributeValue(TensuraAttributes.MULTILAYER_BARRIER), 1.0E-6D);
    }

    @Test
    void theHolderStillReceivesMobEffects() {
        // addEffect returns true, so the effect was accepted.
        assertTrue(ann.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100)));
    }
}
