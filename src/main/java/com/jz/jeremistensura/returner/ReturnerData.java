/*
 * Wraps one per-player compound stored two levels inside the player's persistent data and gives
 * typed getters and setters for a campaign phase, cell coordinates, peak EP, a seal count, three
 * compound lists, a stored weapon compound, per-id general flags, per-tier kill counters and
 * progress flags. Each call to get builds a fresh view over the player's current tags. Setters
 * write into the data compound, and save then attaches that compound to the persisted compound and
 * the persisted compound to the root. Missing keys read as zero, false or empty, so a player with
 * no stored state reads as phase NONE with every counter at zero.
 */
package com.jz.jeremistensura.returner;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** Returner state kept under the player's persisted data compound. */
public final class ReturnerData {
    /**
     * Phases are stored by ordinal, so reordering or inserting constants changes what existing
     * saved numbers mean.
     */
    public enum Phase {
        NONE,
        OFFERED,
        SUMMONED_HERO,
        SAVIOR,
        SEALED_RETURNER,
        DISASTER_OF_QUESTIONS;

        /**
         * Any ordinal outside the table, such as -1 or 9, falls back to NONE instead of throwing.
         */
        static Phase read(int ordinal) {
            Phase[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
        }
    }

    public static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String KEY = "JeremisReturner";
    private final ServerPlayer player;
    private final CompoundTag root;
    private final CompoundTag persisted;
    private final CompoundTag data;

    private ReturnerData(ServerPlayer player) {
        this.player = player;
        this.root = player.getPersistentData();
        // When a level is missing, a new detached compound stands in, and it becomes part of the
        // player's data only once save runs.
        this.persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED)
                : new CompoundTag();
        this.data = persisted.contains(KEY, Tag.TAG_COMPOUND)
                ? persisted.getCompound(KEY)
                : new CompoundTag();
    }

    /**
     * Each call rereads the tags. Two views built while the compounds were missing hold separate
     * new compounds, so saving one replaces what the other saved.
     */
    public static ReturnerData get(ServerPlayer player) {
        return new ReturnerData(player);
    }

    /**
     * The inner compound is put first, then its parent. This way freshly created compounds at
     * either level end up reachable from the player's root.
     */
    public void save() {
        persisted.put(KEY, data);
        root.put(PLAYER_PERSISTED, persisted);
    }

    /**
     * Returns the live compound, so edits made through it are kept by the next save like any
     * setter.
     */
    public CompoundTag tag() {
        return data;
    }

    public Phase phase() {
        // A missing "Phase" key reads as 0, which is NONE.
        return Phase.read(data.getInt("Phase"));
    }

    public void phase(Phase value) {
        // Null is stored as NONE's ordinal.
        data.putInt("Phase", (value == null ? Phase.NONE : value).ordinal());
    }

    public boolean activeCampaign() {
        return phase() == Phase.SUMMONED_HERO || phase() == Phase.SAVIOR;
    }

    public boolean returned() {
        return phase() == Phase.SEALED_RETURNER
                || phase() == Phase.DISASTER_OF_QUESTIONS;
    }

    public boolean bossDefeated() {
        return data.getBoolean("BossDefeated");
    }

    public void bossDefeated(boolean value) {
        data.putBoolean("BossDefeated", value);
    }

    public int cellIndex() {
        return data.getInt("CellIndex");
    }

    /**
     * The index and both coordinates are written together, so they always describe the same cell.
     */
    public void cell(int index, int x, int z) {
        data.putInt("CellIndex", index);
        data.putInt("CellX", x);
        data.putInt("CellZ", z);
    }

    public int cellX() {
        return data.getInt("CellX");
    }

    public int cellZ() {
        return data.getInt("CellZ");
    }

    public double peakEp() {
        return data.getDouble("PeakEP");
    }

    /**
     * Only ever raises the stored peak. With 120 stored, 90 is ignored and 150 replaces it. The
     * default of 0.0 means a negative value is never stored.
     */
    public void recordPeak(double value) {
        if (value > peakEp()) data.putDouble("PeakEP", value);
    }

    public int brokenSeals() {
        return data.getInt("BrokenSeals");
    }

    public void brokenSeals(int value) {
        // Negative counts are clamped, so -3 stores 0.
        data.putInt("BrokenSeals", Math.max(0, value));
    }

    /**
     * Returns a copy of each compound entry, so edits to the result persist only when passed back
     * to the matching setter.
     */
    public ListTag subspace() {
        return list("Subspace");
    }

    public void subspace(ListTag value) {
        // Null stores an empty list, which keeps the key present.
        data.put("Subspace", value == null ? new ListTag() : value);
    }

    public ListTag vaultAbilities() {
        return list("VaultAbilities");
    }

    public void vaultAbilities(ListTag value) {
        data.put("VaultAbilities", value == null ? new ListTag() : value);
    }

    public ListTag answeredEntities() {
        return list("AnsweredEntities");
    }

    public void answeredEntities(ListTag value) {
        data.put("AnsweredEntities", value == null ? new ListTag() : value);
    }

    public boolean hasHolyWeapon() {
        return data.contains("HolyWeapon", Tag.TAG_COMPOUND);
    }

    public CompoundTag holyWeapon() {
        return data.getCompound("HolyWeapon");
    }

    public void holyWeapon(CompoundTag value) {
        // A null or empty compound removes the key, which makes hasHolyWeapon false.
        if (value == null || value.isEmpty()) data.remove("HolyWeapon");
        else data.put("HolyWeapon", value);
    }

    public boolean generalDefeated(String id) {
        return data.getBoolean("General_" + id);
    }

    public void generalDefeated(String id, boolean value) {
        data.putBoolean("General_" + id, value);
    }

    /**
     * Counts only the three ids Ash, Silence and Chains, so the result is 0 to 3. Flags set under
     * other ids are not counted.
     */
    public int generalsDefeated() {
        int count = 0;
        if (generalDefeated("Ash")) count++;
        if (generalDefeated("Silence")) count++;
        if (generalDefeated("Chains")) count++;
        return count;
    }

    public int killed(String tier) {
        return data.getInt("Kills_" + tier);
    }

    public void addKill(String tier) {
        // An absent counter reads 0, so the first kill of a tier stores 1.
        data.putInt("Kills_" + tier, killed(tier) + 1);
    }

    public boolean generated() {
        return data.getBoolean("CellGenerated");
    }

    public void generated(boolean value) {
        data.putBoolean("CellGenerated", value);
    }

    public boolean giftChosen() {
        return data.getBoolean("GiftChosen");
    }

    public void giftChosen(boolean value) {
        data.putBoolean("GiftChosen", value);
    }

    public boolean weaponDesignated() {
        return data.getBoolean("WeaponDesignated");
    }

    public void weaponDesignated(boolean value) {
        data.putBoolean("WeaponDesignated", value);
    }

    private ListTag list(String key) {
        // Requesting compound entries means a key holding some other list type reads as empty.
        ListTag source = data.getList(key, Tag.TAG_COMPOUND);
        ListTag copy = new ListTag();
        for (int index = 0; index < source.size(); index++) {
            copy.add(source.getCompound(index).copy());
        }
        return copy;
    }
}
