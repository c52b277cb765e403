// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.entity.variant;

public enum BoneGolemVariant { DEFAULT, ORICHALCUM, HIHIIROKANE }
