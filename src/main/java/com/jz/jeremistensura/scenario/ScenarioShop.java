/*
 * Runs a player-to-player shop whose state lives in PlayerShopSavedData. A seller's held stack
 * goes into escrow as a priced listing. A buyer picks a listing in a list menu, confirms it, and
 * pays in Coins, in EP, or in items taken from their own Shop Deposit. Each menu entry carries an
 * action string that comes back through handleGuiAction, which sends it to confirm, buy, deposit,
 * claim or a fresh open. Items are kept as CompoundTag records: stored builds them and stack turns
 * them back into ItemStacks. Bought goods and the seller's earnings never go straight into an
 * inventory; they wait in the owner's Shop Deposit until claim empties it.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.nebula.CoinManager;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** The Coin-priced Scenario Shop and the Player Shop. */
public final class ScenarioShop {
    /**
     * Passed to addListing as the listing cap; the failure message in sellHeld presents it as a
     * per-seller limit.
     */
    private static final int MAX_LISTINGS = 27;

    private ScenarioShop() {}

    /** The Player Shop: every listing, then the player's Shop Deposit. */
    public static void open(ServerPlayer player) {
        // The saved data is looked up from the server on each call, so the menu always shows the
        // current listings and deposits.
        PlayerShopSavedData shop = PlayerShopSavedData.get(player.getServer());
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (PlayerShopSavedData.Listing listing : shop.listings()) {
            // Each listing's action is confirm plus its full UUID, so a click opens the confirm
            // screen rather than buying at once; the stored ItemId is passed the same way the
            // fixed entries pass an item id string.
            entries.add(new TensuraListMenu.Entry(goods(stack(player, listing.stack())), price(listing) + " from " + listing.sellerName(),
                    "confirm|" + listing.id(), listing.stack().getString("ItemId")));
        }
        UUID owner = player.getUUID();
        entries.add(new TensuraListMenu.Entry("DEPOSIT HELD STACK", "Put the stack in your main hand into your Shop Deposit", "deposit", "minecraft:chest"));
        // EP is cast to long here and only its whole part is shown, for example 12.7 EP reads as
        // 12.
        entries.add(new TensuraListMenu.Entry("TAKE OUT", shop.coinDeposit(owner) + " Coins, " + (long) shop.epDeposit(owner) + " EP and "
                + shop.itemDeposits(owner).size() + " item stack(s) in your Shop Deposit", "claim", "minecraft:ender_chest"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SHOP, "SHOP", "Player Shop", entries);
    }

    /**
     * Shop menu actions: {@code confirm|<listing id>} (the confirm step), {@code buy|<listing id or prefix>}, {@code open},
     * {@code deposit} (the held stack) and {@code claim} (everything in the player's Shop Deposit).
     */
    public static boolean handleGuiAction(ServerPlayer player, String action) {
        // The limit of 2 splits only at the first bar, so everything after it stays in parts[1]. A
        // verb without a bar, such as a bare confirm, has length 1, skips the first two checks and
        // ends in the final false.
        String[] parts = action.split("\\|", 2);
        PlayerShopSavedData shop = PlayerShopSavedData.get(player.getServer());
        if (parts[0].equals("confirm") && parts.length == 2) return confirm(player, shop, parts[1]);
        if (parts[0].equals("buy") && parts.length == 2) return buy(player, shop, parts[1]);
        if (parts[0].equals("deposit")) return depositHeld(player, shop);
        if (parts[0].equals("claim")) return claim(player, shop);
        // Any verb not handled above returns false, which tells the caller the action was not a
        // shop action.
        if (!parts[0].equals("open")) return false;
        open(player);
        return true;
    }

    /** {@code /jeremistensura playershop sell}: the held stack goes into escrow as a listing at that price. */
    public static int sellHeld(ServerPlayer seller, PlayerShopSavedData.PriceType type, double amount, String itemId) {
        ItemStack held = seller.getMainHandItem();
        if (held.isEmpty()) {
            send(seller, "Hold the item stack you want to list in your main hand.", ChatFormatting.RED);
            return 0;
        }
        PlayerShopSavedData shop = PlayerShopSavedData.get(seller.getServer());
        // The stack is serialised before it is listed. addListing returns null to mean the listing
        // was refused, and the code treats that as a zero or negative price or a full set of
        // listings.
        UUID id = shop.addListing(seller.getUUID(), seller.getGameProfile().getName(), stored(seller, held), type, amount, itemId,
                System.currentTimeMillis(), MAX_LISTINGS);
        if (id == null) {
            send(seller, "The price must be above 0, and a seller has at most " + MAX_LISTINGS + " listings.", ChatFormatting.RED);
            return 0;
        }
        send(seller, "Listed " + goods(held) + " for " + price(shop.listing(id)) + ".", ChatFormatting.GREEN);
        // The hand is emptied only after the listing exists, so a refused listing leaves the stack
        // in the seller's hand. The message above reads held before the hand is cleared.
        seller.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return 1;
    }

    private static boolean confirm(ServerPlayer buyer, PlayerShopSavedData shop, String id) {
        // find matches by prefix; here the id comes from a menu entry and holds the full UUID.
        PlayerShopSavedData.Listing listing = find(shop, id);
        if (listing == null) {
            send(buyer, "That listing is gone.", ChatFormatting.RED);
            return false;
        }
        TensuraListMenu.open(buyer, TensuraListMenu.Kind.SHOP, "CONFIRM PURCHASE", "Player Shop", List.of(
                new TensuraListMenu.Entry("BUY", goods(stack(buyer, listing.stack())) + " from " + listing.sellerName() + " for " + price(listing), "buy|" + listing.id()),
                new TensuraListMenu.Entry("CANCEL", "", "open")));
        return true;
    }

    private static boolean buy(ServerPlayer buyer, PlayerShopSavedData shop, String id) {
        PlayerShopSavedData.Listing listing = find(shop, id);
        // A buyer can't buy their own listing. The same check also catches a listing that vanished
        // between the confirm screen and the click.
        if (listing == null || listing.seller().equals(buyer.getUUID())) {
            send(buyer, listing == null ? "That listing is gone." : "You can't buy your own listing.", ChatFormatting.RED);
            return false;
        }
        // Payment comes first. When it fails, the listing stays untouched and nothing moves.
        if (!pay(buyer, shop, listing)) {
            send(buyer, "You can't pay " + price(listing) + ".", ChatFormatting.RED);
            return false;
        }
        // Once payment succeeds, the listing is removed and its stored stack goes into the buyer's
        // Shop Deposit, not their inventory.
        shop.removeListing(listing.id());
        shop.depositItem(buyer.getUUID(), listing.stack());
        send(buyer, "Bought " + goods(stack(buyer, listing.stack())) + " from " + listing.sellerName() + " for " + price(listing)
                + "; they wait in your Shop Deposit.", ChatFormatting.GREEN);
        return true;
    }

    private static PlayerShopSavedData.Listing find(PlayerShopSavedData shop, String id) {
        // The first listing whose UUID text starts with the lower-cased id wins. A short prefix
        // such as "3f" picks whichever matching listing the stream meets first.
        return shop.listings().stream()
                .filter(entry -> entry.id().toString().startsWith(id.toLowerCase(Locale.ROOT))).findFirst().orElse(null);
    }

    /** Takes the price from the buyer and deposits it for the seller; an item price comes out of the buyer's Shop Deposit. */
    private static boolean pay(ServerPlayer buyer, PlayerShopSavedData shop, PlayerShopSavedData.Listing listing) {
        switch (listing.priceType()) {
            case COINS -> {
                // The Coin price is rounded up to a whole number, for example 12.2 becomes 13, and
                // exactly that amount is taken and credited.
                long coins = (long) Math.ceil(listing.priceAmount());
                if (!CoinManager.take(buyer, coins)) return false;
                shop.depositCoins(listing.seller(), coins);
            }
            case EP -> {
                IExistence existence = TensuraStorages.getExistenceFrom(buyer);
                // EP is compared, taken and credited as the exact double amount, without the
                // rounding that price shows.
                if (existence.getEP() < listing.priceAmount()) return false;
                existence.setEP(existence.getEP() - listing.priceAmount());
                existence.markDirty();
                shop.depositEp(listing.seller(), listing.priceAmount());
            }
            case ITEM -> {
                // The item count is rounded up, for example 2.5 needs 3. The code treats an empty
                // result as failure, and each returned portion is credited to the seller's deposit
                // separately.
                List<CompoundTag> payment = shop.takeItemPayment(buyer.getUUID(), listing.priceItemId(), (int) Math.ceil(listing.priceAmount()));
                if (payment.isEmpty()) return false;
                payment.forEach(portion -> shop.depositItem(listing.seller(), portion));
            }
        }
        return true;
    }

    private static boolean claim(ServerPlayer seller, PlayerShopSavedData shop) {
        // Both balances are taken out of the saved data before they are granted, so the deposit is
        // emptied even when it held zero.
        long coins = shop.takeCoinDeposit(seller.getUUID());
        double ep = shop.takeEpDeposit(seller.getUUID());
        int stacks = 0;
        CoinManager.add(seller, coins);
        if (ep > 0.0D) {
            IExistence existence = TensuraStorages.getExistenceFrom(seller);
            existence.setEP(existence.getEP() + ep);
            existence.markDirty();
        }
        // The loop always takes index 0 until the list is empty, so stacks come out in deposit
        // order. A stack that doesn't fit in the inventory is dropped at the player instead.
        while (!shop.itemDeposits(seller.getUUID()).isEmpty()) {
            ItemStack stack = stack(seller, shop.takeItemDeposit(seller.getUUID(), 0));
            if (!seller.getInventory().add(stack)) seller.drop(stack, false);
            stacks++;
        }
        send(seller, "Claimed " + coins + " Coins, " + (long) ep + " EP and " + stacks + " item stack(s).", ChatFormatting.GOLD);
        return true;
    }

    private static boolean depositHeld(ServerPlayer player, PlayerShopSavedData shop) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            send(player, "Hold the item stack you want to deposit in your main hand.", ChatFormatting.RED);
            return false;
        }
        // Unlike sellHeld, there is no refusal case here, so the hand is always cleared once the
        // stack is stored.
        shop.depositItem(player.getUUID(), stored(player, held));
        send(player, "Put " + goods(held) + " into your Shop Deposit.", ChatFormatting.GREEN);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return true;
    }

    /** A stack as stored: {@code ItemId} and {@code Count}, and the whole stack with its data as {@code Stack}. */
    private static CompoundTag stored(ServerPlayer player, ItemStack stack) {
        CompoundTag stored = new CompoundTag();
        // ItemId and Count are stored next to the full save, so stack can rebuild a plain stack
        // without the full data and the menu can show the id.
        stored.putString("ItemId", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        stored.putInt("Count", stack.getCount());
        stored.put("Stack", stack.save(player.registryAccess()));
        return stored;
    }

    private static String goods(ItemStack stack) {
        return stack.getCount() + " " + stack.getHoverName().getString();
    }

    /** A stored stack: {@code ItemId} and {@code Count}, with the data kept in {@code Stack}. */
    private static ItemStack stack(ServerPlayer player, CompoundTag stored) {
        // An id that doesn't parse or isn't registered yields an empty stack instead of an
        // exception.
        ResourceLocation id = ResourceLocation.tryParse(stored.getString("ItemId"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        // When full data is present, Count overrides the saved count, and both paths enforce a
        // floor of 1. For example, Count 0 gives one item.
        if (stored.contains("Stack", Tag.TAG_COMPOUND)) return ItemStack.parseOptional(player.registryAccess(), stored.getCompound("Stack"))
                .copyWithCount(Math.max(1, stored.getInt("Count")));
        return new ItemStack(BuiltInRegistries.ITEM.get(id), Math.max(1, stored.getInt("Count")));
    }

    private static String price(PlayerShopSavedData.Listing listing) {
        // Rounds up to whole units for display, for example 0.4 EP shows as 1 EP. An item price
        // shows the item id in place of a currency name.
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
