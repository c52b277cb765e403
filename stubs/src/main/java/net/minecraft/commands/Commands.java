// Stand-in for Minecraft (net.minecraft.commands), written for this project.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

/** The server's command dispatcher, with vanilla's /gamerule and /gamemode (creative or survival). */
public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        LiteralArgumentBuilder<CommandSourceStack> gamerule = literal("gamerule");
        gamerule.requires(source -> source.hasPermission(LEVEL_GAMEMASTERS));
        for (Map.Entry<String, GameRules.Key<?>> entry : GameRules.keys().entrySet()) {
            String name = entry.getKey();
            gamerule.then(literal(name)
                    .executes(c -> {
                        String value = c.getSource().getServer().getGameRules().getRule(entry.getValue()).serialize();
                        c.getSource().sendSuccess(() -> Component.literal("Gamerule " + name + " is currently set to: " + value), false);
                        return 1;
                    })
                    .then(argument("value", com.mojang.brigadier.arguments.StringArgumentType.word()).executes(c -> {
                        String value = c.getArgument("value", String.class);
                        if (!c.getSource().getServer().getGameRules().getRule(entry.getValue()).parse(value)) {
                            throw new CommandSyntaxException("Incorrect argument for command: " + value);
                        }
                        c.getSource().sendSuccess(() -> Component.literal("Gamerule " + name + " is now set to: " + value), true);
                        return 1;
                    })));
        }
        dispatcher.register(gamerule);
        LiteralArgumentBuilder<CommandSourceStack> gamemode = literal("gamemode");
        gamemode.requires(source -> source.hasPermission(LEVEL_GAMEMASTERS));
        // Only creative and survival exist here; Minecraft also offers adventure and spectator.
        for (String mode : new String[] {"creative", "survival"}) {
            gamemode.then(literal(mode)
                    .executes(c -> setGameMode(c.getSource(), c.getSource().getPlayerOrException(), mode))
                    .then(argument("target", net.minecraft.commands.arguments.EntityArgument.player())
                            .executes(c -> setGameMode(c.getSource(), net.minecraft.commands.arguments.EntityArgument.getPlayer(c, "target"), mode))));
        }
        dispatcher.register(gamemode);
    }

    private static int setGameMode(CommandSourceStack source, net.minecraft.server.level.ServerPlayer player, String mode) {
        // Only flips instabuild; Minecraft's setGameMode also changes flying and invulnerability,
        // sets the game type itself and tells the client.
        player.getAbilities().instabuild = mode.equals("creative");
        source.sendSuccess(() -> Component.literal("Set " + player.getGameProfile().getName() + "'s game mode to " + mode), true);
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (with or without its leading slash); errors go to the source as red text. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.CommandEvent(
                    new com.mojang.brigadier.ParseResults<>(new com.mojang.brigadier.StringReader(input), source))).isCanceled()) return;
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            // Minecraft shows a generic unexpected-error message here instead of the exception's
            // own text.
            source.sendFailure(Component.literal(e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }
}
