// Stand-in for Minecraft (net.minecraft.world.level), written for this project.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An explosion: its centre, its power, what set it off, and the blocks it will destroy. */
public class Explosion {
    private final Vec3 center;
    private final float radius;
    private final Entity source;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Vec3 center, float radius, Entity source) {
        this.center = center;
        this.radius = radius;
        this.source = source;
    }

    public Vec3 center() { return center; }
    public float radius() { return radius; }
    public Entity getDirectSourceEntity() { return source; }
    public List<BlockPos> getToBlow() { return toBlow; }
}
