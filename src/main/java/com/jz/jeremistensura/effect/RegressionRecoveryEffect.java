package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Worldline Recovery, given at level 255 for one second after a Regression. Beneficial marker.
 */
public final class RegressionRecoveryEffect extends MobEffect {
    public RegressionRecoveryEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x7FD4FF);
    }
}
