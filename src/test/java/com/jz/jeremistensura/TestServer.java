package com.jz.jeremistensura;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.jz.jeremistensura.starstream.PaidServiceManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Console;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The stand-in server with the mod, started once for all tests, driven by console lines as the README's start command. */
public final class TestServer {
    /**
     * All server output since start. run and startPaidService return only the bytes written after
     * their own starting size.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static Console console;

    private TestServer() {}

    /**
     * Started once and shared by every test class; the hook stops it when the JVM exits.
     */
    public static synchronized Console console() {
        if (console == null) {
            console = Console.start(JeremisTensura.class.getName(), new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
            Runtime.getRuntime().addShutdownHook(new Thread(console::stop));
        }
        return console;
    }

    public static MinecraftServer server() {
        return console().server();
    }

    /** The online player of that name. */
    public static ServerPlayer player(String name) {
        return server().getPlayerList().getPlayerByName(name);
    }

    /**
     * Begins the Paid Service for players that are online and have already cleared Main Scenario #1, so that its
     * kill-or-die timer can't end a test that has other things to do.
     */
    public static synchronized String startPaidService() {
        int start = OUTPUT.size();
        for (ServerPlayer player : server().getPlayerList().getPlayers()) {
            // getCompound gives a new empty tag when the key is absent, so both levels are put
            // back explicitly.
            CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
            CompoundTag proof = persisted.getCompound("JeremisProofOfValue");
            proof.putInt("State", 2);
            persisted.put("JeremisProofOfValue", proof);
            player.getPersistentData().put("PlayerPersisted", persisted);
        }
        PaidServiceManager.start(server());
        // Returns only what the server printed during this call.
        return new String(OUTPUT.toByteArray(), start, OUTPUT.size() - start, StandardCharsets.UTF_8);
    }

    /** The players leave and the server forgets them, so that a later test's player of the same name starts anew. */
    public static void leaveForGood(String... names) {
        for (String name : names) {
            run("leave " + name);
            // Forgetting drops the saved player, so the same name joins as a first join again.
            server().getPlayerList().forget(name);
        }
    }

    /** Runs the lines and returns what the server printed meanwhile. */
    public static synchronized String run(String... lines) {
        // Makes sure the console field is set before it is read directly below.
        console();
        int start = OUTPUT.size();
        for (String line : lines) console.run(line);
        return new String(OUTPUT.toByteArray(), start, OUTPUT.size() - start, StandardCharsets.UTF_8);
    }
}
