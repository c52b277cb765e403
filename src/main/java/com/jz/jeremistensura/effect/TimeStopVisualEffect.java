package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Stopped-time grey filter, applied and removed by TemporalStasisManager. Neutral marker.
 */
public final class TimeStopVisualEffect extends MobEffect {
    public TimeStopVisualEffect() {
        super(MobEffectCategory.NEUTRAL, 0x9E9E9E);
    }
}
