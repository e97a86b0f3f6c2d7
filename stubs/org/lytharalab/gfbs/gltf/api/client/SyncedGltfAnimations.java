// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.client.SyncedGltfAnimations: client side of server-synced animations: applies received states to bound instances.
package org.lytharalab.gfbs.gltf.api.client;

import java.util.HashMap;
import java.util.Map;
import org.lytharalab.gfbs.gltf.api.animation.PlaybackOptions;
import org.lytharalab.gfbs.gltf.api.sync.AnimationTargetKey;
import org.lytharalab.gfbs.gltf.api.sync.SyncedAnimationState;

public final class SyncedGltfAnimations {
    private static final Map<AnimationTargetKey, GltfInstance> BOUND = new HashMap<>();
    private static final Map<AnimationTargetKey, SyncedAnimationState> STATES = new HashMap<>();
    private static double serverSeconds = Double.NaN;
    private static long receivedAt = System.nanoTime();
    private SyncedGltfAnimations() {}

    /** The client's estimate of the server animation clock, in seconds. */
    public static synchronized double logicalSeconds() {
        double elapsed = (System.nanoTime() - receivedAt) / 1e9;
        return Double.isNaN(serverSeconds) ? elapsed : serverSeconds + elapsed;
    }
    public static synchronized void bind(AnimationTargetKey key, GltfInstance instance) {
        BOUND.put(key, instance);
        SyncedAnimationState state = STATES.get(key);
        if (state != null) apply(state, instance);
    }
    public static synchronized void unbind(AnimationTargetKey key) { BOUND.remove(key); }

    /** Handles a state received from the server (with the server clock at sending time). */
    public static synchronized void receive(SyncedAnimationState state, double serverNow) {
        serverSeconds = serverNow; receivedAt = System.nanoTime();
        SyncedAnimationState old = STATES.get(state.target());
        if (old != null && old.sequence() > state.sequence()) return;
        if (state.stopped()) STATES.remove(state.target()); else STATES.put(state.target(), state);
        GltfInstance instance = BOUND.get(state.target());
        if (instance != null) apply(state, instance);
    }

    private static void apply(SyncedAnimationState state, GltfInstance instance) {
        if (instance.closed()) return;
        if (state.stopped()) { instance.animations().stop(); return; }
        double time = state.timeAt(logicalSeconds());
        instance.animations().play(state.clip(), new PlaybackOptions(state.speed(), state.loopMode(), state.fadeSeconds(), time));
        if (!state.playing()) instance.animations().pause();
    }
}
