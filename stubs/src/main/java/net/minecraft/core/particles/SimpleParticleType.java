// Stand-in for Minecraft (net.minecraft), written for this project; nothing is drawn or played here.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
}
