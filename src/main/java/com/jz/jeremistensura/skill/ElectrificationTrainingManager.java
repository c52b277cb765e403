package com.jz.jeremistensura.skill;

import net.minecraft.world.entity.LivingEntity;

/**
 * Kyrgios Energy Training (guidebook I.3.12d).
 */
public final class ElectrificationTrainingManager {

    private ElectrificationTrainingManager() {}

    /** True when the trial took the SHP damage, so Electrification deals none of its own. */
    public static boolean interceptTrainingSpiritualDamage(LivingEntity user, LivingEntity target, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }
}
