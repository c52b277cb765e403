/*
 * Each test places a holder at its own x at z 700, teaches it the rulebook and aims it at a named
 * zombie. It then drives the menu with clicks and checks the output and the rulebook's counters.
 */
package com.jz.jeremistensura.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Rulebook: rules written from its menu, broken and punished, and the counters The Law's evolution reads. */
class RuleManagerTest {
    /**
     * The holder must look at the zombie so that menu clicks write the rule on that target; a
     * distinct x per test keeps the holders and targets apart.
     */
    private static ServerPlayer holder(String name, String target, int x) {
        TestServer.run("join " + name, "tp " + name + " " + x + " 64 700", "skill " + name + " learn rulebook", "summon minecraft:zombie " + target + " near " + name,
                "look " + name + " " + target);
        return TestServer.server().getPlayerList().getPlayerByName(name);
    }

    @Test
    void aRuleWrittenFromTheMenuPunishesItsBreakingAndCounts() {
        ServerPlayer player = holder("Rul7", "Ruz7", 700);
        // Click 2 writes the rule. The zombie's hit of 2 then leaves the holder at 20/20 HP and
        // takes the zombie to 16/20, and the zero-damage hurt only reports its HP.
        String out = TestServer.run("skill Rul7 press rulebook 0", "click Rul7 2", "hurt Rul7 2 Ruz7", "hurt Ruz7 0", "Rul7 /jeremistensura obtain the_law");
        assertTrue(out.contains("[menu Rul7] Rulebook") && out.contains("Rule written on Ruz7: Do not attack - Pain"), out);
        assertTrue(out.contains("Rul7 has 20/20 HP") && out.contains("[Rul7] Ruz7 broke the rule \"Do not attack\".")
                && out.contains("Ruz7 has 16/20 HP"), out);
        assertTrue(out.contains("[Incomplete] Apply 500 rules: 1/500") && out.contains("[Incomplete] Punish 250 violations: 1/250"), out);
        // Click 3 removes the rule, after which the rulebook holds no rules.
        TestServer.run("click Rul7 3");
        assertTrue(RuleManager.rules(RuleManager.rulebook(player).orElseThrow()).isEmpty());
    }

    @Test
    void woundsLeftUnhealedAreMendedByPunishmentUntilTheTargetDies() {
        ServerPlayer player = holder("Men7", "Mez7", 800);
        // A reverse click cycles backwards: the last condition is Mend Your Wounds
        String out = TestServer.run("skill Men7 press rulebook 0", "click Men7 3", "click Men7 2", "hurt Mez7 1",
                "tick 220", "hurt Mez7 12", "tick 220");
        assertTrue(out.contains("Condition: Mend Your Wounds") && out.contains("Mez7 broke the rule \"Mend Your Wounds"), out);
        ManasSkillInstance rulebook = RuleManager.rulebook(player).orElseThrow();
        assertEquals(2, RuleManager.violationsPunished(rulebook), out);
        assertEquals(1, RuleManager.ruleKills(rulebook));
        assertTrue(RuleManager.cleanBattle(rulebook));
    }

    @Test
    void aSilencedHolderCannotWriteRules() {
        ServerPlayer player = holder("Sil7", "Siz7", 900);
        // Silence lasts until 100 ticks past the current game time, which covers the commands that
        // follow.
        player.getPersistentData().putLong(RuleManager.SILENCED_UNTIL, player.level().getGameTime() + 100L);
        String out = TestServer.run("skill Sil7 press rulebook 0", "click Sil7 2", "kill Siz7");
        assertTrue(out.contains("You are silenced and cannot write rules."), out);
    }
}
