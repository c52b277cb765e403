/*
 * Registers the mod's status effects in the jeremis_tensura namespace through one
 * DeferredRegister. Each effect is exposed as a DeferredHolder that resolves once the mob effect
 * registry event has run after init. Five effects use their own classes with no-arg constructors.
 * The four judicial effects share JudicialStatusEffect and differ only in category and the colour
 * int passed second.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.effect.DomainBurnoutEffect;
import com.jz.jeremistensura.effect.JackpotEffect;
import com.jz.jeremistensura.effect.JudicialStatusEffect;
import com.jz.jeremistensura.effect.RegressionRecoveryEffect;
import com.jz.jeremistensura.effect.TimeStopVisualEffect;
import com.jz.jeremistensura.effect.WitchScentEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All {@link MobEffect} registrations for Jeremis Tensura.
 */
public final class ModEffects {

    /**
     * Never instantiated, since only the static holders and init are used.
     */
    private ModEffects() {}

    // ── Deferred Register ─────────────────────────────────────────────────────

    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "jeremis_tensura");

    // ── Effects ───────────────────────────────────────────────────────────────

    public static final DeferredHolder<MobEffect, RegressionRecoveryEffect> REGRESSION_RECOVERY =
            EFFECTS.register("regression_recovery", RegressionRecoveryEffect::new);

    /**
     * The supplier is a method reference, so the effect object is created at registration time
     * rather than when the class loads.
     */
    public static final DeferredHolder<MobEffect, TimeStopVisualEffect> TIME_STOP_VISUAL =
            EFFECTS.register("time_stop_visual", TimeStopVisualEffect::new);

    public static final DeferredHolder<MobEffect, WitchScentEffect> WITCH_SCENT =
            EFFECTS.register("witch_scent", WitchScentEffect::new);

    public static final DeferredHolder<MobEffect, JackpotEffect> JACKPOT =
            EFFECTS.register("jackpot", JackpotEffect::new);

    /**
     * Changing a registry string such as domain_burnout changes the jeremis_tensura id that other
     * code and data use to find the effect.
     */
    public static final DeferredHolder<MobEffect, DomainBurnoutEffect> DOMAIN_BURNOUT =
            EFFECTS.register("domain_burnout", DomainBurnoutEffect::new);

    /**
     * Death Penalty. Harmful.
     */
    public static final DeferredHolder<MobEffect, JudicialStatusEffect> DEATH_PENALTY =
            EFFECTS.register("death_penalty", () -> new JudicialStatusEffect(MobEffectCategory.HARMFUL, 0x8B0000));

    /**
     * Judicial Confiscation. Harmful.
     */
    public static final DeferredHolder<MobEffect, JudicialStatusEffect> JUDICIAL_CONFISCATION =
            EFFECTS.register("judicial_confiscation", () -> new JudicialStatusEffect(MobEffectCategory.HARMFUL, 0xD4AF37));

    /**
     * Recently Retried. Harmful.
     */
    public static final DeferredHolder<MobEffect, JudicialStatusEffect> RECENTLY_RETRIED =
            EFFECTS.register("recently_retried", () -> new JudicialStatusEffect(MobEffectCategory.HARMFUL, 0x5A3A79));

    /**
     * Judicial Regeneration. Beneficial.
     * Color: #F6D365.
     */
    public static final DeferredHolder<MobEffect, JudicialStatusEffect> JUDICIAL_REGENERATION =
            EFFECTS.register("judicial_regeneration", () -> new JudicialStatusEffect(MobEffectCategory.BENEFICIAL, 0xF6D365));

    // ── Initialisation ────────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        // Must run during mod construction so the register adds all nine effects when the mob
        // effect registry event fires. A holder accessed before that has no bound value.
        EFFECTS.register(modEventBus);
    }
}
