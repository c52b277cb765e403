package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Domain Burnout: suffered after a Domain ends; less MP regeneration. Harmful marker.
 */
public final class DomainBurnoutEffect extends MobEffect {
    public DomainBurnoutEffect() {
        super(MobEffectCategory.HARMFUL, 0x4B1E1E);
    }
}
