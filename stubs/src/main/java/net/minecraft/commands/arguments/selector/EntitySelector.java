// Stand-in for Minecraft (net.minecraft.commands), written for this project.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A parsed entity argument, resolved against the source when the command runs. */
public class EntitySelector {
    private final String name;
    private final char kind;
    private final List<Predicate<Entity>> predicates;
    private final boolean single;
    private final boolean playersOnly;

    EntitySelector(String name, char kind, List<Predicate<Entity>> predicates, boolean single, boolean playersOnly) {
        this.name = name;
        this.kind = kind;
        this.predicates = predicates;
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntitySelector parse(StringReader reader, boolean single, boolean playersOnly) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            EntitySelectorParser parser = new EntitySelectorParser(reader);
            char kind = parser.parse();
            if (playersOnly && kind == 'e' && !parser.limitsToPlayers()) throw CommandSyntaxException.at(reader, "Only players may be affected by this command, but the provided selector includes entities");
            return new EntitySelector(null, kind, parser.predicates(), single, playersOnly);
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        // Any non-empty run of characters up to a space is taken; Minecraft rejects a name longer
        // than 16 characters unless it is a UUID.
        if (text.isEmpty()) throw CommandSyntaxException.at(reader, "Invalid name or UUID");
        return new EntitySelector(text, ' ', List.of(), single, playersOnly);
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> all = new ArrayList<>();
        if (name != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
            if (player != null) all.add(player);
            else if (!playersOnly) {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    for (Entity entity : level.getAllEntities()) {
                        // Custom names also match here, ignoring case; in Minecraft a plain name
                        // finds only a player, and other entities are found only by UUID.
                        if (entity.getStringUUID().equalsIgnoreCase(name)
                                || entity.hasCustomName() && entity.getCustomName().getString().equalsIgnoreCase(name)) all.add(entity);
                    }
                }
            }
        } else if (kind == 's') {
            if (source.getEntity() != null) all.add(source.getEntity());
        } else {
            if (kind == 'e' && !playersOnly) {
                for (ServerLevel level : source.getServer().getAllLevels()) all.addAll(level.getAllEntities());
            } else {
                all.addAll(source.getServer().getPlayerList().getPlayers());
            }
            if (kind == 'p') all.sort(Comparator.comparingDouble(e -> e.level() == source.getLevel() ? e.distanceToSqr(source.getPosition()) : Double.MAX_VALUE));
        }
        all.removeIf(entity -> !entity.isAlive() || predicates.stream().anyMatch(p -> !p.test(entity)));
        if (kind == 'p' && all.size() > 1) return all.subList(0, 1);
        return all;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : findEntities(source)) if (entity instanceof ServerPlayer player) out.add(player);
        return out;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    public boolean isSingle() { return single; }
}
