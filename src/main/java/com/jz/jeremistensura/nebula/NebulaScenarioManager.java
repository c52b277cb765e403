/*
 * Runs each Nebula's scenarios through their life cycle. create and joinCurrent collect entry
 * Coins and add participants while the scenario is RECRUITING. tick moves it to ACTIVE, or FAILED
 * when too few joined, and later to COMPLETED or FAILED by contribution total and deadline. The
 * record methods feed contribute, which counts only for participants of an ACTIVE scenario.
 * complete and end remove the scenario from the saved list and pay out or refund. The create
 * checks keep a Nebula at one RECRUITING or ACTIVE scenario at a time, and active() returns it.
 */
package com.jz.jeremistensura.nebula;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Nebula Scenarios: creation, recruiting, contribution and rewards. */
public final class NebulaScenarioManager {
    private static final List<String> TYPES = List.of("defense", "conquest", "escort", "survival", "hunt", "story", "rivalry", "internal_trial");
    /**
     * A difficulty's index selects its entry in TARGETS, MINUTES and GRADES, so the four lists
     * must stay in the same order; legendary, index 1, gives 5,000 contribution, 30 minutes and
     * grade A.
     */
    private static final List<String> DIFFICULTIES = List.of("historical", "legendary", "quasi_mythical", "mythical");
    private static final List<String> REWARD_MODES = List.of("equal", "contribution", "leader_selected", "treasury_first", "personal_plus_nebula");
    private static final List<String> TEAM_STRUCTURES = List.of("cooperative", "balanced_squads", "free_for_all");
    /** By difficulty: the team contribution that clears the scenario, its time limit and the grade its Coins are paid at. */
    private static final double[] TARGETS = {1_000.0D, 5_000.0D, 10_000.0D, 25_000.0D};
    /**
     * Minutes are turned into ticks in tick() at 1,200 ticks per minute.
     */
    private static final int[] MINUTES = {20, 30, 45, 60};
    /**
     * These strings are passed to CoinManager.scenarioReward, which reads only their first letter,
     * so A+ pays the same as A.
     */
    private static final String[] GRADES = {"B", "A", "A+", "S"};
    /**
     * 1,200 ticks is 60 seconds at 20 ticks a second, the window the creation message announces.
     */
    private static final long RECRUITING_TICKS = 1200L;

    private NebulaScenarioManager() {}

    public static int createDefault(ServerPlayer host, String type) {
        Nebula nebula = NebulaManager.membership(host);
        // Uses historical difficulty, a minimum of one member, the Nebula's member limit as the
        // maximum, no entry fee, equal rewards, NPCs allowed and no modifiers. Without a Nebula
        // the maximum is 1, and create then fails on membership.
        return create(host, type, "historical", 1, nebula == null ? 1 : nebula.memberLimit(), 0L, "equal", true, "");
    }

    /**
     * Returns 1 on success; each failure returns whatever NebulaManager.fail returns after it
     * tells the host why.
     */
    public static int create(ServerPlayer host, String type, String difficulty, int minimumMembers, int maximumMembers,
                             long entryCoins, String rewardMode, boolean allowNpcs, String modifiers) {
        Nebula nebula = NebulaManager.membership(host);
        if (nebula == null) return NebulaManager.fail(host, "You do not belong to a Nebula.");
        if (nebula.level() < 3) return NebulaManager.fail(host, "Nebula Scenarios unlock at Nebula Level 3.");
        if (!nebula.hasPermission(host.getUUID(), Nebula.Permission.START_SCENARIOS)) {
            return NebulaManager.fail(host, "Your role cannot start Nebula Scenarios.");
        }
        // Inputs are normalized first so that they compare against the lower-case ids in the
        // lists.
        String typeId = Nebula.normalize(type);
        String difficultyId = Nebula.normalize(difficulty);
        String modeId = Nebula.normalize(rewardMode);
        if (!TYPES.contains(typeId)) return NebulaManager.fail(host, "Type must be one of " + String.join(", ", TYPES) + ".");
        if (!DIFFICULTIES.contains(difficultyId)) return NebulaManager.fail(host, "Difficulty must be one of " + String.join(", ", DIFFICULTIES) + ".");
        if (!REWARD_MODES.contains(modeId)) return NebulaManager.fail(host, "Reward mode must be one of " + String.join(", ", REWARD_MODES) + ".");
        // For example, with a member limit of 8, a minimum of 3 and a maximum of 10 is rejected.
        if (minimumMembers > maximumMembers || maximumMembers > nebula.memberLimit()) {
            return NebulaManager.fail(host, "Choose at most " + nebula.memberLimit() + " members, with the minimum not above the maximum.");
        }
        if (active(host.getServer(), nebula) != null) return NebulaManager.fail(host, "Your Nebula already has a Nebula Scenario in progress.");
        // Payment is the last check, so the entry is taken only once every other check has passed.
        // A negative entry makes take fail, and a zero entry always passes.
        if (!CoinManager.take(host, entryCoins)) return NebulaManager.fail(host, "You cannot pay the " + entryCoins + " Coin entry.");
        NebulaScenario scenario = new NebulaScenario();
        scenario.nebulaId = nebula.id();
        scenario.hostId = host.getUUID();
        scenario.type = typeId;
        scenario.difficulty = difficultyId;
        scenario.rewardMode = modeId;
        scenario.minimumMembers = minimumMembers;
        scenario.maximumMembers = maximumMembers;
        scenario.entryCoins = entryCoins;
        scenario.allowNpcs = allowNpcs;
        scenario.modifiers = NebulaManager.cleanText(modifiers, 120);
        scenario.recruitingUntil = host.level().getGameTime() + RECRUITING_TICKS;
        // The host joins automatically with zero contribution, having paid the entry like any
        // other participant.
        scenario.participants.put(host.getUUID(), 0.0D);
        NebulaManager.data(host.getServer()).scenarios().add(scenario);
        nebula.log(System.currentTimeMillis(), host.getUUID(), "scenario_created", Nebula.pretty(difficultyId) + " " + Nebula.pretty(typeId));
        NebulaManager.data(host.getServer()).setDirty();
        NebulaManager.broadcast(nebula, host.getServer(), Component.literal("[Nebula Scenario] " + host.getGameProfile().getName()
                + " opened a " + Nebula.pretty(difficultyId) + " " + Nebula.pretty(typeId) + " scenario ("
                + minimumMembers + "-" + maximumMembers + " members, " + entryCoins + " Coin entry, " + Nebula.pretty(modeId)
                + " rewards). Join with /jeremistensura nebula scenario join within 60 seconds.").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int joinCurrent(ServerPlayer player) {
        NebulaScenario scenario = current(player);
        if (scenario == null || scenario.state() != NebulaScenario.State.RECRUITING) {
            return NebulaManager.fail(player, "Your Nebula has no Nebula Scenario recruiting.");
        }
        if (scenario.participants.containsKey(player.getUUID())) return NebulaManager.fail(player, "You already joined this Nebula Scenario.");
        // The host counts toward the maximum, so a maximum of 1 leaves no room for anyone else.
        if (scenario.participants.size() >= scenario.maximumMembers) return NebulaManager.fail(player, "The Nebula Scenario is full.");
        // Payment again comes after every other check, so a refused join costs nothing.
        if (!CoinManager.take(player, scenario.entryCoins)) {
            return NebulaManager.fail(player, "You cannot pay the " + scenario.entryCoins + " Coin entry.");
        }
        scenario.participants.put(player.getUUID(), 0.0D);
        NebulaManager.data(player.getServer()).setDirty();
        NebulaManager.broadcast(NebulaManager.membership(player), player.getServer(), Component.literal("[Nebula Scenario] "
                + player.getGameProfile().getName() + " joined (" + scenario.participants.size() + "/" + scenario.maximumMembers + ").")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int setTeamStructure(ServerPlayer host, String structure) {
        NebulaScenario scenario = managed(host);
        if (scenario == null) return 0;
        String id = Nebula.normalize(structure);
        // The structure can change only while recruiting.
        if (scenario.state() != NebulaScenario.State.RECRUITING || !TEAM_STRUCTURES.contains(id)) {
            return NebulaManager.fail(host, "While recruiting, choose cooperative, balanced_squads or free_for_all.");
        }
        scenario.teamStructure = id;
        NebulaManager.data(host.getServer()).setDirty();
        host.sendSystemMessage(Component.literal("Team structure: " + Nebula.pretty(id) + ".").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int selectRecipient(ServerPlayer host, ServerPlayer recipient) {
        NebulaScenario scenario = managed(host);
        if (scenario == null) return 0;
        // The recipient must already be a participant, so this is usually set after that player
        // has joined.
        if (!scenario.rewardMode.equals("leader_selected") || !scenario.participants.containsKey(recipient.getUUID())) {
            return NebulaManager.fail(host, "Only a leader-selected scenario can name a participant as its reward recipient.");
        }
        scenario.recipient = recipient.getUUID();
        NebulaManager.data(host.getServer()).setDirty();
        host.sendSystemMessage(Component.literal("Reward recipient: " + recipient.getGameProfile().getName() + ".").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int cancel(ServerPlayer host) {
        NebulaScenario scenario = managed(host);
        if (scenario == null) return 0;
        // managed() does not check the state, so a recruiting or an active scenario can be
        // cancelled, and every participant's entry is refunded.
        end(host.getServer(), scenario, NebulaScenario.State.CANCELLED, true, "cancelled by " + host.getGameProfile().getName());
        return 1;
    }

    /** The recruiting or running Nebula Scenario of the player's Nebula. */
    public static NebulaScenario current(ServerPlayer player) {
        return player == null ? null : active(player.getServer(), NebulaManager.membership(player));
    }

    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Iterates over a copy because end, complete and the removal below all change the scenario
        // list.
        for (NebulaScenario scenario : new ArrayList<>(NebulaManager.data(server).scenarios())) {
            Nebula nebula = NebulaManager.data(server).byId(scenario.nebulaId);
            // A scenario whose Nebula no longer exists is dropped silently, with no refund or
            // message.
            if (nebula == null) {
                NebulaManager.data(server).scenarios().remove(scenario);
            } else if (scenario.state() == NebulaScenario.State.RECRUITING && now >= scenario.recruitingUntil) {
                if (scenario.participants.size() < scenario.minimumMembers) {
                    end(server, scenario, NebulaScenario.State.FAILED, true, "too few members joined");
                    continue;
                }
                int difficulty = DIFFICULTIES.indexOf(scenario.difficulty);
                scenario.setState(NebulaScenario.State.ACTIVE);
                // For example, mythical gives 60 × 1,200 = 72,000 ticks after the start.
                scenario.deadline = now + MINUTES[difficulty] * 1200L;
                NebulaManager.broadcast(nebula, server, Component.literal("[Nebula Scenario] " + Nebula.pretty(scenario.type)
                        + " has begun: earn " + NebulaManager.format(TARGETS[difficulty]) + " team contribution within "
                        + MINUTES[difficulty] + " minutes.").withStyle(ChatFormatting.AQUA));
            } else if (scenario.state() == NebulaScenario.State.ACTIVE) {
                double total = scenario.participants.values().stream().mapToDouble(Double::doubleValue).sum();
                // The target is checked before the deadline, so a scenario that reaches it on the
                // deadline tick still completes.
                if (total >= TARGETS[DIFFICULTIES.indexOf(scenario.difficulty)]) complete(server, nebula, scenario);
                else if (now >= scenario.deadline) end(server, scenario, NebulaScenario.State.FAILED, false, "time ran out");
            }
        }
        // Marks the data dirty on every tick, whether or not anything changed.
        NebulaManager.data(server).setDirty();
    }

    public static void recordDamage(ServerPlayer attacker, LivingEntity target, double amount) {
        NebulaScenario scenario = current(attacker);
        // Damage to a player on the attacker's own team in the scenario is not counted; damage to
        // any other target goes to contribute, which applies the participant and state checks.
        if (target instanceof ServerPlayer victim && scenario != null && scenario.participants.containsKey(victim.getUUID())
                && scenario.sameTeam(attacker.getUUID(), victim.getUUID())) return;
        contribute(attacker, amount);
    }

    public static void recordHealing(ServerPlayer player, double amount) {
        contribute(player, amount);
    }

    public static void recordPrevented(ServerPlayer player, double amount) {
        contribute(player, amount);
    }

    public static void recordRevive(ServerPlayer player) {
        // A revive is worth a fixed 500 contribution.
        contribute(player, 500.0D);
    }

    public static void removeCombatParticipation(ServerPlayer player) {
        NebulaScenario scenario = current(player);
        // Dropping the participant removes their contribution from the team total and shrinks the
        // entry pool at completion; their entry fee is not refunded here.
        if (scenario != null && scenario.participants.remove(player.getUUID()) != null) NebulaManager.data(player.getServer()).setDirty();
    }

    private static NebulaScenario active(MinecraftServer server, Nebula nebula) {
        if (server == null || nebula == null) return null;
        for (NebulaScenario scenario : NebulaManager.data(server).scenarios()) {
            // Returns the first scenario of this Nebula that is RECRUITING or ACTIVE.
            if (scenario.nebulaId.equals(nebula.id()) && (scenario.state() == NebulaScenario.State.RECRUITING
                    || scenario.state() == NebulaScenario.State.ACTIVE)) return scenario;
        }
        return null;
    }

    /** The player's current scenario when the player hosts it or may start scenarios; otherwise tells why not. */
    private static NebulaScenario managed(ServerPlayer player) {
        NebulaScenario scenario = current(player);
        if (scenario == null) {
            NebulaManager.fail(player, "Your Nebula has no Nebula Scenario in progress.");
            return null;
        }
        if (!scenario.hostId.equals(player.getUUID())
                && !NebulaManager.membership(player).hasPermission(player.getUUID(), Nebula.Permission.START_SCENARIOS)) {
            NebulaManager.fail(player, "Only the host or a scenario officer can manage this Nebula Scenario.");
            return null;
        }
        return scenario;
    }

    private static void contribute(ServerPlayer player, double amount) {
        NebulaScenario scenario = current(player);
        if (scenario == null || scenario.state() != NebulaScenario.State.ACTIVE || !scenario.participants.containsKey(player.getUUID())) return;
        // Adds the amount to the participant's running contribution.
        scenario.participants.merge(player.getUUID(), amount, Double::sum);
        NebulaManager.data(player.getServer()).setDirty();
    }

    /** Pays every participant the scenario Coins of its grade and shares the entry pool by the reward mode. */
    private static void complete(MinecraftServer server, Nebula nebula, NebulaScenario scenario) {
        // The pool is the entry fee times the current participant count; four participants at 100
        // Coins make 400. treasury_first sends all 400 to the Nebula, personal_plus_nebula sends
        // 200, and the other modes send none.
        long pool = scenario.entryCoins * scenario.participants.size();
        double total = scenario.participants.values().stream().mapToDouble(Double::doubleValue).sum();
        UUID recipient = scenario.recipient != null ? scenario.recipient : scenario.hostId;
        long toTreasury = switch (scenario.rewardMode) {
            case "treasury_first" -> pool;
            case "personal_plus_nebula" -> pool / 2L;
            default -> 0L;
        };
        nebula.coins = NebulaManager.safeAdd(nebula.coins, toTreasury);
        long shared = pool - toTreasury;
        String grade = GRADES[DIFFICULTIES.indexOf(scenario.difficulty)];
        scenario.setState(NebulaScenario.State.COMPLETED);
        // The scenario is removed before the payouts, so tick will not complete it twice.
        NebulaManager.data(server).scenarios().remove(scenario);
        NebulaManager.broadcast(nebula, server, Component.literal("[Nebula Scenario] " + Nebula.pretty(scenario.type)
                + " cleared!").withStyle(ChatFormatting.GOLD));
        for (Map.Entry<UUID, Double> participant : scenario.participants.entrySet()) {
            long share = switch (scenario.rewardMode) {
                // Proportional and rounded: 200 shared, with contributions of 3,000 and 1,000,
                // gives 150 and 50. With a zero total it falls back to an equal split.
                case "contribution" -> total <= 0.0D ? shared / scenario.participants.size() : Math.round(shared * participant.getValue() / total);
                // The recipient falls back to the host when no one was selected.
                case "leader_selected" -> participant.getKey().equals(recipient) ? shared : 0L;
                // Integer division, so 100 shared among 3 gives 33 each.
                default -> shared / scenario.participants.size();
            };
            ServerPlayer player = server.getPlayerList().getPlayer(participant.getKey());
            if (player != null) {
                // Online participants are paid at once; the grade goes to onScenarioCompleted and
                // the share is added to their wallet.
                NebulaManager.onScenarioCompleted(player, grade, true);
                CoinManager.add(player, share);
            } else if (nebula.member(participant.getKey()) != null) {
                Nebula.Member member = nebula.member(participant.getKey());
                // Offline members get their share plus the grade's scenario Coins stored as
                // pending, for example share + 8,000 at grade S. Offline participants who are no
                // longer members receive nothing.
                member.pendingCoinRewards = NebulaManager.safeAdd(member.pendingCoinRewards, NebulaManager.safeAdd(share, CoinManager.scenarioReward(grade)));
            }
        }
        nebula.log(System.currentTimeMillis(), null, "scenario_completed", Nebula.pretty(scenario.type));
    }

    private static void end(MinecraftServer server, NebulaScenario scenario, NebulaScenario.State state, boolean refund, String reason) {
        scenario.setState(state);
        NebulaManager.data(server).scenarios().remove(scenario);
        Nebula nebula = NebulaManager.data(server).byId(scenario.nebulaId);
        for (UUID participant : scenario.participants.keySet()) {
            // With no refund or a zero entry fee, the loop ends at its first pass.
            if (!refund || scenario.entryCoins <= 0L) break;
            ServerPlayer player = server.getPlayerList().getPlayer(participant);
            if (player != null) CoinManager.add(player, scenario.entryCoins);
            else if (nebula.member(participant) != null) {
                nebula.member(participant).pendingCoinRewards = NebulaManager.safeAdd(nebula.member(participant).pendingCoinRewards, scenario.entryCoins);
            }
        }
        // The log key is built from the state, for example "scenario_failed" or
        // "scenario_cancelled".
        nebula.log(System.currentTimeMillis(), null, "scenario_" + state.name().toLowerCase(Locale.ROOT), reason);
        NebulaManager.data(server).setDirty();
        NebulaManager.broadcast(nebula, server, Component.literal("[Nebula Scenario] " + Nebula.pretty(scenario.type) + " "
                + state.name().toLowerCase(Locale.ROOT) + ": " + reason + ".").withStyle(ChatFormatting.GRAY));
    }
}
