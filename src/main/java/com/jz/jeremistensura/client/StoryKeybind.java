/*
 * Declares the mod's two key mappings under one controls category and registers them at the
 * mapping event. On each client tick it turns every buffered press into a HubKey packet, with
 * false for the player interface and true for the Admin Console.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.HubNetwork;

import dev.architectury.networking.NetworkManager;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/** The J terminal key and the unbound Admin Console key. */
public final class StoryKeybind {
    /**
     * This translation key groups both mappings under one heading in the controls screen.
     */
    private static final String CATEGORY = "key.categories.jeremis_tensura";
    public static final KeyMapping PLAYER_INTERFACE = new KeyMapping("key.jeremis_tensura.primary_player_interface", GLFW.GLFW_KEY_J, CATEGORY);
    /**
     * GLFW_KEY_UNKNOWN leaves this key unbound until the player assigns one.
     */
    public static final KeyMapping ADMIN_CONSOLE = new KeyMapping("key.jeremis_tensura.admin_console", GLFW.GLFW_KEY_UNKNOWN, CATEGORY);

    private StoryKeybind() {}

    /**
     * This must run during RegisterKeyMappingsEvent for the mappings to be listed in the controls
     * screen.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(PLAYER_INTERFACE);
        event.register(ADMIN_CONSOLE);
    }

    /** The server opens the hub (and checks the permission for the Admin Console). */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        while (PLAYER_INTERFACE.consumeClick()) NetworkManager.sendToServer(new HubNetwork.HubKey(false));
        while (ADMIN_CONSOLE.consumeClick()) NetworkManager.sendToServer(new HubNetwork.HubKey(true));
    }
}
