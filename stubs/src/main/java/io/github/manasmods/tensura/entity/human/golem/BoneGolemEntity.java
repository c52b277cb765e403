// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.entity.human.golem;

import io.github.manasmods.tensura.entity.variant.BoneGolemVariant;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BoneGolemEntity extends PathfinderMob {
    private BoneGolemVariant variant = BoneGolemVariant.DEFAULT;

    public BoneGolemEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public BoneGolemVariant getVariant() { return variant; }
    public void setVariant(BoneGolemVariant value) { variant = value; }

    /** Takes the player's maximum health and attack as its own. */
    public void copyStatAndRace(Player player) {
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(player.getMaxHealth());
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(player.getAttributeValue(Attributes.ATTACK_DAMAGE));
        setHealth(getMaxHealth());
    }
}
