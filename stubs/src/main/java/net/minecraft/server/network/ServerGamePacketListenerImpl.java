// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

/** A player's connection; packets to the client go nowhere here. */
public class ServerGamePacketListenerImpl {
    public void send(Packet<?> packet) {}
}
