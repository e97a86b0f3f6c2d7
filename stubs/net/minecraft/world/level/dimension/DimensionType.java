// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: the properties of a dimension type (fixed time, sky light, ceiling, height range).
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

public record DimensionType(OptionalLong f_63854_, boolean f_223549_, boolean f_63856_, int f_156647_, int f_156648_) {
    /** hasFixedTime */
    public boolean m_63967_() { return f_63854_.isPresent(); }
}
