/*
 * Calls the stat reward helper directly on a player built over its own server, and compares the
 * base maxima that EnergyHelper reports before and after.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ScenarioStatRewardHelperTest {
    /**
     * These are instance fields, so JUnit's default per-method instance gives each test a fresh
     * server and player. The server's printed output goes to a buffer that nothing reads.
     */
    private final MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
    private final ServerPlayer player = new ServerPlayer(server, server.overworld(), ServerPlayer.offlineProfile("Steve"));

    @Test
    void existencePointsRaiseTheBaseMaximum() {
        double before = EnergyHelper.getBaseMaxEP(player);
        assertTrue(ScenarioStatRewardHelper.addExistencePoints(player, 5000D));
        assertEquals(before + 5000D, EnergyHelper.getBaseMaxEP(player), 0.001D);
    }

    @Test
    void magiculeAndAuraMaximaRiseAndOtherStatsAreRefused() {
        double magicule = EnergyHelper.getBaseMaxMagicule(player);
        double aura = EnergyHelper.getBaseMaxAura(player);
        assertTrue(ScenarioStatRewardHelper.addToMaximum(player, "Magicule", 300D));
        assertTrue(ScenarioStatRewardHelper.addToMaximum(player, "aura", 200D));
        assertEquals(magicule + 300D, EnergyHelper.getBaseMaxMagicule(player), 0.001D);
        assertEquals(aura + 200D, EnergyHelper.getBaseMaxAura(player), 0.001D);

        // Each refusal returns false: a stat name other than the accepted Magicule and aura
        // spellings, a negative amount, or NaN EP.
        assertFalse(ScenarioStatRewardHelper.addToMaximum(player, "ep", 100D));
        assertFalse(ScenarioStatRewardHelper.addToMaximum(player, "aura", -5D));
        assertFalse(ScenarioStatRewardHelper.addExistencePoints(player, Double.NaN));
        // The refused negative amount left the aura maximum at its raised value.
        assertEquals(aura + 200D, EnergyHelper.getBaseMaxAura(player), 0.001D);
    }
}
