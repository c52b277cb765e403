// Stand-in for the Minecraft client (net.minecraft.client), written for this project; nothing is rendered here.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
}
