/*
 * Registers the mod's chat command tree and carries out each branch: acquisition and evolution
 * checks, Reader copying, Oldest Dream search, bookmark and rewrite actions, and operator tools
 * for probability and Character Comprehension values. Each Brigadier node resolves its arguments,
 * then calls one static handler that returns the command result (1 for success, 0 for failure or
 * unmet conditions). The acquisition handlers share one pattern: report ownership, grant at once
 * in creative mode, otherwise send one progress line per requirement and learn the skill only when
 * every requirement holds. Skills are read and changed through the player's SkillStorage, which is
 * marked dirty after each successful change.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.skill.ReaderSkill;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Commands for Reader probability, Character Comprehension, Oldest Dream actions and acquisition checks. */
public final class ReaderCommand {
    /**
     * Private constructor; the class only holds static handlers and is never instantiated.
     */
    private ReaderCommand() {
    }

    /**
     * Builds the whole /jeremistensura tree in one register call. The self forms (obtain without a
     * player, copy, oldest search/bookmark/rewrite) use getPlayerOrException, so a source that is
     * not a player makes Brigadier report an error before the handler runs.
     */
    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        // Only the admin branch and the two cc branches carry a permission requirement here; the
        // obtain branch checks permission inside obtain instead, so any player may run it for
        // themselves.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("obtain")
                        .then(Commands.argument("ability", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(obtainableNames(), builder))
                                .executes(context -> obtain(context.getSource(), StringArgumentType.getString(context, "ability"),
                                        context.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(context -> obtain(context.getSource(), StringArgumentType.getString(context, "ability"),
                                                EntityArgument.getPlayer(context, "player"))))))
                .then(Commands.literal("reader")
                        .then(Commands.literal("copy")
                                .then(Commands.literal("player")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(context -> copyPlayer(
                                                        context.getSource().getPlayerOrException(), EntityArgument.getPlayer(context, "player")))))
                                .then(Commands.literal("entity")
                                        .then(Commands.argument("entity", ResourceLocationArgument.id())
                                                .suggests((context, builder) ->
                                                        SharedSuggestionProvider.suggestResource(BuiltInRegistries.ENTITY_TYPE.keySet(), builder))
                                                .executes(context -> copyNearestEntity(context.getSource().getPlayerOrException(),
                                                        ResourceLocationArgument.getId(context, "entity").toString())))))
                        .then(ccCommand(false)))
                .then(Commands.literal("oldest")
                        .then(Commands.literal("search")
                                .then(Commands.argument("query", StringArgumentType.greedyString())
                                        .executes(context -> search(context.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(context, "query")))))
                        .then(Commands.literal("bookmark")
                                .then(Commands.argument("skill", ResourceLocationArgument.id())
                                        .executes(context -> permanentBookmark(context.getSource().getPlayerOrException(),
                                                ResourceLocationArgument.getId(context, "skill").toString()))))
                        .then(Commands.literal("rewrite")
                                .then(Commands.argument("skill", ResourceLocationArgument.id())
                                        .executes(context -> rewrite(context.getSource().getPlayerOrException(),
                                                ResourceLocationArgument.getId(context, "skill").toString()))))
                        .then(ccCommand(true)))
                .then(Commands.literal("admin")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("probability")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.literal("get").executes(context ->
                                                getProbability(context.getSource(), EntityArgument.getPlayer(context, "player"))))
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0D))
                                                        .executes(context -> setProbability(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                                                DoubleArgumentType.getDouble(context, "amount")))))
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg())
                                                        .executes(context -> addProbability(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                                                DoubleArgumentType.getDouble(context, "amount")))))))));
    }

    /**
     * Builds the operator-only cc subtree; it is attached twice, under reader with false and under
     * oldest with true, and the flag only chooses which skill comprehensionSkill reads. The set
     * amount must be zero or more, while add accepts negative numbers to lower a value.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> ccCommand(final boolean oldestDream) {
        return Commands.literal("cc")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("get").then(Commands.argument("target", EntityArgument.entity())
                                .executes(context -> getCC(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                        EntityArgument.getEntity(context, "target"), oldestDream))))
                        .then(Commands.literal("set").then(Commands.argument("target", EntityArgument.entity())
                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                        .executes(context -> setCC(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                                EntityArgument.getEntity(context, "target"),
                                                IntegerArgumentType.getInteger(context, "amount"), oldestDream)))))
                        .then(Commands.literal("add").then(Commands.argument("target", EntityArgument.entity())
                                .then(Commands.argument("amount", IntegerArgumentType.integer())
                                        .executes(context -> addCC(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                                EntityArgument.getEntity(context, "target"),
                                                IntegerArgumentType.getInteger(context, "amount"), oldestDream))))));
    }

    /** Returns the player's Reader-like skill, if any. */
    private static Optional<ManasSkillInstance> reader(final ServerPlayer player) {
        // Delegates to ReaderSkill.getReaderLike, so the probability commands may act on whatever
        // skill that method counts as Reader-like, unlike comprehensionSkill, which looks up one
        // exact skill.
        return ReaderSkill.getReaderLike(player);
    }

    /**
     * Picks exactly The Oldest Dream when the flag is set, otherwise exactly Reader; having the
     * other skill does not satisfy the lookup.
     */
    private static Optional<ManasSkillInstance> comprehensionSkill(final ServerPlayer player,
                                                                    final boolean oldestDream) {
        return oldestDream
                ? SkillAPI.getSkillsFrom(player).getSkill(ModSkills.THE_OLDEST_DREAM.get())
                : SkillAPI.getSkillsFrom(player).getSkill(ModSkills.READER.get());
    }

    /**
     * Returns the selected handler's result: 1 when the skill is held or granted, 0 when
     * conditions are unmet, and any value of 0 or more from an evolution line.
     */
    private static int obtain(final CommandSourceStack source, final String ability,
                              final ServerPlayer target) {
        // Runs only when the source is a player other than the target without operator level;
        // console and other non-player sources skip this check entirely.
        if (source.getEntity() instanceof ServerPlayer executor && !executor.getUUID().equals(target.getUUID())
                && !source.hasPermission(Commands.LEVEL_GAMEMASTERS)) {
            executor.sendSystemMessage(Component.literal(
                    "You may only run acquisition checks for yourself unless you are an operator.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Matching uses the root locale, so "READER" and "reader" select the same branch; each
        // alias pair leads to the same handler.
        return switch (ability.toLowerCase(Locale.ROOT)) {
            case "reader" -> obtainReader(target);
            case "rulebook" -> obtainRulebook(target);
            case "the_law", "the_law_lord_of_commandments" -> obtainTheLaw(target);
            case "oldest", "the_oldest_dream" -> obtainOldestDream(target);
            case "regressor" -> RegressorCommand.obtainRegressor(target);
            // Any other name is passed to EvolutionProgress.show, whose negative result marks the
            // name as unknown. For example, a result of 3 runs the custom evolution check and
            // yields 3, a result of 0 yields 0 without the check, and a result of -1 falls through
            // to the failure message.
            default -> {
                final int progress = EvolutionProgress.show(target, ability);
                if (progress >= 0) {
                    if (progress > 0) JeremisTensuraEvents.checkCustomEvolutionNow(target);
                    yield progress;
                }
                source.sendFailure(Component.literal(
                        "Unknown obtainable ability. Use tab completion to view every supported acquisition and evolution line."));
                yield 0;
            }
        };
    }

    /**
     * Builds the tab-completion list: every registered skill path in the jeremis_tensura namespace
     * plus two fixed extra names. The TreeSet sorts the entries and drops duplicates, so a
     * registered "observer" path would appear once.
     */
    private static List<String> obtainableNames() {
        final TreeSet<String> names = new TreeSet<>();
        for (final ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            if ("jeremis_tensura".equals(id.getNamespace())) names.add(id.getPath());
        }
        names.add("observer");
        names.add("survivor");
        return List.copyOf(names);
    }

    /**
     * Both an existing Rulebook and an existing The Law count as already owned and return 1, so
     * the lower skill is never granted alongside its evolution.
     */
    private static int obtainRulebook(final ServerPlayer player) {
        final SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ModSkills.RULEBOOK.get()).isPresent()
                || storage.getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get()).isPresent()) {
            player.sendSystemMessage(Component.literal("You already possess Rulebook or its Ultimate evolution.")
                    .withStyle(ChatFormatting.YELLOW));
            return 1;
        }
        // Creative players skip every requirement; a false learnSkill result is reported in red
        // and returns 0 without marking the storage.
        if (player.isCreative()) {
            final boolean learned = storage.learnSkill(ModSkills.RULEBOOK.get());
            if (learned) storage.markDirty();
            player.sendSystemMessage(Component.literal(
                    learned ? "Creative acquisition granted Rulebook." : "Rulebook could not be granted.")
                    .withStyle(learned ? ChatFormatting.GOLD : ChatFormatting.RED));
            return learned ? 1 : 0;
        }
        // The three counters come from the player's persistent NBT, where a missing key reads as
        // 0, so a player who never triggered the tracking shows 0/100, 0/25 and 0/50.
        final double ep = EnergyHelper.getMaxEP(player);
        final int restrained = player.getPersistentData().getInt("RulebookRestrainedEntities");
        final int indirect = player.getPersistentData().getInt("RulebookIndirectKills");
        final int selfConditions = player.getPersistentData().getInt("RulebookSelfConditions");
        player.sendSystemMessage(Component.literal("Rulebook acquisition progress:").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(progressLine("Reach 500,000 EP", ep, 500_000D));
        player.sendSystemMessage(progressLine("Successfully restrain 100 entities", restrained, 100D));
        player.sendSystemMessage(progressLine("Defeat 25 entities without direct damage", indirect, 25D));
        player.sendSystemMessage(progressLine("Fulfil 50 self-imposed conditions", selfConditions, 50D));
        // Every requirement must hold; the progress lines above are always sent first, so the
        // player sees which ones are missing. For example, 600,000 EP with 99 restraints returns
        // 0.
        if (ep < 500_000D || restrained < 100 || indirect < 25 || selfConditions < 50) return 0;
        final boolean learned = storage.learnSkill(ModSkills.RULEBOOK.get());
        if (learned) storage.markDirty();
        return learned ? 1 : 0;
    }

    /**
     * An owned The Law returns 1 at once; an owned Rulebook is not checked here because it is the
     * base this evolution consumes.
     */
    private static int obtainTheLaw(final ServerPlayer player) {
        final SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get()).isPresent()) {
            player.sendSystemMessage(Component.literal("You already possess The Law, Lord of Commandments.")
                    .withStyle(ChatFormatting.YELLOW));
            return 1;
        }
        if (player.isCreative()) {
            final boolean learned = storage.learnSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
            if (learned) {
                // Rulebook is forgotten only after The Law has actually been learned, so a failed
                // grant leaves the existing Rulebook in place.
                storage.forgetSkill(ModSkills.RULEBOOK.get().getRegistryName());
                storage.markDirty();
            }
            player.sendSystemMessage(Component.literal(
                    learned ? "Creative acquisition granted The Law, Lord of Commandments." : "The Law could not be granted.")
                    .withStyle(learned ? ChatFormatting.GOLD : ChatFormatting.RED));
            return learned ? 1 : 0;
        }
        // All rule counters are read from the Rulebook instance through RuleManager; without
        // Rulebook each count falls back to 0 and cleanBattle to false, so every rule requirement
        // shows as incomplete.
        final Optional<ManasSkillInstance> rulebook = storage.getSkill(ModSkills.RULEBOOK.get());
        final IExistence existence = TensuraStorages.getExistenceFrom(player);
        final boolean mastered = rulebook.isPresent() && rulebook.get().isMastered(player);
        final boolean heroOrDemon = existence.isTrueHero() || existence.isTrueDemonLord();
        final double ep = EnergyHelper.getMaxEP(player);
        final int applied = rulebook.map(RuleManager::rulesApplied).orElse(0);
        final int violations = rulebook.map(RuleManager::violationsPunished).orElse(0);
        final int kills = rulebook.map(RuleManager::ruleKills).orElse(0);
        final int simultaneous = rulebook.map(RuleManager::maxSimultaneous).orElse(0);
        final boolean cleanBattle = rulebook.map(RuleManager::cleanBattle).orElse(false);
        player.sendSystemMessage(Component.literal("The Law evolution progress:").withStyle(ChatFormatting.LIGHT_PURPLE));
        player.sendSystemMessage(statusLine("Master Rulebook", mastered, mastered ? "mastered" : "not mastered"));
        player.sendSystemMessage(progressLine("Reach 2,000,000 EP", ep, 2_000_000D));
        player.sendSystemMessage(statusLine("Become a True Hero or True Demon Lord", heroOrDemon, heroOrDemon ? "complete" : "incomplete"));
        player.sendSystemMessage(progressLine("Apply 500 rules", applied, 500D));
        player.sendSystemMessage(progressLine("Punish 250 violations", violations, 250D));
        player.sendSystemMessage(progressLine("Defeat 50 entities through rules", kills, 50D));
        player.sendSystemMessage(progressLine("Maintain five rules simultaneously", simultaneous, 5D));
        player.sendSystemMessage(statusLine("Complete a battle without directly attacking", cleanBattle, cleanBattle ? "complete" : "incomplete"));
        // Eight conditions are combined; any single one failing returns 0 after the full report.
        // For example, a mastered Rulebook with 2,100,000 EP but only four simultaneous rules
        // still fails.
        if (!mastered || ep < 2_000_000D || !heroOrDemon || applied < 500 || violations < 250
                || kills < 50 || simultaneous < 5 || !cleanBattle) return 0;
        final boolean learned = storage.learnSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
        if (learned) {
            storage.forgetSkill(ModSkills.RULEBOOK.get().getRegistryName());
            storage.markDirty();
        }
        return learned ? 1 : 0;
    }
    /**
     * Owning Reader or The Oldest Dream returns 1, because The Oldest Dream replaces Reader on
     * evolution and holding both is avoided.
     */
    private static int obtainReader(final ServerPlayer player) {
        final SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ModSkills.READER.get()).isPresent()) {
            player.sendSystemMessage(Component.literal("You already possess Reader.").withStyle(ChatFormatting.YELLOW));
            return 1;
        }
        if (storage.getSkill(ModSkills.THE_OLDEST_DREAM.get()).isPresent()) {
            player.sendSystemMessage(Component.literal("The Oldest Dream already contains Reader's authority.")
                    .withStyle(ChatFormatting.YELLOW));
            return 1;
        }
        // The creative grant adds Reader without removing Observer; only the survival path below
        // consumes Observer.
        if (player.isCreative()) {
            final boolean learned = storage.learnSkill(ModSkills.READER.get());
            if (learned) storage.markDirty();
            player.sendSystemMessage(Component.literal(
                    learned ? "Creative acquisition granted Reader." : "Reader could not be granted.")
                    .withStyle(learned ? ChatFormatting.GOLD : ChatFormatting.RED));
            return learned ? 1 : 0;
        }
        final Optional<ManasSkillInstance> observer = storage.getSkill(UniqueSkills.OBSERVER.get());
        final boolean observerMastered = observer.isPresent() && observer.get().isMastered(player);
        // Counts item types, not stacks, so two enchanted diamond swords and one enchanted bow
        // give 2.
        final int enchantedTypes = distinctEnchantedItemTypes(player);
        player.sendSystemMessage(Component.literal("Reader acquisition progress:").withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(statusLine("Master Observer", observerMastered,
                observerMastered ? "mastered" : "not mastered"));
        player.sendSystemMessage(statusLine("Carry 5 distinct enchanted item types", enchantedTypes >= 5,
                enchantedTypes + "/5"));
        // Both a mastered Observer and at least five enchanted item types are needed; if
        // learnSkill then fails, Observer is kept and 0 is returned.
        if (!observerMastered || enchantedTypes < 5) return 0;
        if (!storage.learnSkill(ModSkills.READER.get())) return 0;
        // Observer is removed only after Reader is learned, so the evolution replaces Observer
        // rather than adding a second skill.
        storage.forgetSkill(UniqueSkills.OBSERVER.get().getRegistryName());
        storage.markDirty();
        player.sendSystemMessage(Component.literal("Observer evolved into Reader through the acquisition command.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * The Oldest Dream is singular per world: the owner recorded in the truly-unique storage
     * decides whether this player may take it, in creative and survival alike.
     */
    private static int obtainOldestDream(final ServerPlayer player) {
        final SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ModSkills.THE_OLDEST_DREAM.get()).isPresent()) {
            player.sendSystemMessage(Component.literal("You already possess The Oldest Dream.")
                    .withStyle(ChatFormatting.YELLOW));
            return 1;
        }
        // A missing unique storage or a missing owner both leave owner null, which counts as a
        // free slot; a slot already owned by this same player also counts as available.
        final ITrulyUnique unique = TheOldestDreamSkill.getUniqueStorageSafely(player);
        final UUID owner = unique == null ? null : unique.getOwner(TheOldestDreamSkill.ID);
        final boolean singularAvailable = owner == null || owner.equals(player.getUUID());
        if (player.isCreative()) {
            if (!singularAvailable) {
                player.sendSystemMessage(Component.literal(
                        "The Oldest Dream already belongs to another player in this world.")
                        .withStyle(ChatFormatting.RED));
                return 0;
            }
            // The Reader instance is captured before learning so its Character Comprehension can
            // be moved onto the new skill before Reader is forgotten.
            final Optional<ManasSkillInstance> previousReader = storage.getSkill(ModSkills.READER.get());
            // The authorization flag is written before learnSkill and removed again if learning
            // fails, so it persists only alongside a granted Oldest Dream.
            player.getPersistentData().putBoolean("JeremisOldestDreamAuthorized", true);
            final boolean learned = storage.learnSkill(ModSkills.THE_OLDEST_DREAM.get());
            if (learned) {
                // Comprehension is transferred only when the new instance can be read back and a
                // Reader existed; with no prior Reader nothing is copied and the forget call below
                // does nothing visible.
                storage.getSkill(ModSkills.THE_OLDEST_DREAM.get()).ifPresent(oldest ->
                        previousReader.ifPresent(readerSkill ->
                                ReaderSkill.transferCharacterComprehension(readerSkill, oldest)));
                storage.forgetSkill(ModSkills.READER.get().getRegistryName());
                storage.markDirty();
            } else {
                player.getPersistentData().remove("JeremisOldestDreamAuthorized");
            }
            player.sendSystemMessage(Component.literal(
                    learned ? "Creative acquisition granted The Oldest Dream." : "The Oldest Dream could not be granted.")
                    .withStyle(learned ? ChatFormatting.GOLD : ChatFormatting.RED));
            return learned ? 1 : 0;
        }
        final Optional<ManasSkillInstance> reader = storage.getSkill(ModSkills.READER.get());
        final boolean readerMastered = reader.isPresent() && reader.get().isMastered(player);
        final IExistence existence = TensuraStorages.getExistenceFrom(player);
        final double ep = EnergyHelper.getMaxEP(player);
        final double magicule = existence.getMagicule();
        // The neutral requirement fails if any of the four evolution markers is set, including the
        // early Demon Lord Seed and Hero Egg stages.
        final boolean neutralEvolution = !existence.isDemonLordSeed() && !existence.isHeroEgg()
                && !existence.isTrueDemonLord() && !existence.isTrueHero();
        player.sendSystemMessage(Component.literal("The Oldest Dream acquisition progress:")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        player.sendSystemMessage(statusLine("Master Reader", readerMastered,
                readerMastered ? "mastered" : "not mastered"));
        player.sendSystemMessage(progressLine("Reach 30,000,000 EP", ep, 30_000_000D));
        player.sendSystemMessage(progressLine("Hold 10,000,000 Magicules", magicule, 10_000_000D));
        player.sendSystemMessage(statusLine("Remain outside Hero/Demon evolution paths", neutralEvolution,
                neutralEvolution ? "valid" : "invalid evolution state"));
        player.sendSystemMessage(statusLine("World's singular Oldest Dream slot is free", singularAvailable,
                singularAvailable ? "available" : "owned by another player"));
        // All five conditions gate the grant, including the singular slot; the report above is
        // always sent even when the slot is taken.
        if (!readerMastered || ep < 30_000_000D || magicule < 10_000_000D || !neutralEvolution || !singularAvailable) {
            return 0;
        }
        // The 10,000,000 magicule cost is paid before learning; for example 12,500,000 drops to
        // 2,500,000. If learnSkill then returns false, the original amount is written back and the
        // flag removed, so a failed evolution costs nothing.
        existence.setMagicule(magicule - 10_000_000D);
        existence.markDirty();
        player.getPersistentData().putBoolean("JeremisOldestDreamAuthorized", true);
        if (!storage.learnSkill(ModSkills.THE_OLDEST_DREAM.get())) {
            existence.setMagicule(magicule);
            existence.markDirty();
            player.getPersistentData().remove("JeremisOldestDreamAuthorized");
            return 0;
        }
        // Transfer must run before Reader is forgotten, because the Reader instance is the source
        // of the comprehension data.
        storage.getSkill(ModSkills.THE_OLDEST_DREAM.get()).ifPresent(oldest ->
                reader.ifPresent(readerSkill -> ReaderSkill.transferCharacterComprehension(readerSkill, oldest)));
        storage.forgetSkill(ModSkills.READER.get().getRegistryName());
        storage.markDirty();
        player.sendSystemMessage(Component.literal("Reader evolved into The Oldest Dream.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Scans every slot the player inventory container reports and collects the item registry keys
     * of enchanted stacks; the set removes repeated types, and empty stacks are skipped because
     * they are not enchanted.
     */
    private static int distinctEnchantedItemTypes(final ServerPlayer player) {
        final Set<ResourceLocation> types = new HashSet<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            final ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEnchanted()) types.add(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
        return types.size();
    }

    /**
     * Package-visible so other commands can print the same coloured [Complete]/[Incomplete] lines;
     * detail is shown in brackets after the label.
     */
    static Component statusLine(final String label, final boolean complete, final String detail) {
        return Component.literal((complete ? "[Complete] " : "[Incomplete] ") + label + " (" + detail + ")")
                .withStyle(complete ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /**
     * Completion compares the raw values, while the text shows both rounded to whole numbers; for
     * example 123,456.7 of 500,000 prints "123457/500000" in red.
     */
    static Component progressLine(final String label, final double current, final double required) {
        final boolean complete = current >= required;
        return Component.literal((complete ? "[Complete] " : "[Incomplete] ") + label
                        + ": " + Math.round(current) + "/" + Math.round(required))
                .withStyle(complete ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /** Displays Reader probability, or Constellation probability when no Reader-like skill is present. */
    private static int getProbability(final CommandSourceStack output, final ServerPlayer player) {
        // A Reader-like skill takes priority; only without one is the Constellation value shown,
        // and the printed label names which store was read. The amount is rounded to a whole
        // number for display.
        final Optional<ManasSkillInstance> skill = reader(player);
        final double amount;
        final String source;
        if (skill.isPresent()) {
            amount = ReaderSkill.getProbability(skill.get());
            source = "Reader";
        } else {
            amount = ConstellationData.probability(player);
            source = "Constellation";
        }
        output.sendSystemMessage(Component.literal(source + " Probability: " + Math.round(amount))
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * The amount is at least 0 by the argument bound; it is written to whichever store
     * getProbability will later read, then echoed back.
     */
    private static int setProbability(final CommandSourceStack output, final ServerPlayer player, final double amount) {
        final Optional<ManasSkillInstance> skill = reader(player);
        if (skill.isPresent()) ReaderSkill.setProbability(skill.get(), amount);
        else ConstellationData.setProbability(player, amount);
        // Ends by echoing the new value through getProbability, which always returns 1, so the
        // command reports success once the value is written.
        return getProbability(output, player);
    }

    /**
     * Same routing as setProbability, but the amount may be negative to lower the stored value.
     */
    private static int addProbability(final CommandSourceStack output, final ServerPlayer player, final double amount) {
        final Optional<ManasSkillInstance> skill = reader(player);
        if (skill.isPresent()) ReaderSkill.addProbability(skill.get(), amount);
        else ConstellationData.addProbability(player, amount);
        return getProbability(output, player);
    }

    /** Shows the Character Comprehension value the player holds for a living target. */
    private static int getCC(final CommandSourceStack output, final ServerPlayer player, final Entity target, final boolean oldestDream) {
        // Returns 0 with a message when the chosen skill is missing or the target is not living;
        // the value is looked up with the key ReaderSkill.comprehensionKey builds from the target
        // entity.
        final Optional<ManasSkillInstance> skill = comprehensionSkill(player, oldestDream);
        if (skill.isEmpty()) {
            output.sendSystemMessage(Component.literal("This player does not possess "
                    + (oldestDream ? "The Oldest Dream" : "Reader") + ".").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Only living entities carry a comprehension key; other entities such as items fall
        // through to the error below.
        if (target instanceof LivingEntity living) {
            final String key = ReaderSkill.comprehensionKey(living);
            final String label = oldestDream ? "The Oldest Dream CC" : "Reader CC";
            output.sendSystemMessage(Component.literal(label
                            + " [" + living.getDisplayName().getString() + "]: "
                            + ReaderSkill.getCC(skill.get(), key))
                    .withStyle(ChatFormatting.AQUA));
            return 1;
        }
        output.sendSystemMessage(Component.literal(
                "Character Comprehension can only target a living entity.").withStyle(ChatFormatting.RED));
        return 0;
    }

    /**
     * On a missing skill or a non-living target nothing is written, and getCC then prints the
     * matching error and returns 0; on success it prints the stored value and returns 1.
     */
    private static int setCC(final CommandSourceStack output, final ServerPlayer player, final Entity target,
                             final int amount, final boolean oldestDream) {
        final Optional<ManasSkillInstance> skill = comprehensionSkill(player, oldestDream);
        if (skill.isEmpty()) return getCC(output, player, target, oldestDream);
        if (target instanceof LivingEntity living) {
            ReaderSkill.setCC(skill.get(), ReaderSkill.comprehensionKey(living), amount);
            return getCC(output, player, target, oldestDream);
        }
        return getCC(output, player, target, oldestDream);
    }

    private static int addCC(final CommandSourceStack output, final ServerPlayer player, final Entity target,
                             final int amount, final boolean oldestDream) {
        final Optional<ManasSkillInstance> skill = comprehensionSkill(player, oldestDream);
        if (skill.isEmpty()) return getCC(output, player, target, oldestDream);
        if (target instanceof LivingEntity living) {
            // The integer amount is added to the stored value for this target's key, and getCC
            // then prints the result.
            ReaderSkill.addCC(skill.get(), ReaderSkill.comprehensionKey(living), amount);
            return getCC(output, player, target, oldestDream);
        }
        return getCC(output, player, target, oldestDream);
    }

    /** Copies the target player through Reader. */
    private static int copyPlayer(final ServerPlayer player, final ServerPlayer target) {
        // Returns 1 only when ReaderSkill.commandCopyTarget reports success; its own checks and
        // messages decide failure.
        return ReaderSkill.commandCopyTarget(player, target) ? 1 : 0;
    }

    /** Copies the nearest entity of a specified type within a 128-block command range. */
    private static int copyNearestEntity(final ServerPlayer player, final String entityText) {
        // The id is parsed again from its text form; an id that parses but names no registered
        // entity type is rejected with a message.
        final ResourceLocation id = ResourceLocation.tryParse(entityText);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            player.sendSystemMessage(Component.literal("Unknown entity type: " + entityText)
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Searches a box grown by 128 blocks on each side of the player's bounding box, excluding
        // the player, for entities of exactly this type in the server level, then takes the one
        // with the smallest squared distance.
        final Entity nearest = player.serverLevel().getEntities(player, player.getBoundingBox().inflate(128D),
                        entity -> id.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        // Only entities in the searched box are found, so a match beyond 128 blocks on any axis
        // counts as missing.
        if (nearest == null) {
            player.sendSystemMessage(Component.literal("No loaded " + id
                            + " entity was found within 128 blocks.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        return ReaderSkill.commandCopyTarget(player, nearest) ? 1 : 0;
    }

    /** Opens the global Oldest Dream skill list for the query while the player possesses the skill. */
    private static int search(final ServerPlayer player, final String query) {
        // Without The Oldest Dream the command returns 0 and sends no message.
        if (SkillAPI.getSkillsFrom(player).getSkill(ModSkills.THE_OLDEST_DREAM.get()).isEmpty()) return 0;
        // Opens the global skill list in "bookmark" mode, filtered by the greedy query text.
        TheOldestDreamSkill.showGlobalSkillList(player, "bookmark", query);
        return 1;
    }

    /** Executes Permanent Bookmark for a skill identifier. */
    private static int permanentBookmark(final ServerPlayer player, final String idText) {
        // A text that does not parse as a resource location returns 0 without a message; otherwise
        // the result comes from selectPermanentBookmark.
        final ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null) return 0;
        return TheOldestDreamSkill.selectPermanentBookmark(player, id) ? 1 : 0;
    }

    /** Executes Rewrite for a skill identifier. */
    private static int rewrite(final ServerPlayer player, final String idText) {
        // Same parse guard as permanentBookmark; success depends on what selectRewriteSkill
        // returns for the id.
        final ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null) return 0;
        return TheOldestDreamSkill.selectRewriteSkill(player, id) ? 1 : 0;
    }
}
