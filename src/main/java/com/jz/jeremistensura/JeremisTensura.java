/*
 * Boots the mod when the loader constructs this class. Configs load first, then skill guards and
 * game rules, then the registries and server-side managers, and finally the event listeners.
 * Registries get the mod lifecycle bus, while game-event subscribers and command classes go on
 * NeoForge.EVENT_BUS. ReincarnationPoolInjector.inject runs twice: once here during construction
 * and again inside the common-setup work. Client screen, renderer and keybind hooks are attached
 * only when the physical side is the client.
 */
package com.jz.jeremistensura;

import com.jz.jeremistensura.client.ClientInit;
import com.jz.jeremistensura.client.StoryKeybind;
import com.jz.jeremistensura.command.ConstellationCommand;
import com.jz.jeremistensura.command.DokkaebiCommand;
import com.jz.jeremistensura.command.EntitySelectorFilters;
import com.jz.jeremistensura.command.JeremisCommand;
import com.jz.jeremistensura.command.NebulaCommand;
import com.jz.jeremistensura.command.NpcSponsorCommand;
import com.jz.jeremistensura.command.ReaderCommand;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.command.ReturnerCommand;
import com.jz.jeremistensura.command.StoryCommand;
import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.config.DomainConfig;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.config.OneForAllConfig;
import com.jz.jeremistensura.config.PlayerRaceConfig;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.network.HubNetwork;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;
import com.jz.jeremistensura.registry.ModBlockEntities;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.skill.AbyssalAuthorityManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DeadlySentencingManager;
import com.jz.jeremistensura.skill.JudgementManager;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.skill.SkillCopyRuleManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The loader finds the entry point through this annotation and calls the constructor with this
 * mod's event bus.
 */
@Mod(JeremisTensura.MODID)
public final class JeremisTensura {

    /**
     * Namespace for every id this mod creates. JudicialWeaponModel spells the same string out as a
     * literal, so the two must change together.
     */
    public static final String MODID = "jeremis_tensura";

    /**
     * modEventBus carries mod lifecycle and registration events, so registry init methods receive
     * it. Game-time subscribers are registered on NeoForge.EVENT_BUS further down.
     */
    public JeremisTensura(IEventBus modEventBus) {
        // Feature switches and configs load before the registries.
        loadConfigs();
        // Placed after loadConfigs, so any feature switch it reads already holds its loaded value.
        FeatureConfig.initSkillGuards();
        ModGameRules.init();

        // Registries and managers
        ModSkills.init(modEventBus);
        PaidServiceManager.init();
        ModBlocks.init(modEventBus);
        ModBlockEntities.init(modEventBus);
        ModRaces.init(modEventBus);
        ModItems.init(modEventBus);
        ModMenus.init(modEventBus);
        ModSounds.init(modEventBus);
        ModEntities.init(modEventBus);
        ModEffects.init(modEventBus);
        HubNetwork.init();
        ScenarioManager.init();
        RuleManager.init();
        ReturnByDeathManager.init();
        DawnOfCreationManager.init();
        JudgementManager.init();
        DeadlySentencingManager.init();
        AbyssalAuthorityManager.init();
        OneForAllManager.init();
        SkillCopyRuleManager.init();
        DomainManager.init();
        ProjectionManager.init();
        // First injection, during construction; onCommonSetup calls it again once setup work is
        // queued.
        ReincarnationPoolInjector.inject();

        // Common setup and hooks
        modEventBus.addListener(JeremisTensura::onCommonSetup);
        JeremisTensuraEvents.registerArchitecturyHooks();

        // Client-only
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // These listeners are added only inside this side check, so a dedicated server never
            // subscribes them.
            modEventBus.addListener(ClientInit::onClientSetup);
            modEventBus.addListener(ClientInit::onRegisterMenuScreens);
            modEventBus.addListener(ClientInit::onRegisterRenderers);
            modEventBus.addListener(StoryKeybind::register);
            NeoForge.EVENT_BUS.register(StoryKeybind.class);
        }

        // NeoForge game events
        NeoForge.EVENT_BUS.register(JeremisTensuraEvents.class);

        // Commands
        NeoForge.EVENT_BUS.register(ReaderCommand.class);
        // Each command class is registered by Class as well, so only its static annotated handlers
        // are subscribed; order among them has no effect here.
        NeoForge.EVENT_BUS.register(RegressorCommand.class);
        NeoForge.EVENT_BUS.register(ConstellationCommand.class);
        NeoForge.EVENT_BUS.register(NpcSponsorCommand.class);
        NeoForge.EVENT_BUS.register(JeremisCommand.class);
        NeoForge.EVENT_BUS.register(DokkaebiCommand.class);
        NeoForge.EVENT_BUS.register(StoryCommand.class);
        NeoForge.EVENT_BUS.register(ReturnerCommand.class);
        NeoForge.EVENT_BUS.register(NebulaCommand.class);
    }

    /** Every config file; /jeremistensura admin config reload runs this again. */
    public static void loadConfigs() {
        // FeatureConfig loads first and the rest follow in a fixed order. Because a reload calls
        // this again, every load here runs a second time on an already running game.
        FeatureConfig.load();
        HostingConfig.load();
        ConstellationItemWhitelist.load();
        DomainConfig.load();
        StoryConfig.load();
        ReturnerConfig.load();
        PlayerRaceConfig.load();
        RegressorConfig.load();
        NebulaConfig.load();
        OneForAllConfig.load();
    }

    /**
     * enqueueWork defers the lambda until the parallel part of common setup finishes and runs it
     * on the main thread. This keeps the pool injection and selector filter registration off
     * worker threads.
     */
    private static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            // Second injection, run after registration has completed.
            ReincarnationPoolInjector.inject();
            EntitySelectorFilters.register();
        });
    }
}
