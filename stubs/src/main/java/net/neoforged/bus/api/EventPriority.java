// Stand-in for NeoForge (net.neoforged), written for this project.
package net.neoforged.bus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
