// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Teams by name, and which team each scoreboard entry (a player name) is on. */
public class Scoreboard {
    /**
     * Only teams and their members are kept; objectives and scores, which Minecraft's Scoreboard
     * also holds, are absent here.
     */
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }
    public PlayerTeam getPlayersTeam(String entry) { return teamsByPlayer.get(entry); }
    public Collection<PlayerTeam> getPlayerTeams() { return teams.values(); }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public boolean addPlayerToTeam(String entry, PlayerTeam team) {
        PlayerTeam current = teamsByPlayer.get(entry);
        if (current != null) removePlayerFromTeam(entry, current);
        teamsByPlayer.put(entry, team);
        team.getPlayers().add(entry);
        return true;
    }

    public void removePlayerFromTeam(String entry, PlayerTeam team) {
        if (teamsByPlayer.get(entry) != team) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        teamsByPlayer.remove(entry);
        team.getPlayers().remove(entry);
    }

    public void removePlayerTeam(PlayerTeam team) {
        for (String entry : team.getPlayers()) teamsByPlayer.remove(entry);
        teams.remove(team.getName());
    }
}
