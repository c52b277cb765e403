// Stand-in for Architectury (dev.architectury), written for this project.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ChatEvent {
    /** A chat line the server received; interrupting with false stops it from being broadcast. */
    public static final Event<Received> RECEIVED = new Event<>();

    private ChatEvent() {
    }

    @FunctionalInterface
    public interface Received {
        EventResult received(ServerPlayer player, Component component);
    }
}
