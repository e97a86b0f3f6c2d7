// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.animation.AnimationController: plays a base clip and named layers on an instance's pose.
package org.lytharalab.gfbs.gltf.api.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.core.animation.AnimationEvaluator;

public final class AnimationController {
    /** One playing clip: time advances by speed; fade weight rises over fadeSeconds. */
    static final class Track {
        final AnimationClip clip; final PlaybackOptions options; final float weight; final AnimationMask mask;
        double time, age, fadeOut = -1, fadeOutAge;
        Track(AnimationClip clip, PlaybackOptions options, float weight, AnimationMask mask) {
            this.clip = clip; this.options = options; this.weight = weight; this.mask = mask; this.time = options.startTime();
        }
        double sampleTime() {
            double d = clip.duration();
            if (d <= 0) return 0;
            return options.loopMode() == LoopMode.LOOP ? ((time % d) + d) % d : Math.max(0, Math.min(d, time));
        }
        float fade() {
            float in = options.fadeSeconds() <= 0 ? 1F : (float) Math.min(1, age / options.fadeSeconds());
            return fadeOut < 0 ? in : fadeOut == 0 ? 0F : in * (float) Math.max(0, 1 - fadeOutAge / fadeOut);
        }
        boolean faded() { return fadeOut >= 0 && fadeOutAge >= fadeOut; }
    }

    private final GltfAsset asset;
    private final ModelPose pose, scratch;
    private Track base;
    private final Map<String, Track> layers = new LinkedHashMap<>();
    private boolean paused;
    private long poseRevision;

    public AnimationController(GltfAsset asset) {
        this.asset = asset;
        pose = new ModelPose(asset);
        scratch = new ModelPose(asset);
    }

    public ModelPose pose() { return pose; }
    public long poseRevision() { return poseRevision; }
    public Optional<AnimationClip> currentClip() { return base == null ? Optional.empty() : Optional.of(base.clip); }
    /** Time of the base clip in seconds (as sampled), 0 when nothing plays. */
    public double time() { return base == null ? 0 : base.sampleTime(); }

    public boolean play(String clip, PlaybackOptions options) {
        Optional<AnimationClip> found = asset.animation(clip);
        if (found.isEmpty()) return false;
        base = new Track(found.get(), options, 1F, null);
        paused = false;
        evaluate();
        return true;
    }
    /** Plays a clip on a named layer blended over the base by weight on the masked nodes (OVERRIDE is the only blend mode). */
    public boolean playLayer(String layer, String clip, PlaybackOptions options, float weight, AnimationBlendMode blend, AnimationMask mask) {
        Optional<AnimationClip> found = asset.animation(clip);
        if (found.isEmpty()) return false;
        layers.put(layer, new Track(found.get(), options, weight, mask));
        evaluate();
        return true;
    }
    /** Fades the layer out over fadeSeconds (0 removes it at once). */
    public void stopLayer(String layer, float fadeSeconds) {
        Track t = layers.get(layer);
        if (t == null || t.fadeOut >= 0) return;
        t.fadeOut = Math.max(0, fadeSeconds); t.fadeOutAge = 0;
        if (t.faded()) layers.remove(layer);
        evaluate();
    }
    public void seekLayer(String layer, double seconds) { Track t = layers.get(layer); if (t != null) { t.time = seconds; evaluate(); } }
    public void seek(double seconds) { if (base != null) { base.time = seconds; evaluate(); } }
    public void pause() { paused = true; }
    public void resume() { paused = false; }
    public void stop() { base = null; layers.clear(); evaluate(); }

    /** Advances playing tracks by dt seconds (unless paused) and re-evaluates the pose. */
    public void update(double dt) {
        if (!paused) {
            if (base != null) { base.time += dt * base.options.speed(); base.age += dt; }
            for (Track t : layers.values()) { t.time += dt * t.options.speed(); t.age += dt; if (t.fadeOut >= 0) t.fadeOutAge += dt; }
            layers.values().removeIf(Track::faded);
        }
        evaluate();
    }

    void evaluate() {
        pose.reset();
        if (base != null) AnimationEvaluator.apply(base.clip, base.sampleTime(), pose);
        for (Track t : layers.values()) {
            scratch.copyFrom(pose);
            AnimationEvaluator.apply(t.clip, t.sampleTime(), scratch);
            float w = t.weight * t.fade();
            for (int i = 0; i < pose.nodeCount(); i++) {
                if (t.mask != null && !t.mask.includes(i)) continue;
                NodePose a = pose.node(i), b = scratch.node(i);
                for (int c = 0; c < 3; c++) {
                    a.translation()[c] += (b.translation()[c] - a.translation()[c]) * w;
                    a.scale()[c] += (b.scale()[c] - a.scale()[c]) * w;
                }
                AnimationEvaluator.blendQuaternion(a.rotation(), b.rotation(), w, a.rotation());
            }
        }
        poseRevision++;
    }
}
