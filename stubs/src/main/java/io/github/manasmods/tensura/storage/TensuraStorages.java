// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraStorages {
    private TensuraStorages() {
    }

    /** The entity's existence, made on first use; kept with the entity and through a player's death. */
    public static IExistence getExistenceFrom(LivingEntity entity) {
        return entity.attachment("tensura:existence", Existence::new);
    }

    /** The world-unique skill owners; one table per server, kept on the overworld. */
    public static ITrulyUnique getUniqueStorageFrom(Level level) {
        return level.getServer().overworld().attachment("tensura:unique", UniqueOwners::new);
    }

    private static final class UniqueOwners implements ITrulyUnique {
        private final Map<ResourceLocation, UUID> owners = new HashMap<>();

        @Override public UUID getOwner(ResourceLocation skill) { return owners.get(skill); }
        @Override public void addSkill(ResourceLocation skill, UUID owner) { owners.put(skill, owner); }
        @Override public void removeSkill(ResourceLocation skill) { owners.remove(skill); }
    }

    private static final class Existence implements IExistence {
        private double baseMaxMagicule = 1000.0D;
        private double baseMaxAura = 1000.0D;
        private double ep = 2000.0D;
        private double magicule = 1000.0D;
        private double aura = 1000.0D;
        private double spiritualHealth = 100.0D;
        private boolean trueHero;
        private boolean trueDemonLord;
        private boolean heroEgg;
        private boolean demonLordSeed;
        private Alignment alignment = Alignment.NEUTRAL;
        private UUID summoner;
        private int summonedSeconds;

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
        @Override public boolean isTrueHero() { return trueHero; }
        @Override public void setTrueHero(boolean value) { trueHero = value; }
        @Override public boolean isTrueDemonLord() { return trueDemonLord; }
        @Override public void setTrueDemonLord(boolean value) { trueDemonLord = value; }
        @Override public boolean isHeroEgg() { return heroEgg; }
        @Override public void setHeroEgg(boolean value) { heroEgg = value; }
        @Override public boolean isDemonLordSeed() { return demonLordSeed; }
        @Override public void setDemonLordSeed(boolean value) { demonLordSeed = value; }
        @Override public Alignment getAlignment() { return alignment; }
        @Override public void setAlignment(Alignment value) { alignment = value; }
        @Override public UUID getSummoner() { return summoner; }
        @Override public void setSummoner(UUID value) { summoner = value; }
        @Override public int getSummonedSecond() { return summonedSeconds; }
        @Override public void setSummonedSecond(int value) { summonedSeconds = value; }
        @Override public void markDirty() {}
    }
}
