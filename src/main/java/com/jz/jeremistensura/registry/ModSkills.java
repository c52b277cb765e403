/*
 * Registers every skill under jeremis_tensura. The named skill lines each get their own holder,
 * and one Dokkaebi intrinsic skill per DokkaebiIntrinsicSkill.Kind and one Constellation Stigma
 * per ConstellationStigmaSkill.Kind are added from the enums. Ids are the strings passed to
 * register, not the field names, and some fields use shorter names than their ids. Static members
 * initialise in textual order: SKILLS must come first, and DOKKAEBI_SKILLS must be filled before
 * the three Dokkaebi fields read from it.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.skill.AdaptorSkill;
import com.jz.jeremistensura.skill.ChronosLordOfStoppedTimeSkill;
import com.jz.jeremistensura.skill.ConstellationStigmaSkill;
import com.jz.jeremistensura.skill.DawnOfCreationSkill;
import com.jz.jeremistensura.skill.DeadlySentencingSkill;
import com.jz.jeremistensura.skill.DisasterOfFloodsSkill;
import com.jz.jeremistensura.skill.DisasterOfQuestionsSkill;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.DokkaebiIntrinsicSkill;
import com.jz.jeremistensura.skill.ElectrificationSkill;
import com.jz.jeremistensura.skill.EquivalentExchangeSkill;
import com.jz.jeremistensura.skill.EvilKitchenSkill;
import com.jz.jeremistensura.skill.HadalLordOfTheAbyssSkill;
import com.jz.jeremistensura.skill.HeavenlyAccelerationSkill;
import com.jz.jeremistensura.skill.JanusLordOfExchangeSkill;
import com.jz.jeremistensura.skill.JudgementSkill;
import com.jz.jeremistensura.skill.LastJudgementLordOfConsequenceSkill;
import com.jz.jeremistensura.skill.MadeInHeavenLordOfAccelerationSkill;
import com.jz.jeremistensura.skill.NewHeavenKingOfUniversalAccelerationSkill;
import com.jz.jeremistensura.skill.OceanMemorySkill;
import com.jz.jeremistensura.skill.OdLagunaLordOfDivineProtectionSkill;
import com.jz.jeremistensura.skill.OneForAllSkill;
import com.jz.jeremistensura.skill.PridefulMirrageSkill;
import com.jz.jeremistensura.skill.ReaderSkill;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.ReturnByDeathSkill;
import com.jz.jeremistensura.skill.RulebookSkill;
import com.jz.jeremistensura.skill.SwordDivergentSilaDivineGeneralOfAdaptionSkill;
import com.jz.jeremistensura.skill.TheLawLordOfCommandmentsSkill;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.skill.TheWorldOverHeavenKingOfTemporalDominionSkill;
import com.jz.jeremistensura.skill.TheWorldSkill;
import com.jz.jeremistensura.skill.WorldAfterTheFallSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All {@link ManasSkill} registrations for Jeremis Tensura.
 */
public final class ModSkills {

    private ModSkills() {}

    // ── Deferred Register ─────────────────────────────────────────────────────

    private static final DeferredRegister<ManasSkill> SKILLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "jeremis_tensura");

    // ── Reader line ───────────────────────────────────────────────────────────

    public static final DeferredHolder<ManasSkill, ReaderSkill> READER =
            SKILLS.register("reader", ReaderSkill::new);

    /**
     * Each skill passes its constructor reference as the supplier, so no skill object exists until
     * registration.
     */
    public static final DeferredHolder<ManasSkill, TheOldestDreamSkill> THE_OLDEST_DREAM =
            SKILLS.register("the_oldest_dream", TheOldestDreamSkill::new);

    /**
     * The group headings are only for reading; the register itself records no lines or order
     * between skills.
     */
    public static final DeferredHolder<ManasSkill, RegressorSkill> REGRESSOR =
            SKILLS.register("regressor", RegressorSkill::new);

    // ── Adaptor line ──────────────────────────────────────────────────────────

    public static final DeferredHolder<ManasSkill, AdaptorSkill> ADAPTOR =
            SKILLS.register("adaptor", AdaptorSkill::new);

    public static final DeferredHolder<ManasSkill, SwordDivergentSilaDivineGeneralOfAdaptionSkill> SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION =
            SKILLS.register("sword_divergent_sila_divine_general_of_adaption", SwordDivergentSilaDivineGeneralOfAdaptionSkill::new);

    // ── Exchange line ─────────────────────────────────────────────────────────

    public static final DeferredHolder<ManasSkill, EquivalentExchangeSkill> EQUIVALENT_EXCHANGE =
            SKILLS.register("equivalent_exchange", EquivalentExchangeSkill::new);

    public static final DeferredHolder<ManasSkill, JanusLordOfExchangeSkill> JANUS_LORD_OF_EXCHANGE =
            SKILLS.register("janus_lord_of_exchange", JanusLordOfExchangeSkill::new);

    // ── Divine Blessing line ──────────────────────────────────────────────────

    public static final DeferredHolder<ManasSkill, DivineBlessingSkill> DIVINE_BLESSING =
            SKILLS.register("divine_blessing", DivineBlessingSkill::new);

    public static final DeferredHolder<ManasSkill, OdLagunaLordOfDivineProtectionSkill> OD_LAGUNA_LORD_OF_DIVINE_PROTECTION =
            SKILLS.register("od_laguna_lord_of_divine_protection", OdLagunaLordOfDivineProtectionSkill::new);

    // ── Temporal skills ───────────────────────────────────────────────────────

    public static final DeferredHolder<ManasSkill, TheWorldSkill> THE_WORLD =
            SKILLS.register("the_world", TheWorldSkill::new);

    /**
     * The six temporal skills are separate holders, with no link between them in this class.
     */
    public static final DeferredHolder<ManasSkill, ChronosLordOfStoppedTimeSkill> CHRONOS_LORD_OF_STOPPED_TIME =
            SKILLS.register("chronos_lord_of_stopped_time", ChronosLordOfStoppedTimeSkill::new);

    /**
     * The field name is short, but the registered id is the full
     * the_world_over_heaven_king_of_temporal_dominion.
     */
    public static final DeferredHolder<ManasSkill, TheWorldOverHeavenKingOfTemporalDominionSkill> THE_WORLD_OVER_HEAVEN =
            SKILLS.register("the_world_over_heaven_king_of_temporal_dominion", TheWorldOverHeavenKingOfTemporalDominionSkill::new);

    public static final DeferredHolder<ManasSkill, HeavenlyAccelerationSkill> HEAVENLY_ACCELERATION =
            SKILLS.register("heavenly_acceleration", HeavenlyAccelerationSkill::new);

    public static final DeferredHolder<ManasSkill, MadeInHeavenLordOfAccelerationSkill> MADE_IN_HEAVEN_LORD_OF_ACCELERATION =
            SKILLS.register("made_in_heaven_lord_of_acceleration", MadeInHeavenLordOfAccelerationSkill::new);

    public static final DeferredHolder<ManasSkill, NewHeavenKingOfUniversalAccelerationSkill> NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION =
            SKILLS.register("new_heaven_king_of_universal_acceleration", NewHeavenKingOfUniversalAccelerationSkill::new);

    // ── Judgement line ────────────────────────────────────────────────────────

    public static final DeferredHolder<ManasSkill, JudgementSkill> JUDGEMENT =
            SKILLS.register("judgement", JudgementSkill::new);

    public static final DeferredHolder<ManasSkill, LastJudgementLordOfConsequenceSkill> LAST_JUDGEMENT_LORD_OF_CONSEQUENCE =
            SKILLS.register("last_judgement_lord_of_consequence", LastJudgementLordOfConsequenceSkill::new);

    public static final DeferredHolder<ManasSkill, DeadlySentencingSkill> DEADLY_SENTENCING =
            SKILLS.register("deadly_sentencing", DeadlySentencingSkill::new);

    // ── Rulebook line ─────────────────────────────────────────────────────────

    public static final DeferredHolder<ManasSkill, RulebookSkill> RULEBOOK =
            SKILLS.register("rulebook", RulebookSkill::new);

    public static final DeferredHolder<ManasSkill, TheLawLordOfCommandmentsSkill> THE_LAW_LORD_OF_COMMANDMENTS =
            SKILLS.register("the_law_lord_of_commandments", TheLawLordOfCommandmentsSkill::new);

    // ── World authorities ─────────────────────────────────────────────────────

    public static final DeferredHolder<ManasSkill, ReturnByDeathSkill> RETURN_BY_DEATH =
            SKILLS.register("return_by_death", ReturnByDeathSkill::new);

    public static final DeferredHolder<ManasSkill, DawnOfCreationSkill> DAWN_OF_CREATION =
            SKILLS.register("dawn_of_creation", DawnOfCreationSkill::new);

    public static final DeferredHolder<ManasSkill, OneForAllSkill> ONE_FOR_ALL =
            SKILLS.register("one_for_all", OneForAllSkill::new);

    // ── Ocean line ────────────────────────────────────────────────────────────

    public static final DeferredHolder<ManasSkill, OceanMemorySkill> OCEAN_MEMORY =
            SKILLS.register("ocean_memory", OceanMemorySkill::new);

    public static final DeferredHolder<ManasSkill, HadalLordOfTheAbyssSkill> HADAL_LORD_OF_THE_ABYSS =
            SKILLS.register("hadal_lord_of_the_abyss", HadalLordOfTheAbyssSkill::new);

    // ── Other skills ──────────────────────────────────────────────────────────

    public static final DeferredHolder<ManasSkill, PridefulMirrageSkill> PRIDEFUL_MIRRAGE =
            SKILLS.register("prideful_mirrage", PridefulMirrageSkill::new);

    public static final DeferredHolder<ManasSkill, EvilKitchenSkill> EVIL_KITCHEN =
            SKILLS.register("evil_kitchen", EvilKitchenSkill::new);

    public static final DeferredHolder<ManasSkill, WorldAfterTheFallSkill> WORLD_AFTER_THE_FALL =
            SKILLS.register("world_after_the_fall", WorldAfterTheFallSkill::new);

    public static final DeferredHolder<ManasSkill, ElectrificationSkill> ELECTRIFICATION =
            SKILLS.register("electrification", ElectrificationSkill::new);

    public static final DeferredHolder<ManasSkill, DisasterOfQuestionsSkill> DISASTER_OF_QUESTIONS =
            SKILLS.register("disaster_of_questions", DisasterOfQuestionsSkill::new);

    /**
     * This is the last individually named skill; the entries below are generated from enums.
     */
    public static final DeferredHolder<ManasSkill, DisasterOfFloodsSkill> DISASTER_OF_FLOODS =
            SKILLS.register("disaster_of_floods", DisasterOfFloodsSkill::new);

    // ── Dokkaebi intrinsics: jeremis_tensura:dokkaebi_<kind> ──────────────────

    private static final Map<DokkaebiIntrinsicSkill.Kind, DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill>> DOKKAEBI_SKILLS =
            registerDokkaebiSkills();

    /**
     * DOKKAEBI_CAP already begins with dokkaebi_, so its id is dokkaebi_cap rather than
     * dokkaebi_dokkaebi_cap.
     */
    public static final DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill> DOKKAEBI_CAP =
            DOKKAEBI_SKILLS.get(DokkaebiIntrinsicSkill.Kind.DOKKAEBI_CAP);

    /**
     * BUREAU_DETENTION gains the prefix and registers as dokkaebi_bureau_detention.
     */
    public static final DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill> DOKKAEBI_BUREAU_DETENTION =
            DOKKAEBI_SKILLS.get(DokkaebiIntrinsicSkill.Kind.BUREAU_DETENTION);

    /**
     * EXECUTIVE_BUREAU_DETENTION likewise becomes dokkaebi_executive_bureau_detention. A kind
     * without a field here is still registered and still kept in DOKKAEBI_SKILLS.
     */
    public static final DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill> DOKKAEBI_EXECUTIVE_BUREAU_DETENTION =
            DOKKAEBI_SKILLS.get(DokkaebiIntrinsicSkill.Kind.EXECUTIVE_BUREAU_DETENTION);

    /**
     * Registers one skill per kind, in the enum's declaration order, and returns the holders keyed
     * by kind.
     */
    private static Map<DokkaebiIntrinsicSkill.Kind, DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill>> registerDokkaebiSkills() {
        Map<DokkaebiIntrinsicSkill.Kind, DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill>> holders =
                new EnumMap<>(DokkaebiIntrinsicSkill.Kind.class);
        for (DokkaebiIntrinsicSkill.Kind kind : DokkaebiIntrinsicSkill.Kind.values()) {
            String name = kind.name().toLowerCase(Locale.ROOT);
            // Adds the prefix only when it is missing, so every id begins with dokkaebi_ exactly
            // once; two kinds that differ only by that prefix would map to the same id and clash.
            String id = name.startsWith("dokkaebi_") ? name : "dokkaebi_" + name;
            // The lambda captures this iteration's kind, so each supplier builds the skill for its
            // own kind.
            holders.put(kind, SKILLS.register(id, () -> new DokkaebiIntrinsicSkill(kind)));
        }
        return holders;
    }

    // ── Constellation Stigmas: jeremis_tensura:stigma_<kind> ──────────────────

    static {
        // No holders are kept for stigmas, so each one is reached only by its id: stigma_ followed
        // by the lowercased kind name. Locale.ROOT keeps that lowercasing the same under every
        // system locale.
        for (ConstellationStigmaSkill.Kind kind : ConstellationStigmaSkill.Kind.values()) {
            SKILLS.register("stigma_" + kind.name().toLowerCase(Locale.ROOT), () -> new ConstellationStigmaSkill(kind));
        }
    }

    // ── Initialisation ────────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        // Call once with the mod event bus; until then no skill above exists and the holders
        // cannot resolve.
        SKILLS.register(modEventBus);
    }
}
