/*
 * Defines four custom skill evolution lines, each from one skill to its evolved form, with its
 * conditions and a current-MP cost. show resolves an ability name against either end of a line and
 * prints every condition as a status or progress line; evolveReady walks all lines and performs
 * each evolution whose conditions hold. Both use the same requirements builder, which puts
 * possession and mastery of the origin skill first and the MP payment last when the line charges
 * one, so what show reports is exactly what evolveReady checks.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.EquivalentExchangeSkill;
import com.jz.jeremistensura.skill.JudgementManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Prints the requirements of a custom evolution line for /jeremistensura obtain, and evolves the lines whose
 * requirements are all met (the conditions are the guidebook's, I.3.4a, I.3.5a, I.3.6a and I.3.Ja).
 */
public final class EvolutionProgress {
    /** A condition: its label, the current value and the value it needs. */
    private record Requirement(String label, double current, double required) {
        /**
         * A condition counts as met at equality, e.g. 20 exchanges against a required 20.
         */
        boolean complete() {
            return current >= required;
        }
    }

    /** An evolution from one skill to another: mastery of the first, the requirements and the current MP it costs. */
    private record Line(Supplier<? extends ManasSkill> from, Supplier<? extends ManasSkill> to, double magiculeCost,
                        BiFunction<ServerPlayer, ManasSkillInstance, List<Requirement>> requirements) {}

    /**
     * Only the Judgement line charges MP; a cost of 0 adds no payment condition. Each lambda
     * receives the origin skill instance, or null when the player doesn't hold it.
     */
    private static final List<Line> LINES = List.of(
            new Line(ModSkills.JUDGEMENT, ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE, 2_500_000D, (player, skill) -> List.of(
                    ep(player, 3_000_000D),
                    new Requirement("Survive 10 lethal attacks through perfect Dodge QTEs",
                            JudgementManager.lethalPerfectDodges(player), 10D))),
            new Line(ModSkills.EQUIVALENT_EXCHANGE, ModSkills.JANUS_LORD_OF_EXCHANGE, 0D, (player, skill) -> List.of(
                    ep(player, 1_500_000D),
                    new Requirement("Exchange with 20 different entities",
                            EquivalentExchangeSkill.getDistinctExchangeCount(skill), 20D),
                    trueHeroOrDemonLord(player))),
            new Line(ModSkills.DIVINE_BLESSING, ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION, 0D, (player, skill) -> List.of(
                    ep(player, 2_000_000D),
                    new Requirement("Defeat 20 Demon Lord Seeds", DivineBlessingSkill.getDemonLordSeedKillCount(skill), 20D),
                    new Requirement("Survive 50 fatal attacks", DivineBlessingSkill.getFatalSurvivalCount(skill), 50D))),
            new Line(ModSkills.ADAPTOR, ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION, 0D, (player, skill) -> List.of(
                    ep(player, 2_000_000D),
                    new Requirement("Become a True Demon Lord",
                            TensuraStorages.getExistenceFrom(player).isTrueDemonLord() ? 1D : 0D, 1D))));

    private EvolutionProgress() {}

    /**
     * Compares against EnergyHelper.getMaxEP, and the label is formatted with grouping, e.g.
     * 3000000 becomes "Reach 3,000,000 EP".
     */
    private static Requirement ep(ServerPlayer player, double required) {
        return new Requirement("Reach " + String.format(Locale.ROOT, "%,.0f", required) + " EP", EnergyHelper.getMaxEP(player), required);
    }

    /**
     * Yes/no conditions are encoded as 1 or 0 against a required 1, which show prints as a status
     * line rather than a progress line.
     */
    private static Requirement trueHeroOrDemonLord(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        return new Requirement("Become a True Hero or True Demon Lord", existence.isTrueHero() || existence.isTrueDemonLord() ? 1D : 0D, 1D);
    }

    /** Prints the line's Complete/Incomplete conditions: -1 for an unknown ability, 1 when it can evolve now, else 0. */
    public static int show(ServerPlayer player, String ability) {
        // Matching uses the lowercased name against registry paths only, so the origin's or the
        // evolved skill's path selects the same line; the first matching line wins.
        String name = ability.toLowerCase(Locale.ROOT);
        Line line = LINES.stream().filter(candidate -> candidate.from().get().getRegistryName().getPath().equals(name)
                || candidate.to().get().getRegistryName().getPath().equals(name)).findFirst().orElse(null);
        if (line == null) return -1;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        String target = line.to().get().getName().getString();
        // Already holding the evolved skill returns 1 without printing any conditions.
        if (storage.getSkill(line.to().get()).isPresent()) {
            player.sendSystemMessage(Component.literal("You already possess " + target + ".").withStyle(ChatFormatting.YELLOW));
            return 1;
        }
        player.sendSystemMessage(Component.literal(target + " evolution progress:").withStyle(ChatFormatting.LIGHT_PURPLE));
        List<Requirement> requirements = requirements(player, line);
        for (Requirement requirement : requirements) {
            // A required value of exactly 1 marks a yes/no condition; any other value is shown as
            // current out of required.
            player.sendSystemMessage(requirement.required() == 1D
                    ? ReaderCommand.statusLine(requirement.label(), requirement.complete(), requirement.complete() ? "complete" : "incomplete")
                    : ReaderCommand.progressLine(requirement.label(), requirement.current(), requirement.required()));
        }
        // Returns 1 only when every condition, the MP payment included, is complete.
        return requirements.stream().allMatch(Requirement::complete) ? 1 : 0;
    }

    /** Evolves every line whose conditions are all met: pays the MP, learns the evolution and forgets its origin. */
    public static void evolveReady(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (Line line : LINES) {
            // A line is skipped unless the origin is held, the evolved skill is absent and every
            // condition holds; the middle check also keeps a line from firing twice.
            if (storage.getSkill(line.from().get()).isEmpty() || storage.getSkill(line.to().get()).isPresent()
                    || !requirements(player, line).stream().allMatch(Requirement::complete)) continue;
            // MP is taken before the skill is learned; if learnSkill reports failure the cost is
            // added back and the origin is kept.
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setMagicule(existence.getMagicule() - line.magiculeCost());
            existence.markDirty();
            if (!storage.learnSkill(line.to().get())) {
                existence.setMagicule(existence.getMagicule() + line.magiculeCost());
                continue;
            }
            // The origin is forgotten only after the evolved skill was learned, so a failed learn
            // never leaves the player with neither skill.
            storage.forgetSkill(line.from().get().getRegistryName());
            storage.markDirty();
            player.sendSystemMessage(Component.literal(line.from().get().getName().getString() + " evolved into "
                    + line.to().get().getName().getString() + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Conditions come in the order possession, mastery, line-specific, payment, which is the order
     * show prints them.
     */
    private static List<Requirement> requirements(ServerPlayer player, Line line) {
        Optional<ManasSkillInstance> skill = SkillAPI.getSkillsFrom(player).getSkill(line.from().get());
        String origin = line.from().get().getName().getString();
        List<Requirement> requirements = new ArrayList<>();
        requirements.add(new Requirement("Possess " + origin, skill.isPresent() ? 1D : 0D, 1D));
        // Mastery is checked only when the skill exists, so a missing origin shows both of the
        // first two conditions incomplete.
        requirements.add(new Requirement("Master " + origin, skill.isPresent() && skill.get().isMastered(player) ? 1D : 0D, 1D));
        requirements.addAll(line.requirements().apply(player, skill.orElse(null)));
        // The payment condition compares current MP with the cost, e.g. 2,400,000 MP against
        // 2,500,000 is incomplete.
        if (line.magiculeCost() > 0D) {
            requirements.add(new Requirement("Pay " + String.format(Locale.ROOT, "%,.0f", line.magiculeCost()) + " current MP",
                    TensuraStorages.getExistenceFrom(player).getMagicule(), line.magiculeCost()));
        }
        return requirements;
    }
}
