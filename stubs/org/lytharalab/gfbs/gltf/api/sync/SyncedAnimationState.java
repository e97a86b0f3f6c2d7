// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.sync.SyncedAnimationState: one target's synced clip state: clip time = startTime + (now - startClock) * speed while playing.
package org.lytharalab.gfbs.gltf.api.sync;

import org.lytharalab.gfbs.gltf.api.animation.LoopMode;

public record SyncedAnimationState(AnimationTargetKey target, String clip, double startClock, double startTime, float speed,
        LoopMode loopMode, double fadeSeconds, boolean playing, boolean stopped, long sequence) {
    /** Clip time (seconds, unwrapped) at the given server clock. */
    public double timeAt(double clock) { return playing ? startTime + (clock - startClock) * speed : startTime; }
}
