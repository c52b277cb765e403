/*
 * Adds to a player's base maximum EP, magicule or aura through Tensura's EnergyHelper, marks the
 * player's existence storage dirty, then reads the value back to confirm the increase. Each method
 * returns true only when the read-back value reaches before plus amount within a 0.01 tolerance.
 * Bad input returns false silently, while a thrown RuntimeException or a failed check also
 * messages the player.
 */
package com.jz.jeremistensura.scenario;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Applies scenario stat rewards defensively.
 *
 * Exceptions while applying a reward are caught instead of escaping. These helpers
 * verify the result and report clean failures to the player instead.
 */
public final class ScenarioStatRewardHelper {
    /**
     * Tolerance for floating-point drift: with before 100.0 and amount 5.0, a read-back of 104.995
     * passes because 104.995 + 0.01 >= 105.
     */
    private static final double VERIFY_EPSILON = 0.01D;

    private ScenarioStatRewardHelper() {
    }

    public static boolean addExistencePoints(ServerPlayer player, double amount) {
        // Null players and NaN, infinite, zero or negative amounts return false with no message.
        if (player == null || !Double.isFinite(amount) || amount <= 0.0D) return false;
        double before = EnergyHelper.getBaseMaxEP(player);
        double expected = before + amount;
        try {
            // EP goes through the helper's relative increase, while magicule and aura below set an
            // absolute new maximum.
            EnergyHelper.increaseMaxEP(player, amount);
            TensuraStorages.getExistenceFrom(player).markDirty();
        } catch (RuntimeException exception) {
            player.sendSystemMessage(Component.literal("Couldn't apply the scenario EP reward. Please report this.").withStyle(ChatFormatting.RED));
            return false;
        }

        // Only a shortfall fails; a value above the expected one still counts as applied.
        boolean applied = EnergyHelper.getBaseMaxEP(player) + VERIFY_EPSILON >= expected;
        if (!applied) {
            player.sendSystemMessage(Component.literal("Couldn't verify the scenario EP reward. Please report this.").withStyle(ChatFormatting.RED));
        }
        return applied;
    }

    public static boolean addToMaximum(ServerPlayer player, String stat, double amount) {
        if (player == null || !Double.isFinite(amount) || amount <= 0.0D) return false;
        // The stat is matched case-insensitively, and anything other than magicule or aura, null
        // included, returns false without a message.
        String normalized = stat == null ? "" : stat.toLowerCase(Locale.ROOT);
        if (!normalized.equals("magicule") && !normalized.equals("aura")) return false;

        double before = normalized.equals("magicule") ? EnergyHelper.getBaseMaxMagicule(player) : EnergyHelper.getBaseMaxAura(player);
        // The new maximum is the base value read before the call plus the amount, e.g. a base of
        // 200 and amount 50 sets 250.
        double expected = before + amount;
        try {
            if (normalized.equals("magicule")) {
                EnergyHelper.setMaxMagicule(player, expected);
            } else {
                EnergyHelper.setMaxAura(player, expected);
            }
            TensuraStorages.getExistenceFrom(player).markDirty();
        } catch (RuntimeException exception) {
            player.sendSystemMessage(Component.literal("The scenario could not apply its " + normalized + " maximum reward. Please report this error.").withStyle(ChatFormatting.RED));
            return false;
        }

        double after = normalized.equals("magicule") ? EnergyHelper.getBaseMaxMagicule(player) : EnergyHelper.getBaseMaxAura(player);
        boolean applied = after + VERIFY_EPSILON >= expected;
        if (!applied) {
            player.sendSystemMessage(Component.literal("The scenario could not verify its " + normalized + " maximum reward. Please report this error.").withStyle(ChatFormatting.RED));
        }
        return applied;
    }
}
