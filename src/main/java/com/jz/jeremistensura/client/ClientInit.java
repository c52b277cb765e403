/*
 * Client-side registrations called from the mod bus. At client setup it subscribes
 * JudgementOverlay's static tick and render handlers to the game event bus, binds the list menu
 * type to its screen, and gives both NPC entity types the shared humanoid renderer with different
 * skins.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModMenus;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only mod-bus setup: screens, renderers and overlays. */
public final class ClientInit {
    private ClientInit() {}

    public static void onClientSetup(FMLClientSetupEvent event) {
        // The class is registered rather than an instance, which is what picks up its static
        // @SubscribeEvent methods.
        NeoForge.EVENT_BUS.register(JudgementOverlay.class);
    }

    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.TENSURA_LIST_MENU.get(), TensuraListScreen::new);
    }

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.NPC_INCARNATION.get(), context -> new HumanoidNpcRenderer<>(context, "npc_incarnation"));
        event.registerEntityRenderer(ModEntities.CONSTELLATION_MANIFESTATION.get(),
                context -> new HumanoidNpcRenderer<>(context, "constellation_manifestation"));
    }
}
