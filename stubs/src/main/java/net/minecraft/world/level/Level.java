// Stand-in for Minecraft (net.minecraft.world.level), written for this project.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A dimension: blocks by position (absent means air), its entities, and the server's clock. */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide = false;
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final RandomSource random = RandomSource.create();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<String, Object> attachments = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    protected final List<Entity> entities = new ArrayList<>();

    protected Level(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    public MinecraftServer getServer() { return server; }
    public ResourceKey<Level> dimension() { return dimension; }
    public RandomSource getRandom() { return random; }
    public boolean isClientSide() { return false; }
    public long getGameTime() { return server.getTickCount(); }
    /**
     * Day time is the server tick count in this stub, so time commands cannot move it apart from
     * game time as they can in Minecraft.
     */
    public long getDayTime() { return server.getTickCount(); }
    public GameRules getGameRules() { return server.getGameRules(); }
    public DamageSources damageSources() { return damageSources; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    /**
     * The build range is fixed at -64 to 320 here for every dimension; Minecraft takes it from the
     * dimension type.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }
    /**
     * Every position counts as loaded in this stub; Minecraft checks the chunk.
     */
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }

    @SuppressWarnings("unchecked")
    public <T> T attachment(String key, Supplier<T> create) {
        return (T) attachments.computeIfAbsent(key, k -> create.get());
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    /** Sets the block; a new block that keeps a block entity gets a new one, and the old block's goes. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // This stub ignores the flags: no neighbour updates, block place or remove callbacks, or
        // client sync happen here, unlike Minecraft.
        if (isOutsideBuildHeight(pos)) return false;
        if (getBlockState(pos).getBlock() != state.getBlock()) {
            if (state.getBlock() instanceof EntityBlock block) blockEntities.put(pos.asLong(), block.newBlockEntity(pos, state));
            else blockEntities.remove(pos.asLong());
        }
        if (state.isAir()) blocks.remove(pos.asLong());
        else blocks.put(pos.asLong(), state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        if (getBlockState(pos).isAir()) return false;
        // The drop flag is ignored, so no items fall in this stub; Minecraft spawns the block's
        // drops when it is true.
        return removeBlock(pos, false);
    }

    /** True when no block with collision overlaps the box. */
    public boolean noCollision(AABB box) {
        // Any block that blocks motion counts as a full cube here; Minecraft tests the real
        // collision shapes, the entity and the world border.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX - 1.0E-7D, box.maxY - 1.0E-7D, box.maxZ - 1.0E-7D))) {
            if (getBlockState(pos).blocksMotion()) return false;
        }
        return true;
    }

    public boolean noCollision(Entity entity, AABB box) { return noCollision(box); }

    /** Steps along the ray and stops at the first block with collision. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double length = from.distanceTo(to);
        // This stub samples the ray every 0.1 blocks and ignores block shapes, fluids and the
        // context's modes. Minecraft walks every block the ray crosses exactly and tests shapes,
        // so thin obstacles or corners can be missed here.
        Vec3 step = length < 1.0E-7D ? Vec3.ZERO : to.subtract(from).scale(0.1D / length);
        Vec3 at = from;
        for (double travelled = 0; travelled <= length; travelled += 0.1D, at = at.add(step)) {
            BlockPos pos = BlockPos.containing(at);
            if (getBlockState(pos).blocksMotion()) {
                return new BlockHitResult(at, Direction.getNearest(-step.x, -step.y, -step.z), pos, false);
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(to.x - from.x, to.y - from.y, to.z - from.z), BlockPos.containing(to));
    }

    /** Adds the entity without asking anyone (moving between levels, respawning). */
    public void addEntity(Entity entity) {
        entity.setLevel(this);
        if (!entities.contains(entity)) entities.add(entity);
    }

    public boolean addFreshEntity(Entity entity) {
        // This stub never posts a join event and always accepts the entity; in NeoForge a
        // cancelled join makes addFreshEntity return false.
        addEntity(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getAllEntities() { return new ArrayList<>(entities); }

    public Entity getEntity(int id) {
        for (Entity entity : entities) if (entity.getId() == id) return entity;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities)) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) out.add(type.cast(entity));
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, e -> true);
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> out = getEntitiesOfClass(Entity.class, area, filter);
        out.remove(except);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB area) { return getEntities(except, area, e -> true); }

    @SuppressWarnings("unchecked")
    public List<? extends Player> players() {
        return (List<? extends Player>) (List<?>) getEntitiesOfClass(Player.class, new AABB(-3.0E7, -1.0E4, -3.0E7, 3.0E7, 1.0E4, 3.0E7));
    }

    /**
     * Sounds and particles do nothing in this stub.
     */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    /**
     * Blows up the blocks (other than unbreakable ones) and hurts the living entities within the radius;
     * ExplosionEvent.Detonate listeners may spare blocks.
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(new Vec3(x, y, z), radius, source);
        int r = (int) Math.ceil(radius);
        if (interaction != ExplosionInteraction.NONE) {
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(x - r, y - r, z - r), BlockPos.containing(x + r, y + r, z + r))) {
                BlockState state = getBlockState(pos);
                // Blocks are picked by distance alone in this stub, without blast resistance or
                // rays, and no Start event, drops or fire follow. Damage falls linearly with
                // distance and ignores cover, whereas Minecraft weighs how much of the entity the
                // blast reaches.
                if (!state.isAir() && state.getDestroySpeed(this, pos) >= 0 && Vec3.atCenterOf(pos).distanceTo(explosion.center()) <= radius) {
                    explosion.getToBlow().add(pos.immutable());
                }
            }
        }
        AABB area = new AABB(x - radius * 2, y - radius * 2, z - radius * 2, x + radius * 2, y + radius * 2, z + radius * 2);
        List<Entity> hit = getEntities(null, area);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(this, explosion, hit));
        for (BlockPos pos : explosion.getToBlow()) removeBlock(pos, false);
        for (Entity entity : hit) {
            double distance = entity.position().distanceTo(explosion.center()) / (radius * 2);
            if (distance <= 1.0D) entity.hurt(damageSources().explosion(source, source), (float) ((1.0D - distance) * 7.0D * radius));
        }
        return explosion;
    }

    /** Advances every entity by one tick. */
    public void tickEntities() {
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved() && entity.level() == this) tickEntity(entity);
        }
    }

    protected void tickEntity(Entity entity) {
        entity.tick();
    }
}
