// Stand-in for Minecraft (net.minecraft.world.entity), written for this project.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal {
    private UUID owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Tame exactly when an owner is set; Minecraft keeps a separate tame flag.
     */
    public boolean isTame() { return owner != null; }
    public UUID getOwnerUUID() { return owner; }
    public void setOwnerUUID(UUID value) { owner = value; }
    public void tame(net.minecraft.world.entity.player.Player player) { owner = player.getUUID(); }
    public boolean isOwnedBy(LivingEntity entity) { return entity != null && entity.getUUID().equals(owner); }

    public LivingEntity getOwner() {
        return owner == null || getServer() == null ? null : getServer().getPlayerList().getPlayer(owner);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
    }
}
