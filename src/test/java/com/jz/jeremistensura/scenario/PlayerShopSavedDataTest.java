/*
 * Exercises the player shop's saved data on a bare server. Listings and each seller's coin, EP and
 * item deposits must survive a save of the overworld data storage and a fresh load. Listings
 * beyond the seller's limit or with a zero price are refused. Item payment either takes the full
 * amount across deposited stacks or takes nothing. The stack helper builds the minimal item tag,
 * read through ItemId and Count.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class PlayerShopSavedDataTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets its own server and
     * storage.
     */
    private final MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));

    private static CompoundTag stack(String id, int count) {
        CompoundTag tag = new CompoundTag();
        tag.putString("ItemId", id);
        tag.putInt("Count", count);
        return tag;
    }

    @Test
    void listingsAndDepositsComeBackAfterSaveAndLoad() {
        UUID seller = UUID.randomUUID();
        PlayerShopSavedData data = PlayerShopSavedData.get(server);
        UUID listing = data.addListing(seller, "Steve", stack("minecraft:diamond", 3), PlayerShopSavedData.PriceType.EP, 500D, "", 10L, 27);
        data.depositCoins(seller, 120L);
        data.depositEp(seller, 42.5D);
        data.depositItem(seller, stack("minecraft:iron_ingot", 5));

        // After the storage is saved, get returns a different instance, so the values below come
        // from the saved form.
        server.overworld().getDataStorage().save();
        PlayerShopSavedData loaded = PlayerShopSavedData.get(server);

        assertNotSame(data, loaded);
        assertEquals(data.listings(), loaded.listings());
        assertEquals(PlayerShopSavedData.PriceType.EP, loaded.listing(listing).priceType());
        assertEquals(120L, loaded.coinDeposit(seller));
        assertEquals(42.5D, loaded.epDeposit(seller));
        assertEquals(5, loaded.depositedItemCount(seller, "minecraft:iron_ingot"));
    }

    @Test
    void sellerLimitAndBadPricesAreRefused() {
        UUID seller = UUID.randomUUID();
        PlayerShopSavedData data = PlayerShopSavedData.get(server);
        assertTrue(data.addListing(seller, "Steve", stack("minecraft:dirt", 1), PlayerShopSavedData.PriceType.COINS, 5D, "", 1L, 1) != null);
        // With the last argument set to 1, the seller's second listing is refused.
        assertNull(data.addListing(seller, "Steve", stack("minecraft:dirt", 1), PlayerShopSavedData.PriceType.COINS, 5D, "", 2L, 1));
        // A price of 0 is refused even though this seller has room for 5.
        assertNull(data.addListing(UUID.randomUUID(), "Alex", stack("minecraft:dirt", 1), PlayerShopSavedData.PriceType.COINS, 0D, "", 3L, 5));
    }

    @Test
    void itemPaymentTakesOnlyWhatIsThereAcrossStacks() {
        UUID owner = UUID.randomUUID();
        PlayerShopSavedData data = PlayerShopSavedData.get(server);
        data.depositItem(owner, stack("minecraft:gold_ingot", 3));
        data.depositItem(owner, stack("minecraft:gold_ingot", 4));

        // Asking for 8 when 7 are held takes nothing and returns an empty list, so both stacks
        // stay.
        assertEquals(List.of(), data.takeItemPayment(owner, "minecraft:gold_ingot", 8));
        assertEquals(7, data.depositedItemCount(owner, "minecraft:gold_ingot"));
        // Taking 5 from stacks of 3 and 4 draws on both and leaves 2.
        List<CompoundTag> taken = data.takeItemPayment(owner, "minecraft:gold_ingot", 5);
        assertEquals(5, taken.stream().mapToInt(tag -> tag.getInt("Count")).sum());
        assertEquals(2, data.depositedItemCount(owner, "minecraft:gold_ingot"));
    }
}
