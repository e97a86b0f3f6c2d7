// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid in a block position (empty, water or lava source).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    FluidState(Fluid fluid) { this.fluid = fluid; }
    public Fluid m_76152_() { return fluid; }
    public boolean m_76178_() { return fluid == Fluids.f_76191_; }
    public boolean m_76170_() { return !m_76178_(); }
    public boolean m_192917_(Fluid f) { return fluid == f; }
    /** getHeight: the fluid surface height within the block (sources are 8/9 full). */
    public float m_76155_(BlockGetter level, BlockPos pos) { return m_76178_() ? 0.0F : level.m_6425_(pos.m_7494_()).m_192917_(fluid) ? 1.0F : 8.0F / 9.0F; }
    public boolean m_205070_(TagKey<Fluid> tag) {
        return !m_76178_() && tag.f_203868_().m_135815_().equals(fluid.name);
    }
    public BlockState m_76188_() {
        return (fluid == Fluids.f_76193_ ? Blocks.f_49990_ : fluid == Fluids.f_76195_ ? Blocks.f_49991_ : Blocks.f_50016_).m_49966_();
    }
    public String toString() { return "FluidState{" + fluid + "}"; }
}
