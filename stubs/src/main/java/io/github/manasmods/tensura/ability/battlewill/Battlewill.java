// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.ability.battlewill;

import io.github.manasmods.manascore.skill.api.ManasSkill;

/** A battlewill art: Tensura keeps these in the skill registry as their own kind. */
public class Battlewill extends ManasSkill {
}
