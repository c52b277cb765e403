/*
 * A pathfinding mob with vanilla default mob attributes, spawned by ManifestationManager, which
 * sets each instance's tier health after creating it.
 */
package com.jz.jeremistensura.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/** The physical manifestation of an NPC Constellation. */
public class ConstellationManifestationEntity extends PathfinderMob {
    public ConstellationManifestationEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes();
    }
}
