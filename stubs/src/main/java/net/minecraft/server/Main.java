// Stand-in for Minecraft's dedicated server (net.minecraft.server), written for this project.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Starts the stand-in server with the mod class named by the first argument and reads console lines from stdin. */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: Main <mod class>");
            System.exit(2);
        }
        Console console = Console.start(args[0], System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!console.run(line)) break;
        }
        console.stop();
    }
}
