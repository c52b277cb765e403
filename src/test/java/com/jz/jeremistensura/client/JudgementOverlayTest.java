package com.jz.jeremistensura.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.network.HubNetwork;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class JudgementOverlayTest {
    @Test
    void theKeyPressedInTheWindowReachesJudgement() {
        HubNetwork.initClient();
        TestServer.run("join QteJudge op", "skill QteJudge learn last_judgement_lord_of_consequence", "energy QteJudge ep 10000000",
                "tp QteJudge 9000 64 0", "summon zombie QteBrute near QteJudge");
        for (int i = 0; i < 40 && JudgementOverlay.qteTicksLeft <= 0; i++) TestServer.run("tick 12", "hurt QteJudge 2 QteBrute");
        assertTrue(JudgementOverlay.qteTicksLeft > 0);
        ServerPlayer judge = TestServer.server().getPlayerList().getPlayerByName("QteJudge");
        float health = judge.getHealth();
        JudgementOverlay.answer(JudgementOverlay.qteKey);
        TestServer.run("tick");
        assertEquals("PERFECT DODGE", JudgementOverlay.sceneText);
        assertEquals(health, judge.getHealth());
    }
}
