// Stand-in for Minecraft's net.minecraft.world.inventory.tooltip.TooltipComponent: marker for non-text tooltip content.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
