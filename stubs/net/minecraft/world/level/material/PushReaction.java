// Stand-in for Minecraft's net.minecraft.world.level.material.PushReaction: how a block reacts to pistons.
package net.minecraft.world.level.material;

public enum PushReaction { NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY }
