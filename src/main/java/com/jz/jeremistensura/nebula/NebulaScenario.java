/*
 * Describes one Nebula Scenario: its hosting Nebula and host, text settings, member limits, entry
 * cost, optional recipient, recruiting and deadline times, and each participant's contribution.
 * State starts at RECRUITING and is changed only through setState. sameTeam derives teams from
 * teamStructure and the join order of participants. save and load round-trip every field through a
 * compound tag, using NebulaWar's contribution list helpers for participants.
 */
package com.jz.jeremistensura.nebula;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** One Nebula Scenario. */
public final class NebulaScenario {
    public enum State { RECRUITING, ACTIVE, COMPLETED, FAILED, CANCELLED }

    private State state = State.RECRUITING;
    UUID nebulaId;
    UUID hostId;
    String type = "";
    String difficulty = "";
    String rewardMode = "";
    /**
     * Any value other than "free_for_all" or "balanced_squads", including this default, makes
     * sameTeam put everyone on one team.
     */
    String teamStructure = "cooperative";
    String modifiers = "";
    int minimumMembers;
    int maximumMembers;
    long entryCoins;
    boolean allowNpcs;
    UUID recipient;
    long recruitingUntil;
    long deadline;
    /**
     * Keeps join order, which sameTeam uses to assign squads.
     */
    final Map<UUID, Double> participants = new LinkedHashMap<>();

    NebulaScenario() {}

    public State state() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    /** Balanced squads alternate by join order; in a free-for-all everyone is on their own team. */
    boolean sameTeam(UUID first, UUID second) {
        // In a free-for-all, a player is only on a team with themselves.
        if (teamStructure.equals("free_for_all")) return first.equals(second);
        if (!teamStructure.equals("balanced_squads")) return true;
        // Example: participants A, B, C, D get squads 0, 1, 0, 1, so A and C match. A player
        // missing from participants keeps -1, so two absent players compare as the same squad.
        int index = 0;
        int firstSquad = -1;
        int secondSquad = -1;
        for (UUID participant : participants.keySet()) {
            if (participant.equals(first)) firstSquad = index % 2;
            if (participant.equals(second)) secondSquad = index % 2;
            index++;
        }
        return firstSquad == secondSquad;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("State", state.name());
        // nebulaId and hostId must be set before saving, because putUUID reads the UUID's bits.
        tag.putUUID("Nebula", nebulaId);
        tag.putUUID("Host", hostId);
        tag.putString("Type", type);
        tag.putString("Difficulty", difficulty);
        tag.putString("RewardMode", rewardMode);
        tag.putString("TeamStructure", teamStructure);
        tag.putString("Modifiers", modifiers);
        tag.putInt("Minimum", minimumMembers);
        tag.putInt("Maximum", maximumMembers);
        tag.putLong("EntryCoins", entryCoins);
        tag.putBoolean("AllowNpcs", allowNpcs);
        // recipient is optional: it is written only when set, and load restores null when the key
        // is absent.
        if (recipient != null) tag.putUUID("Recipient", recipient);
        tag.putLong("RecruitingUntil", recruitingUntil);
        tag.putLong("Deadline", deadline);
        tag.put("Participants", NebulaWar.writeContributions(participants));
        return tag;
    }

    static NebulaScenario load(CompoundTag tag) {
        NebulaScenario scenario = new NebulaScenario();
        // The stored name must match a State constant exactly, because valueOf throws otherwise.
        scenario.state = State.valueOf(tag.getString("State"));
        scenario.nebulaId = tag.getUUID("Nebula");
        scenario.hostId = tag.getUUID("Host");
        scenario.type = tag.getString("Type");
        scenario.difficulty = tag.getString("Difficulty");
        scenario.rewardMode = tag.getString("RewardMode");
        scenario.teamStructure = tag.getString("TeamStructure");
        scenario.modifiers = tag.getString("Modifiers");
        scenario.minimumMembers = tag.getInt("Minimum");
        scenario.maximumMembers = tag.getInt("Maximum");
        scenario.entryCoins = tag.getLong("EntryCoins");
        scenario.allowNpcs = tag.getBoolean("AllowNpcs");
        scenario.recipient = tag.hasUUID("Recipient") ? tag.getUUID("Recipient") : null;
        scenario.recruitingUntil = tag.getLong("RecruitingUntil");
        scenario.deadline = tag.getLong("Deadline");
        // Participants come back in their saved order, which keeps balanced squads the same after
        // a reload.
        NebulaWar.readContributions(tag.getList("Participants", Tag.TAG_COMPOUND), scenario.participants);
        return scenario;
    }
}
