package com.jz.jeremistensura.nebula;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Alliances, rivalries and neutrality between Nebulas. */
public final class NebulaDiplomacyManager {
    private NebulaDiplomacyManager() {}

    public static int proposeAlliance(ServerPlayer actor, String nebula) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int acceptAlliance(ServerPlayer actor, String nebula) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int rival(ServerPlayer actor, String nebula) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int neutral(ServerPlayer actor, String nebula) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void removeAllRelations(MinecraftServer server, Nebula nebula) {
        throw new UnsupportedOperationException("not written yet");
    }
}
