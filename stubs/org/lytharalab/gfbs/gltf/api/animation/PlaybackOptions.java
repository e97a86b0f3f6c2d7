// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.animation.PlaybackOptions: how a clip is played: speed, loop mode, fade-in seconds, start time.
package org.lytharalab.gfbs.gltf.api.animation;

public record PlaybackOptions(float speed, LoopMode loopMode, double fadeSeconds, double startTime) {
    public static PlaybackOptions loop() { return new PlaybackOptions(1F, LoopMode.LOOP, 0D, 0D); }
    public static PlaybackOptions once() { return new PlaybackOptions(1F, LoopMode.ONCE, 0D, 0D); }
}
