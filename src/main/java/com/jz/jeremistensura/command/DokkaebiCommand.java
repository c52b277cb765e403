/*
 * Registers the /jeremistensura dokkaebi command tree and carries out its actions: starting a
 * hosted Regional Scenario, starting one and offering it to chosen players, and reporting hosting
 * counts with progress toward the next stage. Both start and invite go through host, which checks
 * the paid service, the caller's Dokkaebi stage against a per-stage grade ceiling and the
 * custom-preset gamerule before asking RegionalScenarioManager to create the scenario.
 * HOSTING_LIMIT and NEXT_STAGE are indexed by the stage's ordinal, so their row order must follow
 * DokkaebiRace.Stage.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Dokkaebi-hosted scenario commands. */
public final class DokkaebiCommand {
    /**
     * Tab-completion offers every Grade constant in lowercase, using Locale.ROOT so the suggested
     * names don't change with the server's default locale.
     */
    static final SuggestionProvider<CommandSourceStack> GRADES = (ctx, builder) -> SharedSuggestionProvider.suggest(
            Arrays.stream(WorldScenarioManager.Grade.values()).map(grade -> grade.name().toLowerCase(Locale.ROOT)).toList(), builder);

    /** The highest grade each stage may host (an Egg hosts none). */
    private static final WorldScenarioManager.Grade[] HOSTING_LIMIT = {
            WorldScenarioManager.Grade.F, WorldScenarioManager.Grade.D, WorldScenarioManager.Grade.C, WorldScenarioManager.Grade.B,
            WorldScenarioManager.Grade.A, WorldScenarioManager.Grade.NARRATIVE, WorldScenarioManager.Grade.MYTHICAL};
    /** EP and successful hosted scenarios needed to leave each stage. */
    private static final long[][] NEXT_STAGE = {{1_000L, 0L}, {25_000L, 0L}, {150_000L, 20L}, {500_000L, 30L}, {1_000_000L, 50L}, {10_000_000L, 75L}};

    private DokkaebiCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Start and invite each have a form without the selection argument that passes an empty
        // string, which host turns into "random"; selection uses StringArgumentType.string, so
        // quoted text with spaces is accepted.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("dokkaebi")
                        .then(Commands.literal("scenario")
                                .then(Commands.literal("start")
                                        .then(Commands.argument("grade", StringArgumentType.word()).suggests(GRADES)
                                                .executes(ctx -> startHosted(ctx.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(ctx, "grade"), ""))
                                                .then(Commands.argument("selection", StringArgumentType.string())
                                                        .executes(ctx -> startHosted(ctx.getSource().getPlayerOrException(),
                                                                StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "selection"))))))
                                .then(Commands.literal("invite")
                                        .then(Commands.argument("players", EntityArgument.players())
                                                .then(Commands.argument("grade", StringArgumentType.word()).suggests(GRADES)
                                                        .executes(ctx -> inviteHosted(ctx.getSource().getPlayerOrException(),
                                                                EntityArgument.getPlayers(ctx, "players"), StringArgumentType.getString(ctx, "grade"), ""))
                                                        .then(Commands.argument("selection", StringArgumentType.string())
                                                                .executes(ctx -> inviteHosted(ctx.getSource().getPlayerOrException(),
                                                                        EntityArgument.getPlayers(ctx, "players"), StringArgumentType.getString(ctx, "grade"),
                                                                        StringArgumentType.getString(ctx, "selection"))))))))
                        .then(Commands.literal("hosted")
                                .executes(ctx -> showHosted(ctx.getSource().getPlayerOrException())))));
    }

    /**
     * Gives the Brigadier result: 1 when host produced a scenario id, 0 when it refused or
     * creation returned null.
     */
    private static int startHosted(ServerPlayer host, String grade, String selection) {
        return host(host, grade, selection) == null ? 0 : 1;
    }

    private static int inviteHosted(ServerPlayer host, Collection<ServerPlayer> players, String grade, String selection) {
        // The scenario is created once, for the host; every listed player other than the host is
        // then offered that same id.
        UUID id = host(host, grade, selection);
        if (id == null) return 0;
        for (ServerPlayer player : players) {
            // The identity check skips the host when the selector includes them, so the host is
            // never offered their own scenario.
            if (player != host) RegionalScenarioManager.offer(player, id);
        }
        // The count applies the same host filter, so for players = {host, A, B} the message
        // reports 2.
        host.sendSystemMessage(Component.literal("Offered the hosted scenario to " + players.stream().filter(player -> player != host).count()
                + " player(s).").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static int showHosted(ServerPlayer host) {
        // A null stage means the player is not a Dokkaebi, and no counts are shown.
        DokkaebiRace.Stage stage = DokkaebiRace.currentStage(host);
        if (stage == null) {
            host.sendSystemMessage(Component.literal("Only a Dokkaebi hosts scenarios.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The message reads slot 0 as successful and slot 1 as failed hosted scenarios.
        int[] counts = RegionalScenarioManager.hostedCounts(host);
        host.sendSystemMessage(Component.literal("Hosted scenarios: " + counts[0] + " successful, " + counts[1] + " failed.").withStyle(ChatFormatting.GOLD));
        // KING has no next-stage row and is handled before NEXT_STAGE is indexed; NEXT_STAGE has
        // six rows against HOSTING_LIMIT's seven.
        if (stage == DokkaebiRace.Stage.KING) {
            host.sendSystemMessage(Component.literal("You hold the highest stage of the line.").withStyle(ChatFormatting.GOLD));
        } else {
            long[] next = NEXT_STAGE[stage.ordinal()];
            // EP is cast to long for display, dropping the fraction. Rows whose scenario
            // requirement is 0 omit that part, so a stage at ordinal 2 prints "EP x/150000, hosted
            // scenarios n/20" while ordinal 0 prints only "EP x/1000".
            double ep = TensuraStorages.getExistenceFrom(host).getEP();
            host.sendSystemMessage(Component.literal("Next evolution: EP " + (long) ep + "/" + next[0]
                    + (next[1] > 0 ? ", hosted scenarios " + counts[0] + "/" + next[1] : "") + ".").withStyle(ChatFormatting.YELLOW));
        }
        return 1;
    }

    /** Starts a Regional Scenario hosted by the Dokkaebi at its position, within the authority of its stage. */
    private static UUID host(ServerPlayer host, String rawGrade, String selection) {
        // The paid-service check comes first; when it fails this method returns null without
        // sending a refusal of its own.
        if (!PaidServiceManager.requireActive(host, "Dokkaebi scenario authority")) return null;
        DokkaebiRace.Stage stage = DokkaebiRace.currentStage(host);
        Optional<WorldScenarioManager.Grade> grade = WorldScenarioManager.Grade.parse(rawGrade);
        // Refusals are tried in order and only the first failing one is reported: not a Dokkaebi,
        // then an unparsable grade, then a grade above the stage's ceiling.
        String refusal = null;
        if (stage == null) refusal = "Only a Dokkaebi can host scenarios.";
        else if (grade.isEmpty()) refusal = "Choose f, d, c, b, a, s, historical, narrative or mythical.";
        else if (grade.get().ordinal() > HOSTING_LIMIT[stage.ordinal()].ordinal() || stage == DokkaebiRace.Stage.EGG) {
            refusal = "Your stage can't host " + grade.get().display() + "-grade scenarios.";
        }
        // A null or blank selection becomes "random"; anything else is trimmed before the
        // custom-preset lookup.
        String normalized = selection == null || selection.isBlank() ? "random" : selection.trim();
        Optional<HostingConfig.CustomScenarioDefinition> custom = HostingConfig.customScenario(normalized);
        // The gamerule check runs only when nothing was refused earlier, so a custom preset never
        // hides a stage or grade refusal.
        if (refusal == null && custom.isPresent() && !host.getServer().getGameRules().getBoolean(ModGameRules.DOKKAEBI_USE_CUSTOM)) {
            refusal = "Custom saved presets are blocked for Dokkaebis unless /gamerule dokkaebiUseCustom true.";
        }
        if (refusal != null) {
            host.sendSystemMessage(Component.literal(refusal).withStyle(ChatFormatting.RED));
            return null;
        }
        // A custom preset supplies its own title; otherwise WorldScenarioManager builds one from
        // the raw grade text and the normalized selection. grade.get() is reached only after the
        // refusal checks guarantee a parsed grade.
        String title = "Dokkaebi-hosted: " + custom.map(HostingConfig.CustomScenarioDefinition::title)
                .orElseGet(() -> WorldScenarioManager.describeChallenge(host.getServer(), rawGrade, normalized));
        UUID id = RegionalScenarioManager.createHosted(host, grade.get(), title);
        // createHosted may return null; callers then treat it like a refusal, though no message is
        // sent here.
        if (id != null) {
            host.sendSystemMessage(Component.literal("You host " + title + " (" + grade.get().display() + ") as scenario " + id + ".")
                    .withStyle(ChatFormatting.GOLD));
        }
        return id;
    }
}
