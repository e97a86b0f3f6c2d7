// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener: a reload step that just re-reads on the main thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void m_6213_(ResourceManager manager);

    @Override default CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                                      ProfilerFiller applyProfiler, Executor background, Executor main) {
        // This stub waits on the barrier with null rather than Unit.INSTANCE and records no
        // profiler sections around the reload.
        return barrier.m_6769_(null).thenRunAsync(() -> m_6213_(manager), main);
    }
}
