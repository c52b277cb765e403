// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
}
