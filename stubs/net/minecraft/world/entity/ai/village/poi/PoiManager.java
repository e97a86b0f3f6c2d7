// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager: point-of-interest store of a level (holds no points).
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
}
