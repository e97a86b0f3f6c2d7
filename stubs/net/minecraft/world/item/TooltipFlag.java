// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: whether tooltips show advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean m_7050_();

    TooltipFlag f_256752_ = () -> false;
    TooltipFlag f_256730_ = () -> true;
}
