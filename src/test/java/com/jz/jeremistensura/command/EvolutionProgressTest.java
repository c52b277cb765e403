/*
 * Exercises the obtain subcommand for addon evolution lines. It prints each condition with a
 * Complete or Incomplete mark and a progress count, and it rejects ids that aren't obtainable.
 * Once every condition of a line holds, obtain replaces the learned skill with its evolved form.
 */
package com.jz.jeremistensura.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /jeremistensura obtain for the addon evolution lines. */
class EvolutionProgressTest {
    @Test
    void obtainReportsEveryConditionAndRefusesUnknownAbilities() {
        // flying_pig is not an obtainable id, so the second line must print the refusal.
        String out = TestServer.run("join Evo7", "Evo7 /jeremistensura obtain last_judgement_lord_of_consequence",
                "Evo7 /jeremistensura obtain flying_pig");
        assertTrue(out.contains("[Evo7] Last Judgement Lord Of Consequence evolution progress:"), out);
        assertTrue(out.contains("[Incomplete] Survive 10 lethal attacks through perfect Dodge QTEs: 0/10"), out);
        assertTrue(out.contains("Unknown obtainable ability."), out);
    }

    @Test
    void aLineWhoseConditionsAreAllMetEvolves() {
        String out = TestServer.run("join Ada7", "energy Ada7 ep 2000000", "skill Ada7 learn adaptor", "Ada7 /jeremistensura obtain adaptor");
        assertTrue(out.contains("[Incomplete] Master Adaptor"), out);
        ServerPlayer player = TestServer.server().getPlayerList().getPlayerByName("Ada7");
        // Mastery is raised to the skill's own maximum and the True Demon Lord flag is set
        // directly, so the second obtain finds every condition met.
        SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ADAPTOR.get()).orElseThrow().setMastery(ModSkills.ADAPTOR.get().getMaxMastery());
        TensuraStorages.getExistenceFrom(player).setTrueDemonLord(true);
        out = TestServer.run("Ada7 /jeremistensura obtain adaptor");
        assertTrue(out.contains("[Complete] Become a True Demon Lord") && out.contains("Adaptor evolved into Sword Divergent Sila"), out);
        // The evolution takes Adaptor away and grants Sword Divergent Sila, rather than adding the
        // new skill beside the old one.
        assertTrue(SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ADAPTOR.get()).isEmpty());
        assertTrue(SkillAPI.getSkillsFrom(player).getSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get()).isPresent());
    }
}
