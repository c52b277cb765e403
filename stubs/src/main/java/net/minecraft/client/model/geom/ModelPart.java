// Stand-in for the Minecraft client (net.minecraft.client), written for this project; no client runs here.
package net.minecraft.client.model.geom;

public final class ModelPart {
    public boolean visible = true;
}
