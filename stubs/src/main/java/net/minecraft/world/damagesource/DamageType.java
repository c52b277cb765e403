// Stand-in for Minecraft (net.minecraft.world.damagesource), written for this project.
package net.minecraft.world.damagesource;

/** A kind of damage; its message id names it in death messages. */
public record DamageType(String msgId) {
}
