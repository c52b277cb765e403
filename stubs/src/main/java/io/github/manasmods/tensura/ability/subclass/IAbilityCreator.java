// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.player.Player;

/** A skill that lets its user create an ability through Tensura's creation menu; the host calls back with the copy. */
public interface IAbilityCreator {
    void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance created);

    default void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {}
}
