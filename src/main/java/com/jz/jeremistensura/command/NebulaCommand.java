/*
 * Builds the Brigadier command tree for Nebula features whenever RegisterCommandsEvent fires and
 * registers it under /jeremistensura nebula, plus the shortcut roots /nebula, /nebulachat and
 * /jeremistensura admin nebula. Most executable nodes resolve the caller with player(c), read
 * arguments with word(...) or the typed getters, and hand off to NebulaManager, the scenario,
 * diplomacy, war, portal and admin managers, or NebulaMenus. The int those calls return becomes
 * the command result. A few terminals are handled here: info, list, rankings, coin balance and pay
 * send their own chat messages, and admin create and rename work out a tag before delegating. The
 * shortcut roots redirect into nodes looked up from the dispatcher root, so the main tree has to
 * be registered before them.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.nebula.Nebula;
import com.jz.jeremistensura.nebula.NebulaAdminManager;
import com.jz.jeremistensura.nebula.NebulaDiplomacyManager;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.nebula.NebulaPortalManager;
import com.jz.jeremistensura.nebula.NebulaScenarioManager;
import com.jz.jeremistensura.nebula.NebulaWarManager;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Player and admin Nebula command tree; most executable terminals delegate to {@link NebulaManager} or a focused service. */
public final class NebulaCommand {
    /**
     * The class holds only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private NebulaCommand() {}

    /**
     * Builds each subtree as a local builder, attaches them all to the nebula literal, then
     * registers four roots. The order of the registrations matters: the later ones call getChild
     * on nodes that exist only after the first registration has added the main tree to the
     * dispatcher.
     */
    @SubscribeEvent public static void register(RegisterCommandsEvent event) {
        // Every one of the nine arguments is required, because only the end of the chain has
        // executes. The string() arguments take a single word or a quoted phrase, so a name with
        // spaces must be quoted. The word() arguments show suggestions but accept any word, and it
        // is passed on unchanged to NebulaManager.create.
        LiteralArgumentBuilder<CommandSourceStack> create = Commands.literal("create")
                .then(Commands.argument("name", StringArgumentType.string())
                .then(Commands.argument("tag", StringArgumentType.string())
                .then(Commands.argument("description", StringArgumentType.string())
                .then(Commands.argument("emblem", StringArgumentType.string())
                .then(Commands.argument("primary", StringArgumentType.string())
                .then(Commands.argument("secondary", StringArgumentType.string())
                .then(Commands.argument("recruitment", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"closed","application","open","hidden"},b))
                .then(Commands.argument("alignment", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"constellations","demon_lords"},b))
                .then(Commands.argument("dimension", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(DIMENSIONS,b))
                .executes(NebulaCommand::create))))))))));

        // The display argument is greedyString, so it swallows the rest of the input and has to
        // stay last. Permission suggestions are the Nebula.Permission constant names lowercased
        // with Locale.ROOT. The bounds on priority (-10..10) and mute (1..10080 minutes, i.e. 7 ×
        // 24 × 60, one week) are enforced by the parser before any manager runs. Unmute reuses
        // moderateChat and passes 0 minutes, a value the mute argument range can never produce.
        LiteralArgumentBuilder<CommandSourceStack> role = Commands.literal("role")
                .then(Commands.literal("create").then(Commands.argument("id", StringArgumentType.word()).then(Commands.argument("display", StringArgumentType.greedyString())
                        .executes(c -> NebulaManager.createRole(player(c), word(c,"id"), word(c,"display"))))))
                .then(Commands.literal("permission").then(Commands.argument("role", StringArgumentType.word())
                        .then(Commands.argument("permission", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(Arrays.stream(Nebula.Permission.values()).map(p->p.name().toLowerCase(Locale.ROOT)).toList(),b))
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(c -> NebulaManager.setRolePermission(player(c), word(c,"role"), word(c,"permission"), BoolArgumentType.getBool(c,"enabled")))))))
                .then(Commands.literal("priority").then(Commands.argument("role", StringArgumentType.word())
                        .then(Commands.argument("delta", IntegerArgumentType.integer(-10, 10))
                        .executes(c -> NebulaManager.adjustRolePriority(player(c), word(c,"role"), IntegerArgumentType.getInteger(c,"delta"))))))
                .then(Commands.literal("delete").then(Commands.argument("role", StringArgumentType.word())
                        .executes(c -> NebulaManager.deleteRole(player(c), word(c,"role")))))
                .then(Commands.literal("mute").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 10080))
                        .executes(c -> NebulaManager.moderateChat(player(c), EntityArgument.getPlayer(c,"player"), IntegerArgumentType.getInteger(c,"minutes"))))))
                .then(Commands.literal("unmute").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> NebulaManager.moderateChat(player(c), EntityArgument.getPlayer(c,"player"), 0))))
                .then(Commands.literal("assign").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("role", StringArgumentType.word())
                        .executes(c -> NebulaManager.assignRole(player(c), EntityArgument.getPlayer(c,"player"), word(c,"role"))))));

        // Running bare contribute only prints the usage hint and returns 1. The argument types
        // reject non-positive coin amounts, currency amounts below 0.01, scenario percentages
        // outside 0..100 and negative weekly coins before NebulaManager is called.
        LiteralArgumentBuilder<CommandSourceStack> contribute = Commands.literal("contribute")
                .executes(c -> success(c.getSource(), "Use contribute coins, currency, helditem, fragment or automatic."))
                .then(Commands.literal("coins").then(Commands.argument("amount", LongArgumentType.longArg(1))
                        .executes(c -> NebulaManager.depositCoins(player(c), LongArgumentType.getLong(c, "amount")))))
                .then(Commands.literal("currency").then(Commands.argument("type", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"ep","mp","probability"},b))
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                        .executes(c -> NebulaManager.depositCurrency(player(c), word(c,"type"), DoubleArgumentType.getDouble(c,"amount"))))))
                .then(Commands.literal("helditem").executes(c -> NebulaManager.depositHeldItem(player(c))))
                .then(Commands.literal("fragment").executes(c -> NebulaManager.depositHeldFragment(player(c))))
                .then(Commands.literal("automatic").then(Commands.argument("scenario_percent", IntegerArgumentType.integer(0,100))
                        .then(Commands.argument("weekly_coins", LongArgumentType.longArg(0))
                        .executes(c -> NebulaManager.setContribution(player(c), IntegerArgumentType.getInteger(c,"scenario_percent"), LongArgumentType.getLong(c,"weekly_coins"))))));

        // The create chain has four executable depths. Type alone goes to createDefault. Adding
        // difficulty, minimum_members and reward_mode goes to createStandardScenario. Adding
        // maximum_members, entry_coins and allow_npcs goes to createConfiguredScenario with empty
        // modifiers. A trailing greedy modifiers string goes to the same method with that text.
        // Stopping between these depths, for example after difficulty, is not executable.
        LiteralArgumentBuilder<CommandSourceStack> scenario = Commands.literal("scenario")
                .executes(c -> NebulaMenus.open(player(c)))
                .then(Commands.literal("create")
                        .then(Commands.argument("type", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(SCENARIO_TYPES,b))
                        .executes(c -> NebulaScenarioManager.createDefault(player(c), word(c,"type")))
                        .then(Commands.argument("difficulty", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(DIFFICULTIES,b))
                        .then(Commands.argument("minimum_members", IntegerArgumentType.integer(1,1000))
                        .then(Commands.argument("reward_mode", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(REWARD_MODES,b))
                        .executes(NebulaCommand::createStandardScenario)
                        .then(Commands.argument("maximum_members", IntegerArgumentType.integer(1,1000))
                        .then(Commands.argument("entry_coins", LongArgumentType.longArg(0))
                        .then(Commands.argument("allow_npcs", BoolArgumentType.bool())
                        .executes(c -> createConfiguredScenario(c, ""))
                        .then(Commands.argument("modifiers", StringArgumentType.greedyString())
                        .executes(c -> createConfiguredScenario(c, word(c,"modifiers"))))))))))))
                .then(Commands.literal("join").executes(c -> NebulaScenarioManager.joinCurrent(player(c))))
                .then(Commands.literal("team").then(Commands.argument("structure", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(TEAM_STRUCTURES,b))
                        .executes(c -> NebulaScenarioManager.setTeamStructure(player(c), word(c,"structure")))))
                .then(Commands.literal("recipient").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> NebulaScenarioManager.selectRecipient(player(c), EntityArgument.getPlayer(c,"player")))))
                .then(Commands.literal("cancel").executes(c -> NebulaScenarioManager.cancel(player(c))));

        // Each relation takes a Nebula name as a string() argument, so names with spaces need
        // quotes. suggestNebulas supplies names already escaped in that form. Running bare
        // diplomacy opens the same menu as the root.
        LiteralArgumentBuilder<CommandSourceStack> diplomacy = Commands.literal("diplomacy")
                .executes(c -> NebulaMenus.open(player(c)))
                .then(Commands.literal("alliance").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .executes(c -> NebulaDiplomacyManager.proposeAlliance(player(c), word(c,"nebula")))))
                .then(Commands.literal("accept").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .executes(c -> NebulaDiplomacyManager.acceptAlliance(player(c), word(c,"nebula")))))
                .then(Commands.literal("rival").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .executes(c -> NebulaDiplomacyManager.rival(player(c), word(c,"nebula")))))
                .then(Commands.literal("neutral").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .executes(c -> NebulaDiplomacyManager.neutral(player(c), word(c,"nebula")))));

        // Declare has three forms. With no hours it uses NebulaConfig.preparationHours(). With
        // preparation_hours (0..720) it uses that value. Adding duration_minutes (5..1440) calls
        // the four-argument declare overload. Join, objective and surrender take no arguments and
        // act on the caller's own war state inside NebulaWarManager.
        LiteralArgumentBuilder<CommandSourceStack> war = Commands.literal("war")
                .then(Commands.literal("declare").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .executes(c -> NebulaWarManager.declare(player(c), word(c,"nebula"), NebulaConfig.preparationHours()))
                        .then(Commands.argument("preparation_hours", IntegerArgumentType.integer(0,720))
                        .executes(c -> NebulaWarManager.declare(player(c), word(c,"nebula"), IntegerArgumentType.getInteger(c,"preparation_hours")))
                        .then(Commands.argument("duration_minutes", IntegerArgumentType.integer(5,1440))
                        .executes(c -> NebulaWarManager.declare(player(c), word(c,"nebula"), IntegerArgumentType.getInteger(c,"preparation_hours"), IntegerArgumentType.getInteger(c,"duration_minutes")))))))
                .then(Commands.literal("join").executes(c -> NebulaWarManager.join(player(c))))
                .then(Commands.literal("ally").then(Commands.argument("principal", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .executes(c -> NebulaWarManager.joinAsAlly(player(c), word(c,"principal")))))
                .then(Commands.literal("objective").executes(c -> NebulaWarManager.objective(player(c))))
                .then(Commands.literal("terms").then(Commands.argument("coins", LongArgumentType.longArg(0))
                        .executes(c -> NebulaWarManager.setSurrenderTerms(player(c), LongArgumentType.getLong(c,"coins")))))
                .then(Commands.literal("surrender").executes(c -> NebulaWarManager.surrender(player(c))));

        // These two coin subcommands are handled by the local coinBalance and pay helpers rather
        // than NebulaManager.
        LiteralArgumentBuilder<CommandSourceStack> coins = Commands.literal("coins")
                .then(Commands.literal("balance").executes(c -> coinBalance(player(c))))
                .then(Commands.literal("pay").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("amount", LongArgumentType.longArg(1))
                        .executes(c -> pay(player(c), EntityArgument.getPlayer(c,"player"), LongArgumentType.getLong(c,"amount"))))));

        // The admin subtree is built separately, and its requires check gates every node under it.
        LiteralArgumentBuilder<CommandSourceStack> admin = adminTree();

        // Bare /jeremistensura nebula and the menu literal both open the menu. Info with no
        // argument passes null, which info treats as the caller's own Nebula. Reject passes the
        // target's UUID with false instead of the player object. The role, contribute, scenario,
        // diplomacy, war, coins and admin subtrees are attached in between inline literals.
        LiteralArgumentBuilder<CommandSourceStack> nebula = Commands.literal("nebula")
                .executes(c -> NebulaMenus.open(player(c)))
                .then(Commands.literal("menu").executes(c -> NebulaMenus.open(player(c))))
                .then(create)
                .then(Commands.literal("info").executes(c -> info(player(c), null))
                        .then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .executes(c -> info(player(c), word(c,"nebula")))))
                .then(Commands.literal("list").executes(c -> list(player(c))))
                .then(Commands.literal("rankings").executes(c -> rankings(player(c), "prestige"))
                        .then(Commands.argument("metric", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"prestige","authority","scenarios","wars","stories","contribution","alliances","headquarters","rivalry"},b))
                        .executes(c -> rankings(player(c), word(c,"metric")))))
                .then(Commands.literal("invite").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> NebulaManager.invite(player(c), EntityArgument.getPlayer(c,"player")))))
                .then(Commands.literal("accept").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> NebulaManager.acceptApplication(player(c), EntityArgument.getPlayer(c,"player")))))
                .then(Commands.literal("reject").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> NebulaManager.rejectApplication(player(c), EntityArgument.getPlayer(c,"player").getUUID(), false))))
                .then(Commands.literal("apply").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .executes(c -> NebulaManager.apply(player(c), word(c,"nebula")))))
                .then(Commands.literal("leave").executes(c -> NebulaManager.leave(player(c))))
                .then(Commands.literal("kick").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> NebulaManager.kick(player(c), EntityArgument.getPlayer(c,"player")))))
                .then(Commands.literal("transfer").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> NebulaManager.transferLeadership(player(c), EntityArgument.getPlayer(c,"player")))))
                .then(role)
                .then(contribute)
                .then(Commands.literal("treasury").executes(c -> NebulaMenus.open(player(c)))
                        .then(Commands.literal("settings").then(Commands.argument("setting", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"daily_limit","coin_reserve"},b))
                                .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                .executes(c -> NebulaManager.configureTreasury(player(c), word(c,"setting"), LongArgumentType.getLong(c,"amount"))))))
                        .then(Commands.literal("category").then(Commands.argument("category", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"building","combat","food","story","utility","other"},b))
                                .then(Commands.argument("locked", BoolArgumentType.bool())
                                .executes(c -> NebulaManager.setTreasuryCategoryLock(player(c), word(c,"category"), BoolArgumentType.getBool(c,"locked")))))))
                .then(Commands.literal("withdraw")
                        .then(Commands.literal("coins").then(Commands.argument("amount", LongArgumentType.longArg(1)).executes(c -> NebulaManager.withdrawCoins(player(c), LongArgumentType.getLong(c,"amount")))))
                        .then(Commands.literal("currency").then(Commands.argument("type", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"ep","mp","probability"},b))
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01)).executes(c -> NebulaManager.withdrawCurrency(player(c), word(c,"type"), DoubleArgumentType.getDouble(c,"amount"))))))
                        .then(Commands.literal("item").then(Commands.argument("index", IntegerArgumentType.integer(0)).executes(c -> NebulaManager.withdrawItem(player(c), IntegerArgumentType.getInteger(c,"index")))))
                        .then(Commands.literal("fragment").then(Commands.argument("index", IntegerArgumentType.integer(0)).executes(c -> NebulaManager.withdrawFragment(player(c), IntegerArgumentType.getInteger(c,"index")))))
                )
                .then(scenario)
                .then(diplomacy)
                .then(war)
                .then(Commands.literal("authority").then(Commands.argument("authority", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(AUTHORITIES,b))
                        .executes(c -> NebulaManager.useAuthority(player(c), word(c,"authority")))))
                .then(Commands.literal("assemble").then(Commands.literal("accept").executes(c -> NebulaManager.acceptAssemble(player(c)))))
                .then(Commands.literal("story").then(Commands.literal("equip").then(Commands.argument("story", StringArgumentType.word())
                        .executes(c -> NebulaManager.equipStory(player(c), word(c,"story"))))))
                .then(Commands.literal("sharedskill").then(Commands.argument("skill", StringArgumentType.string())
                        .executes(c -> NebulaManager.selectSharedExtraSkill(player(c), word(c,"skill")))))
                .then(Commands.literal("home").executes(c -> NebulaManager.home(player(c), ""))
                        .then(Commands.argument("dimension", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(DIMENSIONS,b))
                        .executes(c -> NebulaManager.home(player(c), word(c,"dimension")))))
                .then(Commands.literal("exit").executes(c -> NebulaManager.exitHeadquarters(player(c))))
                .then(Commands.literal("portal").then(Commands.literal("buy").executes(c -> NebulaPortalManager.purchase(player(c)))))
                .then(Commands.literal("headquarters").executes(c -> NebulaMenus.open(player(c)))
                        .then(Commands.literal("exit").executes(c -> NebulaManager.exitHeadquarters(player(c))))
                        .then(Commands.literal("add").then(Commands.argument("dimension", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(DIMENSIONS,b))
                                .executes(c -> NebulaManager.addSecondHeadquarters(player(c), word(c,"dimension")))))
                        .then(Commands.literal("relocate").then(Commands.argument("from", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(DIMENSIONS,b))
                                .then(Commands.argument("to", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(DIMENSIONS,b))
                                .executes(c -> NebulaManager.relocateHeadquarters(player(c), word(c,"from"), word(c,"to"))))))
                        .then(Commands.literal("access").then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("allowed", BoolArgumentType.bool())
                                .executes(c -> NebulaManager.setHeadquartersAccess(player(c), EntityArgument.getPlayer(c,"player"), BoolArgumentType.getBool(c,"allowed")))))))
                .then(Commands.literal("chat").executes(c -> NebulaManager.cycleChat(player(c), "nebula"))
                        .then(Commands.argument("channel", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"public","nebula","alliance","officer"},b))
                        .executes(c -> NebulaManager.cycleChat(player(c), word(c,"channel")))))
                .then(Commands.literal("alliancechat").executes(c -> NebulaManager.cycleChat(player(c), "alliance")))
                .then(Commands.literal("tag").executes(c -> NebulaManager.toggleTag(player(c))))
                .then(Commands.literal("announce").then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(c -> NebulaManager.setAnnouncement(player(c), word(c,"message")))))
                .then(Commands.literal("settings").then(Commands.literal("recruitment").then(Commands.argument("mode", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"closed","application","open","hidden"},b))
                                .executes(c -> NebulaManager.setRecruitment(player(c), word(c,"mode")))))
                        .then(Commands.literal("cosmetic").then(Commands.argument("location", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"head","core","feet"},b))
                                .executes(c -> NebulaManager.setCosmeticLocation(player(c), word(c,"location")))))
                        .then(Commands.literal("identity").then(Commands.argument("field", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"name","tag","description","emblem","primary","secondary","alignment"},b))
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                .executes(c -> NebulaManager.setIdentity(player(c), word(c,"field"), word(c,"value")))))))
                .then(coins)
                .then(admin);

        // This registers the main tree first; the getChild lookups on the following registrations
        // depend on this node already being in the dispatcher.
        event.getDispatcher().register(Commands.literal("jeremistensura").then(nebula));

        // The /nebula alias opens the menu when run bare, and any further input is parsed against
        // the nested nebula node through the redirect. getChild would return null if the main tree
        // had not been registered above.
        event.getDispatcher().register(Commands.literal("nebula").executes(c -> NebulaMenus.open(player(c))).redirect(event.getDispatcher().getRoot().getChild("jeremistensura").getChild("nebula")));

        // This is a one-word shortcut that switches the caller's chat to the nebula channel.
        event.getDispatcher().register(Commands.literal("nebulachat").executes(c -> NebulaManager.cycleChat(player(c), "nebula")));

        // Registering jeremistensura again adds the admin literal beside the existing nebula
        // child, because Brigadier merges literal nodes with the same name. The redirect continues
        // into the children of the nested admin node, so the alias carries its own gamemaster
        // requirement.
        event.getDispatcher().register(Commands.literal("jeremistensura").then(Commands.literal("admin").then(Commands.literal("nebula").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .redirect(event.getDispatcher().getRoot().getChild("jeremistensura").getChild("nebula").getChild("admin")))));
    }

    /**
     * Builds the admin subtree; requires hides it from any source below gamemaster permission
     * level. Some nodes use the command source's server and so can run from the console. Others,
     * such as create, call player(c), or act on a player argument.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> adminTree() {
        // Createas fills in the fields the player create command asks for with fixed values: a
        // beacon emblem, two colours, closed recruitment and constellations alignment. Prestige
        // add takes any long, including negative values, while prestige set requires 0 or more.
        // Level is limited to 1..5. War start defaults immediate to false and passes the source's
        // player, which is null when a non-player runs it. Coins add, remove and set share one
        // method and are told apart by NebulaAdminManager.Mode.
        return Commands.literal("admin").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("create").then(Commands.argument("name", StringArgumentType.string())
                        .executes(NebulaCommand::adminCreateSelf)))
                .then(Commands.literal("createas").then(Commands.argument("founder", EntityArgument.player())
                        .then(Commands.argument("name", StringArgumentType.string())
                        .then(Commands.argument("tag", StringArgumentType.string())
                        .then(Commands.argument("description", StringArgumentType.string())
                        .then(Commands.argument("dimension", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(DIMENSIONS,b))
                        .executes(c -> NebulaAdminManager.create(EntityArgument.getPlayer(c,"founder"), word(c,"name"), word(c,"tag"), word(c,"description"), "minecraft:beacon", "#6D4CFF", "#B388FF", "closed", "constellations", word(c,"dimension")))))))))
                .then(Commands.literal("delete").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .executes(c -> NebulaAdminManager.delete(c.getSource().getServer(), word(c,"nebula")))))
                .then(Commands.literal("rename").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .then(Commands.argument("name", StringArgumentType.string()).executes(NebulaCommand::adminRenameKeepingTag)
                        .then(Commands.argument("tag", StringArgumentType.string()).executes(c -> NebulaAdminManager.rename(c.getSource().getServer(), word(c,"nebula"), word(c,"name"), word(c,"tag")))))))
                .then(Commands.literal("addmember").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .then(Commands.argument("player", EntityArgument.player()).executes(c -> NebulaAdminManager.addMember(EntityArgument.getPlayer(c,"player"), word(c,"nebula"))))))
                .then(Commands.literal("removemember").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .then(Commands.argument("player", EntityArgument.player()).executes(c -> NebulaAdminManager.removeMember(c.getSource().getServer(), word(c,"nebula"), EntityArgument.getPlayer(c,"player"))))))
                .then(Commands.literal("setleader").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .then(Commands.argument("player", EntityArgument.player()).executes(c -> NebulaAdminManager.setLeader(EntityArgument.getPlayer(c,"player"), word(c,"nebula"))))))
                .then(Commands.literal("prestige").then(Commands.literal("add").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .then(Commands.argument("amount", LongArgumentType.longArg()).executes(c -> NebulaAdminManager.prestige(c.getSource().getServer(), word(c,"nebula"), LongArgumentType.getLong(c,"amount"), false)))))
                        .then(Commands.literal("set").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .then(Commands.argument("amount", LongArgumentType.longArg(0)).executes(c -> NebulaAdminManager.prestige(c.getSource().getServer(), word(c,"nebula"), LongArgumentType.getLong(c,"amount"), true))))))
                .then(Commands.literal("level").then(Commands.literal("set").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .then(Commands.argument("level", IntegerArgumentType.integer(1,5)).executes(c -> NebulaAdminManager.level(c.getSource().getServer(), word(c,"nebula"), IntegerArgumentType.getInteger(c,"level")))))))
                .then(Commands.literal("treasury").then(Commands.literal("add").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .then(Commands.argument("currency", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(new String[]{"coins","ep","mp","probability","story_authority"},b))
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg()).executes(c -> NebulaAdminManager.treasury(c.getSource().getServer(), word(c,"nebula"), word(c,"currency"), DoubleArgumentType.getDouble(c,"amount"))))))))
                .then(Commands.literal("war")
                        .then(Commands.literal("start").then(Commands.argument("attacker", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                                .then(Commands.argument("defender", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                                .executes(c -> NebulaWarManager.adminStart(c.getSource().getServer(), c.getSource().getPlayer(), word(c,"attacker"), word(c,"defender"), false))
                                .then(Commands.argument("immediate", BoolArgumentType.bool()).executes(c -> NebulaWarManager.adminStart(c.getSource().getServer(), c.getSource().getPlayer(), word(c,"attacker"), word(c,"defender"), BoolArgumentType.getBool(c,"immediate")))))))
                        .then(Commands.literal("stop").then(Commands.argument("first", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                                .then(Commands.argument("second", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                                .executes(c -> NebulaWarManager.adminStop(c.getSource().getServer(), word(c,"first"), word(c,"second")))))))
                .then(Commands.literal("relocate").then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .executes(c -> NebulaAdminManager.relocateAuto(c.getSource().getServer(), word(c,"nebula")))
                        .then(Commands.argument("dimension", StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.suggest(DIMENSIONS,b))
                        .executes(c -> NebulaAdminManager.relocate(c.getSource().getServer(), word(c,"nebula"), word(c,"dimension"))))))
                .then(Commands.literal("repair").executes(c -> NebulaManager.repair(c.getSource().getServer()))
                        .then(Commands.argument("nebula", StringArgumentType.string()).suggests(NebulaCommand::suggestNebulas)
                        .executes(c -> NebulaManager.repair(c.getSource().getServer()))))
                .then(Commands.literal("reloadconfig").executes(c -> { NebulaConfig.reload(); return success(c.getSource(), "Nebula configuration reloaded."); }))
                .then(Commands.literal("coins").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("add").then(Commands.argument("amount", LongArgumentType.longArg(0)).executes(c -> NebulaAdminManager.coins(EntityArgument.getPlayer(c,"player"), LongArgumentType.getLong(c,"amount"), NebulaAdminManager.Mode.ADD))))
                        .then(Commands.literal("remove").then(Commands.argument("amount", LongArgumentType.longArg(0)).executes(c -> NebulaAdminManager.coins(EntityArgument.getPlayer(c,"player"), LongArgumentType.getLong(c,"amount"), NebulaAdminManager.Mode.REMOVE))))
                        .then(Commands.literal("set").then(Commands.argument("amount", LongArgumentType.longArg(0)).executes(c -> NebulaAdminManager.coins(EntityArgument.getPlayer(c,"player"), LongArgumentType.getLong(c,"amount"), NebulaAdminManager.Mode.SET))))));
    }

    /**
     * Creates a Nebula founded by the calling admin, using only a name, and derives a unique short
     * tag from that name.
     */
    private static int adminCreateSelf(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The tag keeps only ASCII letters and digits from the name, uppercased. For example,
        // "Star Fall 9!" becomes "STARFALL9".
        ServerPlayer founder = player(c); String tag = word(c, "name").replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        // A result shorter than two characters gets an NB prefix, so "X" becomes "NBX" and a name
        // with no letters or digits becomes "NB". The tag is then cut to at most six characters,
        // so "STARFALL9" becomes "STARFA".
        if (tag.length() < 2) tag = "NB" + tag; tag = tag.substring(0, Math.min(6, tag.length()));
        // While the candidate matches an existing tag (ignoring case), a counter starting at 2 is
        // appended, and the base is trimmed so the result stays within eight characters. With base
        // "STARFA" this gives "STARFA2", then "STARFA3", and so on; at 10 it gives "STARFA10" (8 −
        // 2 = 6 base characters); at 100 it gives "STARF100".
        String chosen = tag; int number = 2; while (tagExists(founder, chosen)) chosen = tag.substring(0, Math.min(tag.length(), 8 - Integer.toString(number).length())) + number++;
        // The admin-created Nebula always gets a fixed description, emblem, colours, closed
        // recruitment, constellations alignment and the earth dimension.
        return NebulaAdminManager.create(founder, word(c,"name"), chosen, "Administrator-created Nebula", "minecraft:beacon", "#6D4CFF", "#B388FF", "closed", "constellations", "earth");
    }
    /**
     * This is a linear, case-insensitive scan over every Nebula on the server, so "starfa" counts
     * as taken if "STARFA" exists.
     */
    private static boolean tagExists(ServerPlayer player, String tag) { for (Nebula n : NebulaManager.all(player.getServer())) if (n.shortTag().equalsIgnoreCase(tag)) return true; return false; }
    /**
     * Handles rename when no tag argument is given, by re-sending the Nebula's current short tag.
     */
    private static int adminRenameKeepingTag(CommandContext<CommandSourceStack> c) {
        // An unknown Nebula returns 0 here without any message. Otherwise the same raw argument is
        // passed to rename, along with the tag read from the Nebula that was found.
        Nebula n = NebulaManager.find(c.getSource().getServer(), word(c, "nebula")); return n == null ? 0 : NebulaAdminManager.rename(c.getSource().getServer(), word(c,"nebula"), word(c,"name"), n.shortTag());
    }

    /**
     * Passes the nine create arguments to NebulaManager.create in the same order they appear in
     * the command.
     */
    private static int create(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return NebulaManager.create(player(c), word(c,"name"), word(c,"tag"), word(c,"description"), word(c,"emblem"), word(c,"primary"), word(c,"secondary"), word(c,"recruitment"), word(c,"alignment"), word(c,"dimension"));
    }
    /**
     * The maximum member count comes from the host's Nebula memberLimit, or falls back to the
     * minimum when the host belongs to none. For example, a minimum of 3 with a limit of 20 gives
     * 3..20, while no membership gives 3..3. Entry coins are 0, NPCs are allowed and there are no
     * modifiers.
     */
    private static int createStandardScenario(CommandContext<CommandSourceStack> c) throws CommandSyntaxException { ServerPlayer host = player(c); Nebula own = NebulaManager.membership(host); int min = IntegerArgumentType.getInteger(c, "minimum_members"); int max = own == null ? min : own.memberLimit(); return NebulaScenarioManager.create(host, word(c,"type"), word(c,"difficulty"), min, max, 0, word(c,"reward_mode"), true, ""); }
    /**
     * Every value is taken from the arguments, and modifiers is "" when the greedy argument was
     * omitted. The minimum and maximum are not compared here; that check, if any, is left to
     * NebulaScenarioManager.create.
     */
    private static int createConfiguredScenario(CommandContext<CommandSourceStack> c, String modifiers) throws CommandSyntaxException { return NebulaScenarioManager.create(player(c), word(c,"type"), word(c,"difficulty"), IntegerArgumentType.getInteger(c,"minimum_members"), IntegerArgumentType.getInteger(c,"maximum_members"), LongArgumentType.getLong(c,"entry_coins"), word(c,"reward_mode"), BoolArgumentType.getBool(c,"allow_npcs"), modifiers); }

    /**
     * Prints a one-line summary of either the caller's own Nebula (when raw is null) or the named
     * one.
     */
    private static int info(ServerPlayer player, String raw) {
        Nebula n = raw == null ? NebulaManager.membership(player) : NebulaManager.find(player.getServer(), raw);
        // This covers both an unknown name and a caller who belongs to no Nebula, reported with
        // the same message.
        if (n == null) return fail(player, "Unknown Nebula.");
        // Example output: "Aurora [AUR] — Level 2, 150 Prestige, 4/10 members, 1 base(s),
        // alignment …". The base count is the size of the headquarters collection.
        player.sendSystemMessage(Component.literal(n.name() + " [" + n.shortTag() + "] \u2014 Level " + n.level() + ", " + n.prestige() + " Prestige, " + n.members().size() + "/" + n.memberLimit() + " members, " + n.headquarters().size() + " base(s), alignment " + n.alignment().display() + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }
    /**
     * Lists every Nebula whose recruitment mode is not HIDDEN, one chat line each.
     */
    private static int list(ServerPlayer player) {
        // Sorting uses String natural order on the name, which is case-sensitive, so names
        // starting with uppercase letters come before lowercase ones.
        List<Nebula> values = NebulaManager.all(player.getServer()).stream().filter(n -> n.recruitmentMode() != Nebula.RecruitmentMode.HIDDEN).sorted(Comparator.comparing(Nebula::name)).toList();
        // With no visible Nebulas, the command fails and returns 0.
        if (values.isEmpty()) return fail(player, "No public Nebulas exist.");
        values.forEach(n -> player.sendSystemMessage(Component.literal(n.name() + " [" + n.shortTag() + "] \u2014 L" + n.level() + ", " + n.members().size() + "/" + n.memberLimit() + ", " + n.recruitmentMode().display())));
        // The result count equals the number of lines printed.
        return values.size();
    }
    /**
     * Prints the list returned by NebulaManager.rankings for the metric, numbered from 1.
     */
    private static int rankings(ServerPlayer player, String metric) {
        // The metric string is passed through as typed; the suggestions do not restrict it. The
        // post-increment numbers the lines #1, #2, … and leaves rank one past the last line
        // printed.
        int rank = 1; for (Nebula n : NebulaManager.rankings(player.getServer(), metric)) player.sendSystemMessage(Component.literal("#" + rank++ + " " + n.name() + " \u2014 L" + n.level() + ", " + n.prestige() + " Prestige").withStyle(ChatFormatting.AQUA));
        // This returns the number of lines printed; an empty ranking prints nothing and returns 0.
        return rank - 1;
    }
    /**
     * Shows the caller's coin balance from CoinManager and always returns 1.
     */
    private static int coinBalance(ServerPlayer player) { player.sendSystemMessage(Component.literal("Coin balance: " + CoinManager.balance(player)).withStyle(ChatFormatting.GOLD)); return 1; }
    /**
     * Transfers coins between players; CoinManager.pay alone decides whether the payment is
     * allowed.
     */
    private static int pay(ServerPlayer sender, ServerPlayer receiver, long amount) {
        // A false result from CoinManager gives one generic failure message and returns 0, and
        // neither side is told anything else. On success, both the sender and the receiver get a
        // confirmation.
        if (!CoinManager.pay(sender, receiver, amount)) return fail(sender, "Payment failed. Check the recipient, amount and Coin balance.");
        sender.sendSystemMessage(Component.literal("Paid " + amount + " Coins to " + receiver.getGameProfile().getName() + ".").withStyle(ChatFormatting.GOLD));
        receiver.sendSystemMessage(Component.literal(sender.getGameProfile().getName() + " paid you " + amount + " Coins.").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Throws CommandSyntaxException when the source is not a player, for example the console, and
     * Brigadier reports that as a command error. Every player-only terminal depends on this.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> context) throws CommandSyntaxException { return context.getSource().getPlayerOrException(); }
    /**
     * StringArgumentType.getString reads word(), quoted string() and greedyString() arguments
     * alike, so this helper is used for all three kinds.
     */
    private static String word(CommandContext<CommandSourceStack> context, String name) { return StringArgumentType.getString(context, name); }
    /**
     * Suggests the names of all Nebulas, hidden ones included. escapeIfRequired quotes names that
     * contain spaces or other non-word characters, so a chosen suggestion parses back as one
     * string() argument.
     */
    private static CompletableFuture<Suggestions> suggestNebulas(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) { return SharedSuggestionProvider.suggest(NebulaManager.all(context.getSource().getServer()).stream().map(Nebula::name).map(StringArgumentType::escapeIfRequired), builder); }
    /**
     * Sends the message only to the source; false means it is not broadcast to other operators. It
     * returns 1 as the success count.
     */
    private static int success(CommandSourceStack source, String message) { source.sendSuccess(() -> Component.literal(message), false); return 1; }
    /**
     * Sends a red message to the player only and returns 0, so the command result reads as a
     * failure.
     */
    private static int fail(ServerPlayer player, String message) { player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED)); return 0; }

    /**
     * These arrays feed suggestions only; the matching arguments still accept any word.
     */
    private static final String[] DIMENSIONS = {"earth", "nether", "end"}, SCENARIO_TYPES = {"defense", "conquest", "escort", "survival", "hunt", "story", "rivalry", "internal_trial"};
    /**
     * The difficulty and reward mode values are the suggestion lists for the scenario create
     * chain.
     */
    private static final String[] DIFFICULTIES = {"historical", "legendary", "quasi_mythical", "mythical"}, REWARD_MODES = {"equal", "contribution", "leader_selected", "treasury_first", "personal_plus_nebula"};
    /**
     * The team structure values are suggested by scenario team, and the authority values by the
     * authority subcommand.
     */
    private static final String[] TEAM_STRUCTURES = {"cooperative", "balanced_squads", "free_for_all"}, AUTHORITIES = {"assemble", "shared_resolve", "emergency_treasury", "story_resonance", "call", "last_stand"};
}
