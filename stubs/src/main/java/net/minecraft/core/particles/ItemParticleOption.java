// Stand-in for Minecraft (net.minecraft), written for this project; nothing is drawn or played here.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    public ItemParticleOption(Object type, ItemStack stack) {
    }
}
