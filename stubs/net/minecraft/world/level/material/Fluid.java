// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid kind (empty, water, lava).
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);
    final String name;
    Fluid(String name) { this.name = name; }
    public FluidState m_76145_() { return defaultState; }
    public String toString() { return name; }
}
