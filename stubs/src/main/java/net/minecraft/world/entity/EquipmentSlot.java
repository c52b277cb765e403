// Stand-in for Minecraft (net.minecraft.world.entity), written for this project.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD }
