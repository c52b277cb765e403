// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.storage.ep;

/** An entity's existence: EP, magicules, aura, spiritual health and their base maxima. */
public interface IExistence {
    double getEP();
    void setEP(double value);
    double getMagicule();
    void setMagicule(double value);
    double getAura();
    void setAura(double value);
    double getSpiritualHealth();
    void setSpiritualHealth(double value);
    double getBaseMaxMagicule();
    void setBaseMaxMagicule(double value);
    double getBaseMaxAura();
    void setBaseMaxAura(double value);
    void markDirty();
}
