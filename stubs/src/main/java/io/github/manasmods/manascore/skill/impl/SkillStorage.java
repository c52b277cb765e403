// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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

    /** Adds the skill unless it is already learned or an UNLOCK_SKILL listener refuses it, then runs its learn callback. */
    public boolean learnSkill(ManasSkillInstance instance) {
        return unlock(instance, Component.literal("You learned " + instance.getDisplayName().getString() + "."));
    }

    private boolean unlock(ManasSkillInstance instance, MutableComponent text) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        Changeable<MutableComponent> message = Changeable.of(text);
        if (!SkillEvents.change(SkillEvents.UNLOCK_SKILL, instance, owner, message)) return false;
        skills.put(id, instance);
        instance.getSkill().onLearnSkill(instance, owner);
        return true;
    }

    public void updateSkill(ManasSkillInstance instance) {
        skills.put(instance.getSkillId(), instance);
    }

    /**
     * The sync flag is ignored in this stub; in ManasCore it decides whether the updated skill is
     * also sent to clients.
     */
    public void updateSkill(ManasSkillInstance instance, boolean sync) {
        updateSkill(instance);
    }

    /** Learns the skill and tells the owner with the given message. */
    public boolean learnSkill(ManasSkillInstance instance, MutableComponent message) {
        boolean learned = unlock(instance, message);
        if (learned && message != null && owner instanceof net.minecraft.world.entity.player.Player player) player.displayClientMessage(message, false);
        return learned;
    }

    /** Forgets the skill and tells the owner why. */
    public boolean forgetSkill(ResourceLocation id, MutableComponent reason) {
        boolean forgot = forgetSkill(id);
        if (forgot && reason != null && owner instanceof net.minecraft.world.entity.player.Player player) player.displayClientMessage(reason, false);
        return forgot;
    }

    /** Skills here are ticked from the learned list each tick, with no cache of ticking skills to clear. */
    public static void removeTickingSkill(LivingEntity entity) {
    }

    /** Removes the skill unless a REMOVE_SKILL listener refuses, then runs its forget callback. */
    public boolean forgetSkill(ResourceLocation id) {
        ManasSkillInstance removing = id == null ? null : skills.get(id);
        if (removing == null) return false;
        Changeable<MutableComponent> message = Changeable.of(Component.literal("You forgot " + removing.getDisplayName().getString() + "."));
        if (!SkillEvents.change(SkillEvents.REMOVE_SKILL, removing, owner, message)) return false;
        ManasSkillInstance removed = skills.remove(id);
        removed.getSkill().onForgetSkill(removed, owner);
        return true;
    }

    public boolean forgetSkill(ManasSkill skill) { return skill != null && forgetSkill(skill.getRegistryName()); }
    public boolean forgetSkill(ManasSkillInstance instance) { return instance != null && forgetSkill(instance.getSkillId()); }

    /**
     * Does nothing in this stub; in ManasCore it marks the storage so its skills get synced to
     * clients.
     */
    public void markDirty() {}
}
