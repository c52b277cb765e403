/*
 * Checks that changes made through a ReturnerData become visible to a fresh get only after save(),
 * and that they are then stored under the player's persisted compound. It also shows how the
 * setters treat their input: a negative seal count ends up as 0, one defeated general counts once,
 * and the peak EP keeps the largest value recorded.
 */
package com.jz.jeremistensura.returner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ReturnerDataTest {
    @Test
    void stateIsKeptUnderPlayerPersistedOnlyOnceSaved() {
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), ServerPlayer.offlineProfile("Steve"));

        ReturnerData data = ReturnerData.get(player);
        data.phase(ReturnerData.Phase.SAVIOR);
        data.brokenSeals(-3);
        data.generalDefeated("Ash", true);
        data.recordPeak(10D);
        data.recordPeak(4D);
        // Before save(), a fresh get still reads the default NONE, so the changes so far exist
        // only in the unsaved instance.
        assertEquals(ReturnerData.Phase.NONE, ReturnerData.get(player).phase());
        data.save();

        ReturnerData again = ReturnerData.get(player);
        assertTrue(player.getPersistentData().getCompound(ReturnerData.PLAYER_PERSISTED).contains("JeremisReturner"));
        assertEquals(ReturnerData.Phase.SAVIOR, again.phase());
        assertTrue(again.activeCampaign());
        assertFalse(again.returned());
        // The -3 given earlier was stored as 0.
        assertEquals(0, again.brokenSeals());
        assertEquals(1, again.generalsDefeated());
        // The peak stays at 10 even though 4 was recorded after it.
        assertEquals(10D, again.peakEp());
    }
}
