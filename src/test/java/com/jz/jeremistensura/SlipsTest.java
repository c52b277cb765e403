/*
 * Drives the shared console server through three short player scenarios and checks the printed
 * text or the skill state afterwards. The first is a Reader bookmark whose click command must
 * itself run. The second is an Od Laguna mode press that must leave another mode's cooldown alone.
 * The third is a bare /nebula that must open a menu. Each check reads only the text printed during
 * its own TestServer.run calls.
 */
package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.OdLagunaLordOfDivineProtectionSkill;
import com.jz.jeremistensura.skill.ReaderSkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The three plain slips of issue 12. */
class SlipsTest {
    @Test
    void readerBookmarkListsClickCommandsThatParse() {
        TestServer.run("join Slips2 op");
        TestServer.startPaidService();
        // The zombie is given 100 CC through the reader command before the bookmark mode is
        // pressed, so the bookmark list has an entry to print.
        String out = TestServer.run("energy Slips2 ep 1000000", "skill Slips2 learn reader", "summon zombie SlipsZ near Slips2",
                "tp Slips2 0 64 10", "Slips2 /jeremistensura reader cc Slips2 set SlipsZ 100", "skill Slips2 press reader " + ReaderSkill.MODE_BOOKMARK);
        // Group 1 is the command inside the click marker, up to the closing bracket; for a line
        // ending 'SlipsZ — 100 CC [click: /a b]' it is '/a b'.
        Matcher click = Pattern.compile("SlipsZ — 100 CC \\[click: (/[^\\]]+)]").matcher(out);
        assertTrue(click.find(), out);

        // The captured command is run as the same player, and its reply only appears if the
        // command parsed and ran.
        out = TestServer.run("Slips2 " + click.group(1));
        assertTrue(out.contains("No copyable ability was found."), out);
    }

    @Test
    void odLagunaInspirationResetsItsOwnCooldownNotDivineProtection() {
        TestServer.run("join Slips1 op", "energy Slips1 mp 1000000", "skill Slips1 learn od_laguna_lord_of_divine_protection");
        ServerPlayer player = TestServer.server().getPlayerList().getPlayerByName("Slips1");
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get()).orElseThrow();
        // Only the Divine Protection mode gets a cooldown, so a Divine Inspiration press that
        // reset the wrong mode would change this value.
        instance.setCoolDown(100, OdLagunaLordOfDivineProtectionSkill.MODE_DIVINE_PROTECTION);

        String out = TestServer.run("skill Slips1 press od_laguna_lord_of_divine_protection " + OdLagunaLordOfDivineProtectionSkill.MODE_DIVINE_INSPIRATION, "click Slips1 0");

        assertTrue(out.contains("[menu Slips1] Skill Creation"), out);
        // The Divine Protection cooldown must still read 100 after Inspiration was used and its
        // menu entry clicked.
        assertEquals(100, instance.getCoolDown(OdLagunaLordOfDivineProtectionSkill.MODE_DIVINE_PROTECTION));
    }

    @Test
    void bareNebulaIsACompleteCommand() {
        // Nothing follows /nebula, so the menu title in the output shows the bare literal runs on
        // its own.
        String out = TestServer.run("join Slips3", "Slips3 /nebula");
        assertTrue(out.contains("[menu Slips3] Nebulas"), out);
    }
}
