/*
 * Declares a beneficial status effect with a fixed colour and no behaviour of its own.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Jackpot. Beneficial marker.
 */
public final class JackpotEffect extends MobEffect {
    public JackpotEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFD700);
    }
}
