// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** The skills one entity has learned, by skill id. */
public class SkillStorage {
    public static final String KEY = "manascore:skills";
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();
    private LivingEntity owner;

    public SkillStorage(LivingEntity owner) {
        this.owner = owner;
    }

    public LivingEntity getOwner() { return owner; }
    public void setOwner(LivingEntity value) { owner = value; }

    public Collection<ManasSkillInstance> getLearnedSkills() {
        return new ArrayList<>(skills.values());
    }

    public Optional<ManasSkillInstance> getSkill(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : skills.get(id));
    }

    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        return skill == null ? Optional.empty() : getSkill(skill.getRegistryName());
    }

    public boolean learnSkill(ManasSkill skill) {
        return learnSkill(skill.createDefaultInstance());
    }

    /** Adds the skill unless it is already learned, then runs its learn callback. */
    public boolean learnSkill(ManasSkillInstance instance) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        skills.put(id, instance);
        instance.getSkill().onLearnSkill(instance, owner);
        return true;
    }

    public void updateSkill(ManasSkillInstance instance) {
        skills.put(instance.getSkillId(), instance);
    }

    public boolean forgetSkill(ResourceLocation id) {
        ManasSkillInstance removed = id == null ? null : skills.remove(id);
        if (removed == null) return false;
        removed.getSkill().onForgetSkill(removed, owner);
        return true;
    }

    public boolean forgetSkill(ManasSkill skill) { return skill != null && forgetSkill(skill.getRegistryName()); }
    public boolean forgetSkill(ManasSkillInstance instance) { return instance != null && forgetSkill(instance.getSkillId()); }

    public void markDirty() {}
}
