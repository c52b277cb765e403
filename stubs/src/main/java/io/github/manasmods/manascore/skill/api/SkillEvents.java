// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

/** Skill events; a listener that interrupts with false stops the action. */
public final class SkillEvents {
    public static final Event<ActivateSkill> ACTIVATE_SKILL = new Event<>();
    public static final Event<ToggleSkill> TOGGLE_SKILL = new Event<>();
    public static final Event<ChangeSkill> UNLOCK_SKILL = new Event<>();
    public static final Event<ChangeSkill> REMOVE_SKILL = new Event<>();
    public static final Event<SkillTickEvent> SKILL_PRE_TICK = new Event<>();

    private SkillEvents() {
    }

    @FunctionalInterface
    public interface ActivateSkill {
        EventResult activateSkill(Changeable<ManasSkillInstance> skill, LivingEntity owner, int keyNumber, int mode);
    }

    @FunctionalInterface
    public interface ToggleSkill {
        EventResult toggleSkill(Changeable<ManasSkillInstance> skill, LivingEntity owner);
    }

    @FunctionalInterface
    public interface ChangeSkill {
        EventResult changeSkill(ManasSkillInstance skill, LivingEntity owner, Changeable<MutableComponent> message);
    }

    @FunctionalInterface
    public interface SkillTickEvent {
        EventResult tick(ManasSkillInstance instance, LivingEntity owner);
    }

    /** True when no listener stopped the activation. */
    public static boolean activate(Changeable<ManasSkillInstance> skill, LivingEntity owner, int keyNumber, int mode) {
        for (ActivateSkill listener : ACTIVATE_SKILL.listeners()) {
            EventResult result = listener.activateSkill(skill, owner, keyNumber, mode);
            if (result.interruptsFurtherEvaluation()) return !result.isFalse();
        }
        return skill.isPresent();
    }

    public static boolean toggle(Changeable<ManasSkillInstance> skill, LivingEntity owner) {
        for (ToggleSkill listener : TOGGLE_SKILL.listeners()) {
            EventResult result = listener.toggleSkill(skill, owner);
            if (result.interruptsFurtherEvaluation()) return !result.isFalse();
        }
        return skill.isPresent();
    }

    public static boolean tick(ManasSkillInstance skill, LivingEntity owner) {
        for (SkillTickEvent listener : SKILL_PRE_TICK.listeners()) {
            EventResult result = listener.tick(skill, owner);
            if (result.interruptsFurtherEvaluation()) return !result.isFalse();
        }
        return true;
    }

    public static boolean change(Event<ChangeSkill> event, ManasSkillInstance skill, LivingEntity owner, Changeable<MutableComponent> message) {
        for (ChangeSkill listener : event.listeners()) {
            EventResult result = listener.changeSkill(skill, owner, message);
            if (result.interruptsFurtherEvaluation()) return !result.isFalse();
        }
        return true;
    }
}
