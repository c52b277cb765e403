// Stand-in for Minecraft (net.minecraft.world.entity), written for this project.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private UUID owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() {
        // This stub finds only online players; Minecraft resolves any entity with the owner's UUID
        // in the server level.
        return owner == null || getServer() == null ? null : getServer().getPlayerList().getPlayer(owner);
    }

    public void setOwner(Entity entity) { owner = entity == null ? null : entity.getUUID(); }
}
