package com.jz.jeremistensura.network;

import net.minecraft.server.level.ServerPlayer;

/** Custom packets: the Judgement QTE and cutscene overlays. */
public final class HubNetwork {
    private HubNetwork() {}

    public static void init() {
    }

    public static void sendJudgementQte(ServerPlayer player, int serial, int key, int windowTicks) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void sendJudgementCutscene(ServerPlayer player, int scene, int durationTicks, String text) {
        throw new UnsupportedOperationException("not written yet");
    }
}
