/*
 * Records one war between an attacker and a defender Nebula, with ally sets on each side, a time
 * window, lives and points per side, and per-player contributions. The dimension is fixed at
 * construction, and the state starts at PREPARING and changes through setState. save and load
 * round-trip a war through a compound tag. The UUID-list and contribution-list helpers are
 * package-level, so NebulaScenario uses them too.
 */
package com.jz.jeremistensura.nebula;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** One scheduled war between two Nebulas. */
public final class NebulaWar {
    public enum State { PREPARING, ACTIVE, ENDED }

    /**
     * Final and set only by the constructor, so load must parse it before anything else.
     */
    private final Nebula.Dimension dimension;
    private State state = State.PREPARING;
    UUID attacker;
    UUID defender;
    long startsAt;
    long endsAt;
    int durationMinutes;
    long surrenderCoins = -1L;
    int startingLives;
    int attackerLives;
    int defenderLives;
    int attackerPoints;
    int defenderPoints;
    final Set<UUID> attackerAllies = new LinkedHashSet<>();
    final Set<UUID> defenderAllies = new LinkedHashSet<>();
    final Map<UUID, Double> participants = new LinkedHashMap<>();

    NebulaWar(Nebula.Dimension dimension) {
        this.dimension = dimension;
    }

    public State state() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    public Nebula.Dimension dimension() {
        return dimension;
    }

    boolean involves(UUID nebula) {
        // Assumes attacker and defender are set, since equals is called on them.
        return attacker.equals(nebula) || defender.equals(nebula) || attackerAllies.contains(nebula) || defenderAllies.contains(nebula);
    }

    boolean attackerSide(UUID nebula) {
        // Returns false for defenders and uninvolved Nebulas alike, so on its own it cannot tell a
        // defender from an outsider.
        return attacker.equals(nebula) || attackerAllies.contains(nebula);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Dimension", dimension.name());
        tag.putString("State", state.name());
        tag.putUUID("Attacker", attacker);
        tag.putUUID("Defender", defender);
        tag.putLong("StartsAt", startsAt);
        tag.putLong("EndsAt", endsAt);
        tag.putInt("Duration", durationMinutes);
        tag.putLong("SurrenderCoins", surrenderCoins);
        tag.putInt("StartingLives", startingLives);
        // Lives and points are stored as two-element arrays, attacker first, then defender.
        tag.putIntArray("Lives", new int[]{attackerLives, defenderLives});
        tag.putIntArray("Points", new int[]{attackerPoints, defenderPoints});
        tag.put("AttackerAllies", uuids(attackerAllies));
        tag.put("DefenderAllies", uuids(defenderAllies));
        tag.put("Participants", writeContributions(participants));
        return tag;
    }

    static NebulaWar load(CompoundTag tag) {
        NebulaWar war = new NebulaWar(Nebula.Dimension.parse(tag.getString("Dimension")));
        war.state = State.valueOf(tag.getString("State"));
        war.attacker = tag.getUUID("Attacker");
        war.defender = tag.getUUID("Defender");
        war.startsAt = tag.getLong("StartsAt");
        war.endsAt = tag.getLong("EndsAt");
        war.durationMinutes = tag.getInt("Duration");
        war.surrenderCoins = tag.getLong("SurrenderCoins");
        war.startingLives = tag.getInt("StartingLives");
        int[] lives = tag.getIntArray("Lives");
        int[] points = tag.getIntArray("Points");
        // An absent or wrongly sized array leaves that pair at 0.
        if (lives.length == 2) { war.attackerLives = lives[0]; war.defenderLives = lives[1]; }
        if (points.length == 2) { war.attackerPoints = points[0]; war.defenderPoints = points[1]; }
        readUuids(tag.getList("AttackerAllies", Tag.TAG_COMPOUND), war.attackerAllies);
        readUuids(tag.getList("DefenderAllies", Tag.TAG_COMPOUND), war.defenderAllies);
        readContributions(tag.getList("Participants", Tag.TAG_COMPOUND), war.participants);
        return war;
    }

    /**
     * Wraps each UUID in a compound under "Id", so readers request the list as TAG_COMPOUND.
     */
    static ListTag uuids(Set<UUID> values) {
        ListTag list = new ListTag();
        for (UUID value : values) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", value);
            list.add(entry);
        }
        return list;
    }

    static void readUuids(ListTag list, Set<UUID> into) {
        // Entries without an "Id" are skipped, and the Set drops duplicates.
        for (int i = 0; i < list.size(); i++) if (list.getCompound(i).hasUUID("Id")) into.add(list.getCompound(i).getUUID("Id"));
    }

    /** Each participant's contribution, as the saved list that {@link #readContributions} reads back. */
    static ListTag writeContributions(Map<UUID, Double> participants) {
        ListTag list = new ListTag();
        participants.forEach((player, contribution) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", player);
            entry.putDouble("Contribution", contribution);
            list.add(entry);
        });
        return list;
    }

    static void readContributions(ListTag list, Map<UUID, Double> participants) {
        // A repeated id overwrites the earlier contribution; a missing Contribution reads as 0.0.
        for (int i = 0; i < list.size(); i++) participants.put(list.getCompound(i).getUUID("Id"), list.getCompound(i).getDouble("Contribution"));
    }
}
