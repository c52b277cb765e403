// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.entity.LivingEntity;

/** Maxima of an entity's energies. Max EP is the sum of max magicules and max aura. */
public final class EnergyHelper {
    private EnergyHelper() {
    }

    private static IExistence of(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity);
    }

    public static double getBaseMaxMagicule(LivingEntity entity) { return of(entity).getBaseMaxMagicule(); }
    public static double getBaseMaxAura(LivingEntity entity) { return of(entity).getBaseMaxAura(); }
    public static double getBaseMaxEP(LivingEntity entity) { return getBaseMaxMagicule(entity) + getBaseMaxAura(entity); }
    public static double getMaxMagicule(LivingEntity entity) { return getBaseMaxMagicule(entity); }
    public static double getMaxAura(LivingEntity entity) { return getBaseMaxAura(entity); }
    public static double getMaxEP(LivingEntity entity) { return getMaxMagicule(entity) + getMaxAura(entity); }

    public static void setMaxMagicule(LivingEntity entity, double value) { of(entity).setBaseMaxMagicule(value); }
    public static void setMaxAura(LivingEntity entity, double value) { of(entity).setBaseMaxAura(value); }

    /** Raises both maxima by half the amount each, and the current EP by the amount. */
    public static void increaseMaxEP(LivingEntity entity, double amount) {
        IExistence existence = of(entity);
        existence.setBaseMaxMagicule(existence.getBaseMaxMagicule() + amount / 2.0D);
        existence.setBaseMaxAura(existence.getBaseMaxAura() + amount / 2.0D);
        existence.setEP(existence.getEP() + amount);
    }

    /** Scales both maxima so that they add up to the value. */
    public static void setBaseMaxEP(LivingEntity entity, double value) {
        IExistence existence = of(entity);
        double total = getBaseMaxEP(entity);
        double share = total <= 0.0D ? 0.5D : existence.getBaseMaxMagicule() / total;
        existence.setBaseMaxMagicule(value * share);
        existence.setBaseMaxAura(value * (1.0D - share));
    }
}
