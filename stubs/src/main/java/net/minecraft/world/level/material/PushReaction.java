// Stand-in for Minecraft (net.minecraft.world.level.material), written for this project.
package net.minecraft.world.level.material;

public enum PushReaction { NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY }
