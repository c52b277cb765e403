package com.jz.jeremistensura.client;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client-only mod-bus setup: screens, renderers and overlays. */
public final class ClientInit {
    private ClientInit() {}

    public static void onClientSetup(FMLClientSetupEvent event) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        throw new UnsupportedOperationException("not written yet");
    }
}
