// Stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter: a block getter that also answers light and tint.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
