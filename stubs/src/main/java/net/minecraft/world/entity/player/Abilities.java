// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;

    public float getFlyingSpeed() { return 0.05F; }
}
