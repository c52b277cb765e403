// Stand-in for Brigadier (com.mojang.brigadier), written for this project.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The command tree and its parser. Literals are tried before arguments; a node's redirect is followed only when more
 * input comes after it; input that ends on a node without a command is incomplete.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /**
     * Returns the child now held by the root, which after a merge is the earlier node of that
     * name; Brigadier returns the node just built.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parse(root, reader, source, new LinkedHashMap<>());
        if (parse.command == null) throw parse.error;
        return parse.command.run(new CommandContext<>(source, input, parse.arguments));
    }

    private record Parse<S>(Command<S> command, Map<String, Object> arguments, CommandSyntaxException error) {
    }

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            if (node.getCommand() != null) return new Parse<>(node.getCommand(), arguments, null);
            return new Parse<>(null, arguments, CommandSyntaxException.at(reader, "Unknown or incomplete command, see below for error"));
        }
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        if (node != root) {
            if (reader.peek() != ' ') return new Parse<>(null, arguments, CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data"));
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        // If a matching literal's subtree fails, this stub goes on to try the argument children;
        // Brigadier tries arguments only when no literal matches the next word.
        for (boolean literals : new boolean[]{true, false}) {
            for (CommandNode<S> child : from.getChildren()) {
                if ((child instanceof LiteralCommandNode) != literals || !child.canUse(source)) continue;
                reader.setCursor(start);
                Map<String, Object> next = new LinkedHashMap<>(arguments);
                try {
                    if (child instanceof LiteralCommandNode<S> literal) {
                        String word = literal.getLiteral();
                        String rest = reader.getRemaining();
                        if (!rest.startsWith(word) || rest.length() > word.length() && rest.charAt(word.length()) != ' ') continue;
                        reader.setCursor(start + word.length());
                    } else {
                        ArgumentCommandNode<S, ?> argument = (ArgumentCommandNode<S, ?>) child;
                        next.put(argument.getName(), argument.getType().parse(reader));
                        if (reader.canRead() && reader.peek() != ' ') throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                    }
                } catch (CommandSyntaxException e) {
                    if (best == null || e.getCursor() > best.getCursor()) best = e;
                    continue;
                }
                Parse<S> result = parse(child, reader, source, next);
                if (result.command != null) return result;
                if (best == null || result.error.getCursor() >= best.getCursor()) best = result.error;
            }
        }
        reader.setCursor(start);
        if (best == null) {
            best = CommandSyntaxException.at(reader, from.getChildren().isEmpty() && node.getCommand() != null
                    ? "Incorrect argument for command" : "Unknown or incomplete command, see below for error");
        }
        return new Parse<>(null, arguments, best);
    }
}
