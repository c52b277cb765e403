// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.menu.SkillCreationMenu;
import net.minecraft.world.entity.LivingEntity;

/** A Tensura skill: its type, its icon and its magicule costs. */
public class Skill extends ManasSkill {
    public enum SkillType { COMMON, EXTRA, INTRINSIC, UNIQUE, ULTIMATE, RESISTANCE }

    private final SkillType type;

    public Skill(SkillType type) {
        this.type = type;
    }

    public SkillType getType() { return type; }

    @Override
    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : id.withPath("textures/skill/" + type.name().toLowerCase() + "/" + id.getPath() + ".png");
    }

    public double getDefaultAcquiringMagiculeCost() { return 0.0D; }

    /** The modes whose use is learned point by point, in order. */
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        List<Integer> modes = new ArrayList<>();
        for (int mode = 0; mode < getModes(instance); mode++) modes.add(mode);
        return modes;
    }

    /** Learning points a mode needs; the points are kept in the instance tag under the mode's id. */
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == 0 ? 0.0D : 100.0D;
    }

    /** Whether the skill sits in one of the entity's ability slots; every learned skill does here. */
    public boolean isInSlot(LivingEntity entity, ManasSkillInstance instance) {
        return instance != null;
    }

    public boolean isInSlot(LivingEntity entity) {
        return io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent();
    }

    protected boolean isAffectedByStatus(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }
    protected boolean isAffectedByAbility(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }

    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity) {
        instance.addMasteryPoint(entity);
    }

    /** Opens Tensura's creation menu over the choices; the pick is learned and handed to this skill's creator callback. */
    public void openSkillCreationMenu(ManasSkillInstance instance, ServerPlayer player, int mode, List<ResourceLocation> choices) {
        if (!(this instanceof IAbilityCreator creator)) return;
        player.openMenu(new SkillCreationMenu.Provider(instance, creator, choices));
    }

    /** Magicules one use of the mode costs; the host deducts them before the press or hold runs. */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }
}
