// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.command;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /tensura edit <player> race set <race>}: an operator sets a player's race. */
public final class TensuraRaceCommand {
    private TensuraRaceCommand() {
    }

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("tensura").requires(source -> source.hasPermission(2))
                .then(Commands.literal("edit").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("race").then(Commands.literal("set")
                                .then(Commands.argument("race", ResourceLocationArgument.id()).executes(ctx -> {
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    ManasRace race = RaceAPI.getRaceRegistry().get(ResourceLocationArgument.getId(ctx, "race"));
                                    if (race == null || !RaceAPI.getRaceFrom(target).setRace(race, false, null)) {
                                        ctx.getSource().sendFailure(Component.literal("Unknown race."));
                                        return 0;
                                    }
                                    ctx.getSource().sendSuccess(() -> Component.literal("Set the race of " + target.getGameProfile().getName()
                                            + " to " + race.getName().getString() + "."), true);
                                    return 1;
                                })))))));
    }
}
