// Stand-in for Minecraft (net.minecraft.world.entity), written for this project.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

/** Anything placed in a level: position, rotation, motion, its persistent data and its type. */
public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    protected Level level;
    private final int id = IDS.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    private CompoundTag persistentData = new CompoundTag();
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean invulnerable;
    private boolean silent;
    private boolean invisible;
    private boolean onGround = true;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks;
    private int airSupply = 300;
    /** Data that other mods keep on the entity (stand-in for NeoForge data attachments). */
    protected Map<String, Object> attachments = new HashMap<>();
    public int tickCount;
    public float yRotO;
    public float xRotO;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public float fallDistance;
    public boolean noPhysics;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public Level level() { return level; }
    public void setLevel(Level value) { level = value; }
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID value) { uuid = value; }
    public String getStringUUID() { return uuid.toString(); }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RandomSource getRandom() { return level.getRandom(); }
    public DamageSources damageSources() { return level.damageSources(); }
    /**
     * Always the empty provider, whereas Minecraft returns the registries of the entity's level.
     */
    public HolderLookup.Provider registryAccess() { return HolderLookup.Provider.EMPTY; }

    @SuppressWarnings("unchecked")
    public <T> T attachment(String key, Supplier<T> create) {
        return (T) attachments.computeIfAbsent(key, k -> create.get());
    }

    /** Hands this entity's attachments to the entity that replaces it (a respawned player). */
    public void moveAttachmentsTo(Entity other) {
        other.attachments = attachments;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }

    public void setPos(double nx, double ny, double nz) {
        x = nx;
        y = ny;
        z = nz;
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void moveTo(double nx, double ny, double nz, float yaw, float pitch) {
        setPos(nx, ny, nz);
        yRot = yaw;
        xRot = pitch;
    }

    public void moveTo(double nx, double ny, double nz) { setPos(nx, ny, nz); }
    public void moveTo(Vec3 pos) { setPos(pos); }
    public void teleportTo(double nx, double ny, double nz) { setPos(nx, ny, nz); }

    /** Moves the entity, to another level if need be. */
    public boolean teleportTo(ServerLevel target, double nx, double ny, double nz, Set<RelativeMovement> relative, float yaw, float pitch) {
        // The same object moves between levels and pitch is not clamped, while Minecraft replaces
        // an entity other than a player with a copy in the new level and clamps pitch to between
        // -90 and 90.
        if (target != level) {
            level.removeEntity(this);
            level = target;
            target.addEntity(this);
        }
        moveTo(nx, ny, nz, yaw, pitch);
        return true;
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float value) { yRot = value; }
    public void setXRot(float value) { xRot = value; }
    /**
     * Turns the body rotation itself, while Minecraft keeps head rotation apart from yRot.
     */
    public void setYHeadRot(float value) { yRot = value; }
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }
    public Vec3 getViewVector(float partialTick) { return getLookAngle(); }

    /** Turns the entity to face the point. */
    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(getEyePosition());
        yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        xRot = (float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
    }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public double distanceToSqr(double ox, double oy, double oz) { return position().distanceToSqr(ox, oy, oz); }
    public double distanceToSqr(Vec3 other) { return position().distanceToSqr(other); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public boolean closerThan(Entity other, double distance) { return distanceToSqr(other) < distance * distance; }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 value) { deltaMovement = value; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public void addDeltaMovement(Vec3 value) { deltaMovement = deltaMovement.add(value); }
    public void push(double dx, double dy, double dz) { deltaMovement = deltaMovement.add(dx, dy, dz); }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean value) { noGravity = value; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean value) { shiftKeyDown = value; }
    /**
     * Follows the shift key, while Minecraft checks for the crouching pose.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean value) { sprinting = value; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean value) { invulnerable = value; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean value) { silent = value; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean value) { invisible = value; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean value) { onGround = value; }
    public Pose getPose() { return pose; }
    public void setPose(Pose value) { pose = value; }
    /**
     * Any fluid at the block position counts, lava too, while Minecraft checks for water.
     */
    public boolean isInWater() { return level.getBlockState(blockPosition()).getFluidState() != net.minecraft.world.level.material.FluidState.EMPTY; }
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isInWaterRainOrBubble() { return isInWater(); }
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(yRot); }

    /** Entities other than players have nobody to read a message. */
    public void sendSystemMessage(Component message) {}
    public boolean isUnderWater() { return isInWater(); }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int value) { airSupply = value; }
    public int getMaxAirSupply() { return 300; }
    /**
     * Riding is not modelled: never a passenger, no vehicle, and stopping does nothing.
     */
    public boolean isPassenger() { return false; }
    public Entity getVehicle() { return null; }
    public void stopRiding() {}

    public CompoundTag getPersistentData() { return persistentData; }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public Component getName() {
        return customName != null ? customName : Component.literal(EntityType.displayName(type));
    }

    public Component getDisplayName() { return getName(); }
    public String getScoreboardName() { return uuid.toString(); }
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean value) { customNameVisible = value; }
    public boolean isCustomNameVisible() { return customNameVisible; }

    public PlayerTeam getTeam() {
        return getServer() == null ? null : getServer().getScoreboard().getPlayersTeam(getScoreboardName());
    }

    /** Same scoreboard team. */
    public boolean isAlliedTo(Entity other) {
        PlayerTeam team = getTeam();
        return other != null && team != null && team == other.getTeam();
    }

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void clearFire() { remainingFireTicks = 0; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public boolean isSpectator() { return false; }
    /**
     * True for every entity, while the base entity in Minecraft is not pickable.
     */
    public boolean isPickable() { return true; }
    /**
     * Plays nothing in this stub.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}

    /** Entities that are not alive take no damage; living ones override. */
    public boolean hurt(DamageSource source, float amount) { return false; }

    public void kill() { discard(); }

    /** Takes the entity out of its level. */
    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    /** Brings a removed entity back (a player that respawns as a new object does not use this). */
    protected void unsetRemoved() { removed = false; }

    /** Advances the entity by one tick. */
    public void tick() {
        tickCount++;
        // Fire burns on in water, which in Minecraft puts it out.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
            if (remainingFireTicks % 20 == 0) hurt(damageSources().onFire(), 1.0F);
        }
        // Motion is only a sketch: no block collision, onGround is never updated here, and speed
        // falls to 0.6 of itself each tick.
        if (!noGravity && !onGround && deltaMovement.y > -3.0D) deltaMovement = deltaMovement.add(0, -0.08D, 0);
        if (deltaMovement.lengthSqr() > 1.0E-7D) {
            setPos(position().add(deltaMovement));
            deltaMovement = deltaMovement.scale(0.6D);
            if (deltaMovement.lengthSqr() < 1.0E-4D) deltaMovement = Vec3.ZERO;
        }
    }

    /** Writes the entity's state: position, rotation, name, tags and persistent data. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position and rotation go under X, Y, Z, YRot and XRot and the name as plain text, while
        // Minecraft writes Pos and Rotation lists and the name as JSON.
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", customName.getString());
        tag.put("NeoForgeData", persistentData.copy());
        net.minecraft.nbt.ListTag tagList = new net.minecraft.nbt.ListTag();
        for (String t : tags) tagList.add(net.minecraft.nbt.StringTag.valueOf(t));
        tag.put("Tags", tagList);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("YRot"), tag.getFloat("XRot"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        persistentData = tag.getCompound("NeoForgeData").copy();
        net.minecraft.nbt.ListTag tagList = tag.getList("Tags", net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < tagList.size(); i++) tags.add(tagList.getString(i));
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + Math.round(x * 100) / 100.0 + ", y=" + Math.round(y * 100) / 100.0 + ", z=" + Math.round(z * 100) / 100.0 + "]";
    }
}
