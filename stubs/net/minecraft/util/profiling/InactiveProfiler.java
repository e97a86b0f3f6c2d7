// Stand-in for Minecraft's net.minecraft.util.profiling.InactiveProfiler: the profiler that records nothing.
package net.minecraft.util.profiling;

public class InactiveProfiler implements ProfilerFiller {
    /** INSTANCE */ public static final InactiveProfiler f_18554_ = new InactiveProfiler();
    private InactiveProfiler() {}
}
