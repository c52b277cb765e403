package com.jz.jeremistensura.npc;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Summons and dismisses NPC Sponsor manifestations. */
public final class ManifestationManager {
    private ManifestationManager() {}

    public static int summon(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int dismiss(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int status(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isManifestation(Entity entity) {
        throw new UnsupportedOperationException("not written yet");
    }
}
