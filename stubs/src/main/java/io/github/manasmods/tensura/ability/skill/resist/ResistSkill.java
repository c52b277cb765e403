// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.ability.skill.resist;

import io.github.manasmods.tensura.ability.skill.Skill;

/** A resistance skill. */
public class ResistSkill extends Skill {
    public ResistSkill() {
        super(SkillType.RESISTANCE);
    }
}
