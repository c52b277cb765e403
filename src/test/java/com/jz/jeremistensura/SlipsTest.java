package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.OdLagunaLordOfDivineProtectionSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The three plain slips of issue 12. */
class SlipsTest {
    @Test
    void odLagunaInspirationResetsItsOwnCooldownNotDivineProtection() {
        TestServer.run("join Slips1 op", "energy Slips1 mp 1000000", "skill Slips1 learn od_laguna_lord_of_divine_protection");
        ServerPlayer player = TestServer.server().getPlayerList().getPlayerByName("Slips1");
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get()).orElseThrow();
        instance.setCoolDown(100, OdLagunaLordOfDivineProtectionSkill.MODE_DIVINE_PROTECTION);

        String out = TestServer.run("skill Slips1 press od_laguna_lord_of_divine_protection " + OdLagunaLordOfDivineProtectionSkill.MODE_DIVINE_INSPIRATION, "click Slips1 0");

        assertTrue(out.contains("[menu Slips1] Skill Creation"), out);
        assertEquals(100, instance.getCoolDown(OdLagunaLordOfDivineProtectionSkill.MODE_DIVINE_PROTECTION));
    }

    @Test
    void bareNebulaIsACompleteCommand() {
        String out = TestServer.run("join Slips3", "Slips3 /nebula");
        assertFalse(out.contains("Unknown or incomplete command"), out);
    }
}
