/*
 * Registers the mod's Brigadier commands and forwards each one to ReturnerManager, turning its
 * boolean or count result into a command return code and chat feedback. Player subcommands act on
 * the player running them, while admin subcommands sit behind permission level 2 and usually name
 * a target player. Cell regeneration needs the same command run twice, using a static map of
 * pending confirmations keyed by command source that expire after 30 seconds. Structure lookups
 * under /locate structure read recorded positions from ReturnerWorldData and add per-site offsets
 * supplied by ReturnerManager.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.returner.ReturnerData;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.returner.ReturnerWorldData;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class ReturnerCommand {
    /**
     * Each id becomes its own literal under /locate structure. Only ids ending in "returner_camp"
     * are found from recorded camps; every other id is placed relative to the nearest recorded
     * cell.
     */
    private static final String[] LOCATABLE_STRUCTURES = {
            "jeremis_tensura:returner_camp", "jeremis_tensura:returner_citadel",
            "jeremis_tensura:magic_library", "jeremis_tensura:battlewill_hall",
            "jeremis_tensura:demon_fortress", "jeremis_tensura:ash_keep",
            "jeremis_tensura:silence_keep", "jeremis_tensura:chains_keep",
            "jeremis_tensura:demon_lord_spawn"
    };

    /**
     * Maps a source key (an entity UUID string, or "console:" plus the source's text name) to its
     * pending regeneration. Each source holds at most one entry, so a new request replaces the old
     * one.
     */
    private static final Map<String, PendingRegeneration> PENDING_REGENERATIONS = new HashMap<>();

    private ReturnerCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The bare "returner" literal runs status, the same as "status". getPlayerOrException
        // throws CommandSyntaxException for non-player sources, so the console cannot use this
        // branch.
        var player = Commands.literal("returner")
                .executes(ctx -> status(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("status")
                        .executes(ctx -> status(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("vault")
                        .executes(ctx -> vault(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("cell")
                        .executes(ctx -> cell(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("return")
                        .executes(ctx -> manualReturn(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("locate")
                        .executes(ctx -> ReturnerManager.locateDemonLord(ctx.getSource().getPlayerOrException())));

        // "enter" and "leave" act on the executing player, so they also need a player source. When
        // breakseal is given no amount it breaks one seal, and a given amount must be between 1
        // and 20. Phase and objective suggestions only help with typing: any single word is
        // accepted and passed unchanged to ReturnerManager, which decides whether it is valid.
        var admin = Commands.literal("returner")
                .then(Commands.literal("enter")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ReturnerCommand::enter)))
                .then(Commands.literal("leave")
                        .executes(ctx -> leave(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("regeneratecell")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ReturnerCommand::regenerate)))
                .then(Commands.literal("setphase")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("phase", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                Arrays.stream(ReturnerData.Phase.values()).map(value -> value.name().toLowerCase(Locale.ROOT)).toList(), builder))
                                        .executes(ReturnerCommand::setPhase))))
                .then(Commands.literal("breakseal")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> breakSeal(ctx, 1))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1, 20))
                                        .executes(ReturnerCommand::breakSeal))))
                .then(Commands.literal("resetseals")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ReturnerCommand::resetSeals)))
                .then(Commands.literal("spawndemonlord")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ReturnerCommand::spawnBoss)))
                .then(Commands.literal("completeobjective")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ReturnerCommand::completeAllObjectives)
                                .then(Commands.argument("objective", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                new String[]{"establish", "reach_100k", "greater_demon", "library", "ash", "silence", "chains", "citadel", "boss", "return"}, builder))
                                        .executes(ReturnerCommand::completeObjective))))
                .then(Commands.literal("repairvault")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ReturnerCommand::repairVault)));

        // Player subcommands are open to everyone; the admin branch requires permission level 2.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(player)
                .then(Commands.literal("admin").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS)).then(admin)));

        // Any player can locate their Demon Lord; locating Returner structures requires permission level 2.
        event.getDispatcher().register(Commands.literal("locate")
                .then(Commands.literal("demon_lord")
                        .executes(ctx -> ReturnerManager.locateDemonLord(ctx.getSource().getPlayerOrException()))));
        // The permission check sits on the "structure" node, so it covers every structure id added
        // below it.
        var locateStructure = Commands.literal("structure").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (String id : LOCATABLE_STRUCTURES) {
            // The loop variable is a fresh variable on each pass, so each lambda keeps its own id.
            locateStructure.then(Commands.literal(id).executes(ctx -> locateReturnerStructure(ctx, id)));
        }
        // Brigadier merges a literal registered under an existing name into the node already
        // there, so this adds the structure branch next to demon_lord.
        event.getDispatcher().register(Commands.literal("locate")
                .then(locateStructure));
    }

    /**
     * Returns 1 whatever commandStatus reports.
     */
    private static int status(ServerPlayer player) {
        ReturnerManager.commandStatus(player);
        return 1;
    }

    private static int vault(ServerPlayer player) {
        ReturnerManager.commandVault(player);
        return 1;
    }

    private static int cell(ServerPlayer player) {
        ReturnerManager.commandCell(player);
        return 1;
    }

    /**
     * The command counts as a success only when commandReturn reports true.
     */
    private static int manualReturn(ServerPlayer player) {
        return ReturnerManager.commandReturn(player) ? 1 : 0;
    }

    /**
     * The executing player, not the target, is the one moved into the target's cell.
     */
    private static int enter(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ReturnerManager.adminEnter(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player"))
                ? success(ctx, "Entered the player's Returner cell.") : fail(ctx, "The cell could not be entered.");
    }

    private static int leave(ServerPlayer player) {
        return ReturnerManager.adminLeave(player) ? 1 : 0;
    }

    /**
     * Example: an operator runs this at t=0, which stores an entry expiring at t=30000, sends a
     * warning and returns 0. Running it again at t=12000 for the same target on the same server
     * consumes the entry and regenerates the cell. Naming a different target at t=12000 replaces
     * the entry instead and restarts the 30-second window.
     */
    private static int regenerate(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        // A console source has no entity, so it is keyed by name with a "console:" prefix that a
        // UUID string cannot start with.
        String sourceKey = ctx.getSource().getEntity() == null
                ? "console:" + ctx.getSource().getTextName()
                : ctx.getSource().getEntity().getUUID().toString();
        MinecraftServer server = ctx.getSource().getServer();
        long now = System.currentTimeMillis();
        // Expired entries from every source are removed here, so stale confirmations do not build
        // up in the map.
        PENDING_REGENERATIONS.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() < now);
        PendingRegeneration pending = PENDING_REGENERATIONS.get(sourceKey);
        // The server is compared by identity, so an entry recorded on an earlier server instance
        // cannot confirm a run on a new one.
        if (pending == null || pending.server() != server || !pending.target().equals(target.getUUID()) || pending.expiresAtMillis() < now) {
            PENDING_REGENERATIONS.put(sourceKey, new PendingRegeneration(server, target.getUUID(), now + 30_000L));
            // The warning goes out as a failure and the method returns 0, so the first run never
            // counts as a success.
            ctx.getSource().sendFailure(Component.literal("WARNING: this destroys and rebuilds all generated structures, chests and campaign mobs in "
                    + target.getGameProfile().getName() + "'s cell. Run the identical command again within 30 seconds to confirm."));
            return 0;
        }
        // The entry is removed before the work starts, so any later regeneration needs a fresh
        // confirmation, even if this one fails.
        PENDING_REGENERATIONS.remove(sourceKey);
        return ReturnerManager.adminRegenerateCell(target)
                ? success(ctx, "Returner structures and required bosses were repaired.") : fail(ctx, "That cell could not be regenerated.");
    }

    private static int setPhase(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String phase = StringArgumentType.getString(ctx, "phase");
        return ReturnerManager.adminSetPhase(EntityArgument.getPlayer(ctx, "player"), phase)
                ? success(ctx, "Returner phase set to " + phase + ".") : fail(ctx, "Unknown Returner phase.");
    }

    /**
     * Used only when the amount argument is given. The literal without it calls the two-argument
     * overload with 1.
     */
    private static int breakSeal(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return breakSeal(ctx, IntegerArgumentType.getInteger(ctx, "amount"));
    }

    private static int breakSeal(CommandContext<CommandSourceStack> ctx, int amount) throws CommandSyntaxException {
        return ReturnerManager.breakSeal(EntityArgument.getPlayer(ctx, "player"), amount)
                ? success(ctx, "Returner seal progression updated.") : fail(ctx, "No eligible seals could be broken.");
    }

    private static int resetSeals(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ReturnerManager.adminResetSeals(EntityArgument.getPlayer(ctx, "player"))
                ? success(ctx, "All twenty Returner seals were restored.") : fail(ctx, "That player is not in sealed Returner progression.");
    }

    private static int spawnBoss(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ReturnerManager.adminSpawnDemonLord(EntityArgument.getPlayer(ctx, "player"))
                ? success(ctx, "The owner-bound Demon Lord was spawned.") : fail(ctx, "The Demon Lord could not be spawned.");
    }

    private static int completeObjective(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String objective = StringArgumentType.getString(ctx, "objective");
        return ReturnerManager.adminCompleteObjective(EntityArgument.getPlayer(ctx, "player"), objective)
                ? success(ctx, "Completed Returner objective " + objective + ".") : fail(ctx, "Unknown Returner objective.");
    }

    private static int completeAllObjectives(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ReturnerManager.adminCompleteAllObjectives(EntityArgument.getPlayer(ctx, "player"))
                ? success(ctx, "Completed all prerequisite Returner objectives and opened the citadel.")
                : fail(ctx, "That player has no active Returner campaign.");
    }

    private static int repairVault(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Always reported as a success. The count is whatever adminRepairVault returns for the
        // target's vault.
        int count = ReturnerManager.adminRepairVault(EntityArgument.getPlayer(ctx, "player"));
        return success(ctx, "Returner vault repaired; " + count + " valid unique ability records remain.");
    }

    /**
     * Only works from inside the Returner dimension. It finds the nearest recorded camp or cell to
     * the source position and reports a fixed Y of 65 rather than a measured height.
     */
    private static int locateReturnerStructure(CommandContext<CommandSourceStack> ctx, String id) {
        CommandSourceStack source = ctx.getSource();
        if (!source.getLevel().dimension().equals(ReturnerManager.RETURNER_WORLD)) {
            return fail(ctx, "Returner structures can only be located from inside the Returner dimension.");
        }
        ReturnerWorldData data = ReturnerWorldData.get(source.getServer());
        int x, z;
        // The match is on the suffix, so "returner_citadel" takes the cell branch, not the camp
        // branch.
        if (id.endsWith("returner_camp")) {
            ReturnerWorldData.LocatedPoint camp = data.nearestCamp(source.getPosition().x, source.getPosition().z);
            if (camp == null) return fail(ctx, "No generated Returner camp is currently recorded.");
            x = camp.x();
            z = camp.z();
        } else {
            ReturnerWorldData.LocatedCell cell = data.nearestCell(source.getPosition().x, source.getPosition().z);
            if (cell == null) return fail(ctx, "No generated Returner cell is currently recorded.");
            // The offset is read as {x, z} and added to the cell centre. For example, a centre of
            // (1000, -2000) with an offset of (64, 0) gives (1064, -2000).
            int[] offset = ReturnerManager.siteOffset(id);
            x = cell.cell().centerX() + offset[0];
            z = cell.cell().centerZ() + offset[1];
        }
        // Horizontal straight-line distance, rounded down. From (0.5, 0.5) to (3, 4): sqrt(2.5² +
        // 3.5²) = sqrt(18.5) ≈ 4.30, which reports 4 blocks.
        int distance = (int) Math.floor(Math.sqrt(Math.pow(x - source.getPosition().x, 2.0) + Math.pow(z - source.getPosition().z, 2.0)));
        // x and z are assigned in separate branches, so they are not effectively final. These
        // copies let the lambda capture them.
        int resultX = x;
        int resultZ = z;
        // The false flag keeps this result from being broadcast to other operators, unlike
        // success().
        source.sendSuccess(() -> Component.literal("The nearest " + id + " is at [" + resultX + ", 65, " + resultZ + "] (" + distance + " blocks away)")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Passing true also sends the message to other operators as admin feedback. Returns 1 so
     * callers can use the result directly as the command's return value.
     */
    private static int success(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return 1;
    }

    /**
     * Returns 0 so a failed admin action gives the command a zero result.
     */
    private static int fail(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendFailure(Component.literal(message));
        return 0;
    }

    /**
     * Holds the server instance, the target's UUID and the wall-clock expiry in milliseconds. A
     * second run confirms only if all three still match.
     */
    private record PendingRegeneration(MinecraftServer server, UUID target, long expiresAtMillis) {
    }
}
