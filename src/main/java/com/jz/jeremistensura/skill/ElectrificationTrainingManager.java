package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Kyrgios Energy Training (guidebook I.3.12d).
 */
public final class ElectrificationTrainingManager {
    public static final String STUDENT_TAG = "JeremisKyrgiosStudent";
    /** The trial succeeds when Kyrgios's SHP falls to this. */
    public static final double KYRGIOS_SHP_GOAL = 5_000.0D;

    private ElectrificationTrainingManager() {}

    /** True when the trial took the SHP damage, so Electrification deals none of its own. */
    public static boolean interceptTrainingSpiritualDamage(LivingEntity user, LivingEntity target, double amount) {
        double floor;
        if (isKyrgiosOf(user, target)) floor = 1.0D; // Kyrgios never kills the student
        else if (isKyrgiosOf(target, user)) floor = KYRGIOS_SHP_GOAL;
        else return false;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setSpiritualHealth(Math.max(Math.min(floor, existence.getSpiritualHealth()), existence.getSpiritualHealth() - Math.max(0.0D, amount)));
        existence.markDirty();
        return true;
    }

    private static boolean isKyrgiosOf(LivingEntity kyrgios, LivingEntity student) {
        if (!(kyrgios instanceof NpcIncarnationEntity npc) || !"kyrgios".equals(npc.customPresetId())) return false;
        CompoundTag data = npc.getPersistentData();
        return data.hasUUID(STUDENT_TAG) && data.getUUID(STUDENT_TAG).equals(student.getUUID());
    }
}
