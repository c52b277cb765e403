/*
 * Checks the question and weapon modes of Disaster of Questions, reading the broken-seal count
 * from the player's persistent data under DisasterOfQuestionsSkill.SEALS. The first test asks one
 * cow after another until a seal breaks, then asks a second player, who answers in chat. It also
 * checks that a repeat answer is refused and that respawning clears the seals. The second test
 * checks the effects granted by mode 2, and that mode 3 does nothing until twenty seals are broken
 * through admin commands.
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

import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

class DisasterOfQuestionsModesTest {
    /**
     * Throws when the player has not learned the skill, so a missing skill fails at the lookup.
     */
    private static ManasSkillInstance skill(String name) {
        return SkillAPI.getSkillsFrom(player(name)).getSkill(ModSkills.DISASTER_OF_QUESTIONS.get()).orElseThrow();
    }

    private static int seals(String name) {
        // getInt yields 0 for an absent key, so a player with no broken seals reads 0.
        return player(name).getPersistentData().getInt(DisasterOfQuestionsSkill.SEALS);
    }

    @Test
    void aMobAnswersWithItsChanceAndAPlayerAnswersInChat() {
        TestServer.run("join DqAsa", "join DqBen", "tp DqAsa 2000 64 0", "tp DqBen 2006 64 0", "energy DqAsa ep 1000000",
                "skill DqAsa learn disaster_of_questions", "tick 3");
        String out = "";
        // A cow's answer is not certain, so a new cow is asked until one seal breaks, with at most
        // 40 tries. The mode 1 cooldown is cleared before each press so that no press is blocked.
        for (int cow = 0; cow < 40 && seals("DqAsa") == 0; cow++) {
            skill("DqAsa").setCoolDown(0, 1);
            out = TestServer.run("summon cow DqCow" + cow + " near DqAsa", "look DqAsa DqCow" + cow,
                    "skill DqAsa press disaster_of_questions 1", "kill DqCow" + cow);
            // Every try must end in one of the two outcomes.
            assertTrue(out.contains("A seal broke. EP bonus: +5% (1/30).") || out.contains("The target refused or could not answer."), out);
        }
        assertEquals(1, seals("DqAsa"));

        skill("DqAsa").setCoolDown(0, 1);
        // A player target has 30 seconds to answer in chat. DqBen's reply breaks the second seal,
        // and the bonus goes from +5% to +10%, which is 5% per seal.
        out = TestServer.run("look DqAsa DqBen", "skill DqAsa press disaster_of_questions 1", "DqBen say forty-two");
        assertTrue(out.contains("[DqAsa bar] The player must answer your question in chat within 30 seconds."), out);
        assertTrue(out.contains("[DqAsa bar] A seal broke. EP bonus: +10% (2/30)."), out);
        skill("DqAsa").setCoolDown(0, 1);
        // A second answer from the same player in this return cycle is refused, and the count
        // stays at 2.
        out = TestServer.run("skill DqAsa press disaster_of_questions 1", "DqBen say again");
        assertTrue(out.contains("[DqAsa bar] That entity has already answered in this return cycle."), out);
        assertEquals(2, seals("DqAsa"));

        // Dying and respawning reset the seal count to 0.
        TestServer.run("kill DqAsa", "respawn DqAsa");
        assertEquals(0, seals("DqAsa"));
        TestServer.run("leave DqAsa", "leave DqBen");
    }

    @Test
    void holyWeaponAndRedFireCannonWhichNeedsTwentySeals() {
        TestServer.run("join DqCid", "tp DqCid 2500 64 0", "energy DqCid ep 1000000", "energy DqCid mp 2000000",
                "skill DqCid learn disaster_of_questions", "tick 3", "skill DqCid press disaster_of_questions 2",
                "summon zombie DqZom near DqCid", "look DqCid DqZom");
        // Mode 2 is expected to give Strength at amplifier 3 and Resistance at amplifier 1.
        assertEquals(3, player("DqCid").getEffect(MobEffects.DAMAGE_BOOST).getAmplifier());
        assertEquals(1, player("DqCid").getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());

        // Hurting for 0 only prints the zombie's health. A full 20/20 and no cooldown show that
        // mode 3 did nothing while no seals were broken.
        String out = TestServer.run("skill DqCid press disaster_of_questions 3", "hurt DqZom 0");
        assertTrue(out.contains("DqZom has 20/20 HP"), out);
        assertFalse(skill("DqCid").onCoolDown(3));

        // The admin commands set the sealed_returner phase and break 20 seals. Mode 3 then goes on
        // cooldown, and the zombie can no longer be found.
        out = TestServer.run("/jeremistensura admin returner setphase DqCid sealed_returner", "/jeremistensura admin returner breakseal DqCid 20",
                "skill DqCid press disaster_of_questions 3");
        assertTrue(skill("DqCid").onCoolDown(3), out);
        assertTrue(TestServer.run("hurt DqZom 0").contains("No player or entity named DqZom"));
        TestServer.run("leave DqCid");
    }
}
