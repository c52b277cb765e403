// Stand-in for the Minecraft client (net.minecraft.client), written for this project; no client runs here.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.server.packs.resources.ResourceManager;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final Window window = new Window();
    private final ResourceManager resourceManager = new ResourceManager();

    public static Minecraft getInstance() { return INSTANCE; }
    public Window getWindow() { return window; }
    public ResourceManager getResourceManager() { return resourceManager; }
}
