/*
 * A standalone tool that samples the rig and writes a JSON report to the path given as the first
 * argument. For every clip it records the positions of five nodes at 21 evenly spaced times. For
 * every catalogued action it records the blade's heel and tip at each tick, along with whether
 * that tick is active. Clips are stored by name and actions under the combat key in one object,
 * then a line with the clip count is printed.
 */
package dev.belnerix.kyknoscombat;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lytharalab.gfbs.gltf.api.animation.AnimationClip;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfNode;
import org.lytharalab.gfbs.gltf.core.animation.AnimationEvaluator;
import org.lytharalab.gfbs.gltf.core.animation.PoseTransforms;

/** Writes sampled joint positions for every clip and blade geometry for every action to a JSON file. */
public final class RigProbe {
    public static void main(String[] args) throws Exception {
        GltfAsset asset = CombatAssets.get();
        ModelPose pose = new ModelPose(asset);
        JsonObject out = new JsonObject();
        for (AnimationClip clip : asset.animations()) {
            JsonArray samples = new JsonArray();
            // i runs from 0 to 20 inclusive, giving 21 samples that include both ends; a duration
            // of 2.0 yields t = 0, 0.1, up to 2.0.
            for (int i = 0; i <= 20; i++) {
                double t = clip.duration() * i / 20.0F;
                // The pose is reset before each evaluation so no node keeps a value from the
                // previous sample.
                pose.reset(); AnimationEvaluator.apply(clip, t, pose);
                float[] w = PoseTransforms.computeWorldMatrices(pose);
                JsonObject s = new JsonObject(); s.addProperty("t", t);
                for (int n : new int[] {27, 13, 12, 11, 10}) {
                    Matrix4f m = new Matrix4f().set(w, n * 16);
                    JsonArray pos = new JsonArray();
                    // m30, m31 and m32 are the translation of the node's world matrix, and they
                    // are stored under the node's name.
                    for (float v : new float[] {m.m30(), m.m31(), m.m32()}) pos.add(v);
                    s.add(asset.nodes().get(n).name(), pos);
                }
                samples.add(s);
            }
            out.add(clip.name(), samples);
        }
        CombatPose cp = new CombatPose(asset);
        JsonObject actions = new JsonObject();
        for (ActionCatalog.Action action : ActionCatalog.ALL.stream()
                .map(ActionCatalog.Definition::action).toList()) {
            ActionCatalog.Definition d = ActionCatalog.get(action);
            JsonArray samples = new JsonArray();
            // tick runs up to d.total() inclusive, so an action with a total of 10 gets 11
            // samples.
            for (int tick = 0; tick <= d.total(); tick++) {
                // Each tick uses the same fixed state for the action, so only tick changes between
                // samples.
                CombatPose.State s = new CombatPose.State(action, 0L, 1, 0L, 0.0F, 0.0F, 0L, 0.0F);
                // Vec3.f_82478_ and 0.0F are passed the same way for every sample, so heel and tip
                // values from different ticks and actions compare directly.
                WeaponSocket.Blade b = WeaponSocket.worldBlade(cp.world(s, tick), Vec3.f_82478_, 0.0F);
                JsonObject v = new JsonObject();
                v.addProperty("tick", tick); v.addProperty("active", d.active(tick));
                JsonArray heel = new JsonArray(); heel.add(b.heel().f_82479_); heel.add(b.heel().f_82480_); heel.add(b.heel().f_82481_); v.add("heel", heel);
                JsonArray tip = new JsonArray(); tip.add(b.tip().f_82479_); tip.add(b.tip().f_82480_); tip.add(b.tip().f_82481_); v.add("tip", tip);
                samples.add(v);
            }
            actions.add(action.name(), samples);
        }
        out.add("combat", actions);
        Files.writeString(Path.of(args[0]), new GsonBuilder().setPrettyPrinting().create().toJson(out));
        System.out.println("RIG_PROBE_OK clips=" + asset.animations().size());
    }
}
