// Stand-in for Minecraft's net.minecraft.world.item.UseAnim: animation kinds of an item being used.
package net.minecraft.world.item;

public enum UseAnim { NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH }
