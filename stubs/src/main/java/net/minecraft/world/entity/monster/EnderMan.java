// Stand-in for Minecraft (net.minecraft.world.entity), written for this project.
package net.minecraft.world.entity.monster;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

/**
 * Keeps only anger state; no teleporting, block carrying or anger from being stared at, as in the
 * game.
 */
public class EnderMan extends Monster implements NeutralMob {
    private UUID angerTarget;
    private int angerTime;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    @Override public UUID getPersistentAngerTarget() { return angerTarget; }
    @Override public void setPersistentAngerTarget(UUID target) { angerTarget = target; }
    @Override public int getRemainingPersistentAngerTime() { return angerTime; }
    @Override public void setRemainingPersistentAngerTime(int ticks) { angerTime = ticks; }
}
