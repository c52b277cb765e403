// Stand-in for Minecraft (net.minecraft.server), written for this project.
package net.minecraft.server;

/** Loads the vanilla registry contents, blocks before items. */
public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        // Only class-loads this fixed list, two of them Tensura classes, where Minecraft's
        // bootstrap builds the built-in registries itself.
        for (String name : new String[]{"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.entity.ai.attributes.Attributes", "io.github.manasmods.tensura.registry.attribute.TensuraAttributes",
                "io.github.manasmods.tensura.registry.effect.TensuraMobEffects"}) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
