package com.jz.jeremistensura.registry;

import net.minecraft.world.level.GameRules;

/**
 * All custom {@link GameRules.Key} registrations for Jeremis Tensura.
 */
public final class ModGameRules {

    /**
     * Static holder class, never instantiated. Unlike the block and effect registries, there is no
     * deferred register here: GameRules.register runs directly in the static initialiser. Touching
     * any field, or calling init, therefore performs every registration, and class initialisation
     * makes that happen once per JVM. It has to happen before any server builds its game rules, or
     * those rules will be missing from that server. Each string name is the id typed after
     * /gamerule and the key stored with the world. Renaming one leaves the old saved value unused
     * and the rule starts from its default. REGIONAL_SCENARIO_DISCARD_TICKS counts game ticks at
     * 20 per second, so its default of 3000 is 150 seconds.
     */
    private ModGameRules() {}

    // ── Rule keys ─────────────────────────────────────────────────────────────
    //
    // Referencing these static fields triggers ModGameRules.<clinit>, which
    // registers all entries into the GameRules registry.

    /**
     * Runs the ten-minute countdown that starts the Paid Service. Default: true.
     */
    public static final GameRules.Key<GameRules.BooleanValue> AUTO_PAID_SERVICE =
            GameRules.register("autoPaidService", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /**
     * Dokkaebi custom mode toggle. Default: false.
     */
    public static final GameRules.Key<GameRules.BooleanValue> DOKKAEBI_USE_CUSTOM =
            GameRules.register("dokkaebiUseCustom", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(false));

    /**
     * Master switch for the race system. Default: true.
     */
    public static final GameRules.Key<GameRules.BooleanValue> PLAYER_RACE_ENABLED =
            GameRules.register("playerRaceEnabled", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /**
     * Allow sponsor item requests. Toggle via
     * {@code /gamerule sponsorItemRequests true|false}. Default: true.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SPONSOR_ITEM_REQUESTS =
            GameRules.register("sponsorItemRequests", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /**
     * Allow sponsor requests for unique/ultimate rewards. Default: false.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SPONSOR_UNIQUE_ULTIMATE_REQUESTS =
            GameRules.register("sponsorUniqueUltimateRequests", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(false));

    /**
     * Permanent-unique-plus copying toggle.
     *
     * <p>Default {@code true} —
     * {@code /gamerule permanentUniquePlusCopying false} opts out.
     */
    public static final GameRules.Key<GameRules.BooleanValue> PERMANENT_UNIQUE_PLUS_COPYING =
            GameRules.register("permanentUniquePlusCopying", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /**
     * Copy limit for One for All. Default: 1.
     */
    public static final GameRules.Key<GameRules.IntegerValue> ONE_FOR_ALL_COPY_LIMIT =
            GameRules.register("oneForAllCopyLimit", GameRules.Category.MISC,
                    GameRules.IntegerValue.create(1));

    /**
     * Use a dedicated scenario dimension. Toggle via
     * {@code /gamerule worldScenarioDimension true|false}. Default: false.
     */
    public static final GameRules.Key<GameRules.BooleanValue> WORLD_SCENARIO_DIMENSION =
            GameRules.register("worldScenarioDimension", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(false));

    /**
     * Inactivity ticks before a regional scenario is discarded.
     * Default: 3000 (= 150 seconds).
     */
    public static final GameRules.Key<GameRules.IntegerValue> REGIONAL_SCENARIO_DISCARD_TICKS =
            GameRules.register("regionalScenarioDiscardTicks", GameRules.Category.MISC,
                    GameRules.IntegerValue.create(3000));

    /**
     * Radius of a regional scenario. Default: 50.
     */
    public static final GameRules.Key<GameRules.IntegerValue> REGIONAL_SCENARIO_RADIUS =
            GameRules.register("regionalScenarioRadius", GameRules.Category.MISC,
                    GameRules.IntegerValue.create(50));

    // ── Jujutsu Kaisen — Hakari Song ────────────────────────────────────────

    /**
     * Hakari song toggle. Default: true.
     */
    public static final GameRules.Key<GameRules.BooleanValue> HAKARI_SONG =
            GameRules.register("HakariSong", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /**
     * Secret Hakari toggle. Default: false.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SECRET_HAKARI =
            GameRules.register("secretHakari", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(false));

    /** Execution master gate. Default: true. */
    public static final GameRules.Key<GameRules.BooleanValue> EXECUTION =
            GameRules.register("execution", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    // ── Init ──────────────────────────────────────────────────────────────────

    /**
     * Calling this loads the class, which registers the rules above.
     */
    public static void init() {}
}
