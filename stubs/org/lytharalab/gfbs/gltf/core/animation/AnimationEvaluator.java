// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.core.animation.AnimationEvaluator: samples clips into poses (linear/step, slerp for rotations, cubic spline).
package org.lytharalab.gfbs.gltf.core.animation;

import org.lytharalab.gfbs.gltf.api.animation.AnimationChannel;
import org.lytharalab.gfbs.gltf.api.animation.AnimationClip;
import org.lytharalab.gfbs.gltf.api.animation.AnimationSampler;
import org.lytharalab.gfbs.gltf.api.animation.Interpolation;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.animation.NodePose;

public final class AnimationEvaluator {
    private AnimationEvaluator() {}

    /** Writes every channel of the clip at the given time into the pose; nodes without channels keep their values. */
    public static void apply(AnimationClip clip, double time, ModelPose pose) {
        float[] out = new float[4];
        for (AnimationChannel channel : clip.channels()) {
            if (channel.node() < 0 || channel.node() >= pose.nodeCount() || channel.path() == AnimationChannel.Path.WEIGHTS) continue;
            NodePose node = pose.node(channel.node());
            boolean rotation = channel.path() == AnimationChannel.Path.ROTATION;
            sample(channel.sampler(), (float) time, rotation, out);
            float[] target = rotation ? node.rotation() : channel.path() == AnimationChannel.Path.SCALE ? node.scale() : node.translation();
            System.arraycopy(out, 0, target, 0, Math.min(target.length, channel.sampler().components()));
        }
    }

    /** Samples one sampler; rotations (4 components) are slerped and normalised. */
    static void sample(AnimationSampler s, float t, boolean rotation, float[] out) {
        float[] in = s.input(); int c = s.components(); boolean cubic = s.interpolation() == Interpolation.CUBICSPLINE;
        int stride = cubic ? c * 3 : c, offset = cubic ? c : 0;
        if (in.length == 0) return;
        if (t <= in[0] || in.length == 1) { copy(s.output(), offset, out, c); return; }
        if (t >= in[in.length - 1]) { copy(s.output(), (in.length - 1) * stride + offset, out, c); return; }
        int k = 0;
        while (k < in.length - 2 && t >= in[k + 1]) k++;
        float t0 = in[k], t1 = in[k + 1], dt = t1 - t0, u = dt <= 0 ? 0 : (t - t0) / dt;
        float[] v = s.output();
        if (s.interpolation() == Interpolation.STEP) { copy(v, k * stride, out, c); return; }
        if (cubic) {
            float u2 = u * u, u3 = u2 * u;
            float h00 = 2 * u3 - 3 * u2 + 1, h10 = u3 - 2 * u2 + u, h01 = -2 * u3 + 3 * u2, h11 = u3 - u2;
            for (int i = 0; i < c; i++) {
                float p0 = v[k * stride + c + i], m0 = v[k * stride + 2 * c + i] * dt;
                float p1 = v[(k + 1) * stride + c + i], m1 = v[(k + 1) * stride + i] * dt;
                out[i] = h00 * p0 + h10 * m0 + h01 * p1 + h11 * m1;
            }
            if (rotation && c == 4) normalize(out);
            return;
        }
        if (rotation && c == 4) {
            float[] a = new float[4], b = new float[4];
            copy(v, k * 4, a, 4); copy(v, (k + 1) * 4, b, 4);
            blendQuaternion(a, b, u, out);
            return;
        }
        for (int i = 0; i < c; i++) out[i] = v[k * c + i] + (v[(k + 1) * c + i] - v[k * c + i]) * u;
    }

    private static void copy(float[] src, int at, float[] out, int n) { System.arraycopy(src, at, out, 0, Math.min(n, out.length)); }

    private static void normalize(float[] q) {
        float len = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        if (len > 0) for (int i = 0; i < 4; i++) q[i] /= len;
    }

    /** Spherical interpolation of xyzw quaternions (shortest path); out may alias a or b. */
    public static void blendQuaternion(float[] a, float[] b, float weight, float[] out) {
        float ax = a[0], ay = a[1], az = a[2], aw = a[3], bx = b[0], by = b[1], bz = b[2], bw = b[3];
        float dot = ax * bx + ay * by + az * bz + aw * bw;
        if (dot < 0) { dot = -dot; bx = -bx; by = -by; bz = -bz; bw = -bw; }
        float s0, s1;
        if (dot > 0.9995F) { s0 = 1 - weight; s1 = weight; }
        else {
            double theta = Math.acos(dot), sin = Math.sin(theta);
            s0 = (float) (Math.sin((1 - weight) * theta) / sin); s1 = (float) (Math.sin(weight * theta) / sin);
        }
        out[0] = s0 * ax + s1 * bx; out[1] = s0 * ay + s1 * by; out[2] = s0 * az + s1 * bz; out[3] = s0 * aw + s1 * bw;
        normalize(out);
    }
}
