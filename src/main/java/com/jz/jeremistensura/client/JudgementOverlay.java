package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.HubNetwork;

import dev.architectury.networking.NetworkManager;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * The Judgement overlays that the server drives through {@link HubNetwork}: the W/A/S/D Dodge QTE, whose key is
 * answered within its window, and the cutscene text.
 */
public final class JudgementOverlay {
    private static final String[] KEYS = {"W", "A", "S", "D"};

    static int qteSerial;
    static int qteKey;
    static int qteWindow;
    static int qteTicksLeft;
    static int scene;
    static int sceneTicksLeft;
    static String sceneText = "";

    private JudgementOverlay() {}

    public static void showQte(int serial, int key, int windowTicks) {
        // Presses made before the prompt don't answer it.
        for (KeyMapping mapping : movementKeys()) {
            while (mapping.consumeClick()) { }
        }
        qteSerial = serial;
        qteKey = key;
        qteWindow = Math.max(1, windowTicks);
        qteTicksLeft = qteWindow;
    }

    /** Scene 0 clears the overlay. */
    public static void showCutscene(int scene, int durationTicks, String text) {
        JudgementOverlay.scene = scene;
        sceneTicksLeft = scene == 0 ? 0 : durationTicks;
        sceneText = text;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (sceneTicksLeft > 0) sceneTicksLeft--;
        if (qteTicksLeft <= 0) return;
        KeyMapping[] keys = movementKeys();
        for (int key = 0; key < keys.length; key++) {
            if (keys[key].consumeClick()) {
                answer(key);
                return;
            }
        }
        qteTicksLeft--;
    }

    /** Sends the key pressed (0-3 = W, A, S, D) for the open prompt: one answer per prompt, none after its window. */
    static void answer(int key) {
        if (qteTicksLeft <= 0) return;
        qteTicksLeft = 0;
        NetworkManager.sendToServer(new HubNetwork.JudgementQteAnswer(qteSerial, key));
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        GuiGraphics graphics = event.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        int centerX = graphics.guiWidth() / 2;
        int centerY = graphics.guiHeight() / 2;
        if (sceneTicksLeft > 0 && !sceneText.isEmpty()) {
            // 1/2 = dialogue and corridor lines at the bottom, 6 = dodge text above the crosshair, 3/4 = KARMA and the beam.
            int y = scene == 1 || scene == 2 ? graphics.guiHeight() - 70 : scene == 6 ? centerY - 30 : centerY - 50;
            graphics.drawCenteredString(font, sceneText, centerX, y, scene == 3 || scene == 4 ? 0xFF5555 : 0xFFFFFF);
        }
        if (qteTicksLeft > 0) {
            // The target holds the key; the approach ring closes on it as the window runs out.
            int ring = 12 + 36 * qteTicksLeft / qteWindow;
            graphics.renderOutline(centerX - ring, centerY - ring, ring * 2, ring * 2, 0xFFFFFFFF);
            graphics.fill(centerX - 12, centerY - 12, centerX + 12, centerY + 12, 0xA0000000);
            graphics.drawCenteredString(font, KEYS[qteKey], centerX, centerY - 4, 0xFFFF55);
        }
    }

    private static KeyMapping[] movementKeys() {
        Minecraft minecraft = Minecraft.getInstance();
        return new KeyMapping[]{minecraft.options.keyUp, minecraft.options.keyLeft, minecraft.options.keyDown, minecraft.options.keyRight};
    }
}
