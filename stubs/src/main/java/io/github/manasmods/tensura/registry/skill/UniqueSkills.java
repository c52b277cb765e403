// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class UniqueSkills {
    public static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "tensura");
    public static final DeferredHolder<ManasSkill, Skill> OBSERVER = SKILLS.register("observer", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> GREAT_SAGE = SKILLS.register("great_sage", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> PREDATOR = SKILLS.register("predator", () -> new Skill(Skill.SkillType.UNIQUE));

    private UniqueSkills() {
    }
}
