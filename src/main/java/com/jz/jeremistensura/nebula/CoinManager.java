/*
 * Keeps each player's Coin balance as a non-negative long in the player's persistent data. Every
 * read clamps to zero, and every write clamps to zero. Adding saturates at Long.MAX_VALUE instead
 * of overflowing, and taking fails instead of going negative; pay builds a transfer from these
 * two. scenarioReward turns a grade string into a Coin amount, and copyAll moves a balance onto
 * another player entity.
 */
package com.jz.jeremistensura.nebula;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** The persistent Coin wallet of each player, kept under PlayerPersisted so that it survives death. */
public final class CoinManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String KEY = "JeremisCoins";

    private CoinManager() {}

    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // The compound is created and attached first, so the tag returned below is the stored one
        // and writes into it persist.
        if (!root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) root.put(PLAYER_PERSISTED, new CompoundTag());
        return root.getCompound(PLAYER_PERSISTED);
    }

    public static long balance(ServerPlayer player) {
        // A missing key reads as 0.
        return Math.max(0L, persisted(player).getLong(KEY));
    }

    public static void add(ServerPlayer player, long amount) {
        if (amount <= 0L) return;
        // Saturating add: with a balance of Long.MAX_VALUE - 5, adding 10 gives Long.MAX_VALUE.
        long balance = balance(player);
        set(player, amount > Long.MAX_VALUE - balance ? Long.MAX_VALUE : balance + amount);
    }

    public static boolean take(ServerPlayer player, long amount) {
        long balance = balance(player);
        // Negative amounts are refused. An amount of 0 succeeds and writes the balance back
        // unchanged.
        if (amount < 0L || balance < amount) return false;
        set(player, balance - amount);
        return true;
    }

    public static void set(ServerPlayer player, long amount) {
        persisted(player).putLong(KEY, Math.max(0L, amount));
    }

    public static boolean pay(ServerPlayer sender, ServerPlayer receiver, long amount) {
        // take comes last in this chain, so nothing is deducted when any other check fails. sender
        // == receiver compares object identity.
        if (sender == null || receiver == null || sender == receiver || amount <= 0L || !take(sender, amount)) return false;
        add(receiver, amount);
        return true;
    }

    /** Coins for a completed scenario by its grade: the reference of 1,000 doubles every two grades up from C. */
    public static int scenarioReward(String rawGrade) {
        // Null becomes "", which matches no letter and falls through to 1,000. Only the first
        // letter counts, so "A+" pays 4,000.
        String grade = rawGrade == null ? "" : rawGrade.trim().toUpperCase(Locale.ROOT);
        if (grade.startsWith("S")) return 8000;
        if (grade.startsWith("A")) return 4000;
        if (grade.startsWith("B")) return 2000;
        if (grade.startsWith("D")) return 500;
        if (grade.startsWith("F") || grade.startsWith("E")) return 250;
        // C, empty and unknown grades all pay the 1,000 reference.
        return 1000;
    }

    /**
     * Overwrites the clone's balance and does not add to it.
     */
    public static void copyAll(ServerPlayer original, ServerPlayer clone) {
        set(clone, balance(original));
    }
}
