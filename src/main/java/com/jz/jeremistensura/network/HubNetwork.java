/*
 * Defines four custom payloads and wires them through Architectury networking. Two go from server
 * to client (a Judgement quick-time prompt and a cutscene overlay) and two go from client to
 * server (a hub key press and the player's QTE answer). On a non-client distribution, init
 * registers the server-to-client payload types so the server can encode them. On the client it
 * calls initClient, whose receivers hand decoded values to JudgementOverlay. Both client-to-server
 * receivers are registered on either side, and the two send helpers build the server-to-client
 * records for a given ServerPlayer.
 */
package com.jz.jeremistensura.network;

import com.jz.jeremistensura.client.JudgementOverlay;
import com.jz.jeremistensura.gui.HubMenus;
import com.jz.jeremistensura.skill.JudgementManager;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/** Custom packets: the J terminal and Admin Console keys, the Judgement QTE and cutscene overlays. */
public final class HubNetwork {
    private HubNetwork() {}

    /** Server to client: show the W/A/S/D prompt ({@code key} 0-3) for {@code windowTicks}. */
    public record JudgementQte(int serial, int key, int windowTicks) implements CustomPacketPayload {
        /**
         * The type id and the codec below must be identical on server and client; id() places
         * every payload id under the same namespace.
         */
        public static final Type<JudgementQte> TYPE = new Type<>(id("judgement_qte"));
        /**
         * Fields are written and read in the order of the composite's arguments, each as a
         * variable-length int, so both sides must agree on that order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, JudgementQte> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, JudgementQte::serial, ByteBufCodecs.VAR_INT, JudgementQte::key,
                ByteBufCodecs.VAR_INT, JudgementQte::windowTicks, JudgementQte::new);

        @Override
        public Type<JudgementQte> type() { return TYPE; }
    }

    /** Server to client: cutscene overlay {@code scene} (0 clears it) for {@code durationTicks}. */
    public record JudgementCutscene(int scene, int durationTicks, String text) implements CustomPacketPayload {
        public static final Type<JudgementCutscene> TYPE = new Type<>(id("judgement_cutscene"));
        /**
         * text is the last field, encoded as UTF-8; sendJudgementCutscene replaces a null text
         * with an empty string before it reaches this codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, JudgementCutscene> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, JudgementCutscene::scene, ByteBufCodecs.VAR_INT, JudgementCutscene::durationTicks,
                ByteBufCodecs.STRING_UTF8, JudgementCutscene::text, JudgementCutscene::new);

        @Override
        public Type<JudgementCutscene> type() { return TYPE; }
    }

    /** Client to server: the key pressed for the QTE with this serial. */
    public record JudgementQteAnswer(int serial, int key) implements CustomPacketPayload {
        public static final Type<JudgementQteAnswer> TYPE = new Type<>(id("judgement_qte_answer"));
        /**
         * serial is echoed from the JudgementQte the client received, so the server can tell which
         * prompt this key answers.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, JudgementQteAnswer> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, JudgementQteAnswer::serial, ByteBufCodecs.VAR_INT, JudgementQteAnswer::key, JudgementQteAnswer::new);

        @Override
        public Type<JudgementQteAnswer> type() { return TYPE; }
    }

    /** Client to server: the J key ({@code admin} false) or the Admin Console key was pressed. */
    public record HubKey(boolean admin) implements CustomPacketPayload {
        public static final Type<HubKey> TYPE = new Type<>(id("hub_key"));
        /**
         * The whole packet is one boolean, so admin is the only thing that selects which hub
         * opens.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HubKey> CODEC = StreamCodec.composite(ByteBufCodecs.BOOL, HubKey::admin, HubKey::new);

        @Override
        public Type<HubKey> type() { return TYPE; }
    }

    public static void init() {
        // On a non-client distribution the server-to-client types are registered here for
        // encoding. On the client, initClient registers receivers for the same types instead.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            NetworkManager.registerS2CPayloadType(JudgementQte.TYPE, JudgementQte.CODEC);
            NetworkManager.registerS2CPayloadType(JudgementCutscene.TYPE, JudgementCutscene.CODEC);
        } else {
            initClient();
        }
        // The handler is queued onto the main thread before any menu is opened; a sender that is
        // not a ServerPlayer is ignored.
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, HubKey.TYPE, HubKey.CODEC, (key, context) -> context.queue(() -> {
            if (!(context.getPlayer() instanceof ServerPlayer player)) return;
            // true opens the admin hub and false the player hub.
            if (key.admin()) HubMenus.openAdminHub(player);
            else HubMenus.openPlayerHub(player);
        }));
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, JudgementQteAnswer.TYPE, JudgementQteAnswer.CODEC,
                (answer, context) -> context.queue(() -> {
                    // serial and key are passed to JudgementManager exactly as the client sent
                    // them.
                    if (context.getPlayer() instanceof ServerPlayer player) JudgementManager.handleQteAnswer(player, answer.serial(), answer.key());
                }));
    }

    /** The client's receivers: the Judgement overlays show what the server sends. */
    public static void initClient() {
        // Both client handlers are queued before touching JudgementOverlay, so overlay state
        // changes on the client's main thread rather than the network thread.
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, JudgementQte.TYPE, JudgementQte.CODEC,
                (qte, context) -> context.queue(() -> JudgementOverlay.showQte(qte.serial(), qte.key(), qte.windowTicks())));
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, JudgementCutscene.TYPE, JudgementCutscene.CODEC,
                (scene, context) -> context.queue(() -> JudgementOverlay.showCutscene(scene.scene(), scene.durationTicks(), scene.text())));
    }

    public static void sendJudgementQte(ServerPlayer player, int serial, int key, int windowTicks) {
        NetworkManager.sendToPlayer(player, new JudgementQte(serial, key, windowTicks));
    }

    public static void sendJudgementCutscene(ServerPlayer player, int scene, int durationTicks, String text) {
        // A null text is sent as "", so the STRING_UTF8 codec always receives a string to write.
        NetworkManager.sendToPlayer(player, new JudgementCutscene(scene, durationTicks, text == null ? "" : text));
    }

    private static ResourceLocation id(String path) {
        // Every payload id in this class shares the jeremis_tensura namespace; changing it changes
        // all four packet ids at once.
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
