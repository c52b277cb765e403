/*
 * Keeps short-lived, memory-only regional scenarios for each server, each centred on a block in
 * one dimension, with the chunk holding that block force-loaded while the scenario lives. Every
 * creation path ends in createAt, which stores the scenario in the server's map, forces its chunk
 * and may spawn an NPC incarnation already joined to it. tick discards scenarios whose deadline
 * passed, whose dimension is gone, or that were declined and never joined. About once every ten
 * ticks per scenario it also offers the card to nearby players and binds nearby NPC incarnations.
 * Players move between the offered, joined and declined sets through offer, accept and decline,
 * and discard releases the chunk, cleans up NPCs and tallies hosted results.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RegionalScenarioManager {
    /**
     * Weakly keyed by server, so an entry can be collected once its server object is no longer
     * referenced; the synchronized wrapper covers only this outer map, and the inner LinkedHashMap
     * keeps scenarios in creation order.
     */
    private static final Map<MinecraftServer, Map<UUID, RegionalScenario>> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Overworld game time of the last tick that ran for each server; a second call within the same
     * game tick returns early.
     */
    private static final Map<MinecraftServer, Long> LAST_TICK = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * 600 ticks, 30 seconds at 20 ticks per second: how long a declined scenario with nobody
     * joined survives before tick discards it.
     */
    private static final long DEFAULT_NO_ACCEPT_DISCARD_TICKS = 600L;
    /**
     * NBT keys for the hosted tally under the player's persistent data; the tally holds
     * "Successful" and "Failed" ints.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String HOSTED = "JeremisDokkaebiHosted";

    private RegionalScenarioManager() {
    }

    /**
     * Returns null when regional scenarios are disabled, the target is null or not on a server
     * level; otherwise it creates the scenario at the target's block position.
     */
    public static UUID create(ServerPlayer target, WorldScenarioManager.Grade grade, String title) {
        if (!FeatureConfig.regionalScenariosEnabled() || target == null || !(target.level() instanceof ServerLevel level)) return null;
        return createAt(target, level, target.blockPosition(), grade, title);
    }

    /**
     * Returns the new scenario's id, or null on failure; only the disabled case warns the source,
     * and null arguments fail silently.
     */
    public static UUID createAt(ServerPlayer source, ServerLevel level, BlockPos center, WorldScenarioManager.Grade grade, String title) {
        if (!FeatureConfig.regionalScenariosEnabled()) {
            if (source != null) source.sendSystemMessage(Component.literal("Regional scenarios are disabled by server config.").withStyle(net.minecraft.ChatFormatting.RED));
            return null;
        }
        if (source == null || level == null || center == null || grade == null) return null;
        MinecraftServer server = source.getServer();
        long now = level.getGameTime();
        // Lifetime comes from the game rule but is clamped to at least 20 ticks, so a rule of 0
        // still gives a scenario one second; the constructor applies the same floor again.
        long discardTicks = Math.max(20L, server.getGameRules().getInt(ModGameRules.REGIONAL_SCENARIO_DISCARD_TICKS));
        RegionalScenario scenario = new RegionalScenario(grade, title, level, center, now, discardTicks);
        // Registered before forcing so that, when another scenario in the same chunk is later
        // discarded, forceLoad still finds this one and keeps the chunk forced.
        scenarios(server).put(scenario.id, scenario);
        forceLoad(level, scenario, true);
        // An NPC spawned here counts as joined from the start and shows in the card's NPC count.
        NpcIncarnationManager.maybeSpawnForRegionalScenario(level, scenario.id, grade, scenario.center)
                .ifPresent(npc -> scenario.joinedNpcs.add(npc.getUUID()));
        return scenario.id;
    }

    /** A scenario hosted by a Dokkaebi; when it ends it counts for the host as successful if any player joined it. */
    public static UUID createHosted(ServerPlayer host, WorldScenarioManager.Grade grade, String title) {
        // The host is attached only when createAt returned an id, so a scenario that failed to
        // start records nothing for the host.
        UUID id = createAt(host, host.serverLevel(), host.blockPosition(), grade, title);
        if (id != null) scenarios(host.getServer()).get(id).host = host.getUUID();
        return id;
    }

    /** Offers the scenario's card to the player wherever they are; accepting still needs them inside the area. */
    public static void offer(ServerPlayer player, UUID id) {
        RegionalScenario scenario = scenarios(player.getServer()).get(id);
        // The add fails for a player already offered this scenario, so each player gets its card
        // queued at most once per scenario.
        if (scenario == null || !scenario.offeredPlayers.add(player.getUUID())) return;
        ScenarioTensuraMenus.queueOpen(player, current -> {
            // The menu opens later, so the id is looked up again; if the scenario was discarded in
            // between, no card opens.
            RegionalScenario live = scenarios(current.getServer()).get(id);
            if (live != null) openScenarioCard(current, live, true);
        });
    }

    public static boolean isParticipant(ServerPlayer player) {
        // True only for players who accepted some active scenario on their server; offered or
        // declined players do not count.
        return player != null && player.getServer() != null && scenarios(player.getServer()).values().stream()
                .anyMatch(scenario -> scenario.joinedPlayers.contains(player.getUUID()));
    }

    /** Successful and failed scenarios hosted by the player. */
    public static int[] hostedCounts(ServerPlayer player) {
        // getCompound yields an empty tag for a missing key, so a player who never hosted gets {0,
        // 0}; index 0 is successful, index 1 failed.
        CompoundTag hosted = player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(HOSTED);
        return new int[]{hosted.getInt("Successful"), hosted.getInt("Failed")};
    }

    private static void recordHosted(MinecraftServer server, RegionalScenario scenario) {
        // Counts only when the host is online at discard time; an offline host's result is
        // dropped.
        ServerPlayer host = server.getPlayerList().getPlayer(scenario.host);
        if (host == null) return;
        CompoundTag root = host.getPersistentData();
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        CompoundTag hosted = persisted.getCompound(HOSTED);
        // Success means at least one player joined; joined NPCs alone still count as failed.
        String key = scenario.joinedPlayers.isEmpty() ? "Failed" : "Successful";
        hosted.putInt(key, hosted.getInt(key) + 1);
        // Each nested tag is put back into its parent because getCompound can return a fresh empty
        // tag that is not attached yet.
        persisted.put(HOSTED, hosted);
        root.put(PLAYER_PERSISTED, persisted);
        host.sendSystemMessage(Component.literal("Your hosted scenario ended: " + key.toLowerCase(Locale.ROOT) + ".")
                .withStyle(net.minecraft.ChatFormatting.GOLD));
    }

    /**
     * Command entry point returning 1 on success and 0 on any failure, checking the paid service,
     * then the grade, then building the title before creating.
     */
    public static int adminStartAt(ServerPlayer source, ServerLevel level, BlockPos center, String rawGrade, String selection) {
        if (!PaidServiceManager.requireActive(source, "Regional Scenarios")) return 0;
        Optional<WorldScenarioManager.Grade> parsed = WorldScenarioManager.Grade.parse(rawGrade);
        if (parsed.isEmpty()) {
            source.sendSystemMessage(Component.literal("Choose f, d, c, b, a, s, historical, narrative or mythical.").withStyle(net.minecraft.ChatFormatting.RED));
            return 0;
        }
        String resolvedTitle = resolveRegionalTitle(source, rawGrade, selection);
        UUID id = createAt(source, level, center, parsed.get(), resolvedTitle);
        if (id == null) return 0;
        source.sendSystemMessage(Component.literal("Created regional scenario " + id + " at "
                + center.getX() + " " + center.getY() + " " + center.getZ()
                + " using selection '" + normalizeSelection(selection) + "'.")
                .withStyle(net.minecraft.ChatFormatting.GREEN));
        return 1;
    }

    private static String resolveRegionalTitle(ServerPlayer source, String rawGrade, String selection) {
        String normalized = normalizeSelection(selection);
        // A custom scenario definition named by the selection supplies the title; otherwise the
        // world scenario manager describes a challenge for the raw grade and selection.
        return HostingConfig.customScenario(normalized)
                .map(HostingConfig.CustomScenarioDefinition::title)
                .orElseGet(() -> WorldScenarioManager.describeChallenge(source.getServer(), rawGrade, normalized));
    }

    private static String normalizeSelection(String selection) {
        // Null or blank becomes "random" and anything else is trimmed, so " boss " becomes "boss".
        return selection == null || selection.isBlank() ? "random" : selection.trim();
    }

    public static int adminStart(ServerPlayer source, String rawGrade, String selection) {
        if (!PaidServiceManager.requireActive(source, "Regional Scenarios")) return 0;
        // Same as adminStartAt but centred on the source's own level and block position.
        return adminStartAt(source, source.serverLevel(), source.blockPosition(), rawGrade, selection);
    }

    public static int accept(ServerPlayer player, String idText) {
        // The id may be any unique prefix (see find); accepting needs the player in the scenario's
        // dimension and within the plain radius.
        RegionalScenario scenario = find(player.getServer(), idText);
        if (scenario == null || !near(player, scenario, radius(player.getServer()))) return 0;
        scenario.offeredPlayers.remove(player.getUUID());
        scenario.declinedPlayers.remove(player.getUUID());
        scenario.joinedPlayers.add(player.getUUID());
        // With the flag cleared, the no-accept timer stops applying and only discardAt ends the
        // scenario.
        scenario.declinedByTarget = false;
        return 1;
    }

    public static int decline(ServerPlayer player, String idText) {
        RegionalScenario scenario = find(player.getServer(), idText);
        // Declining reaches further than accepting: at least 512 blocks, or the radius if that is
        // larger.
        if (scenario == null || !near(player, scenario, Math.max(radius(player.getServer()), 512))) return 0;
        // A decline from any one player arms the flag; if nobody has joined 600 ticks from now,
        // tick discards the scenario even if others were still offered.
        scenario.declinedByTarget = true;
        scenario.noAcceptDiscardAt = player.level().getGameTime() + DEFAULT_NO_ACCEPT_DISCARD_TICKS;
        scenario.offeredPlayers.remove(player.getUUID());
        scenario.declinedPlayers.add(player.getUUID());
        scenario.joinedPlayers.remove(player.getUUID());
        return 1;
    }

    public static int decline(ServerPlayer player) {
        // Picks the nearest scenario within the plain radius, then declines it through the id
        // form, whose own range check is wider.
        RegionalScenario scenario = nearestOffer(player, radius(player.getServer()));
        return scenario == null ? 0 : decline(player, scenario.id.toString());
    }

    public static int openScenarioCard(ServerPlayer player) {
        // Nearest scenario within max(radius, 512); accept and decline appear only while the
        // player has neither joined nor declined it.
        RegionalScenario scenario = nearestOffer(player, Math.max(radius(player.getServer()), 512));
        if (scenario == null) return 0;
        openScenarioCard(player, scenario, !scenario.joinedPlayers.contains(player.getUUID()) && !scenario.declinedPlayers.contains(player.getUUID()));
        return 1;
    }

    public static boolean hasNearbyScenario(ServerPlayer player) {
        return player != null && player.getServer() != null && nearestOffer(player, Math.max(radius(player.getServer()), 512)) != null;
    }

    private static void openScenarioCard(ServerPlayer player, RegionalScenario scenario, boolean offer) {
        long now = player.level().getGameTime();
        // Clamped at zero because a card can open after discardAt but before the next tick removes
        // the scenario.
        long remaining = Math.max(0L, scenario.discardAt - now);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(scenarioInfo("Category", "Regional"));
        entries.add(scenarioInfo("Grade", scenario.grade.display()));
        entries.add(scenarioInfo("Time", formatTicks(remaining)));
        entries.add(scenarioInfo("Area", radius(player.getServer()) + " block radius"));
        entries.add(scenarioInfo("Players", Integer.toString(scenario.joinedPlayers.size())));
        entries.add(scenarioInfo("NPC Incarnations", Integer.toString(scenario.joinedNpcs.size())));
        // Accept and decline entries carry the scenario id in their action strings; otherwise a
        // single entry leads back to the scenario hub.
        if (offer) {
            entries.add(new TensuraListMenu.Entry("ACCEPT", "", "regional_accept|" + scenario.id, "minecraft:lime_dye"));
            entries.add(new TensuraListMenu.Entry("DECLINE", "", "regional_decline|" + scenario.id, "minecraft:red_dye"));
        } else {
            entries.add(new TensuraListMenu.Entry("RETURN", "", "hub|scenario_menu", "minecraft:arrow"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, scenario.title + " - " + scenario.grade.display(), "", "regional_scenario|" + scenario.id, entries);
    }

    private static TensuraListMenu.Entry scenarioInfo(String label, String value) {
        return new TensuraListMenu.Entry(label, value, "noop", "minecraft:paper");
    }

    private static String formatTicks(long ticks) {
        // Rounds up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2s, and 1250 ticks gives 63
        // seconds, shown as "1m 3s".
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        return seconds >= 60L ? (seconds / 60L) + "m " + (seconds % 60L) + "s" : seconds + "s";
    }

    public static int status(ServerPlayer player) {
        return openScenarioCard(player);
    }

    /**
     * Meant to run every server tick; while the feature is disabled it discards every active
     * scenario with a broadcast notice.
     */
    public static void tick(MinecraftServer server) {
        if (!PaidServiceManager.isActive(server)) return;
        if (server == null) return;
        if (!FeatureConfig.regionalScenariosEnabled()) {
            for (UUID id : new ArrayList<>(scenarios(server).keySet())) {
                discard(server, id, "A Regional Scenario ended because Regional Scenarios were disabled by server config.");
            }
            return;
        }
        // Overworld time drives deadlines for scenarios in every dimension, matching the level
        // time used at creation only when those clocks agree.
        long now = server.overworld().getGameTime();
        Long previous = LAST_TICK.put(server, now);
        if (previous != null && previous == now) return;
        Map<UUID, RegionalScenario> map = scenarios(server);
        if (map.isEmpty()) return;
        // Expired ids are collected and discarded after the loop so the map is not changed while
        // its scenarios are being checked.
        List<UUID> remove = new ArrayList<>();
        for (RegionalScenario scenario : new ArrayList<>(map.values())) {
            ServerLevel level = server.getLevel(scenario.dimension);
            if (level == null) {
                remove.add(scenario.id);
                continue;
            }
            // Ends at the lifetime deadline, or earlier when someone declined, no player joined
            // and the no-accept deadline passed.
            if (now >= scenario.discardAt || (scenario.declinedByTarget && scenario.joinedPlayers.isEmpty() && now >= scenario.noAcceptDiscardAt)) {
                remove.add(scenario.id);
                continue;
            }
            // Each scenario auto-joins on one tick in ten, offset by its id hash; floorMod stays
            // non-negative for negative hashes, e.g. hash -3 at time 13 gives 10 mod 10 = 0.
            if (Math.floorMod(now + scenario.id.hashCode(), 10L) == 0L) {
                autoJoinPlayers(server, level, scenario);
                autoJoinNpcs(level, scenario);
            }
        }
        for (UUID id : remove) discard(server, id, "Regional scenario expired or was declined.");
    }

    /**
     * Only queues offers; a player joins by accepting, which also checks range again.
     */
    private static void autoJoinPlayers(MinecraftServer server, ServerLevel level, RegionalScenario scenario) {
        double radius = radius(server);
        Vec3 center = new Vec3(scenario.center.getX() + 0.5D, scenario.center.getY() + 0.5D, scenario.center.getZ() + 0.5D);
        // The inflated box is a cube of side twice the radius around the block centre, so its
        // corners reach further than the spherical check in near.
        AABB area = new AABB(center, center).inflate(radius);
        // Creative, spectating, dead and previously declining players are never offered.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area, player -> !player.isCreative() && !player.isSpectator() && player.isAlive() && !scenario.declinedPlayers.contains(player.getUUID()))) {
            if (scenario.joinedPlayers.contains(player.getUUID()) || scenario.offeredPlayers.contains(player.getUUID())) continue;
            if (!scenario.offeredPlayers.add(player.getUUID())) continue;
            ScenarioTensuraMenus.queueOpen(player, current -> {
                RegionalScenario live = find(current.getServer(), scenario.id.toString());
                // find matches by prefix, so the id is compared in full before the card opens.
                if (live == null || !live.id.equals(scenario.id)) return;
                openScenarioCard(current, live, true);
            });
        }
    }

    private static void autoJoinNpcs(ServerLevel level, RegionalScenario scenario) {
        // Skipped entirely when the grade does not allow NPC incarnations to join.
        if (!NpcIncarnationData.canJoinScenario(scenario.grade)) return;
        double radius = radius(level.getServer());
        Vec3 center = new Vec3(scenario.center.getX() + 0.5D, scenario.center.getY() + 0.5D, scenario.center.getZ() + 0.5D);
        AABB area = new AABB(center, center).inflate(radius);
        for (NpcIncarnationEntity npc : level.getEntitiesOfClass(NpcIncarnationEntity.class, area, Entity::isAlive)) {
            Optional<UUID> current = npc.scenarioId();
            // Unbound NPCs are bound to this scenario; ones already bound to it are recorded
            // again, and ones bound elsewhere are left alone.
            if (current.isEmpty()) {
                npc.bindToScenario(scenario.grade, NpcIncarnationData.ScenarioScope.REGIONAL, scenario.id);
                scenario.joinedNpcs.add(npc.getUUID());
            } else if (current.get().equals(scenario.id)) {
                scenario.joinedNpcs.add(npc.getUUID());
            }
        }
    }

    public static void discard(MinecraftServer server, UUID id, String reason) {
        // Removed first so forceLoad's scan of the remaining scenarios ignores this one; an
        // unknown id returns early, so discarding twice does nothing.
        RegionalScenario scenario = scenarios(server).remove(id);
        if (scenario == null) return;
        ServerLevel level = server.getLevel(scenario.dimension);
        if (level != null) forceLoad(level, scenario, false);
        NpcIncarnationManager.cleanupScenario(server, id, false);
        if (scenario.host != null) recordHosted(server, scenario);
        // A null or blank reason discards silently, as discardAll does.
        if (reason != null && !reason.isBlank()) {
            server.getPlayerList().broadcastSystemMessage(Component.literal(reason).withStyle(net.minecraft.ChatFormatting.GRAY), false);
        }
    }

    /** Regional scenarios live only in memory, so a stopping server ends them and releases the chunks they force; a stop counts for no host. */
    public static void discardAll(MinecraftServer server) {
        // Clearing every host first makes discard skip recordHosted, so a shutdown counts as
        // neither success nor failure.
        for (RegionalScenario scenario : scenarios(server).values()) scenario.host = null;
        for (UUID id : new ArrayList<>(scenarios(server).keySet())) discard(server, id, null);
    }

    /**
     * Case-insensitive prefix match returning null when nothing or more than one scenario matches,
     * so an ambiguous prefix never picks one.
     */
    private static RegionalScenario find(MinecraftServer server, String idText) {
        if (server == null || idText == null || idText.isBlank()) return null;
        String normalized = idText.toLowerCase(Locale.ROOT);
        RegionalScenario result = null;
        for (RegionalScenario scenario : scenarios(server).values()) {
            if (!scenario.id.toString().toLowerCase(Locale.ROOT).startsWith(normalized)) continue;
            if (result != null) return null;
            result = scenario;
        }
        return result;
    }

    private static boolean near(ServerPlayer player, RegionalScenario scenario, double range) {
        // Spherical check on block positions in the same dimension, compared squared so no square
        // root is needed.
        return player != null && scenario != null
                && player.level().dimension().equals(scenario.dimension)
                && distanceSqr(scenario.center, player.blockPosition()) <= range * range;
    }

    private static RegionalScenario nearestOffer(ServerPlayer player, double range) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return null;
        // Nearest active scenario in the player's dimension within range by squared distance, or
        // null when none is in range.
        return scenarios(player.getServer()).values().stream()
                .filter(scenario -> scenario.dimension.equals(level.dimension()))
                .filter(scenario -> distanceSqr(scenario.center, player.blockPosition()) <= range * range)
                .min(Comparator.comparingDouble(scenario -> distanceSqr(scenario.center, player.blockPosition())))
                .orElse(null);
    }

    private static double distanceSqr(BlockPos first, BlockPos second) {
        double dx = first.getX() - second.getX();
        double dy = first.getY() - second.getY();
        double dz = first.getZ() - second.getZ();
        // Squared distance in doubles, e.g. (3, 4, 0) apart gives 25, compared against range *
        // range.
        return dx * dx + dy * dy + dz * dz;
    }

    private static Map<UUID, RegionalScenario> scenarios(MinecraftServer server) {
        // Creates the server's map on first use, so callers always get a non-null map.
        return ACTIVE.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
    }

    private static int radius(MinecraftServer server) {
        // Radius game rule, clamped to at least 8 blocks.
        return Math.max(8, server.getGameRules().getInt(ModGameRules.REGIONAL_SCENARIO_RADIUS));
    }

    private static void forceLoad(ServerLevel level, RegionalScenario scenario, boolean force) {
        // Another active scenario in the same chunk keeps it forced
        if (!force && scenarios(level.getServer()).values().stream()
                .anyMatch(other -> other.dimension.equals(scenario.dimension) && other.chunk.equals(scenario.chunk))) return;
        // Forcing always goes through; forceLoaded records only the last call that did not throw.
        try {
            level.setChunkForced(scenario.chunk.x, scenario.chunk.z, force);
            scenario.forceLoaded = force;
        } catch (RuntimeException ignored) {
            // Chunk forcing is best effort; failures are ignored.
        }
    }

    /**
     * Fixed placement and timing plus mutable membership sets, reachable only through the ACTIVE
     * map and changed by the manager's static methods.
     */
    private static final class RegionalScenario {
        final UUID id = UUID.randomUUID();
        final WorldScenarioManager.Grade grade;
        final String title;
        final ResourceKey<Level> dimension;
        final BlockPos center;
        final ChunkPos chunk;
        final long createdAt;
        /**
         * Absolute game time at which tick discards the scenario whatever its membership.
         */
        final long discardAt;
        /**
         * Absolute game time used only while declinedByTarget is set; a decline moves it to 600
         * ticks after the decline.
         */
        long noAcceptDiscardAt;
        final Set<UUID> joinedPlayers = new LinkedHashSet<>();
        final Set<UUID> offeredPlayers = new LinkedHashSet<>();
        final Set<UUID> declinedPlayers = new LinkedHashSet<>();
        final Set<UUID> joinedNpcs = new LinkedHashSet<>();
        boolean declinedByTarget;
        boolean forceLoaded;
        /**
         * Set only for scenarios made by createHosted; when non-null, discard tallies the result
         * for this player.
         */
        UUID host;

        RegionalScenario(WorldScenarioManager.Grade grade, String title, ServerLevel level, BlockPos center, long now, long discardTicks) {
            this.grade = grade;
            // A null or blank title falls back to "Regional Scenario".
            this.title = title == null || title.isBlank() ? "Regional Scenario" : title;
            this.dimension = level.dimension();
            this.center = center.immutable();
            // The chunk containing the centre block is the one forced and released.
            this.chunk = new ChunkPos(center);
            this.createdAt = now;
            this.discardAt = now + Math.max(20L, discardTicks);
            this.noAcceptDiscardAt = now + DEFAULT_NO_ACCEPT_DISCARD_TICKS;
        }
    }
}
