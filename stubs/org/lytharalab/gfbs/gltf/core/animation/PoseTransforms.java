// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.core.animation.PoseTransforms: node world matrices from a pose (16 column-major floats per node).
package org.lytharalab.gfbs.gltf.core.animation;

import java.util.List;
import org.joml.Matrix4f;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.animation.NodePose;
import org.lytharalab.gfbs.gltf.api.model.GltfNode;

public final class PoseTransforms {
    private PoseTransforms() {}

    static Matrix4f local(NodePose p, Matrix4f dest) {
        float[] t = p.translation(), r = p.rotation(), s = p.scale();
        return dest.translationRotateScale(t[0], t[1], t[2], r[0], r[1], r[2], r[3], s[0], s[1], s[2]);
    }

    public static float[] computeWorldMatrices(ModelPose pose) {
        List<GltfNode> nodes = pose.asset().nodes();
        int n = pose.nodeCount();
        float[] out = new float[n * 16];
        boolean[] done = new boolean[n];
        Matrix4f m = new Matrix4f(), parent = new Matrix4f();
        for (int i = 0; i < n; i++) compute(i, nodes, pose, out, done, m, parent);
        return out;
    }

    private static void compute(int i, List<GltfNode> nodes, ModelPose pose, float[] out, boolean[] done, Matrix4f m, Matrix4f parent) {
        if (done[i]) return;
        int p = nodes.get(i).parent();
        if (p >= 0 && !done[p]) compute(p, nodes, pose, out, done, m, parent);
        local(pose.node(i), m);
        if (p >= 0) { parent.set(out, p * 16); parent.mul(m, m); }
        m.get(out, i * 16);
        done[i] = true;
    }
}
