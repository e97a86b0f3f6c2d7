// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller: profiler handed to reload listeners (nothing is profiled here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
