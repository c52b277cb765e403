// Stand-in for Minecraft (net.minecraft.server), written for this project.
package net.minecraft.server;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.jar.JarEntry;
import java.util.stream.Stream;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The dedicated server: its levels (the three vanilla ones and one per data/&lt;ns&gt;/dimension/&lt;name&gt;.json on the
 * class path), players, rules, scoreboard, commands and clock. What it prints goes to its console.
 */
public class MinecraftServer {
    private final PrintStream out;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Path worldPath;
    private int tickCount;

    public MinecraftServer(PrintStream out) {
        this.out = out;
        createLevel(Level.OVERWORLD);
        createLevel(Level.NETHER);
        createLevel(Level.END);
        // Extra levels come only from dimension files on the class path, not from a world's
        // datapacks as in Minecraft.
        for (ResourceLocation id : dimensionFiles()) createLevel(ResourceKey.create(Registries.DIMENSION, id));
        try {
            worldPath = Files.createTempDirectory("world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The ids of the dimension files on the class path. */
    private static List<ResourceLocation> dimensionFiles() {
        List<ResourceLocation> ids = new ArrayList<>();
        try {
            Enumeration<URL> roots = MinecraftServer.class.getClassLoader().getResources("data");
            for (URL root : Collections.list(roots)) {
                if (root.getProtocol().equals("file")) {
                    Path base = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(base)) {
                        files.forEach(file -> addDimension(ids, base.relativize(file).toString().replace('\\', '/')));
                    }
                } else if (root.getProtocol().equals("jar")) {
                    for (JarEntry entry : Collections.list(((JarURLConnection) root.openConnection()).getJarFile().entries())) {
                        if (entry.getName().startsWith("data/")) addDimension(ids, entry.getName().substring(5));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the dimension files", e);
        }
        return ids;
    }

    private static void addDimension(List<ResourceLocation> ids, String path) {
        String[] parts = path.split("/");
        if (parts.length == 3 && parts[1].equals("dimension") && parts[2].endsWith(".json")) {
            ids.add(ResourceLocation.fromNamespaceAndPath(parts[0], parts[2].substring(0, parts[2].length() - 5)));
        }
    }

    private ServerLevel createLevel(ResourceKey<Level> key) {
        return levels.computeIfAbsent(key, k -> new ServerLevel(this, k));
    }

    public void print(String line) {
        out.println(line);
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return new ArrayList<>(levels.values()); }
    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }
    public boolean isDedicatedServer() { return true; }
    /**
     * Always the empty lookup, where Minecraft gives the server's full registry access.
     */
    public HolderLookup.Provider registryAccess() { return HolderLookup.Provider.EMPTY; }
    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    /** Removes the temporary world folder, when the server stops. */
    public void deleteWorld() {
        try (Stream<Path> files = Files.walk(worldPath)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the task at the start of the next tick. */
    public void execute(Runnable task) {
        // Always queued, even from the server's own thread, where Minecraft runs the task at once.
        tasks.add(task);
    }

    /** One tick: queued tasks, ServerTickEvent.Pre, every level's entities, ServerTickEvent.Post. */
    public void tickServer() {
        tickCount++;
        for (int n = tasks.size(); n > 0 && !tasks.isEmpty(); n--) tasks.poll().run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        // Only entities tick; levels get no time, weather, block or chunk updates, unlike
        // Minecraft's level tick.
        for (ServerLevel level : getAllLevels()) level.tickEntities();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
