// Stand-in for Minecraft's net.minecraft.world.entity.MoverType: source of an entity move.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER;
}
