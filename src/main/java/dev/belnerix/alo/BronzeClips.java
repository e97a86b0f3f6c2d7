/*
 * Derives four clips from a guard clip: for each of Alo and Ade, a Dormant clip that holds an
 * offset pose and an Awaken clip that fades the offset to zero over two seconds. Each guard
 * channel is rebuilt at the new key times.
 */
package dev.belnerix.alo;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;
import org.lytharalab.gfbs.gltf.api.animation.AnimationChannel;
import org.lytharalab.gfbs.gltf.api.animation.AnimationClip;
import org.lytharalab.gfbs.gltf.api.animation.AnimationSampler;
import org.lytharalab.gfbs.gltf.api.animation.Interpolation;

/**
 * Builds Dormant and Awaken clips for Alo and Ade from the guard clip's first pose,
 * with extra rotations on selected nodes; Awaken eases those rotations back to the
 * plain guard pose.
 */
final class BronzeClips {
    /**
     * Returns Alo Dormant, Alo Awaken, Ade Dormant, Ade Awaken in that order.
     */
    static List<AnimationClip> create(AnimationClip guard) {
        ArrayList<AnimationClip> clips = new ArrayList<>();
        for (boolean ade : new boolean[] { false, true }) for (boolean awaken : new boolean[] { false, true }) {
            // Dormant's two keys get identical poses, so it holds still.
            float[] keys = awaken ? new float[] { 0F, 0.35F, 0.9F, 1.45F, 2F } : new float[] { 0F, 1F };
            ArrayList<AnimationChannel> channels = new ArrayList<>();
            for (AnimationChannel channel : guard.channels()) {
                AnimationSampler sampler = channel.sampler(); int c = sampler.components(); float[] values = new float[c * keys.length];
                for (int frame = 0; frame < keys.length; frame++) {
                    // Each frame starts from the sampler's first c values, so non-rotation
                    // channels stay constant.
                    for (int i = 0; i < c; i++) values[frame * c + i] = sampler.value(i);
                    if (c != 4) continue;
                    // At the 0.9 key, strength 0.55 turns node 15's 0.10 rad offset into 0.055
                    // rad; at 2 seconds the pose is the plain guard pose.
                    float strength = awaken ? new float[] { 1F, 1F, 0.55F, 0.15F, 0F }[frame] : 1F;
                    float lx = 0F; float ly = 0F; float lz = 0F;
                    // Unlisted nodes keep zero offsets.
                    switch (channel.node()) {
                        case 15 -> lx = 0.10F;
                        case 16 -> lx = 0.20F;
                        case 6 -> lx = -0.18F;
                        case 11 -> lx = -0.18F;
                        case 12 -> lz = -0.30F;
                        case 7 -> lz = 0.30F;
                        // Node 2 is the only node whose offset differs between Ade and Alo.
                        case 2 -> { lx = ade ? 0.36F : 0.45F; ly = ade ? -0.18F : 0.08F; }
                    }
                    Quaternionf base = new Quaternionf(sampler.value(0), sampler.value(1), sampler.value(2), sampler.value(3));
                    // Copies base before rotating, then normalizes so the result stays a unit
                    // quaternion.
                    Quaternionf pose = new Quaternionf(base).rotateXYZ(lx * strength, ly * strength, lz * strength).normalize();
                    values[frame * c] = pose.x; values[frame * c + 1] = pose.y; values[frame * c + 2] = pose.z; values[frame * c + 3] = pose.w;
                }
                channels.add(new AnimationChannel(channel.node(), channel.path(), new AnimationSampler(keys, values, c, Interpolation.LINEAR)));
            }
            clips.add(new AnimationClip((ade ? "Ade" : "Alo") + (awaken ? "_Bronze_Awaken" : "_Bronze_Dormant"), channels));
        }
        return clips;
    }
}
