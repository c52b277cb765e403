package com.jz.jeremistensura;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.Console;
import net.minecraft.server.MinecraftServer;

/** The stand-in server with the mod, started once for all tests, driven by console lines as the README's start command. */
public final class TestServer {
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static Console console;

    private TestServer() {}

    public static synchronized Console console() {
        if (console == null) console = Console.start(JeremisTensura.class.getName(), new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
        return console;
    }

    public static MinecraftServer server() {
        return console().server();
    }

    /** Runs the lines and returns what the server printed meanwhile. */
    public static synchronized String run(String... lines) {
        console();
        int start = OUTPUT.size();
        for (String line : lines) console.run(line);
        byte[] printed = OUTPUT.toByteArray();
        return new String(printed, start, printed.length - start, StandardCharsets.UTF_8);
    }
}
