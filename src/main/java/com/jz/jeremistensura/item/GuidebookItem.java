package com.jz.jeremistensura.item;

import com.jz.jeremistensura.client.GuidebookScreen;
import com.jz.jeremistensura.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The guidebook: using it opens the guidebook screen on the client. */
public class GuidebookItem extends Item {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String GIVEN = "JeremisGuidebookGiven";

    public GuidebookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide) GuidebookScreen.open();
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    /** Gives the guidebook on a player's first join only; the flag is kept under PlayerPersisted so that it survives death. */
    public static void giveOnFirstJoin(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        if (persisted.getBoolean(GIVEN)) return;
        persisted.putBoolean(GIVEN, true);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
        ItemStack guidebook = new ItemStack(ModItems.GUIDEBOOK.get());
        if (!player.getInventory().add(guidebook)) player.drop(guidebook, false);
    }
}
