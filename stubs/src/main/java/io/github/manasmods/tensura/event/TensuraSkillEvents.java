// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraSkillEvents {
    public static final Event<SkillPlunder> SKILL_PLUNDER = new Event<>();
    public static final Event<SkillLearning> SKILL_LEARNING = new Event<>();

    private TensuraSkillEvents() {
    }

    @FunctionalInterface
    public interface SkillPlunder {
        EventResult plunder(Entity victim, Entity plunderer, boolean canSteal, Changeable<ManasSkill> selected);
    }

    @FunctionalInterface
    public interface SkillLearning {
        EventResult learn(ManasSkillInstance instance, LivingEntity entity, int point, double cost, Changeable<Double> progress);
    }
}
