// Stand-in for NeoForge (net.neoforged), written for this project.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;
}
