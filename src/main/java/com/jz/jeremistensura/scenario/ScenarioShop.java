package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.nebula.CoinManager;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The Coin-priced Scenario Shop and the Player Shop. */
public final class ScenarioShop {
    private ScenarioShop() {}

    /** Shop menu actions: {@code buy|<listing id or prefix>} and {@code claim} (the seller's earnings). */
    public static boolean handleGuiAction(ServerPlayer player, String action) {
        String[] parts = action.split("\\|", 2);
        PlayerShopSavedData shop = PlayerShopSavedData.get(player.getServer());
        if (parts[0].equals("buy") && parts.length == 2) return buy(player, shop, parts[1]);
        if (parts[0].equals("claim")) return claim(player, shop);
        return false;
    }

    private static boolean buy(ServerPlayer buyer, PlayerShopSavedData shop, String id) {
        PlayerShopSavedData.Listing listing = shop.listings().stream()
                .filter(entry -> entry.id().toString().startsWith(id.toLowerCase(Locale.ROOT))).findFirst().orElse(null);
        if (listing == null || listing.seller().equals(buyer.getUUID())) {
            send(buyer, listing == null ? "That listing is gone." : "You can't buy your own listing.", ChatFormatting.RED);
            return false;
        }
        if (!pay(buyer, shop, listing)) {
            send(buyer, "You can't pay " + price(listing) + ".", ChatFormatting.RED);
            return false;
        }
        shop.removeListing(listing.id());
        ItemStack bought = stack(listing.stack());
        send(buyer, "Bought " + bought.getCount() + " " + bought.getHoverName().getString() + " from " + listing.sellerName()
                + " for " + price(listing) + ".", ChatFormatting.GREEN);
        if (!buyer.getInventory().add(bought)) buyer.drop(bought, false);
        return true;
    }

    /** Takes the price from the buyer and deposits it for the seller. */
    private static boolean pay(ServerPlayer buyer, PlayerShopSavedData shop, PlayerShopSavedData.Listing listing) {
        switch (listing.priceType()) {
            case COINS -> {
                long coins = (long) Math.ceil(listing.priceAmount());
                if (!CoinManager.take(buyer, coins)) return false;
                shop.depositCoins(listing.seller(), coins);
            }
            case EP -> {
                IExistence existence = TensuraStorages.getExistenceFrom(buyer);
                if (existence.getEP() < listing.priceAmount()) return false;
                existence.setEP(existence.getEP() - listing.priceAmount());
                existence.markDirty();
                shop.depositEp(listing.seller(), listing.priceAmount());
            }
            case ITEM -> {
                ResourceLocation id = ResourceLocation.tryParse(listing.priceItemId());
                int count = (int) Math.ceil(listing.priceAmount());
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return false;
                Item item = BuiltInRegistries.ITEM.get(id);
                if (buyer.getInventory().countItem(item) < count) return false;
                int remaining = count;
                for (int slot = 0; slot < buyer.getInventory().getContainerSize() && remaining > 0; slot++) {
                    ItemStack stack = buyer.getInventory().getItem(slot);
                    if (!stack.is(item)) continue;
                    int taken = Math.min(remaining, stack.getCount());
                    stack.shrink(taken);
                    remaining -= taken;
                }
                CompoundTag payment = new CompoundTag();
                payment.putString("ItemId", id.toString());
                payment.putInt("Count", count);
                shop.depositItem(listing.seller(), payment);
            }
        }
        return true;
    }

    private static boolean claim(ServerPlayer seller, PlayerShopSavedData shop) {
        long coins = shop.takeCoinDeposit(seller.getUUID());
        double ep = shop.takeEpDeposit(seller.getUUID());
        int stacks = 0;
        CoinManager.add(seller, coins);
        if (ep > 0.0D) {
            IExistence existence = TensuraStorages.getExistenceFrom(seller);
            existence.setEP(existence.getEP() + ep);
            existence.markDirty();
        }
        while (!shop.itemDeposits(seller.getUUID()).isEmpty()) {
            ItemStack stack = stack(shop.takeItemDeposit(seller.getUUID(), 0));
            if (!seller.getInventory().add(stack)) seller.drop(stack, false);
            stacks++;
        }
        send(seller, "Claimed " + coins + " Coins, " + (long) ep + " EP and " + stacks + " item stack(s).", ChatFormatting.GOLD);
        return true;
    }

    /** A stored stack: {@code ItemId} and {@code Count}. */
    private static ItemStack stack(CompoundTag stored) {
        ResourceLocation id = ResourceLocation.tryParse(stored.getString("ItemId"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        return new ItemStack(BuiltInRegistries.ITEM.get(id), Math.max(1, stored.getInt("Count")));
    }

    private static String price(PlayerShopSavedData.Listing listing) {
        return (long) Math.ceil(listing.priceAmount()) + " " + switch (listing.priceType()) {
            case COINS -> "Coins";
            case EP -> "EP";
            case ITEM -> listing.priceItemId();
        };
    }

    private static void send(ServerPlayer player, String message, ChatFormatting color) {
        player.sendSystemMessage(Component.literal(message).withStyle(color));
    }
}
