// Stand-in for Minecraft (net.minecraft.world.entity), written for this project.
package net.minecraft.world.entity;

import java.util.UUID;

/** A mob that only attacks once angered. */
public interface NeutralMob {
    UUID getPersistentAngerTarget();
    void setPersistentAngerTarget(UUID target);
    int getRemainingPersistentAngerTime();
    void setRemainingPersistentAngerTime(int ticks);

    default void startPersistentAngerTimer() {
        setRemainingPersistentAngerTime(400);
    }
}
