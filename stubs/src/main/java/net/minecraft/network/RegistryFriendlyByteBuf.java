// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.network;

/** The buffer play packets are written to. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
