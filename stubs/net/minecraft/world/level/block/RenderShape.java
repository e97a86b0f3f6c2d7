// Stand-in for Minecraft's net.minecraft.world.level.block.RenderShape: how a block is rendered.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL }
