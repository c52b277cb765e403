// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Tensura's skill creation menu: one entry per choice; picking one learns it and calls the creator back. */
public class SkillCreationMenu extends AbstractContainerMenu {
    public record Entry(String label, String detail) {
    }

    private final ManasSkillInstance instance;
    private final IAbilityCreator creator;
    private final List<ResourceLocation> choices;

    public SkillCreationMenu(int id, ManasSkillInstance instance, IAbilityCreator creator, List<ResourceLocation> choices) {
        // This stub passes no menu type, whereas a Tensura menu has a registered one; vanilla's
        // AbstractContainerMenu.getType throws while the type is null.
        super(null, id);
        this.instance = instance;
        this.creator = creator;
        this.choices = List.copyOf(choices);
    }

    public List<Entry> entries() {
        List<Entry> out = new ArrayList<>();
        for (ResourceLocation id : choices) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            out.add(new Entry(skill == null ? id.toString() : skill.getName().getString(), id.toString()));
        }
        return out;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id >= choices.size()) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(choices.get(id));
        if (skill == null) return false;
        ManasSkillInstance created = skill.createDefaultInstance();
        if (!SkillAPI.getSkillsFrom(player).learnSkill(created)) return false;
        creator.onCreateAbility(instance, player, created);
        creator.onGainingCreatingMastery(instance, player);
        player.closeContainer();
        return true;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }

    public record Provider(ManasSkillInstance instance, IAbilityCreator creator, List<ResourceLocation> choices) implements MenuProvider {
        @Override public Component getDisplayName() { return Component.literal("Skill Creation"); }
        @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new SkillCreationMenu(id, instance, creator, choices); }
    }
}
