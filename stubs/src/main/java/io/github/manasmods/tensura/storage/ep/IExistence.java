// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.tensura.storage.Alignment;
import java.util.UUID;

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
    boolean isTrueHero();
    void setTrueHero(boolean value);
    boolean isTrueDemonLord();
    void setTrueDemonLord(boolean value);
    boolean isHeroEgg();
    void setHeroEgg(boolean value);
    boolean isDemonLordSeed();
    void setDemonLordSeed(boolean value);
    Alignment getAlignment();
    void setAlignment(Alignment value);
    UUID getSummoner();
    void setSummoner(UUID value);
    int getSummonedSecond();
    void setSummonedSecond(int value);
    void markDirty();
}
