// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.level.material;

/**
 * These constants carry no colour id or RGB value, unlike Minecraft's MapColor.
 */
public final class MapColor {
    public static final MapColor NONE = new MapColor();
    public static final MapColor STONE = new MapColor();
    public static final MapColor COLOR_BLACK = new MapColor();
    public static final MapColor COLOR_PURPLE = new MapColor();
    public static final MapColor COLOR_RED = new MapColor();
    public static final MapColor COLOR_GRAY = new MapColor();
    public static final MapColor COLOR_CYAN = new MapColor();
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor();
    public static final MapColor COLOR_MAGENTA = new MapColor();
    public static final MapColor COLOR_BLUE = new MapColor();
    public static final MapColor GOLD = new MapColor();
    public static final MapColor NETHER = new MapColor();
    public static final MapColor DEEPSLATE = new MapColor();
    public static final MapColor SNOW = new MapColor();
}
