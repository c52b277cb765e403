package com.jz.jeremistensura.scenario;

import static com.jz.jeremistensura.TestServer.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.nebula.CoinManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ScenarioShopTest {
    @Test
    void aListingIsBoughtWithCoinsAndTheSellerClaimsThem() {
        TestServer.run("join ShSel", "join ShBuy");
        CompoundTag stack = new CompoundTag();
        stack.putString("ItemId", "minecraft:diamond");
        stack.putInt("Count", 3);
        UUID id = PlayerShopSavedData.get(TestServer.server()).addListing(player("ShSel").getUUID(), "ShSel", stack,
                PlayerShopSavedData.PriceType.COINS, 40D, "", 1L, 27);
        TensuraListMenu.open(player("ShBuy"), TensuraListMenu.Kind.SHOP, "SHOP", "", List.of(
                new TensuraListMenu.Entry("Diamond", "40 Coins", "buy|" + id.toString().substring(0, 8))));
        String out = TestServer.run("click ShBuy 0", "/jeremistensura admin coins give ShBuy 50", "click ShBuy 0", "click ShBuy 0");
        assertTrue(out.contains("[ShBuy] You can't pay 40 Coins."), out);
        assertTrue(out.contains("[ShBuy] Bought 3 Diamond from ShSel for 40 Coins."), out);
        assertTrue(out.contains("[ShBuy] That listing is gone."), out);
        assertEquals(10L, CoinManager.balance(player("ShBuy")));
        assertEquals(3, player("ShBuy").getInventory().countItem(Items.DIAMOND));

        TensuraListMenu.open(player("ShSel"), TensuraListMenu.Kind.SHOP, "SHOP", "", List.of(new TensuraListMenu.Entry("Claim", "", "claim")));
        out = TestServer.run("click ShSel 0", "leave ShSel", "leave ShBuy");
        assertTrue(out.contains("[ShSel] Claimed 40 Coins, 0 EP and 0 item stack(s)."), out);
    }
}
