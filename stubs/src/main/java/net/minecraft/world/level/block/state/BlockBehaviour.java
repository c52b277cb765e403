// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** How hard a block is to break (below zero: unbreakable), how it resists explosions, whether it is solid. */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean replaceable;
        boolean liquid;
        int lightLevel;

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties copy = new Properties();
            Properties from = block.properties;
            copy.destroyTime = from.destroyTime;
            copy.explosionResistance = from.explosionResistance;
            copy.hasCollision = from.hasCollision;
            copy.replaceable = from.replaceable;
            copy.liquid = from.liquid;
            copy.lightLevel = from.lightLevel;
            return copy;
        }

        public float destroyTimeValue() { return destroyTime; }
        public float explosionResistanceValue() { return explosionResistance; }
        public boolean hasCollisionValue() { return hasCollision; }
        public boolean replaceableValue() { return replaceable; }
        public boolean liquidValue() { return liquid; }

        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = resistance; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties destroyTime(float value) { destroyTime = value; return this; }
        public Properties explosionResistance(float value) { explosionResistance = value; return this; }
        public Properties noCollission() { hasCollision = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties liquid() { liquid = true; return this; }
        /**
         * The function is called once with a null state and only the number is kept, unlike
         * Minecraft, which keeps the function and applies it to each state.
         */
        public Properties lightLevel(java.util.function.ToIntFunction<BlockState> light) { lightLevel = light.applyAsInt(null); return this; }
        /**
         * This and the setters below it, except instabreak, ignore their argument, unlike
         * Minecraft, where they set map colour, sound, drops, occlusion, push reaction and spawn
         * rules.
         */
        public Properties mapColor(MapColor color) { return this; }
        public Properties sound(SoundType sound) { return this; }
        public Properties requiresCorrectToolForDrops() { return this; }
        public Properties noLootTable() { return this; }
        public Properties noOcclusion() { return this; }
        public Properties instabreak() { return strength(0.0F); }
        public Properties pushReaction(net.minecraft.world.level.material.PushReaction reaction) { return this; }
        public Properties isValidSpawn(Object predicate) { return this; }
    }
}
