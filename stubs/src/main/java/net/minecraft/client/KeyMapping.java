// Stand-in for the Minecraft client (net.minecraft.client), written for this project; no client runs here.
package net.minecraft.client;

public class KeyMapping {
    public KeyMapping(String name, int keyCode, String category) {
    }

    /** No key is ever pressed here. */
    public boolean consumeClick() { return false; }
}
