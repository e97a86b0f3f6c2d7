// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.sync.ServerAnimations: server-side play/stop/pause/resume of synced clips.
package org.lytharalab.gfbs.gltf.api.sync;

import net.minecraft.server.level.ServerLevel;
import org.lytharalab.gfbs.gltf.api.animation.LoopMode;
import org.lytharalab.gfbs.gltf.network.ServerAnimationManager;
import org.lytharalab.gfbs.gltf.network.ServerClock;

public final class ServerAnimations {
    private ServerAnimations() {}

    public static SyncedAnimationState play(ServerLevel level, AnimationTargetKey key, String clip, float speed, LoopMode loopMode, double fadeSeconds) {
        ServerAnimationManager manager = ServerAnimationManager.get(level.m_7654_());
        SyncedAnimationState state = new SyncedAnimationState(key, clip, ServerClock.get(level.m_7654_()).nowSeconds(), 0, speed,
                loopMode, fadeSeconds, true, false, manager.nextSequence());
        manager.update(level, state);
        return state;
    }
    public static void stop(ServerLevel level, AnimationTargetKey key) {
        ServerAnimationManager manager = ServerAnimationManager.get(level.m_7654_());
        SyncedAnimationState old = manager.state(key);
        if (old == null) return;
        manager.update(level, new SyncedAnimationState(key, old.clip(), ServerClock.get(level.m_7654_()).nowSeconds(), 0, old.speed(),
                old.loopMode(), 0, false, true, manager.nextSequence()));
    }
    public static void pause(ServerLevel level, AnimationTargetKey key) { setPlaying(level, key, false); }
    public static void resume(ServerLevel level, AnimationTargetKey key) { setPlaying(level, key, true); }

    private static void setPlaying(ServerLevel level, AnimationTargetKey key, boolean playing) {
        ServerAnimationManager manager = ServerAnimationManager.get(level.m_7654_());
        SyncedAnimationState old = manager.state(key);
        if (old == null || old.playing() == playing) return;
        double now = ServerClock.get(level.m_7654_()).nowSeconds();
        manager.update(level, new SyncedAnimationState(key, old.clip(), now, old.timeAt(now), old.speed(), old.loopMode(), 0, playing,
                false, manager.nextSequence()));
    }
}
