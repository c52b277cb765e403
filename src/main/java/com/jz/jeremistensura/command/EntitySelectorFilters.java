/*
 * Adds three options to vanilla entity selectors, constellation, race and nebula, each parsed once
 * when the selector is read and turned into a predicate tested against every candidate entity.
 * Each option honours the ! prefix by comparing its match result with the invert flag, and none
 * restricts which selectors may use it.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.nebula.Nebula;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.arguments.selector.options.EntitySelectorOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Registers the nebula, constellation and race entity-selector options. */
public final class EntitySelectorFilters {
    /**
     * List position encodes the rank: indexOf minus one gives false = -1, true = 0, historical =
     * 1, narrative = 2, mythical = 3, and an unknown word gives -2.
     */
    private static final List<String> CONSTELLATION_VALUES = List.of("false", "true", "historical", "narrative", "mythical");

    private EntitySelectorFilters() {}

    public static void register() {
        // constellation=<true|false|historical|narrative|mythical>: true selects player Constellations, manifestations
        // and Incarnations; a rank selects player Constellations of that grade.
        EntitySelectorOptions.register("constellation", parser -> {
            boolean invert = parser.shouldInvertValue();
            String value = parser.getReader().readUnquotedString().toLowerCase(Locale.ROOT);
            // An unknown value yields -2, the only result below -1, and fails the selector at the
            // reader's current position.
            int rank = CONSTELLATION_VALUES.indexOf(value) - 1;
            if (rank < -1) throw CommandSyntaxException.at(parser.getReader(), "Expected true, false, historical, narrative or mythical");
            parser.addPredicate(entity -> constellationMatches(entity, rank) != invert);
        }, parser -> true, Component.literal("Player Constellations, manifestations and Incarnations"));
        // race=<namespace:race>: living entities whose race (Tensura's Race API) is the given one.
        EntitySelectorOptions.register("race", parser -> {
            boolean invert = parser.shouldInvertValue();
            StringReader reader = parser.getReader();
            // The start position is kept so an error points at the beginning of the id rather than
            // where reading stopped.
            int start = reader.getCursor();
            String text = reader.readUnquotedString();
            // Brigadier's unquoted strings stop at ':', so a namespace:path id is read in two
            // pieces and rejoined.
            if (reader.canRead() && reader.peek() == ':') {
                reader.skip();
                text += ":" + reader.readUnquotedString();
            }
            ResourceLocation id = ResourceLocation.tryParse(text);
            // The race must exist in the registry when the selector is parsed; a malformed or
            // unknown id fails the whole selector.
            if (id == null || RaceAPI.getRaceRegistry().get(id) == null) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Unknown race '" + text + "'");
            }
            // Non-living entities and entities without a race never match before inversion.
            parser.addPredicate(entity -> (entity instanceof LivingEntity living && RaceAPI.getRaceFrom(living).getRace()
                    .map(race -> id.equals(race.getRaceId())).orElse(false)) != invert);
        }, parser -> true, Component.literal("Living entities of a race"));
        // nebula=<name|tag|none|true|false>: members of that Nebula, of no Nebula, or of any Nebula.
        EntitySelectorOptions.register("nebula", parser -> {
            boolean invert = parser.shouldInvertValue();
            // readString accepts quoted text, so names containing spaces can be given; the value
            // is kept as typed and interpreted per entity.
            String value = parser.getReader().readString();
            parser.addPredicate(entity -> nebulaMatches(entity, value) != invert);
        }, parser -> true, Component.literal("Nebula membership"));
    }

    private static boolean nebulaMatches(Entity entity, String value) {
        // The keywords true, false and none are matched case-insensitively; any other value goes
        // to NebulaManager.find unchanged.
        Nebula nebula = NebulaManager.membership(entity.getServer(), entity.getUUID());
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "true" -> nebula != null;
            case "false", "none" -> nebula == null;
            // A name matches only when the entity's nebula is the very instance find returns, so a
            // name that finds nothing never matches.
            default -> nebula != null && nebula == NebulaManager.find(entity.getServer(), value);
        };
    }

    private static boolean constellationMatches(Entity entity, int rank) {
        // A positive rank matches only player Constellations whose current grade equals it
        // exactly, so mythical does not include narrative ones.
        if (rank > 0) return entity instanceof ServerPlayer player && RegressorCommand.constellationGrade(player) == rank;
        // For true and false, an entity counts as a Constellation if it is a manifestation, or a
        // player with a grade, a permanent sponsor or an NPC sponsor.
        boolean constellation = ManifestationManager.isManifestation(entity) || entity instanceof ServerPlayer player
                && (RegressorCommand.constellationGrade(player) > 0 || RegressorCommand.permanentSponsorOf(player).isPresent()
                || NpcSponsorManager.hasSponsor(player));
        // Rank 0 (true) keeps the Constellations; rank -1 (false) keeps everything else.
        return constellation == (rank == 0);
    }
}
