/*
 * A mob effect that adds nothing to MobEffect beyond the category and colour handed to its
 * constructor.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class JudicialStatusEffect extends MobEffect {
    public JudicialStatusEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
