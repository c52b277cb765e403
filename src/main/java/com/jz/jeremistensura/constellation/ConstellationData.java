/*
 * Keeps a player's Constellation record, including a Probability balance, in the player's
 * persistent NBT. Reads return a copy, so every change has to go back through save().
 * setProbability, addProbability and addProbabilityRaw all do a read, change and save in that
 * order.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.race.DokkaebiRace;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** A player's persistent Constellation record and Probability, kept under PlayerPersisted. */
public final class ConstellationData {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String KEY = "JeremisConstellation";
    private static final String PROBABILITY = "Probability";

    private ConstellationData() {}

    /** A copy of the record; callers change it and hand it to {@link #save}. */
    public static CompoundTag data(ServerPlayer player) {
        // getCompound returns an empty tag when the key is absent, so a player with no record gets
        // an empty copy and Probability reads as 0.
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(KEY).copy();
    }

    public static void save(ServerPlayer player, CompoundTag data) {
        // When PlayerPersisted did not exist yet, getCompound handed back a new tag that is not
        // attached to root, so it is put back explicitly.
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        persisted.put(KEY, data);
        root.put(PLAYER_PERSISTED, persisted);
    }

    public static double probability(ServerPlayer player) {
        return data(player).getDouble(PROBABILITY);
    }

    public static void setProbability(ServerPlayer player, double amount) {
        CompoundTag data = data(player);
        // Keeps the stored value at zero or above. NaN or infinity becomes 0, and a sum that would
        // go negative is floored at 0.
        data.putDouble(PROBABILITY, Math.max(0.0D, Double.isFinite(amount) ? amount : 0.0D));
        save(player, data);
    }

    /** Adds Probability; a positive gain is raised by the Dokkaebi stage bonus (guidebook I.4). */
    public static void addProbability(ServerPlayer player, double amount) {
        // Only gains are scaled; losses pass through unchanged. Example: a gain of 10 at
        // SEMI_ADVANCED becomes 10 × 1.45 = 14.5.
        addProbabilityRaw(player, amount > 0.0D ? amount * (1.0D + dokkaebiBonus(DokkaebiRace.currentStage(player))) : amount);
    }

    public static void addProbabilityRaw(ServerPlayer player, double amount) {
        setProbability(player, probability(player) + amount);
    }

    private static double dokkaebiBonus(DokkaebiRace.Stage stage) {
        // A player with no Dokkaebi stage gets no bonus.
        if (stage == null) return 0.0D;
        return switch (stage) {
            case EGG -> 0.0D;
            case LOW, INTERMEDIATE -> 0.10D;
            case SEMI_ADVANCED -> 0.45D;
            case ADVANCED -> 0.60D;
            case GREAT -> 0.75D;
            case KING -> 0.90D;
        };
    }
}
