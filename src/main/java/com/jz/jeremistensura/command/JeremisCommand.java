/*
 * Builds the /jeremistensura command tree and holds the small handlers its branches call. With no
 * arguments the command opens the player hub. The scenario, playershop and dawn branches pass a
 * player's own choices to the regional scenario manager, the shop and Dawn of Creation. The admin
 * branch, limited to gamemasters, reloads configs, starts the Paid Service, grants Coins, resets
 * One for All records and starts regional scenarios or electrification training. Handlers here
 * return 1 on success and 0 after sending a failure notice, so the command result tells whether
 * anything happened.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.JeremisTensura;
import com.jz.jeremistensura.gui.HubMenus;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.scenario.PlayerShopSavedData;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.OneForAllSavedData;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The bare /jeremistensura terminal, listing in the Player Shop, the level-2 admin node and the general admin tools. */
public final class JeremisCommand {
    private JeremisCommand() {}

    /**
     * StoryCommand also registers a jeremistensura literal, and Brigadier merges both trees under
     * one root node. Both files can therefore add children, such as admin, without replacing each
     * other.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Every getPlayerOrException branch fails with a command error when no player runs it, for
        // example from the console. Regional decline without an id falls back to the nearest
        // offer, while accept always needs an id. Sell prices can't go below 0.0. The item
        // currency passes the item id as text, and coins and ep pass an empty string. Coin grants
        // need an amount of at least 1. The admin literal's requires hides the whole subtree from
        // sources below gamemaster permission (level 2). That includes starting electrification
        // training on another player.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .executes(ctx -> openTerminal(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("scenario")
                        .then(Commands.literal("regional")
                                .then(Commands.literal("accept")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(ctx -> ScenarioTensuraMenus.answerRegional(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "id"), true))))
                                .then(Commands.literal("decline")
                                        .executes(ctx -> declineNearestRegional(ctx.getSource().getPlayerOrException()))
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(ctx -> ScenarioTensuraMenus.answerRegional(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "id"), false))))
                                .then(Commands.literal("status")
                                        .executes(ctx -> regionalCard(ctx.getSource().getPlayerOrException(), RegionalScenarioManager::status)))
                                .then(Commands.literal("card")
                                        .executes(ctx -> regionalCard(ctx.getSource().getPlayerOrException(), RegionalScenarioManager::openScenarioCard)))))
                .then(Commands.literal("playershop")
                        .then(Commands.literal("sell")
                                .then(Commands.argument("price", DoubleArgumentType.doubleArg(0.0D))
                                        .then(Commands.literal("coins")
                                                .executes(ctx -> ScenarioShop.sellHeld(ctx.getSource().getPlayerOrException(),
                                                        PlayerShopSavedData.PriceType.COINS, DoubleArgumentType.getDouble(ctx, "price"), "")))
                                        .then(Commands.literal("ep")
                                                .executes(ctx -> ScenarioShop.sellHeld(ctx.getSource().getPlayerOrException(),
                                                        PlayerShopSavedData.PriceType.EP, DoubleArgumentType.getDouble(ctx, "price"), "")))
                                        .then(Commands.literal("item")
                                                .then(Commands.argument("item", ResourceLocationArgument.id())
                                                        .executes(ctx -> ScenarioShop.sellHeld(ctx.getSource().getPlayerOrException(),
                                                                PlayerShopSavedData.PriceType.ITEM, DoubleArgumentType.getDouble(ctx, "price"),
                                                                ResourceLocationArgument.getId(ctx, "item").toString())))))))
                .then(Commands.literal("dawn")
                        .then(Commands.literal("descend")
                                .then(Commands.argument("confirmation", StringArgumentType.word())
                                        .executes(ctx -> DawnOfCreationManager.confirmDescend(ctx.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(ctx, "confirmation"))))))
                .then(Commands.literal("admin").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("config")
                                .then(Commands.literal("reload")
                                        .executes(ctx -> reloadConfigs(ctx.getSource()))))
                        .then(Commands.literal("paidservice")
                                .then(Commands.literal("start")
                                        .executes(ctx -> startPaidService(ctx.getSource()))))
                        .then(Commands.literal("coins")
                                .then(Commands.literal("give")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("amount", LongArgumentType.longArg(1))
                                                        .executes(ctx -> giveCoins(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                                LongArgumentType.getLong(ctx, "amount")))))))
                        .then(Commands.literal("returnbydeath")
                                .then(Commands.literal("release")
                                        .executes(ctx -> ReturnByDeathManager.adminRelease(ctx.getSource()))))
                        .then(Commands.literal("oneforall")
                                .then(Commands.literal("reset_status")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> resetOneForAllStatus(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                                .then(Commands.literal("reset_legacy")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(ctx -> resetOneForAllLegacy(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))))
                        .then(Commands.literal("scenario")
                                .then(Commands.literal("regional")
                                        .then(Commands.literal("start")
                                                .then(Commands.argument("grade", StringArgumentType.word()).suggests(DokkaebiCommand.GRADES)
                                                        .executes(ctx -> RegionalScenarioManager.adminStart(ctx.getSource().getPlayerOrException(),
                                                                StringArgumentType.getString(ctx, "grade"), ""))
                                                        .then(Commands.argument("selection", StringArgumentType.string())
                                                                .executes(ctx -> RegionalScenarioManager.adminStart(ctx.getSource().getPlayerOrException(),
                                                                        StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "selection")))))))
                                .then(Commands.literal("training")
                                        .then(Commands.literal("electrification")
                                                .then(Commands.literal("start")
                                                        .executes(ctx -> ElectrificationTrainingManager.start(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                                                        .then(Commands.argument("player", EntityArgument.player())
                                                                .executes(ctx -> ElectrificationTrainingManager.start(ctx.getSource(),
                                                                        EntityArgument.getPlayer(ctx, "player"))))))))));
    }

    /**
     * The hub call returns nothing to check, so opening the terminal always counts as one success.
     */
    private static int openTerminal(ServerPlayer player) {
        HubMenus.openPlayerHub(player);
        return 1;
    }

    /**
     * Public, unlike most handlers here. The confirmation is sent with broadcast set to true, so
     * other operators see the reload as well as the sender.
     */
    public static int reloadConfigs(CommandSourceStack source) {
        JeremisTensura.loadConfigs();
        source.sendSuccess(() -> Component.literal("Jeremi's Tensura configuration reloaded.").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * PaidServiceManager.start returns false when the service has already begun. That case becomes
     * a failure message and result 0, and nothing is broadcast. A real start is announced to
     * operators too.
     */
    public static int startPaidService(CommandSourceStack source) {
        if (!PaidServiceManager.start(source.getServer())) {
            source.sendFailure(Component.literal("The Paid Service has already begun."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("The Paid Service has begun.").withStyle(ChatFormatting.AQUA), true);
        return 1;
    }

    /**
     * decline returns 0 when no Regional Scenario offer is near the player. Any other value is
     * reported as one declined offer.
     */
    private static int declineNearestRegional(ServerPlayer player) {
        if (RegionalScenarioManager.decline(player) == 0) {
            player.sendSystemMessage(Component.literal("No Regional Scenario is offered within range.").withStyle(ChatFormatting.RED));
            return 0;
        }
        player.sendSystemMessage(Component.literal("You declined the nearest Regional Scenario.").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Shared by the status and card branches, which pass RegionalScenarioManager::status or
     * ::openScenarioCard as opener. A 0 from the opener means nothing is in range and triggers the
     * grey notice. Any nonzero result is reduced to 1.
     */
    private static int regionalCard(ServerPlayer player, ToIntFunction<ServerPlayer> opener) {
        if (opener.applyAsInt(player) == 0) {
            player.sendSystemMessage(Component.literal("No Regional Scenario is within range.").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        return 1;
    }

    /**
     * The amount argument already guarantees at least 1, so nothing is checked here. For example,
     * giving 250 to a player reports "Gave 250 Coins to <name>." to the sender and to operators.
     */
    private static int giveCoins(CommandSourceStack source, ServerPlayer target, long amount) {
        CoinManager.add(target, amount);
        source.sendSuccess(() -> Component.literal("Gave " + amount + " Coins to " + target.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * The saved data is fetched from the server on each call. resetStatus returns false when the
     * player's UUID has no One for All history, which is the only failure case.
     */
    private static int resetOneForAllStatus(CommandSourceStack source, ServerPlayer target) {
        if (!OneForAllSavedData.get(source.getServer()).resetStatus(target.getUUID())) {
            source.sendFailure(Component.literal(target.getGameProfile().getName() + " has no One for All history to reset."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Reset " + target.getGameProfile().getName() + "'s One for All copy and ownership history.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Unlike resetStatus, resetLegacy also receives the player's current name. It returns false
     * when the player holds no lineage, which gives the failure message and result 0.
     */
    private static int resetOneForAllLegacy(CommandSourceStack source, ServerPlayer target) {
        if (!OneForAllSavedData.get(source.getServer()).resetLegacy(target.getUUID(), target.getGameProfile().getName())) {
            source.sendFailure(Component.literal(target.getGameProfile().getName() + " holds no One for All lineage."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Cleared the One for All lineage held by " + target.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }
}
