// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component prefix = Component.empty();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public Set<String> getPlayers() { return players; }
    public Component getPlayerPrefix() { return prefix; }
    /**
     * Unlike Minecraft, tells no scoreboard about the change.
     */
    public void setPlayerPrefix(Component value) { prefix = value == null ? Component.empty() : value; }
}
