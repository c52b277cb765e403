// Stand-in for the Minecraft client (net.minecraft.client), written for this project; no client runs here.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.server.packs.resources.ResourceManager;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final Window window = new Window();
    private final ResourceManager resourceManager = new ResourceManager();
    public final Options options = new Options();
    public final Font font = new Font();
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode();

    public static Minecraft getInstance() { return INSTANCE; }
    public Window getWindow() { return window; }
    public ResourceManager getResourceManager() { return resourceManager; }
    /**
     * Does nothing here; in Minecraft this closes the current screen and opens the given one.
     */
    public void setScreen(Screen screen) {}
}
