// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.client.node.GltfNodes: the node states of an instance, world matrices and skin palettes.
package org.lytharalab.gfbs.gltf.api.client.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.joml.Matrix4f;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.animation.NodePose;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfNode;
import org.lytharalab.gfbs.gltf.api.model.GltfPrimitive;
import org.lytharalab.gfbs.gltf.api.model.GltfSkin;

public final class GltfNodes {
    private final GltfAsset asset;
    private final List<GltfNodeState> nodes = new ArrayList<>();
    private final List<GltfPrimitiveState> primitives = new ArrayList<>();
    private long version;
    private float[] worldView; private long worldRevision = -1, worldVersion = -1; private ModelPose worldPose;
    private final java.util.Map<Long, float[]> paletteViews = new java.util.HashMap<>();
    private long paletteRevision = -1, paletteVersion = -1;

    public GltfNodes(GltfAsset asset) {
        this.asset = asset;
        for (int i = 0; i < asset.nodes().size(); i++) {
            GltfNode n = asset.nodes().get(i);
            List<GltfPrimitiveState> own = new ArrayList<>();
            for (int mesh : n.meshes()) for (GltfPrimitive p : asset.meshes().get(mesh).primitives()) own.add(new GltfPrimitiveState(p));
            primitives.addAll(own);
            nodes.add(new GltfNodeState(this, n.name(), List.copyOf(own)));
        }
    }
    void changed() { version++; }
    public GltfNodeState node(int index) { return nodes.get(index); }
    public Optional<GltfNodeState> first(String name) { return nodes.stream().filter(n -> name.equals(n.name())).findFirst(); }
    public List<GltfPrimitiveState> allPrimitives() { return primitives; }

    /** World matrices (16 floats per node) of the pose with this instance's overrides applied. */
    public float[] computeWorldMatrices(ModelPose pose) {
        int n = nodes.size();
        float[] out = new float[n * 16];
        boolean[] done = new boolean[n];
        for (int i = 0; i < n; i++) world(i, pose, out, done, new Matrix4f(), new Matrix4f());
        return out;
    }
    private void world(int i, ModelPose pose, float[] out, boolean[] done, Matrix4f m, Matrix4f parent) {
        if (done[i]) return;
        int p = asset.nodes().get(i).parent();
        if (p >= 0) world(p, pose, out, done, m, parent);
        GltfNodeState s = nodes.get(i); NodePose np = pose.node(i);
        float[] t = s.translation != null ? s.translation : np.translation(), r = s.rotation != null ? s.rotation : np.rotation(),
                sc = s.scale != null ? s.scale : np.scale();
        m.translationRotateScale(t[0], t[1], t[2], r[0], r[1], r[2], r[3], sc[0], sc[1], sc[2]);
        if (s.post != null) m.mul(s.post);
        if (p >= 0) { parent.set(out, p * 16); parent.mul(m, m); }
        m.get(out, i * 16);
        done[i] = true;
    }
    /** Cached world matrices: recomputed only when the pose revision or an override changed. Do not modify. */
    public float[] computeWorldMatricesView(ModelPose pose, long revision) {
        if (worldView == null || worldRevision != revision || worldVersion != version || worldPose != pose) {
            worldView = computeWorldMatrices(pose); worldRevision = revision; worldVersion = version; worldPose = pose;
        }
        return worldView;
    }
    /** Joint matrices of a skin relative to the mesh node: inverse(meshWorld) * jointWorld * inverseBind. Cached; do not modify. */
    public float[] computeSkinPaletteView(GltfSkin skin, int meshNode, ModelPose pose, long revision) {
        if (paletteRevision != revision || paletteVersion != version) { paletteViews.clear(); paletteRevision = revision; paletteVersion = version; }
        long key = ((long) System.identityHashCode(skin) << 32) | (meshNode & 0xFFFFFFFFL);
        float[] cached = paletteViews.get(key);
        if (cached != null) return cached;
        float[] world = computeWorldMatricesView(pose, revision);
        int[] joints = skin.joints();
        float[] out = new float[joints.length * 16];
        Matrix4f inv = new Matrix4f().set(world, meshNode * 16).invert(), m = new Matrix4f(), ibm = new Matrix4f();
        for (int j = 0; j < joints.length; j++) {
            m.set(world, joints[j] * 16);
            if (skin.inverseBindMatrices() != null) { ibm.set(skin.inverseBindMatrices(), j * 16); m.mul(ibm); }
            inv.mul(m, m).get(out, j * 16);
        }
        paletteViews.put(key, out);
        return out;
    }
}
