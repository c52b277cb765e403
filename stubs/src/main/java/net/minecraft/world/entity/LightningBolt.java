// Stand-in for Minecraft (net.minecraft.world.entity), written for this project.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Lightning; a visual-only bolt does nothing, and every bolt is gone after a moment. */
public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean value) { visualOnly = value; }
    public boolean isVisualOnly() { return visualOnly; }
    public void setCause(ServerPlayer player) {}

    @Override
    public void tick() {
        super.tick();
        if (tickCount >= 2) discard();
    }
}
