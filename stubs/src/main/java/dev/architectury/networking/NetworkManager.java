// Stand-in for Architectury (dev.architectury), written for this project.
package dev.architectury.networking;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Mod packets between the server and the players' clients. No client runs beside this dedicated server: a packet to a
 * player goes to the client receivers registered here (none, unless client code registered one), and a packet to the
 * server is handled directly, as sent by the player whose client last heard from the server.
 */
public final class NetworkManager {
    public enum Side { S2C, C2S }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable runnable);
    }

    private record Receiver<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        void deliver(CustomPacketPayload payload, ServerPlayer player, boolean onServer) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
            @SuppressWarnings("unchecked") T value = (T) payload;
            codec.encode(buffer, value);
            T received = codec.decode(buffer);
            receiver.receive(received, new PacketContext() {
                @Override public Player getPlayer() { return player; }
                @Override public void queue(Runnable runnable) { if (onServer) player.getServer().execute(runnable); else runnable.run(); }
            });
        }
    }

    private static final Map<ResourceLocation, Receiver<?>> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Receiver<?>> TO_SERVER = new HashMap<>();
    private static ServerPlayer lastClient;

    private NetworkManager() {
    }

    public static <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type,
                                                                        StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        (side == Side.S2C ? TO_CLIENT : TO_SERVER).put(type.id(), new Receiver<>(codec, receiver));
    }

    /** A dedicated server only names the packets it sends to clients. */
    public static <T extends CustomPacketPayload> void registerS2CPayloadType(CustomPacketPayload.Type<T> type,
                                                                              StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        lastClient = player;
        Receiver<?> receiver = TO_CLIENT.get(payload.type().id());
        if (receiver != null) receiver.deliver(payload, player, false);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Receiver<?> receiver = TO_SERVER.get(payload.type().id());
        if (receiver != null && lastClient != null) receiver.deliver(payload, lastClient, true);
    }
}
