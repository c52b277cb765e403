// Stand-in for Minecraft (net.minecraft.server.players), written for this project.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The online players: joining, leaving and respawning. */
public class PlayerList {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** Players who left, kept as they were for the rest of the run, as a real server keeps their saved data. */
    private final Map<UUID, ServerPlayer> leftPlayers = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return new ArrayList<>(players); }
    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.print("[all] " + message.getString());
    }

    /**
     * A player joins (level 4 when op) and PlayerLoggedInEvent fires: one who left earlier in the run comes back with
     * their data where they left, a new one at the world spawn.
     */
    public ServerPlayer placeNewPlayer(String name, int permissionLevel) {
        ServerPlayer player = leftPlayers.remove(ServerPlayer.offlineProfile(name).getId());
        if (player == null) {
            player = new ServerPlayer(server, server.overworld(), ServerPlayer.offlineProfile(name));
            BlockPos spawn = server.overworld().getSharedSpawnPos();
            player.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 0.0F, 0.0F);
        }
        player.setPermissionLevel(permissionLevel);
        player.serverLevel().addEntity(player);
        players.add(player);
        server.print("[all] " + name + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.level().removeEntity(player);
        players.remove(player);
        leftPlayers.put(player.getUUID(), player);
        server.print("[all] " + player.getGameProfile().getName() + " left the game");
    }

    /** Forgets the data kept for a player who left, as deleting their saved file would: their next join starts anew. */
    public void forget(String name) {
        leftPlayers.remove(ServerPlayer.offlineProfile(name).getId());
    }

    /**
     * A new player object replaces the dead one at its respawn point: it keeps the PlayerPersisted part of the
     * persistent data and the data other mods keep with the player; Clone and PlayerRespawnEvent fire.
     */
    public ServerPlayer respawn(ServerPlayer old) {
        ServerLevel level = old.getRespawnPosition() != null && server.getLevel(old.getRespawnDimension()) != null
                ? server.getLevel(old.getRespawnDimension()) : server.overworld();
        BlockPos spawn = old.getRespawnPosition() != null ? old.getRespawnPosition() : level.getSharedSpawnPos();
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        player.setPermissionLevel(old.getPermissionLevel());
        CompoundTag persisted = old.getPersistentData().getCompound(PLAYER_PERSISTED);
        if (!persisted.isEmpty()) player.getPersistentData().put(PLAYER_PERSISTED, persisted.copy());
        old.moveAttachmentsTo(player);
        player.setRespawnPosition(old.getRespawnDimension(), old.getRespawnPosition(), old.getRespawnAngle(), false, false);
        player.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, old.getRespawnAngle(), 0.0F);
        old.level().removeEntity(old);
        level.addEntity(player);
        players.set(players.indexOf(old), player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, true));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        return player;
    }
}
