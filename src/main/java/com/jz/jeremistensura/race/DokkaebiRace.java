/*
 * Defines one race per evolution stage of a seven-stage line. Every stat comes from the stage's
 * enum constant rather than being stored on the race. The nested Config passes those stats to the
 * race framework through getDefaultConfig, and the race also returns the aura and magicule ranges
 * directly. Evolution neighbours are found by stepping one ordinal forward or back and looking up
 * that stage's race in the race registry by id, so each stage must be registered under the id
 * built from its lower-cased enum name before evolution lists are requested. Intrinsic skills are
 * gathered by scanning the whole skill registry.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.skill.DokkaebiIntrinsicSkill;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * One stage of the Dokkaebi race line (guidebook I.4). ModRaces registers one instance per {@link Stage}
 * as {@code jeremis_tensura:dokkaebi_<stage>}.
 */
public final class DokkaebiRace extends DefaultRace {

    /** The stages in evolution order; callers compare ordinals. */
    public enum Stage {
        /**
         * Arguments in order are display name, health, spiritual health, scale, magicule min and
         * max, then aura min and max. The declaration order is the evolution order used by the
         * ordinal lookups, so reordering or inserting constants changes which stage follows which.
         */
        EGG("Dokkaebi Egg", 10D, 30D, 0.35D, 100D, 150D, 500D, 750D),
        LOW("Low-grade Dokkaebi", 20D, 80D, 0.5D, 700D, 950D, 1_200D, 1_800D),
        INTERMEDIATE("Intermediate-grade Dokkaebi", 35D, 150D, 0.7D, 2_500D, 4_000D, 4_000D, 6_000D),
        SEMI_ADVANCED("Semi-Advanced-grade Dokkaebi", 60D, 300D, 1.0D, 10_000D, 16_000D, 15_000D, 24_000D),
        ADVANCED("Advanced-grade Dokkaebi", 200D, 800D, 1.2D, 80_000D, 200_000D, 80_000D, 200_000D),
        GREAT("Great Dokkaebi", 500D, 2_000D, 2.0D, 500_000D, 1_000_000D, 400_000D, 850_000D),
        KING("Dokkaebi King", 1_000D, 10_000D, 1.0D, 4_500_000D, 5_500_000D, 2_500_000D, 4_000_000D);

        private final String displayName;
        private final double health;
        private final double spiritualHealth;
        private final double scale;
        private final double minMagicule;
        private final double maxMagicule;
        private final double minAura;
        private final double maxAura;

        Stage(String displayName, double health, double spiritualHealth, double scale,
              double minMagicule, double maxMagicule, double minAura, double maxAura) {
            this.displayName = displayName;
            this.health = health;
            this.spiritualHealth = spiritualHealth;
            this.scale = scale;
            this.minMagicule = minMagicule;
            this.maxMagicule = maxMagicule;
            this.minAura = minAura;
            this.maxAura = maxAura;
        }
    }

    private final Stage stage;
    private final RaceConfig.Default config;

    public DokkaebiRace(Stage stage) {
        super(ManasRace.Difficulty.INTERMEDIATE);
        this.stage = stage;
        // Built once per race and handed out unchanged by getDefaultConfig, so the race and its
        // config always read the same stage.
        this.config = new Config(stage);
    }

    public Stage stage() {
        return this.stage;
    }

    /** The Dokkaebi stage of the entity's current race, or null when it is not a Dokkaebi. */
    public static Stage currentStage(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        // An entity with no race and one whose race is not a DokkaebiRace both end in null. The
        // stage is read from the race object itself, not parsed from its id.
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(ManasRaceInstance::getRace)
                .filter(race -> race instanceof DokkaebiRace)
                .map(race -> ((DokkaebiRace) race).stage())
                .orElse(null);
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return this.config;
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(this.stage.minAura, this.stage.maxAura);
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(this.stage.minMagicule, this.stage.maxMagicule);
    }

    @Override
    public MutableComponent getName() {
        return Component.literal(this.stage.displayName);
    }

    @Override
    public ResourceLocation getRaceIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                "icons/races/dokkaebi_" + this.stage.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public MutableComponent getRaceDescription() {
        return Component.literal(this.stage.displayName + " of the Dokkaebi race line.");
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity living) {
        // KING is the last constant, so this guard keeps ordinal + 1 inside values(). For example,
        // LOW (ordinal 1) yields the race registered for INTERMEDIATE (ordinal 2).
        return this.stage == Stage.KING ? List.of() : stageRace(Stage.values()[this.stage.ordinal() + 1]);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity living) {
        // EGG is the first constant, so this guard keeps ordinal - 1 from reaching -1. For
        // example, INTERMEDIATE yields the race registered for LOW.
        return this.stage == Stage.EGG ? List.of() : stageRace(Stage.values()[this.stage.ordinal() - 1]);
    }

    /** The Dokkaebi intrinsic skills of this stage and the earlier ones (guidebook I.4). */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity living) {
        // Walks every registered skill id on each call and keeps only DokkaebiIntrinsicSkill
        // instances. Whether a skill counts for this stage is decided entirely by that skill's
        // heldAt.
        return SkillAPI.getSkillRegistry().getIds().stream().map(SkillAPI.getSkillRegistry()::get)
                .filter(skill -> skill instanceof DokkaebiIntrinsicSkill intrinsic && intrinsic.heldAt(this.stage)).toList();
    }

    /** The registered race of the stage (ModRaces registers one per stage), as a one-element list. */
    private static List<ManasRace> stageRace(Stage stage) {
        // The id is dokkaebi_ plus the lower-cased enum name, for example SEMI_ADVANCED becomes
        // dokkaebi_semi_advanced, matching the icon path pattern. List.of rejects a null element,
        // so the registry lookup must find a race for the id.
        return List.of(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                "dokkaebi_" + stage.name().toLowerCase(Locale.ROOT))));
    }

    /** Base stats from guidebook I.4.2; the values it doesn't give are the Player race's. */
    private static final class Config extends PlayerRace.Config {
        private final Stage stage;

        private Config(Stage stage) {
            this.stage = stage;
        }

        @Override
        public double getMinAura() {
            return this.stage.minAura;
        }

        @Override
        public double getMaxAura() {
            return this.stage.maxAura;
        }

        @Override
        public double getMinMagicule() {
            return this.stage.minMagicule;
        }

        @Override
        public double getMaxMagicule() {
            return this.stage.maxMagicule;
        }

        /** Scale offset from normal player size, as PlayerRace's 0 means normal size. */
        @Override
        public double getSize() {
            // Converts the stage's size multiplier into an offset. For example, EGG's 0.35 gives
            // -0.65, LOW's 0.5 gives -0.5, GREAT's 2.0 gives 1.0, and KING's 1.0 gives 0.
            return this.stage.scale - 1D;
        }

        @Override
        public double getMaxHealth() {
            return this.stage.health;
        }

        @Override
        public double getMaxSpiritualHealth() {
            return this.stage.spiritualHealth;
        }
    }
}
