/*
 * Handles commands that change the relation between the actor's Nebula and another Nebula given by
 * name. Each public action returns 1 on success, and otherwise 0 or the result of
 * NebulaManager.fail. counterpart guards all four actions: the actor needs MANAGE_DIPLOMACY, the
 * target must exist and differ from the actor's own Nebula, and no war-related state may hold
 * between them. An alliance takes two steps. A proposal puts the proposer's id in the other side's
 * incoming set, and acceptance removes that id and stamps both sides. relate writes the state into
 * both maps, logs it on both sides and marks the saved data dirty.
 */
package com.jz.jeremistensura.nebula;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Alliances, rivalries and neutrality between Nebulas; relations are symmetric and logged on both sides. */
public final class NebulaDiplomacyManager {
    /**
     * No method here sets these states, so while a pair is in one of them counterpart refuses
     * every change; removeAllRelations does not go through counterpart and clears them anyway.
     */
    private static final Set<Nebula.DiplomacyState> WAR_STATES = Set.of(Nebula.DiplomacyState.WAR_PREPARING,
            Nebula.DiplomacyState.AT_WAR, Nebula.DiplomacyState.RECOVERY);

    private NebulaDiplomacyManager() {}

    public static int proposeAlliance(ServerPlayer actor, String nebula) {
        Nebula own = NebulaManager.membership(actor);
        Nebula other = counterpart(actor, own, nebula);
        if (other == null) return 0;
        if (own.diplomacy(other.id()) == Nebula.DiplomacyState.ALLIED) return NebulaManager.fail(actor, "You are already allied with " + other.name() + ".");
        // A counter-proposal accepts instead: if B already proposed to A, A proposing to B forms
        // the alliance at once.
        if (own.incomingAllianceRequests.contains(other.id())) return acceptAlliance(actor, nebula);
        // Stops a second proposal while the first is still waiting on the other side.
        if (other.incomingAllianceRequests.contains(own.id())) return NebulaManager.fail(actor, "An alliance proposal is already pending.");
        // The request is stored on the receiver, which is the set acceptAlliance checks.
        other.incomingAllianceRequests.add(own.id());
        relate(actor, own, other, Nebula.DiplomacyState.ALLIANCE_PENDING, "alliance_proposed");
        NebulaManager.broadcast(other, actor.getServer(), Component.literal(own.name() + " proposes an alliance. Accept with /jeremistensura nebula diplomacy accept "
                + own.shortTag() + ".").withStyle(ChatFormatting.AQUA));
        actor.sendSystemMessage(Component.literal("Alliance proposed to " + other.name() + ".").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int acceptAlliance(ServerPlayer actor, String nebula) {
        Nebula own = NebulaManager.membership(actor);
        Nebula other = counterpart(actor, own, nebula);
        if (other == null) return 0;
        // remove returns false when nothing is pending, so the removal is also the check that a
        // proposal exists.
        if (!own.incomingAllianceRequests.remove(other.id())) return NebulaManager.fail(actor, other.name() + " has not proposed an alliance.");
        // Both sides get the same timestamp, so the alliance start date reads the same from either
        // Nebula.
        long now = System.currentTimeMillis();
        own.allianceSince.put(other.id(), now);
        other.allianceSince.put(own.id(), now);
        relate(actor, own, other, Nebula.DiplomacyState.ALLIED, "alliance_formed");
        announce(actor.getServer(), own, other, own.name() + " and " + other.name() + " are now allied.");
        return 1;
    }

    public static int rival(ServerPlayer actor, String nebula) {
        Nebula own = NebulaManager.membership(actor);
        Nebula other = counterpart(actor, own, nebula);
        if (other == null) return 0;
        if (own.diplomacy(other.id()) == Nebula.DiplomacyState.RIVAL) return NebulaManager.fail(actor, "You are already rivals of " + other.name() + ".");
        // Clears pending proposals in both directions and any alliance timestamps before the
        // rivalry is set, so an alliance cannot linger under a rival state.
        forget(own, other);
        relate(actor, own, other, Nebula.DiplomacyState.RIVAL, "rivalry_declared");
        // The rivalry counts toward the RIVALRIES Story trigger of both Nebulas, not only the one
        // that declared it.
        NebulaManager.recordStoryTrigger(actor.getServer(), own, NebulaStories.Trigger.RIVALRIES, 1);
        NebulaManager.recordStoryTrigger(actor.getServer(), other, NebulaStories.Trigger.RIVALRIES, 1);
        announce(actor.getServer(), own, other, own.name() + " declared " + other.name() + " a rival.");
        return 1;
    }

    public static int neutral(ServerPlayer actor, String nebula) {
        Nebula own = NebulaManager.membership(actor);
        Nebula other = counterpart(actor, own, nebula);
        if (other == null) return 0;
        // There is no already-neutral check, so repeating this logs another "neutrality" entry.
        forget(own, other);
        relate(actor, own, other, Nebula.DiplomacyState.NEUTRAL, "neutrality");
        announce(actor.getServer(), own, other, own.name() + " and " + other.name() + " are now neutral.");
        return 1;
    }

    public static void removeAllRelations(MinecraftServer server, Nebula nebula) {
        // Goes through every stored Nebula, so every other Nebula drops its entries and requests
        // about this one.
        for (Nebula other : NebulaManager.all(server)) forget(nebula, other);
        // This also removes entries for ids that no longer match any stored Nebula.
        nebula.diplomacy.clear();
        NebulaManager.data(server).setDirty();
    }

    /** The other Nebula when the actor may conduct diplomacy with it; otherwise tells why not and gives null. */
    private static Nebula counterpart(ServerPlayer actor, Nebula own, String name) {
        // A null membership means the actor is in no Nebula, and it gets the same refusal as a
        // missing permission.
        if (own == null || !own.hasPermission(actor.getUUID(), Nebula.Permission.MANAGE_DIPLOMACY)) {
            NebulaManager.fail(actor, "Your role cannot conduct diplomacy.");
            return null;
        }
        Nebula other = NebulaManager.find(actor.getServer(), name);
        // The identity comparison stops a Nebula from conducting diplomacy with itself.
        if (other == null || other == own) {
            NebulaManager.fail(actor, "Unknown Nebula.");
            return null;
        }
        // Only the actor's side is consulted, which is enough because relate always writes both
        // sides alike.
        if (WAR_STATES.contains(own.diplomacy(other.id()))) {
            NebulaManager.fail(actor, "Relations with " + other.name() + " are fixed by a war until its recovery ends.");
            return null;
        }
        return other;
    }

    private static void forget(Nebula own, Nebula other) {
        own.incomingAllianceRequests.remove(other.id());
        other.incomingAllianceRequests.remove(own.id());
        own.allianceSince.remove(other.id());
        other.allianceSince.remove(own.id());
        other.diplomacy.remove(own.id());
        own.diplomacy.remove(other.id());
    }

    private static void relate(ServerPlayer actor, Nebula own, Nebula other, Nebula.DiplomacyState state, String action) {
        // Neutral is stored as no entry on either side rather than as a value.
        if (state == Nebula.DiplomacyState.NEUTRAL) {
            own.diplomacy.remove(other.id());
            other.diplomacy.remove(own.id());
        } else {
            own.diplomacy.put(other.id(), state);
            other.diplomacy.put(own.id(), state);
        }
        long now = System.currentTimeMillis();
        // Each side's log names the other Nebula, with the same time and actor.
        own.log(now, actor.getUUID(), action, other.name());
        other.log(now, actor.getUUID(), action, own.name());
        NebulaManager.data(actor.getServer()).setDirty();
    }

    private static void announce(MinecraftServer server, Nebula own, Nebula other, String message) {
        Component text = Component.literal("[Diplomacy] " + message).withStyle(ChatFormatting.LIGHT_PURPLE);
        NebulaManager.broadcast(own, server, text);
        NebulaManager.broadcast(other, server, text);
    }
}
