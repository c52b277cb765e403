/*
 * Builds the /jeremistensura command tree when RegisterCommandsEvent reaches onRegisterCommands.
 * Player-facing sponsor subcommands go straight to NpcSponsorManager and ManifestationManager,
 * while operator subcommands go to small private handlers here. Each handler takes the executing
 * player and the parsed arguments from the Brigadier context, calls one manager method, and turns
 * the outcome into a chat message and an int result: 1 or a positive value means success, 0 means
 * failure. summon and status pick either the NPC sponsor path or RegressorCommand's player-sponsor
 * path, depending on whether NpcSponsorManager reports a sponsor. The class keeps no state of its
 * own; all data lives in the managers.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Holds no fields; every member is static and reached only through the command tree or direct
 * static calls.
 */
public final class NpcSponsorCommand {
    private NpcSponsorCommand() {}

    /**
     * The whole tree is registered in one call, so every path shares the single jeremistensura
     * root and its three branches: sponsor, admin and favors. Every leaf except admin reset gets
     * the executing player through getPlayerOrException, which throws a command exception for a
     * non-player source such as the console, so those leaves fail there. admin reset reads only
     * its player argument and so also works from the console. Under sponsor, summon and dismiss
     * can be reached both directly and under manifest, and both routes call the same methods.
     */
    @SubscribeEvent public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Suggestion lists are only hints: word and string arguments accept any text, so unlisted
        // values such as an odd difficulty or favor name reach the managers unchanged. For
        // request, Brigadier prefers the literal scenario over the difficulty argument when that
        // exact word is typed, which passes difficulty auto. A missing reward arrives as the empty
        // string, and greedyString makes reward take the rest of the line, spaces included, so it
        // must come last. The admin requirement gates its whole subtree at permission level 2,
        // while under favors it sits on get and edit separately. Integer ranges are enforced
        // before execution, e.g. cooldown set accepts 1 to 86,400.
        event.getDispatcher().register(Commands.literal("jeremistensura")
            .then(Commands.literal("sponsor")
                .then(Commands.literal("offers").executes(c -> NpcSponsorManager.listOffers(c.getSource().getPlayerOrException())))
                .then(Commands.literal("status").executes(c -> status(c.getSource().getPlayerOrException())))
                .then(Commands.literal("manifest")
                    .then(Commands.literal("summon").executes(c -> summon(c.getSource().getPlayerOrException())))
                    .then(Commands.literal("dismiss").executes(c -> ManifestationManager.dismiss(c.getSource().getPlayerOrException())))
                    .then(Commands.literal("status").executes(c -> ManifestationManager.status(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("summon").executes(c -> summon(c.getSource().getPlayerOrException())))
                .then(Commands.literal("dismiss").executes(c -> ManifestationManager.dismiss(c.getSource().getPlayerOrException())))
                .then(Commands.literal("view").then(Commands.argument("constellation", StringArgumentType.string())
                    .suggests((c,b) -> NpcSponsorManager.suggestPending(c.getSource().getPlayerOrException(), b))
                    .executes(c -> NpcSponsorManager.viewOffer(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "constellation")))))
                .then(Commands.literal("accept").then(Commands.argument("constellation", StringArgumentType.string())
                    .suggests((c,b) -> NpcSponsorManager.suggestPending(c.getSource().getPlayerOrException(), b))
                    .executes(c -> NpcSponsorManager.acceptOffer(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "constellation")))))
                .then(Commands.literal("decline").then(Commands.argument("constellation", StringArgumentType.string())
                    .suggests((c,b) -> NpcSponsorManager.suggestPending(c.getSource().getPlayerOrException(), b))
                    .executes(c -> NpcSponsorManager.declineOffer(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "constellation")))))
                .then(Commands.literal("scenario")
                    .then(Commands.literal("view").executes(c -> NpcSponsorManager.viewScenario(c.getSource().getPlayerOrException())))
                    .then(Commands.literal("accept").executes(c -> NpcSponsorManager.acceptScenario(c.getSource().getPlayerOrException())))
                    .then(Commands.literal("decline").executes(c -> NpcSponsorManager.declineScenario(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("request")
                    .then(Commands.literal("scenario").executes(c -> NpcSponsorManager.requestScenario(c.getSource().getPlayerOrException(), "auto", ""))
                        .then(Commands.literal("reward").then(Commands.argument("reward", StringArgumentType.greedyString())
                            .suggests((c,b) -> NpcSponsorManager.suggestRewards(c.getSource().getPlayerOrException(), b))
                            .executes(c -> NpcSponsorManager.requestScenario(c.getSource().getPlayerOrException(), "auto", StringArgumentType.getString(c, "reward"))))))
                    .then(Commands.argument("difficulty", StringArgumentType.word())
                        .suggests((c,b) -> SharedSuggestionProvider.suggest(new String[]{"historical","narrative","mythical"}, b))
                        .executes(c -> NpcSponsorManager.requestScenario(c.getSource().getPlayerOrException(),
                            StringArgumentType.getString(c, "difficulty"), ""))
                        .then(Commands.literal("reward").then(Commands.argument("reward", StringArgumentType.greedyString())
                            .suggests((c,b) -> NpcSponsorManager.suggestRewards(c.getSource().getPlayerOrException(), b))
                            .executes(c -> NpcSponsorManager.requestScenario(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "difficulty"), StringArgumentType.getString(c, "reward")))))))
                .then(Commands.literal("favor").then(Commands.argument("favor", StringArgumentType.word())
                    .suggests((c,b) -> SharedSuggestionProvider.suggest(new String[]{"status","message","gift","secondary","intervention","stigma"}, b))
                    .executes(c -> NpcSponsorManager.requestFavor(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "favor"))))))
            .then(Commands.literal("admin").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("reset").then(Commands.argument("player", EntityArgument.player())
                    .executes(c -> NpcSponsorManager.reset(EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("cooldown")
                    .then(Commands.literal("get").executes(c -> showCooldown(c.getSource().getPlayerOrException())))
                    .then(Commands.literal("set").then(Commands.argument("seconds", IntegerArgumentType.integer(1, 86_400))
                        .executes(c -> editCooldown(c.getSource().getPlayerOrException(),
                            IntegerArgumentType.getInteger(c, "seconds"), false))))
                    .then(Commands.literal("reset").executes(c -> editCooldown(c.getSource().getPlayerOrException(), 10 * 60, true))))
                .then(Commands.literal("requestcooldown")
                    .then(Commands.literal("get").executes(c -> showRequestCooldown(c.getSource().getPlayerOrException())))
                    .then(Commands.literal("set").then(Commands.argument("seconds", IntegerArgumentType.integer(1, 86_400))
                        .executes(c -> editRequestCooldown(c.getSource().getPlayerOrException(),
                            IntegerArgumentType.getInteger(c, "seconds"), false))))
                    .then(Commands.literal("reset").executes(c -> editRequestCooldown(c.getSource().getPlayerOrException(), 3 * 60, true))))
                .then(Commands.literal("scenarios")
                    .then(Commands.literal("give").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> giveScenario(c.getSource().getPlayerOrException(),
                            EntityArgument.getPlayer(c, "player"), "normal"))
                        .then(Commands.argument("difficulty", StringArgumentType.word())
                            .suggests((c,b) -> SharedSuggestionProvider.suggest(new String[]{"normal","historical","narrative","mythical"}, b))
                            .executes(c -> giveScenario(c.getSource().getPlayerOrException(),
                                EntityArgument.getPlayer(c, "player"), StringArgumentType.getString(c, "difficulty"))))))
                    .then(Commands.literal("get").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> showScenarioCounts(c.getSource().getPlayerOrException(),
                            EntityArgument.getPlayer(c, "player")))))
                    .then(Commands.literal("set").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("type", StringArgumentType.word())
                            .suggests((c,b) -> SharedSuggestionProvider.suggest(new String[]{"total","narrative","mythical"}, b))
                            .then(Commands.argument("amount", IntegerArgumentType.integer(0, 1_000_000))
                                .executes(c -> editScenarioCount(c.getSource().getPlayerOrException(),
                                    EntityArgument.getPlayer(c, "player"), StringArgumentType.getString(c, "type"),
                                    IntegerArgumentType.getInteger(c, "amount"), false))))))
                    .then(Commands.literal("add").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("type", StringArgumentType.word())
                            .suggests((c,b) -> SharedSuggestionProvider.suggest(new String[]{"total","narrative","mythical"}, b))
                            .then(Commands.argument("amount", IntegerArgumentType.integer(-1_000_000, 1_000_000))
                                .executes(c -> editScenarioCount(c.getSource().getPlayerOrException(),
                                    EntityArgument.getPlayer(c, "player"), StringArgumentType.getString(c, "type"),
                                    IntegerArgumentType.getInteger(c, "amount"), true))))))))
            .then(Commands.literal("favors")
                .then(Commands.literal("get").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> showFavor(c.getSource().getPlayerOrException(),
                            EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("edit").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("add").then(Commands.argument("amount", IntegerArgumentType.integer(-2_000, 2_000))
                            .executes(c -> editFavor(c.getSource().getPlayerOrException(),
                                EntityArgument.getPlayer(c, "player"), IntegerArgumentType.getInteger(c, "amount"), false))))
                        .then(Commands.literal("set").then(Commands.argument("amount", IntegerArgumentType.integer(-1_000, 1_000))
                            .executes(c -> editFavor(c.getSource().getPlayerOrException(),
                                EntityArgument.getPlayer(c, "player"), IntegerArgumentType.getInteger(c, "amount"), true))))))));
    }

    /**
     * Reports the target's favor to the operator who ran the command, not to the target.
     */
    private static int showFavor(ServerPlayer source, ServerPlayer target) {
        // A target with no NPC sponsor gets a red notice and result 0, so the command counts as
        // failed.
        if (!NpcSponsorManager.hasSponsor(target)) {
            source.sendSystemMessage(Component.literal(target.getGameProfile().getName() + " has no NPC Sponsor.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Favor is read from the manager at the moment the message is built.
        source.sendSystemMessage(Component.literal(target.getGameProfile().getName() + " has "
            + NpcSponsorManager.favor(target) + " Sponsor Favor."));
        return 1;
    }

    /**
     * With set true, amount replaces the favor; otherwise amount is added, e.g. add -50 on a favor
     * of 200 asks for 150. The bounds differ: set takes -1,000 to 1,000, while add takes -2,000 to
     * 2,000, so a single add can cross the whole set range.
     */
    private static int editFavor(ServerPlayer source, ServerPlayer target, int amount, boolean set) {
        // Checked first, so neither manager write runs for a player without an NPC sponsor.
        if (!NpcSponsorManager.hasSponsor(target)) {
            source.sendSystemMessage(Component.literal(target.getGameProfile().getName() + " has no NPC Sponsor.").withStyle(ChatFormatting.RED));
            return 0;
        }
        if (set) NpcSponsorManager.setFavor(target, amount, true);
        else NpcSponsorManager.addFavor(target, amount, true);
        // Reads favor back after the change instead of echoing amount, so the message shows what
        // the manager actually stored.
        source.sendSystemMessage(Component.literal("Updated " + target.getGameProfile().getName()
            + "'s Sponsor Favor to " + NpcSponsorManager.favor(target) + ".").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * The interval is a server-wide value taken from the player's server, not a per-player
     * setting.
     */
    private static int showCooldown(ServerPlayer source) {
        int seconds = NpcSponsorManager.scenarioCooldownSeconds(source.getServer());
        source.sendSystemMessage(Component.literal("The automatic Sponsor scenario interval is "
            + seconds + " seconds.").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    private static int editCooldown(ServerPlayer source, int seconds, boolean reset) {
        // When reset is true, the manager's reset method decides the value; otherwise seconds,
        // already bounded to 1..86,400 by the argument, is passed on to be stored.
        int updated = reset
            ? NpcSponsorManager.resetScenarioCooldown(source.getServer())
            : NpcSponsorManager.setScenarioCooldown(source.getServer(), seconds);
        // Prints the value the manager returned, so the message matches what was saved rather than
        // what was typed.
        source.sendSystemMessage(Component.literal("Updated the automatic Sponsor scenario interval to "
            + updated + " seconds.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    private static int showRequestCooldown(ServerPlayer source) {
        // Same lookup as showCooldown but for manual requests; the message also says that a new
        // Minecraft day ends the wait.
        int seconds = NpcSponsorManager.requestCooldownSeconds(source.getServer());
        source.sendSystemMessage(Component.literal("The manual Sponsor scenario request cooldown is "
            + seconds + " seconds, or until the next Minecraft day.").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    private static int editRequestCooldown(ServerPlayer source, int seconds, boolean reset) {
        // Mirrors editCooldown for the manual request cooldown, with the same reset-or-set choice
        // and the same bounds.
        int updated = reset
            ? NpcSponsorManager.resetRequestCooldown(source.getServer())
            : NpcSponsorManager.setRequestCooldown(source.getServer(), seconds);
        // The added sentence tells the operator that the day rollover can still cut the cooldown
        // short, whatever value is set.
        source.sendSystemMessage(Component.literal("Updated the manual Sponsor scenario request cooldown to "
            + updated + " seconds. Sleeping into the next Minecraft day can still skip it.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Forces a scenario of the given difficulty onto the target, defaulting to normal when no
     * difficulty is typed.
     */
    private static int giveScenario(ServerPlayer source, ServerPlayer target, String difficulty) {
        // The manager's result is returned unchanged as the command result, so any positive value
        // counts as success.
        int result = NpcSponsorManager.giveScenario(target, difficulty);
        if (result > 0) {
            source.sendSystemMessage(Component.literal("Issued a " + difficulty + " Sponsor scenario to "
                + target.getGameProfile().getName() + ".").withStyle(ChatFormatting.GREEN));
        } else if (source != target) {
            source.sendSystemMessage(Component.literal("Could not issue a Sponsor scenario to "
                + target.getGameProfile().getName() + ". Check that they have an NPC Sponsor and no offered or active scenario.").withStyle(ChatFormatting.RED));
        }
        return result;
    }

    private static int showScenarioCounts(ServerPlayer source, ServerPlayer target) {
        // The three counters are read separately from the manager and joined into one line; total,
        // Narrative and Mythical match the type names that scenarios set and add accept.
        source.sendSystemMessage(Component.literal(target.getGameProfile().getName()
            + " — completed Sponsor scenarios: " + NpcSponsorManager.completedScenarios(target)
            + ", Narrative: " + NpcSponsorManager.completedNarrativeScenarios(target)
            + ", Mythical: " + NpcSponsorManager.completedMythicalScenarios(target) + ".").withStyle(ChatFormatting.AQUA));
        // Always succeeds; apart from the source lookup, nothing here can fail.
        return 1;
    }

    private static int editScenarioCount(ServerPlayer source, ServerPlayer target, String type, int amount, boolean add) {
        // type is passed through unchecked. add true adds amount, which may be negative down to
        // -1,000,000, to the current count, and false sets it to amount in 0..1,000,000. The
        // manager returns the resulting count.
        int updated = NpcSponsorManager.setScenarioCount(target, type, amount, add);
        // Reports the manager's returned count, so the operator sees the final stored value rather
        // than the delta typed for add.
        source.sendSystemMessage(Component.literal("Updated " + target.getGameProfile().getName()
            + "'s " + type + " Sponsor scenario count to " + updated + ".").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    private static int summon(ServerPlayer player) {
        // An NPC sponsor is manifested through ManifestationManager; a player without one falls
        // through to RegressorCommand's player-sponsor summon request.
        if (NpcSponsorManager.sponsor(player).isPresent()) {
            return ManifestationManager.summon(player);
        }
        return RegressorCommand.requestPlayerSponsorSummon(player);
    }

    /**
     * Uses the same branching as summon: NPC sponsor status comes from NpcSponsorManager,
     * otherwise player-sponsor status comes from RegressorCommand. Unlike the other handlers it is
     * public, so it can also be called outside the command tree.
     */
    public static int status(ServerPlayer player) {
        if (NpcSponsorManager.sponsor(player).isPresent()) {
            return NpcSponsorManager.status(player);
        }
        return RegressorCommand.playerSponsorStatus(player);
    }
}
