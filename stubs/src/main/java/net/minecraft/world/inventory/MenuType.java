// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

/** A kind of menu; the client builds its copy from the data the server sent. */
public class MenuType<T extends AbstractContainerMenu> {
    public interface ClientFactory<T extends AbstractContainerMenu> {
        T create(int id, Inventory inventory, FriendlyByteBuf data);
    }

    private final ClientFactory<T> factory;

    public MenuType(ClientFactory<T> factory) {
        this.factory = factory;
    }

    public T create(int id, Inventory inventory, FriendlyByteBuf data) {
        return factory.create(id, inventory, data);
    }
}
