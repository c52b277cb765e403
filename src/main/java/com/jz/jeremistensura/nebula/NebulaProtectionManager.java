/*
 * Decides what players, abilities, explosions and hostile mobs may do inside nebula headquarters
 * fields, and builds the barrier walls and End island terrain around those fields. Lookups go
 * through findPlot, which takes the nebulas from the server's saved data and picks the nearest
 * headquarters in the current dimension whose circle contains a position. The permission checks
 * then add membership, guest lists, recruit role, war state and offline raiding on top of that
 * plot. The wall and terrain methods write blocks into the level, and End island generation
 * records each finished chunk in the same saved data.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.registry.ModBlocks;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class NebulaProtectionManager {
    /**
     * Walls are kept in runs of 16 blocks along an edge, aligned to multiples of 16 in world
     * coordinates, so a segment index n covers n*16 to n*16+15.
     */
    private static final int WALL_SEGMENT = 16;
    /**
     * A player must be within this many blocks of a wall line, on the axis across that line,
     * before nearby segments are rebuilt or opened. It also widens the per-axis search in
     * nearestField.
     */
    private static final int WALL_ACTIVATION_DISTANCE = 48;
    /**
     * Horizontal radius of the End Stone island placed around an End headquarters.
     */
    private static final int END_TERRITORY_ISLAND_RADIUS = 360;

    private NebulaProtectionManager() {}

    // Plot limited to the radius unlocked by the nebula's current level.
    public static ProtectedPlot plotAt(Level level, BlockPos pos) {
        return findPlot(level, pos, false);
    }

    // Plot covering the full headquarters field (maximum-level radius).
    public static ProtectedPlot fieldAt(Level level, BlockPos pos) {
        return findPlot(level, pos, true);
    }

    /**
     * Measures from the block centre (+0.5) to the headquarters, keeps plots whose squared
     * distance is at most radius squared, and returns the closest one, or null. For example, pos
     * x=10, z=0 with base at 0,0 gives 10.5² + 0.5² = 110.5, which lies outside a radius of 10
     * (100). Where fields overlap, the nearest headquarters wins.
     */
    private static ProtectedPlot findPlot(Level level, BlockPos pos, boolean wholeField) {
        if (level == null || pos == null || level.getServer() == null) return null;
        Nebula.Dimension dimension = Nebula.Dimension.fromKey(level.dimension());
        if (dimension == null) return null;
        return NebulaManager.data(level.getServer()).nebulas().stream()
                .map(nebula -> {
                    Nebula.Headquarters base = nebula.headquarters(dimension);
                    if (base == null) return null;
                    double dx = pos.getX() + 0.5D - base.x();
                    double dz = pos.getZ() + 0.5D - base.z();
                    int radius = wholeField ? NebulaConfig.headquartersRadius(5) : NebulaConfig.headquartersRadius(nebula.level());
                    return new ProtectedPlot(nebula, base, radius, dx * dx + dz * dz);
                })
                .filter(Objects::nonNull)
                .filter(plot -> plot.distanceSqr() <= (double) plot.radius() * plot.radius())
                .min(Comparator.comparingDouble(ProtectedPlot::distanceSqr))
                .orElse(null);
    }

    /**
     * Uses the level-limited plot, so standing in the part of the full field that the nebula has
     * not yet unlocked does not count as inside.
     */
    public static boolean insideOwnHeadquarters(ServerPlayer player, Nebula nebula) {
        ProtectedPlot plot = player == null ? null : plotAt(player.level(), player.blockPosition());
        return plot != null && nebula != null && plot.nebula().id().equals(nebula.id());
    }

    /**
     * The lookup uses the full field, so outsiders are blocked across the maximum radius even
     * before the nebula unlocks it. Non-members get through only when offline raiding is open.
     * Members are refused beyond their nebula's unlocked radius. Recruits are also refused on
     * beacons, lodestones, bedrock, barriers and wall blocks. Operators at permission level 2 and
     * a disabled config skip every check.
     */
    public static boolean canModify(ServerPlayer player, BlockPos pos) {
        if (!NebulaConfig.headquartersEnabled() || player == null || player.hasPermissions(2)) return true;
        ProtectedPlot plot = fieldAt(player.level(), pos);
        if (plot == null) return true;
        Nebula.Member member = plot.nebula().member(player.getUUID());
        if (member == null) return offlineRaidOpen(plot, player.level());
        int unlockedRadius = NebulaConfig.headquartersRadius(plot.nebula().level());
        if (plot.distanceSqr() > (double) unlockedRadius * unlockedRadius) return false;
        if ("recruit".equals(member.role())) {
            Block block = player.level().getBlockState(pos).getBlock();
            if (block == Blocks.BEACON || block == Blocks.LODESTONE || block == Blocks.BEDROCK
                    || block == Blocks.BARRIER || block == ModBlocks.DOKKAEBI_BARRIER.get()) {
                return false;
            }
        }
        return true;
    }


    public static boolean canAbilityModify(Level level, BlockPos pos, UUID actorId) {
        // Wall, exit and portal blocks are refused before the config flag is read, so abilities
        // can never change them, even with headquarters disabled.
        if (level != null && pos != null && (level.getBlockState(pos).is(ModBlocks.DOKKAEBI_BARRIER.get()) || level.getBlockState(pos).is(ModBlocks.NEBULA_EXIT.get()) || level.getBlockState(pos).is(ModBlocks.NEBULA_PORTAL.get()))) return false;
        if (!NebulaConfig.headquartersEnabled()) return true;
        ProtectedPlot field = fieldAt(level, pos);
        if (field == null) return true;
        // Inside a field, an ability with no actor id, or whose actor is not online, is refused.
        // Otherwise the online actor gets the same rules as breaking the block by hand.
        if (level == null || level.getServer() == null || actorId == null) return false;
        ServerPlayer actor = level.getServer().getPlayerList().getPlayer(actorId);
        return actor != null && canModify(actor, pos);
    }

    /**
     * Access is granted outside any field, or to members, guests, anyone while offline raiding is
     * open, or anyone the war manager lets into this headquarters. Unlike canModify, there is no
     * unlocked-radius or recruit restriction.
     */
    public static boolean canInteract(ServerPlayer player, BlockPos pos) {
        if (!NebulaConfig.headquartersEnabled() || player == null || player.hasPermissions(2)) return true;
        ProtectedPlot plot = fieldAt(player.level(), pos);
        return plot == null
                || plot.nebula().member(player.getUUID()) != null
                || plot.nebula().headquartersGuests.contains(player.getUUID())
                || offlineRaidOpen(plot, player.level())
                || NebulaWarManager.canEnterEnemyHeadquarters(player, plot.nebula(), plot.headquarters().dimension());
    }

    /**
     * Inside a field, explosions need both explosion config flags. After that they are blocked
     * only when every member is offline and offline raiding is disabled. An online member, or an
     * open offline raid, lets them through.
     */
    public static boolean canExplosionDestroy(Level level, BlockPos pos) {
        if (!NebulaConfig.headquartersEnabled()) return true;
        ProtectedPlot plot = fieldAt(level, pos);
        if (plot == null) return true;
        return NebulaConfig.allowExplosions()
                && NebulaConfig.permanentBlockDestruction()
                && (offlineRaidOpen(plot, level)
                || plot.nebula().members().stream().anyMatch(member ->
                level.getServer() != null && level.getServer().getPlayerList().getPlayer(member.playerId()) != null));
    }

    /**
     * Returns true only when it discarded the entity. That happens for server-side
     * monster-category mobs anywhere in a full field, unless they carry the war-construct
     * persistent flag.
     */
    public static boolean blockHostileSpawn(Entity entity) {
        if (!NebulaConfig.headquartersEnabled() || !(entity instanceof Mob mob) || entity.level().isClientSide()) return false;
        if (mob.getType().getCategory() != MobCategory.MONSTER) return false;
        ProtectedPlot plot = fieldAt(entity.level(), entity.blockPosition());
        if (plot == null || entity.getPersistentData().getBoolean("JeremisNebulaWarConstruct")) return false;
        entity.discard();
        return true;
    }

    /**
     * Uses the nearest field by per-axis distance rather than findPlot, so it also acts just
     * outside the field near its walls. In the End it also builds island chunks around the player.
     */
    public static void tickTerrainAndBoundary(ServerPlayer player) {
        if (player == null || !NebulaConfig.headquartersEnabled() || !(player.level() instanceof ServerLevel level)) return;
        Nebula.Dimension dimension = Nebula.Dimension.fromKey(level.dimension());
        if (dimension == null) return;
        NearestField field = nearestField(level, player.getX(), player.getZ());
        if (field == null) return;
        if (dimension == Nebula.Dimension.END) generateEndIslandAround(level, field.headquarters(), player.blockPosition());
        NebulaWar war = NebulaWarManager.activeForPlayer(player);
        // The war is looked up for this player, so walls open only when the player's own active
        // war, in this dimension, involves the field's nebula. In every other case they are
        // rebuilt.
        boolean openForWar = war != null && war.state() == NebulaWar.State.ACTIVE && war.dimension() == dimension
                && war.involves(field.nebula().id());
        maintainNearbyWalls(level, field.headquarters(), player.blockPosition(), openForWar);
    }

    /**
     * Puts up only one segment per edge, the one holding the headquarters' coordinate along that
     * edge. For base x=37, floorDiv(37,16)=2, so the north and south walls get x 32..47, clipped
     * to the field span. The rest of the wall appears later as players approach.
     */
    public static void initializeHeadquarters(ServerLevel level, Nebula.Headquarters base, Nebula.Dimension dimension) {
        if (level == null || base == null || dimension == null || !NebulaConfig.headquartersEnabled()) return;
        if (dimension == Nebula.Dimension.END) {
            BlockPos center = new BlockPos(base.x(), 64, base.z());
            generateEndIslandAround(level, base, center);
        }
        int centerXSegment = Math.floorDiv(base.x(), WALL_SEGMENT);
        int centerZSegment = Math.floorDiv(base.z(), WALL_SEGMENT);
        maintainWallSegment(level, base, WallEdge.EAST, centerZSegment, false);
        maintainWallSegment(level, base, WallEdge.WEST, centerZSegment, false);
        maintainWallSegment(level, base, WallEdge.NORTH, centerXSegment, false);
        maintainWallSegment(level, base, WallEdge.SOUTH, centerXSegment, false);
    }

    private enum WallEdge { NORTH, SOUTH, EAST, WEST }

    /**
     * distance holds the larger of the two axis offsets, which matches the square wall outline.
     */
    private record NearestField(Nebula nebula, Nebula.Headquarters headquarters, double distance) {}

    /**
     * Skips headquarters more than the full radius plus 48 away on either axis. For radius 100, a
     * player at dx 140, dz 20 is kept (140 ≤ 148) with distance 140.
     */
    private static NearestField nearestField(ServerLevel level, double x, double z) {
        Nebula.Dimension dimension = Nebula.Dimension.fromKey(level.dimension());
        if (dimension == null) return null;
        int radius = NebulaConfig.headquartersRadius(5);
        NearestField nearest = null;
        for (Nebula nebula : NebulaManager.all(level.getServer())) {
            Nebula.Headquarters base = nebula.headquarters(dimension);
            if (base == null) continue;
            double dx = Math.abs(x - base.x());
            double dz = Math.abs(z - base.z());
            if (dx > radius + WALL_ACTIVATION_DISTANCE || dz > radius + WALL_ACTIVATION_DISTANCE) continue;
            double distance = Math.max(dx, dz);
            if (nearest == null || distance < nearest.distance()) nearest = new NearestField(nebula, base, distance);
        }
        return nearest;
    }

    /**
     * An east or west edge applies when |dx| is within 48 of the radius and |dz| lies inside the
     * wall span. The player's z segment and one segment on each side are maintained, about 48
     * blocks of wall. Near a corner, both blocks may run. For radius 100 and dx=-90, |90-100|=10,
     * so the WEST edge is handled.
     */
    private static void maintainNearbyWalls(ServerLevel level, Nebula.Headquarters base, BlockPos playerPos, boolean openForWar) {
        int radius = NebulaConfig.headquartersRadius(5);
        int dx = playerPos.getX() - base.x();
        int dz = playerPos.getZ() - base.z();
        if (Math.abs(Math.abs(dx) - radius) <= WALL_ACTIVATION_DISTANCE && Math.abs(dz) <= radius + 1) {
            WallEdge edge = dx >= 0 ? WallEdge.EAST : WallEdge.WEST;
            int segment = Math.floorDiv(playerPos.getZ(), WALL_SEGMENT);
            for (int offset = -1; offset <= 1; offset++) maintainWallSegment(level, base, edge, segment + offset, openForWar);
        }
        if (Math.abs(Math.abs(dz) - radius) <= WALL_ACTIVATION_DISTANCE && Math.abs(dx) <= radius + 1) {
            WallEdge edge = dz >= 0 ? WallEdge.SOUTH : WallEdge.NORTH;
            int segment = Math.floorDiv(playerPos.getX(), WALL_SEGMENT);
            for (int offset = -1; offset <= 1; offset++) maintainWallSegment(level, base, edge, segment + offset, openForWar);
        }
    }

    /**
     * Walls stand on the square lines x or z = base ± radius, while findPlot protects a circle of
     * that radius. Each column is filled over the whole build height. UPDATE_CLIENTS sends the
     * change to clients without notifying neighbouring blocks.
     */
    private static void maintainWallSegment(ServerLevel level, Nebula.Headquarters base, WallEdge edge, int segment, boolean removeForWar) {
        int radius = NebulaConfig.headquartersRadius(5);
        int minimum = edge == WallEdge.EAST || edge == WallEdge.WEST ? base.z() - radius : base.x() - radius;
        int maximum = edge == WallEdge.EAST || edge == WallEdge.WEST ? base.z() + radius : base.x() + radius;
        int start = segment * WALL_SEGMENT;
        int end = start + WALL_SEGMENT - 1;
        // This skips a segment lying wholly outside the edge span. Otherwise it is clipped: base z
        // 0, radius 100, segment 6 (96..111) becomes 96..100.
        if (end < minimum || start > maximum) return;
        start = Math.max(start, minimum);
        end = Math.min(end, maximum);
        for (int along = start; along <= end; along++) {
            int x = switch (edge) {
                case EAST -> base.x() + radius;
                case WEST -> base.x() - radius;
                case NORTH, SOUTH -> along;
            };
            int z = switch (edge) {
                case NORTH -> base.z() - radius;
                case SOUTH -> base.z() + radius;
                case EAST, WEST -> along;
            };
            for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                BlockPos pos = new BlockPos(x, y, z);
                // When opening for war, only wall blocks become air, so other blocks in the column
                // stay untouched. When closing, any block that is not already a wall block is
                // replaced.
                if (removeForWar) {
                    if (level.getBlockState(pos).is(ModBlocks.DOKKAEBI_BARRIER.get())) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                } else if (!level.getBlockState(pos).is(ModBlocks.DOKKAEBI_BARRIER.get())) {
                    level.setBlock(pos, ModBlocks.DOKKAEBI_BARRIER.get().defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * Looks at the 3×3 chunks around the given position and skips those whose centre lies more
     * than 372 blocks from the headquarters. The 12-block margin lets chunks that reach the
     * island's edge still be built.
     */
    private static void generateEndIslandAround(ServerLevel level, Nebula.Headquarters base, BlockPos position) {
        if (!level.dimension().equals(Nebula.Dimension.END.key())) return;
        int playerChunkX = Math.floorDiv(position.getX(), 16);
        int playerChunkZ = Math.floorDiv(position.getZ(), 16);
        NebulaSavedData data = NebulaManager.data(level.getServer());
        for (int chunkX = playerChunkX - 1; chunkX <= playerChunkX + 1; chunkX++) {
            for (int chunkZ = playerChunkZ - 1; chunkZ <= playerChunkZ + 1; chunkZ++) {
                // Chunk centre coordinates, for example chunk 2 gives 40.
                int centerX = chunkX * 16 + 8;
                int centerZ = chunkZ * 16 + 8;
                double centerDistance = Math.hypot(centerX - base.x(), centerZ - base.z());
                // Each chunk is generated only once; markEndIslandChunk records it in saved data.
                if (centerDistance > END_TERRITORY_ISLAND_RADIUS + 12 || !data.markEndIslandChunk(chunkX, chunkZ)) continue;
                generateEndIslandChunk(level, base, chunkX, chunkZ);
            }
        }
    }

    /**
     * Builds the island column by column. radial runs from 1 at the headquarters to 0 at the
     * 360-block edge. At the centre the surface is 68 plus noise, with 21 layers, so the bottom
     * sits at 47 plus noise. At the edge the surface is 64 plus noise, with 3 layers.
     */
    private static void generateEndIslandChunk(ServerLevel level, Nebula.Headquarters base, int chunkX, int chunkZ) {
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int x = chunkX * 16 + localX;
                int z = chunkZ * 16 + localZ;
                double distance = Math.hypot(x - base.x(), z - base.z());
                if (distance > END_TERRITORY_ISLAND_RADIUS) continue;
                double radial = 1.0D - distance / END_TERRITORY_ISLAND_RADIUS;
                // Deterministic per-column height jitter in the range -3..3.
                long noiseSeed = x * 341873128712L ^ z * 132897987541L;
                int noise = (int) Math.floorMod(noiseSeed ^ (noiseSeed >>> 17), 7L) - 3;
                int surface = 64 + noise + (int) Math.round(radial * 4.0D);
                int thickness = 3 + (int) Math.round(18.0D * Math.pow(radial, 1.6D));
                // Clamped so the column stays within the build limits at both ends.
                int bottom = Math.max(level.getMinBuildHeight(), surface - thickness);
                for (int y = bottom; y <= surface && y < level.getMaxBuildHeight(); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Only air is replaced, so blocks already in place survive generation.
                    if (level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.END_STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * When the player has an active war in this dimension, they may stay outside all fields, in
     * their own field, as a guest, or where the war manager allows. Without such a war they may
     * stay only inside a field where they are a member or guest, or where offline raiding is open.
     * A player outside every field with no active war therefore falls through to the teleport.
     */
    public static void enforceBoundary(ServerPlayer player) {
        if (player == null || player.hasPermissions(2) || !NebulaConfig.headquartersEnabled()) return;
        Nebula.Dimension dimension = Nebula.Dimension.fromKey(player.level().dimension());
        if (dimension == null) return;
        ProtectedPlot plot = fieldAt(player.level(), player.blockPosition());
        NebulaWar war = NebulaWarManager.activeForPlayer(player);
        boolean corridorOpen = war != null && war.state() == NebulaWar.State.ACTIVE && war.dimension() == dimension;
        if (corridorOpen
                && (plot == null
                || plot.nebula().member(player.getUUID()) != null
                || plot.nebula().headquartersGuests.contains(player.getUUID())
                || NebulaWarManager.canEnterEnemyHeadquarters(player, plot.nebula(), dimension))) return;
        if (!corridorOpen && plot != null
                && (plot.nebula().member(player.getUUID()) != null
                || plot.nebula().headquartersGuests.contains(player.getUUID())
                || offlineRaidOpen(plot, player.level()))) return;
        // The destination is the player's own headquarters in this dimension. Failing that, it is
        // the first nebula in iteration order that lists them as a guest and has a headquarters
        // here.
        Nebula own = NebulaManager.membership(player);
        Nebula.Headquarters destination = own == null ? null : own.headquarters(dimension);
        if (destination == null) {
            for (Nebula candidate : NebulaManager.all(player.getServer())) {
                if (!candidate.headquartersGuests.contains(player.getUUID())) continue;
                destination = candidate.headquarters(dimension);
                if (destination != null) break;
            }
        }
        if (destination != null) {
            // The teleport stays in the current dimension, and y is raised to at least 65.
            player.teleportTo(destination.x() + 0.5D, Math.max(65.0D, destination.y()), destination.z() + 0.5D);
            player.displayClientMessage(Component.literal("This Nebula is closed. Sending you back to HQ.")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
            return;
        }
        // With no destination, the player goes to the overworld shared spawn, one block up.
        ServerLevel overworld = player.getServer().overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        player.teleportTo(overworld, spawn.getX() + 0.5D, spawn.getY() + 1.0D, spawn.getZ() + 0.5D, player.getYRot(), player.getXRot());
        player.displayClientMessage(Component.literal("You don't have access to this Nebula.")
                .withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    // Open for raiding only when enabled and no member of the owning nebula is online.
    private static boolean offlineRaidOpen(ProtectedPlot plot, Level level) {
        // A nebula with no members counts as open whenever offline raiding is enabled.
        if (plot == null || level == null || level.getServer() == null || !NebulaConfig.allowOfflineRaiding()) return false;
        for (Nebula.Member member : plot.nebula().members()) {
            if (level.getServer().getPlayerList().getPlayer(member.playerId()) != null) return false;
        }
        return true;
    }

    /**
     * radius is the radius used for the lookup (full field or unlocked), and distanceSqr is the
     * squared horizontal distance from the block centre to the headquarters.
     */
    public record ProtectedPlot(Nebula nebula, Nebula.Headquarters headquarters, int radius, double distanceSqr) {}
}
