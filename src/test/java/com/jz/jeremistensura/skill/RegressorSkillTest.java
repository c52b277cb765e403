/*
 * Drives the Regressor skill through scripted server commands. A player with enough EP learns
 * regressor and four other abilities, opens its menu, cycles a race, picks from the Unique
 * archive, seals it and reads the Worldline Archive. Each TestServer.run result is checked by its
 * text, and the skill's saved data is read straight from the player between batches.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The Regression Archive and Transmission menus, through each action the REGRESSOR menu dispatches. */
class RegressorSkillTest {
    @Test
    void theArchiveIsChosenSealedAndTransmittedInOrder() {
        String out = TestServer.run("join Rgs7", "energy Rgs7 ep 120000", "skill Rgs7 learn regressor", "skill Rgs7 learn reader",
                "skill Rgs7 learn adaptor", "skill Rgs7 learn rulebook", "skill Rgs7 learn equivalent_exchange",
                "skill Rgs7 press regressor 0", "click Rgs7 0", "click Rgs7 7",
                "click Rgs7 0", "click Rgs7 1", "click Rgs7 2", "click Rgs7 3", "click Rgs7 0", "click Rgs7 4");
        // The first render shows the race unchosen, and the same output also holds the render
        // after click 0 set it to tensura:human.
        assertTrue(out.contains("[menu Rgs7] Regression Archive") && out.contains("0. Race: unchosen - Click to cycle"), out);
        assertTrue(out.contains("0. Race: tensura:human - Click to cycle"), out);
        assertTrue(out.contains("[menu Rgs7] Archive: Unique") && out.contains("[x] Reader - jeremis_tensura:reader"), out);
        assertTrue(out.contains("The unique archive holds only 3 abilities."), out);
        CompoundTag data = RegressorSkill.data(TestServer.server().getPlayerList().getPlayerByName("Rgs7"));
        // Two unique picks end up stored, even though the same output also holds the refusal that
        // quotes a cap of 3.
        assertEquals(2, RegressorSkill.selection(data, "unique").size());
        out = TestServer.run("click Rgs7 9", "click Rgs7 1", "click Rgs7 1");
        assertTrue(out.contains("The Regression Archive is sealed: 2 abilities will be transmitted."), out);
        assertTrue(out.contains("[menu Rgs7] Worldline Archive") && out.contains("0. Worldline 1 - Race tensura:human | 2 archived abilities"), out);
        // The first Unique returns at 50,000 maximum MP, the next at 500,000
        assertTrue(out.contains("0. Adaptor - Unique | returns at 50000 maximum MP | eligible now"), out);
        // Both listings come from the same output: one shows Adaptor at 50000, and the one with
        // Rulebook listed first prices the next Unique, Adaptor, at 500000.
        assertTrue(out.contains("0. Rulebook - Unique | returns at 50000 maximum MP | eligible now")
                && out.contains("1. Adaptor - Unique | returns at 500000 maximum MP"), out);
        // After sealing, pressing ability 0 opens the Worldline Archive instead of the Regression
        // Archive.
        out = TestServer.run("skill Rgs7 press regressor 0");
        assertTrue(out.contains("[menu Rgs7] Worldline Archive"), out);
    }
}
