// Stand-in for Minecraft (net.minecraft.world.entity.player), written for this project.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: inventory, abilities, item cooldowns and the menu it has open. A dead player stays dead until it respawns. */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private int containerCounter;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    /** The name with the prefix of the player's scoreboard team, as chat and the player list show it. */
    @Override public Component getDisplayName() { return getTeam() == null ? getName() : Component.empty().append(getTeam().getPlayerPrefix()).append(getName()); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /**
     * Creative is read from the instabuild ability in this stub; in Minecraft, Player leaves
     * isCreative abstract and the server player answers from its game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }
    public void onUpdateAbilities() {}

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.selected, stack);
        else super.setItemSlot(slot, stack);
    }

    /** Throws the stack on the ground in front of the player. */
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        // includeThrower is ignored and the item gets no throw velocity or pickup delay here;
        // Minecraft marks the thrower when asked and tosses the item forward.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack.copy());
        level().addFreshEntity(item);
        stack.setCount(0);
        return item;
    }

    public OptionalInt openMenu(MenuProvider provider) {
        containerCounter = containerCounter % 100 + 1;
        containerMenu = provider.createMenu(containerCounter, inventory, this);
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        // This stub leaves no menu open; Minecraft falls back to the player's inventory menu, so
        // containerMenu is never null there.
        containerMenu = null;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** A dead player is not removed: it waits to respawn. */
    @Override
    protected void onDeath(DamageSource source) {
        closeContainer();
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }

    public abstract void displayClientMessage(Component message, boolean actionBar);
}
