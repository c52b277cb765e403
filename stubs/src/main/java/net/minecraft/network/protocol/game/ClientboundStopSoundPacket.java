// Stand-in for Minecraft (net.minecraft), written for this project; nothing is drawn or played here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class ClientboundStopSoundPacket implements Packet<Object> {
    public ClientboundStopSoundPacket(ResourceLocation name, SoundSource source) {
    }
}
