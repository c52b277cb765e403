// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.level.block;

/**
 * These constants hold no sounds, volume or pitch, unlike Minecraft's SoundType.
 */
public final class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType GLASS = new SoundType();
    public static final SoundType AMETHYST = new SoundType();
    public static final SoundType DEEPSLATE = new SoundType();
    public static final SoundType NETHERRACK = new SoundType();
    public static final SoundType BASALT = new SoundType();
    public static final SoundType SCULK = new SoundType();
    public static final SoundType WOOD = new SoundType();
    public static final SoundType SOUL_SOIL = new SoundType();
    public static final SoundType METAL = new SoundType();
}
