// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.storage;

public enum Alignment { LAWFUL, NEUTRAL, CHAOTIC }
