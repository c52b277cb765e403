package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Witch's Scent: put on hostile monsters near the Return by Death owner. Neutral marker.
 */
public final class WitchScentEffect extends MobEffect {
    public WitchScentEffect() {
        super(MobEffectCategory.NEUTRAL, 0x5D2E8C);
    }
}
