// Stand-in for the Minecraft client (net.minecraft.client), written for this project; no client runs here.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    /** The client would send the click to the server's menu as clickMenuButton. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {}
}
