/*
 * Adds an action's keyframed bone offsets on top of a model pose. The constructor reads the
 * asset's rest pose once, keeping each node's world rotation and an index per node name with the
 * mixamorig: prefix removed. apply finds the two keys around the current tick, eases between them,
 * and for each bone named in either key multiplies a slerped rotation onto the pose and adds an
 * interpolated translation, writing into the pose's arrays in place. All apply calls on one
 * instance share the three scratch quaternions.
 */
package dev.belnerix.kyknoscombat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.core.animation.PoseTransforms;

/** Layers keyed bone offsets of an action onto a model pose. Each rotation
 *  offset is brought into the bone's bind frame before it is applied. */
public final class BoneActionLayer {
    private final GltfAsset asset;
    /**
     * If two node names match once the prefix is removed, the later index overwrites the earlier.
     */
    private final Map<String, Integer> ids = new HashMap<>();
    private final Quaternionf[] bindWorld;
    private final Quaternionf deltaA =
            new Quaternionf(), deltaB =
            new Quaternionf(), blended =
            new Quaternionf();
    public BoneActionLayer(GltfAsset asset) {
        this.asset = asset;
        float[] world = PoseTransforms.computeWorldMatrices(
                new ModelPose(asset));
        bindWorld = new Quaternionf[asset.nodes().size()];
        for (int i = 0; i < bindWorld.length; i++) {
            ids.put(asset.nodes().get(i).name()
                    .replace("mixamorig:", ""), i);
            // The world array holds 16 floats per node, so node i starts at i*16.
            bindWorld[i] = new Matrix4f().set(world, i * 16)
                    .getNormalizedRotation(new Quaternionf());
        }
    }

    private void delta(int node, ActionCatalog.Offset value,
            Quaternionf out) {
        if (value == null) { out.identity(); return; }
        float rad = (float) (Math.PI / 180D);
        // Degrees become radians, then the XYZ rotation is conjugated by the bind rotation; with
        // an identity bind rotation the offset is used unchanged.
        out.set(bindWorld[node]).conjugate().mul(
                new Quaternionf().rotationXYZ(
                        value.x()*rad, value.y()*rad, value.z()*rad))
                .mul(bindWorld[node]).normalize();
    }

    public void apply(ModelPose pose, ActionCatalog.Definition definition,
            double ticks) {
        apply(pose, definition, ticks, 1);
    }

    private static ActionCatalog.Offset mirror(
            ActionCatalog.Offset value) {
        // Reflects the offset across the plane normal to X: the X rotation and the Y and Z moves
        // stay, while the Y and Z rotations and the X move flip.
        return value == null ? null : new ActionCatalog.Offset(
                value.x(), -value.y(), -value.z(),
                -value.tx(), value.ty(), value.tz());
    }

    public void apply(ModelPose pose, ActionCatalog.Definition definition,
            double ticks, int facing) {
        if (definition == null || ticks < 0
                || ticks >= definition.total()) return;
        var keys = definition.keys();
        // right stops at the first key after ticks, capped at the last index, so keys needs at
        // least two entries; with keys at 0, 5, 10 and ticks 7, right is 2 and raw progress is
        // (7-5)/(10-5) = 0.4 before smoothing.
        int right = 1;
        while (right < keys.length - 1 && ticks >= keys[right].tick())
            right++;
        var a = keys[right - 1];
        var b = keys[right];
        float progress = ActionCatalog.smooth(
                (ticks - a.tick()) / (b.tick() - a.tick()));
        // A bone absent from one key has a null offset there, so it blends from or to identity
        // rotation and zero translation.
        var names = new HashSet<>(a.bones().keySet());
        names.addAll(b.bones().keySet());
        for (String name : names) {
            // A dodge to the other side swaps left and right legs.
            String mapped = name;
            if (definition.action() == ActionCatalog.Action.DODGE
                    && facing < 0
                    && (name.contains("Leg") || name.contains("Foot")))
                mapped = name.startsWith("Left")
                        ? name.replace("Left", "Right")
                        : name.replace("Right", "Left");
            Integer mappedNode = ids.get(mapped);
            // An unknown bone name throws NullPointerException carrying that name.
            int node = Objects.requireNonNull(mappedNode, mapped);
            // Offsets are read under the original name but land on the mapped node, which moves
            // mirrored leg motion onto the opposite leg.
            var va = a.bones().get(name);
            var vb = b.bones().get(name);
            if (definition.action() == ActionCatalog.Action.DODGE
                    && facing < 0
                    && (name.equals("Hips") || name.startsWith("Spine")
                    || name.contains("Leg") || name.contains("Foot"))) {
                va = mirror(va); vb = mirror(vb);
            }
            delta(node, va, deltaA); delta(node, vb, deltaB);
            deltaA.slerp(deltaB, progress);
            float[] rotation = pose.node(node).rotation();
            // The delta multiplies on the right of the pose rotation, stored as x, y, z, w.
            blended.set(rotation[0], rotation[1], rotation[2], rotation[3])
                    .mul(deltaA).normalize();
            rotation[0] = blended.x; rotation[1] = blended.y;
            rotation[2] = blended.z; rotation[3] = blended.w;
            float[] translation = pose.node(node).translation();
            translation[0] += lerp(va == null ? 0 : va.tx(),
                    vb == null ? 0 : vb.tx(), progress);
            translation[1] += lerp(va == null ? 0 : va.ty(),
                    vb == null ? 0 : vb.ty(), progress);
            translation[2] += lerp(va == null ? 0 : va.tz(),
                    vb == null ? 0 : vb.tz(), progress);
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
