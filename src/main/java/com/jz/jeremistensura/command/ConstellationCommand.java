/*
 * Registers the /jeremistensura command tree and hands each leaf to SponsorEconomy,
 * ProjectionManager or ConstellationRules with the executing player. getPlayerOrException makes
 * every branch fail for sources that are not players. Only deposit does its own work here: it
 * checks the item and the amount carried, asks SponsorEconomy to accept the items, and only after
 * that removes them from the inventory, so a refusal leaves the inventory untouched.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.constellation.SponsorEconomy;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Player-Constellation shop, storage, projection and PvP-rule commands. */
public final class ConstellationCommand {
    /**
     * The class holds only static command code and is never instantiated.
     */
    private ConstellationCommand() {}

    /**
     * This runs when the server registers commands, and the whole tree hangs from one literal root
     * with shop, projection and constellation branches.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // shop on its own views the shop. buy and remove take a listing word, and remove suggests
        // the sender's own listing ids. sell takes a price of at least 0 and an optional currency
        // suggested from the known currencies; each form calls its own addListing overload.
        // deposit and withdraw take an item id and a count of at least 1: deposit suggests every
        // registered item, while withdraw suggests only ids in the sender's storage and passes the
        // id on as a string. projection start and manifest each target a player.
        // same_constellation_pvp shows the rule, or sets it when given a boolean.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("shop")
                        .executes(ctx -> SponsorEconomy.viewSponsorShop(ctx.getSource().getPlayerOrException()))
                        .then(Commands.literal("buy")
                                .then(Commands.argument("listing", StringArgumentType.word())
                                        .executes(ctx -> SponsorEconomy.buy(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "listing")))))
                        .then(Commands.literal("sell")
                                .then(Commands.argument("price", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(ctx -> SponsorEconomy.addListing(ctx.getSource().getPlayerOrException(),
                                                DoubleArgumentType.getDouble(ctx, "price")))
                                        .then(Commands.argument("currency", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(SponsorEconomy.currencies(), builder))
                                                .executes(ctx -> SponsorEconomy.addListing(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "currency"), DoubleArgumentType.getDouble(ctx, "price"))))))
                        .then(Commands.literal("listings")
                                .executes(ctx -> SponsorEconomy.showOwnListings(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("listing", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                SponsorEconomy.listingIds(ctx.getSource().getPlayerOrException()), builder))
                                        .executes(ctx -> SponsorEconomy.removeListing(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "listing")))))
                        .then(Commands.literal("storage")
                                .executes(ctx -> SponsorEconomy.showStorage(ctx.getSource().getPlayerOrException())))
                        .then(Commands.literal("deposit")
                                .then(Commands.argument("item", ResourceLocationArgument.id())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                .executes(ctx -> deposit(ctx.getSource().getPlayerOrException(),
                                                        ResourceLocationArgument.getId(ctx, "item"),
                                                        IntegerArgumentType.getInteger(ctx, "count"))))))
                        .then(Commands.literal("withdraw")
                                .then(Commands.argument("item", ResourceLocationArgument.id())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                SponsorEconomy.storageIds(ctx.getSource().getPlayerOrException()), builder))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                .executes(ctx -> SponsorEconomy.withdraw(ctx.getSource().getPlayerOrException(),
                                                        ResourceLocationArgument.getId(ctx, "item").toString(),
                                                        IntegerArgumentType.getInteger(ctx, "count")))))))
                .then(Commands.literal("projection")
                        .then(Commands.literal("start")
                                .then(Commands.argument("incarnation", EntityArgument.player())
                                        .executes(ctx -> ProjectionManager.start(ctx.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(ctx, "incarnation")))))
                        .then(Commands.literal("manifest")
                                .then(Commands.argument("incarnation", EntityArgument.player())
                                        .executes(ctx -> ProjectionManager.manifest(ctx.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(ctx, "incarnation")))))
                        .then(Commands.literal("return")
                                .executes(ctx -> ProjectionManager.returnSafely(ctx.getSource().getPlayerOrException()))))
                .then(Commands.literal("constellation")
                        .then(Commands.literal("same_constellation_pvp")
                                .executes(ctx -> ConstellationRules.showSameConstellationPvpCommand(ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> ConstellationRules.setSameConstellationPvpCommand(ctx.getSource().getPlayerOrException(),
                                                BoolArgumentType.getBool(ctx, "value")))))));
    }

    /** Moves items from the inventory into Sponsor Storage. */
    private static int deposit(ServerPlayer sponsor, ResourceLocation itemId, int count) {
        // containsKey is checked first because the item registry resolves an unknown id to its
        // default entry rather than null.
        Item item = BuiltInRegistries.ITEM.containsKey(itemId) ? BuiltInRegistries.ITEM.get(itemId) : null;
        // countItem sums the item across stacks, so the count may be spread over several slots; an
        // unknown id and too few items share one message.
        if (item == null || sponsor.getInventory().countItem(item) < count) {
            sponsor.sendSystemMessage(Component.literal("You do not carry " + count + " × " + itemId + ".").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Storage is asked before anything is removed, so a full or disallowed storage costs the
        // player nothing.
        if (!SponsorEconomy.deposit(sponsor, itemId.toString(), count)) {
            sponsor.sendSystemMessage(Component.literal("Sponsor Storage refused " + itemId
                    + ": it is full or the item is not allowed.").withStyle(ChatFormatting.RED));
            return 0;
        }
        Inventory inventory = sponsor.getInventory();
        int remaining = count;
        // Slots are walked in order, taking from each matching stack until the count is met: with
        // count 40 and stacks of 16 and 64, it takes 16 and then 24, leaving 40 in the second
        // stack.
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(item)) {
                int taken = Math.min(remaining, stack.getCount());
                stack.shrink(taken);
                remaining -= taken;
            }
        }
        // Flags the inventory as changed after the direct stack edits.
        inventory.setChanged();
        sponsor.sendSystemMessage(Component.literal("Deposited " + itemId + " × " + count + ".").withStyle(ChatFormatting.GREEN));
        // The command result is 1 on success and 0 on either refusal.
        return 1;
    }
}
