// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: a two-phase (prepare off-thread, apply) resource reload step.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    interface PreparationBarrier {
        <T> CompletableFuture<T> m_6769_(T prepared);
    }

    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                    ProfilerFiller applyProfiler, Executor background, Executor main);

    /** Runs a reload of this listener synchronously on the calling thread. */
    static void runNow(PreparableReloadListener listener, ResourceManager manager, ProfilerFiller profiler) {
        listener.m_5540_(CompletableFuture::completedFuture, manager, profiler, profiler, Runnable::run, Runnable::run).join();
    }
}
