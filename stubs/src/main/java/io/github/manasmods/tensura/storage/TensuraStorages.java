// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraStorages {
    private TensuraStorages() {
    }

    /** The entity's existence, made on first use; kept with the entity and through a player's death. */
    public static IExistence getExistenceFrom(LivingEntity entity) {
        return entity.attachment("tensura:existence", Existence::new);
    }

    private static final class Existence implements IExistence {
        private double baseMaxMagicule = 1000.0D;
        private double baseMaxAura = 1000.0D;
        private double ep = 2000.0D;
        private double magicule = 1000.0D;
        private double aura = 1000.0D;
        private double spiritualHealth = 100.0D;

        @Override public double getEP() { return ep; }
        @Override public void setEP(double value) { ep = Math.max(0.0D, value); }
        @Override public double getMagicule() { return magicule; }
        @Override public void setMagicule(double value) { magicule = Math.max(0.0D, value); }
        @Override public double getAura() { return aura; }
        @Override public void setAura(double value) { aura = Math.max(0.0D, value); }
        @Override public double getSpiritualHealth() { return spiritualHealth; }
        @Override public void setSpiritualHealth(double value) { spiritualHealth = Math.max(0.0D, value); }
        @Override public double getBaseMaxMagicule() { return baseMaxMagicule; }
        @Override public void setBaseMaxMagicule(double value) { baseMaxMagicule = Math.max(0.0D, value); }
        @Override public double getBaseMaxAura() { return baseMaxAura; }
        @Override public void setBaseMaxAura(double value) { baseMaxAura = Math.max(0.0D, value); }
        @Override public void markDirty() {}
    }
}
