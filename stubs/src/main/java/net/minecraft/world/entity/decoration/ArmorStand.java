// Stand-in for Minecraft (net.minecraft.world.entity), written for this project.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level) {
        this(EntityType.ARMOR_STAND, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(level);
        setPos(x, y, z);
    }

    /**
     * These setters do nothing here; Minecraft stores each as a stand flag.
     */
    public void setMarker(boolean value) {}
    public void setSmall(boolean value) {}
    public void setNoBasePlate(boolean value) {}
    public void setShowArms(boolean value) {}
}
