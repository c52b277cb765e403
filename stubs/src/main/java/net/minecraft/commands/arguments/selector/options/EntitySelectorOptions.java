// Stand-in for Minecraft (net.minecraft.commands), written for this project.
package net.minecraft.commands.arguments.selector.options;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.commands.arguments.selector.EntitySelectorParser;
import net.minecraft.network.chat.Component;

/** Selector options beyond type and name, such as those mods add. */
public final class EntitySelectorOptions {
    private static final Map<String, Modifier> OPTIONS = new HashMap<>();

    private EntitySelectorOptions() {
    }

    public interface Modifier {
        void handle(EntitySelectorParser parser) throws CommandSyntaxException;
    }

    public static void register(String id, Modifier handler, Predicate<EntitySelectorParser> predicate, Component description) {
        OPTIONS.put(id, handler);
    }

    public static Modifier get(String id) {
        return OPTIONS.get(id);
    }
}
