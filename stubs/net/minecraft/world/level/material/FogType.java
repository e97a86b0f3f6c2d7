// Stand-in for Minecraft's net.minecraft.world.level.material.FogType: the kind of fog the camera is in.
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, POWDER_SNOW, NONE }
