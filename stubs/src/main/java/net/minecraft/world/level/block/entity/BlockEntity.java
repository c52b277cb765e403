// Stand-in for Minecraft (net.minecraft.world.level.block.entity), written for this project.
package net.minecraft.world.level.block.entity;

/** Block data such as a chest's contents; no block here has any. */
public abstract class BlockEntity {
}
