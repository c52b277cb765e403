// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore.race.api;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** A race kind in the race registry; the host calls its callbacks through the entity's race instance. */
public abstract class ManasRace {
    public enum Difficulty { EASY, INTERMEDIATE, HARD, EXTREME }

    private final Difficulty difficulty;

    protected ManasRace(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public Difficulty getDifficulty() { return difficulty; }
    public ResourceLocation getRegistryName() { return net.minecraft.core.registries.BuiltInRegistries.byKey(RaceAPI.getRaceRegistryKey()).getKey(this); }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        // This stub builds a literal name from the id path, unlike ManasCore, which returns a
        // translatable name.
        return Component.literal(id == null ? "?" : net.minecraft.world.item.Items.displayName(id.getPath()));
    }

    public ResourceLocation getRaceIcon() { return null; }
    public MutableComponent getRaceDescription() { return Component.empty(); }
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity living) { return List.of(); }
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity living) { return List.of(); }
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {}
    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) { return false; }
    public void onTick(ManasRaceInstance instance, LivingEntity entity) {}
    public ManasRaceInstance createDefaultInstance() { return new ManasRaceInstance(this); }
    public List<io.github.manasmods.manascore.skill.api.ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }

    /** Teaches the entity every intrinsic skill of the race. */
    public void learnIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        for (io.github.manasmods.manascore.skill.api.ManasSkill skill : getIntrinsicSkills(instance, entity)) {
            io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).learnSkill(skill);
        }
    }
}
