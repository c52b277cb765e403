package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.nebula.NebulaProtectionManager;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Evil Kitchen: the starter Unique of invisible slashes, Cleave, Dismantle, Dice and Furnace (guidebook I.3.2).
 */
public class EvilKitchenSkill extends Skill {
    private static final int MAX_LINE_BLOCKS = 64;

    public EvilKitchenSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/evil_kitchen.png");
    }

    /**
     * Breaks blocks along the user's look line, with capped destruction: only blocks no harder than the power, at most
     * {@value #MAX_LINE_BLOCKS} of them, and none that the user may not change there.
     */
    public static void destroyBlocksLine(LivingEntity user, double length, float power) {
        Level level = user.level();
        Vec3 start = user.getEyePosition();
        Vec3 look = user.getLookAngle().normalize();
        int broken = 0;
        for (double distance = 1.0D; distance <= length && broken < MAX_LINE_BLOCKS; distance += 0.5D) {
            BlockPos pos = BlockPos.containing(start.add(look.scale(distance)));
            BlockState state = level.getBlockState(pos);
            float hardness = state.getDestroySpeed(level, pos);
            if (state.isAir() || hardness < 0.0F || hardness > power
                    || !NebulaProtectionManager.canAbilityModify(level, pos, user.getUUID())) continue;
            level.destroyBlock(pos, false);
            broken++;
        }
    }
}
