// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.manascore.skill.api.ManasSkill;

/** A spell: Tensura keeps magic in the skill registry as its own kind. */
public class Magic extends ManasSkill {
}
