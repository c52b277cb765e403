// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.config.race;

/** A race's configured base stats. */
public final class RaceConfig {
    private RaceConfig() {
    }

    /**
     * Every getter returns a fixed number here, whereas Tensura reads these stats from each race's
     * config.
     */
    public static class Default {
        public double getMinAura() { return 0D; }
        public double getMaxAura() { return 0D; }
        public double getMinMagicule() { return 0D; }
        public double getMaxMagicule() { return 0D; }
        public double getSize() { return 0D; }
        public double getMaxHealth() { return 20D; }
        public double getMaxSpiritualHealth() { return 100D; }
        public double getAttack() { return 1D; }
        public double getAttackSpeed() { return 4D; }
        public double getKnockbackResistance() { return 0D; }
        public double getMovementSpeed() { return 0.1D; }
        public double getSwimSpeed() { return 0D; }
    }
}
