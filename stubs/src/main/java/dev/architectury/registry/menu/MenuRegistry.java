// Stand-in for Architectury (dev.architectury), written for this project.
package dev.architectury.registry.menu;

import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

public final class MenuRegistry {
    private MenuRegistry() {
    }

    /** Opens the menu on the server for the player; the extra data is what the client would build its copy from. */
    public static void openExtendedMenu(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> bufWriter) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        bufWriter.accept(buf);
        player.openMenu(provider);
    }
}
