// Stand-in for NeoForge (net.neoforged), written for this project.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Always a dedicated server here: client-only code is not run. */
    public static final Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
