// Stand-in for Minecraft (net.minecraft.commands), written for this project.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.commands.arguments.selector.options.EntitySelectorOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Reads "@e[type=zombie,name=Bob,...]"; options other than type and name are the registered ones. */
public class EntitySelectorParser {
    private final StringReader reader;
    private final List<Predicate<Entity>> predicates = new ArrayList<>();
    private boolean playersOnlyType;

    public EntitySelectorParser(StringReader reader) {
        this.reader = reader;
    }

    public StringReader getReader() { return reader; }
    public void addPredicate(Predicate<Entity> predicate) { predicates.add(predicate); }
    List<Predicate<Entity>> predicates() { return predicates; }
    boolean limitsToPlayers() { return playersOnlyType; }

    /** True when the option's value starts with "!", which the caller should then negate (and is skipped). */
    public boolean shouldInvertValue() {
        if (reader.canRead() && reader.peek() == '!') {
            reader.skip();
            return true;
        }
        return false;
    }

    char parse() throws CommandSyntaxException {
        reader.skip();
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Missing selector type");
        char kind = reader.read();
        if ("spaer".indexOf(kind) < 0) throw CommandSyntaxException.at(reader, "Unknown selector type '@" + kind + "'");
        // @r becomes @a here, so it matches every player; in Minecraft it picks one player at
        // random.
        if (kind == 'r') kind = 'a';
        if (!reader.canRead() || reader.peek() != '[') return kind;
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            String option = reader.readUnquotedString();
            if (!reader.canRead() || reader.read() != '=') throw CommandSyntaxException.at(reader, "Expected value for option '" + option + "'");
            switch (option) {
                case "type" -> {
                    boolean invert = shouldInvertValue();
                    // A #tag value fails here as an unknown type; Minecraft accepts entity type
                    // tags.
                    String id = reader.readUnquotedString() + (reader.canRead() && reader.peek() == ':' ? readRest() : "");
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(id))
                            .orElseThrow(() -> CommandSyntaxException.at(reader, "Unknown entity type '" + id + "'"));
                    if (type == EntityType.PLAYER && !invert) playersOnlyType = true;
                    predicates.add(e -> (e.getType() == type) != invert);
                }
                case "name" -> {
                    boolean invert = shouldInvertValue();
                    String name = reader.readString();
                    predicates.add(e -> e.getName().getString().equals(name) != invert);
                }
                // Only options added through EntitySelectorOptions.register reach here; Minecraft
                // also predefines ones such as limit, distance, tag and sort.
                default -> {
                    EntitySelectorOptions.Modifier modifier = EntitySelectorOptions.get(option);
                    if (modifier == null) throw CommandSyntaxException.at(reader, "Unknown option '" + option + "'");
                    modifier.handle(this);
                }
            }
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected end of options");
        reader.skip();
        return kind;
    }

    private String readRest() {
        reader.skip();
        return ":" + reader.readUnquotedString();
    }
}
