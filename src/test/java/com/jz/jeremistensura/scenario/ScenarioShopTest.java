/*
 * Plays the player shop through scripted TestServer.run commands (join, give, hotbar select, chat
 * commands and menu clicks), then checks the printed lines along with inventories, coin balances
 * and the saved deposit data. Each test uses its own player names and makes them leave at the end,
 * because every run shares one server. Payment and delivery both go through the Shop Deposit.
 * Bought goods and earnings wait there until a claim, and an item price can be paid only from
 * deposited items.
 */
package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.nebula.CoinManager;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The Player Shop, through the J terminal's SHOP entry: listings, a confirm step and each player's Shop Deposit. */
class ScenarioShopTest {
    @Test
    void aListingIsBoughtWithCoinsAndBothTakeTheirsOutOfTheDeposit() {
        // Menu clicks are by printed index. Terminal entry 2 opens SHOP, listing 0 opens its
        // confirm menu, and entry 0 there is BUY, which fails here because the buyer has no coins.
        String out = TestServer.run("join ShSel", "join ShBuy", "give ShSel minecraft:diamond 3", "ShSel select 1",
                "ShSel /jeremistensura playershop sell 40 coins", "ShBuy /jeremistensura", "click ShBuy 2", "click ShBuy 0", "click ShBuy 0");
        assertTrue(out.contains("[ShSel] Listed 3 Diamond for 40 Coins."), out);
        assertTrue(out.contains("[menu ShBuy] SHOP\n  0. 3 Diamond - 40 Coins from ShSel\n  1. DEPOSIT HELD STACK"), out);
        assertTrue(out.contains("[menu ShBuy] CONFIRM PURCHASE\n  0. BUY - 3 Diamond from ShSel for 40 Coins\n  1. CANCEL"), out);
        assertTrue(out.contains("[ShBuy] You can't pay 40 Coins."), out);
        // The diamonds already left the seller when they were listed, and the failed purchase does
        // not bring them back.
        assertEquals(0, player("ShSel").getInventory().countItem(Items.DIAMOND));

        // With 50 Coins the confirm menu's BUY succeeds. The next click 0 finds the listing gone,
        // and SHOP entry 1 then claims the deposit.
        out = TestServer.run("/jeremistensura admin coins give ShBuy 50", "click ShBuy 0", "click ShBuy 0", "ShBuy /jeremistensura",
                "click ShBuy 2", "click ShBuy 1");
        assertTrue(out.contains("[ShBuy] Bought 3 Diamond from ShSel for 40 Coins; they wait in your Shop Deposit."), out);
        assertTrue(out.contains("[ShBuy] That listing is gone."), out);
        assertTrue(out.contains("[ShBuy] Claimed 0 Coins, 0 EP and 1 item stack(s)."), out);
        // The 50 granted minus the 40 paid leaves 10, and the diamonds reach the inventory only
        // through the claim.
        assertEquals(10L, CoinManager.balance(player("ShBuy")));
        assertEquals(3, player("ShBuy").getInventory().countItem(Items.DIAMOND));

        out = TestServer.run("ShSel /jeremistensura", "click ShSel 2", "click ShSel 1", "leave ShSel", "leave ShBuy");
        // The seller's 40 Coins were likewise held in the deposit until this claim.
        assertTrue(out.contains("[ShSel] Claimed 40 Coins, 0 EP and 0 item stack(s)."), out);
    }

    @Test
    void anItemPriceIsPaidOnlyFromTheBuyersDeposit() {
        String out = TestServer.run("join ShIts", "join ShItb", "give ShIts minecraft:gold_ingot 1", "ShIts select 1",
                "ShIts /jeremistensura playershop sell 2 item minecraft:emerald", "give ShItb minecraft:emerald 2", "ShItb select 1",
                "ShItb /jeremistensura", "click ShItb 2", "click ShItb 0", "click ShItb 0");
        assertTrue(out.contains("[ShItb] You can't pay 2 minecraft:emerald."), out);
        out = TestServer.run("ShItb /jeremistensura", "click ShItb 2", "click ShItb 1", "click ShItb 0", "click ShItb 0");
        assertTrue(out.contains("[ShItb] Put 2 Emerald into your Shop Deposit."), out);
        assertTrue(out.contains("[ShItb] Bought 1 Gold Ingot from ShIts for 2 minecraft:emerald; they wait in your Shop Deposit."), out);
        assertEquals(0, player("ShItb").getInventory().countItem(Items.EMERALD));
        // The emeralds end up in the seller's deposit, looked up by seller UUID and item id,
        // rather than in the seller's inventory.
        assertEquals(2, PlayerShopSavedData.get(TestServer.server()).depositedItemCount(player("ShIts").getUUID(), "minecraft:emerald"));
        TestServer.run("leave ShIts", "leave ShItb");
    }

    @Test
    void aDepositedStackComesBackWithItsNameAndWear() {
        TestServer.run("join ShKep", "give ShKep minecraft:iron_sword 1", "ShKep select 1");
        ItemStack sword = player("ShKep").getMainHandItem();
        sword.set(DataComponents.CUSTOM_NAME, Component.literal("Oathkeeper"));
        sword.setDamageValue(7);
        String out = TestServer.run("ShKep /jeremistensura", "click ShKep 2", "click ShKep 0", "ShKep /jeremistensura", "click ShKep 2",
                "click ShKep 1");
        assertTrue(out.contains("[ShKep] Put 1 Oathkeeper into your Shop Deposit."), out);
        assertTrue(out.contains("[ShKep] Claimed 0 Coins, 0 EP and 1 item stack(s)."), out);
        ItemStack back = player("ShKep").getMainHandItem();
        assertEquals("Oathkeeper", back.getHoverName().getString());
        assertEquals(7, back.getDamageValue());
        TestServer.run("leave ShKep");
    }
}
