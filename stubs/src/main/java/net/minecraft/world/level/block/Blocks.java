// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The vanilla blocks the mod names. */
public final class Blocks {
    public static final Block AIR = register("air", props(0).noCollission().replaceable());
    public static final Block CAVE_AIR = register("cave_air", props(0).noCollission().replaceable());
    public static final Block STONE = register("stone", props(1.5F));
    public static final Block DIRT = register("dirt", props(0.5F));
    public static final Block GRASS_BLOCK = register("grass_block", props(0.6F));
    public static final Block BEDROCK = register("bedrock", props(-1.0F).explosionResistance(3600000.0F));
    public static final Block WATER = register("water", props(100.0F).noCollission().replaceable().liquid());
    public static final Block LAVA = register("lava", props(100.0F).noCollission().replaceable().liquid());
    public static final Block FIRE = register("fire", props(0).noCollission().replaceable());
    public static final Block OBSIDIAN = register("obsidian", props(50.0F).explosionResistance(1200.0F));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", props(30.0F).explosionResistance(1200.0F));
    public static final Block BARRIER = register("barrier", props(-1.0F).explosionResistance(3600000.0F));
    public static final Block BEACON = register("beacon", props(3.0F));
    public static final Block BARREL = register("barrel", props(2.5F));
    public static final Block CHEST = register("chest", props(2.5F));
    public static final Block TRAPPED_CHEST = register("trapped_chest", props(2.5F));
    public static final Block ENDER_CHEST = register("ender_chest", props(22.5F).explosionResistance(600.0F));
    public static final Block COBWEB = register("cobweb", props(4.0F).noCollission());
    public static final Block TNT = register("tnt", props(0));
    public static final Block DRAGON_EGG = register("dragon_egg", props(3.0F));
    public static final Block END_STONE = register("end_stone", props(3.0F));
    public static final Block LODESTONE = register("lodestone", props(3.5F));
    public static final Block PURPUR_BLOCK = register("purpur_block", props(1.5F));
    public static final Block SMOOTH_STONE = register("smooth_stone", props(2.0F));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", props(2.0F));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", props(3.5F));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", props(1.5F));
    public static final Block POWDER_SNOW = register("powder_snow", props(0.25F).noCollission());
    public static final Block BLACK_CONCRETE = register("black_concrete", props(1.8F));
    public static final Block WHITE_CONCRETE = register("white_concrete", props(1.8F));
    public static final Block CYAN_STAINED_GLASS = register("cyan_stained_glass", props(0.3F));
    public static final Block MAGENTA_STAINED_GLASS = register("magenta_stained_glass", props(0.3F));
    public static final Block SCULK_SENSOR = register("sculk_sensor", props(1.5F));
    public static final Block SCULK_SHRIEKER = register("sculk_shrieker", props(3.0F));
    public static final Block TRIPWIRE = register("tripwire", props(0).noCollission().replaceable(), true);

    private Blocks() {
    }

    /**
     * Both hardness and explosion resistance are set to the one number, so a block such as stone
     * resists explosions with 1.5 here, unlike Minecraft, which gives stone 6.0.
     */
    private static BlockBehaviour.Properties props(float strength) {
        return BlockBehaviour.Properties.of().strength(strength);
    }

    private static Block register(String id, BlockBehaviour.Properties properties) {
        return register(id, properties, false);
    }

    private static Block register(String id, BlockBehaviour.Properties properties, boolean powered) {
        Block block = new Block(properties) {
            {
                // Only TRIPWIRE gets a state property here, and only POWERED. In Minecraft,
                // tripwire also has attached, disarmed and four direction properties, and blocks
                // such as chests carry facing and type.
                if (powered) withProperties(Map.of(BlockStateProperties.POWERED, false));
            }
        };
        BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), block);
        return block;
    }
}
