/*
 * Builds the fighter's skeletal pose for one moment from glTF animation clips. Looping idle and
 * walk clips are sampled and blended into a base pose, then the current action clip, bone layer
 * and sword adjustments are laid over it. A list of previous action snapshots is cross-faded in
 * during a transition, then mobility, rage and royal overlays are applied. All pose buffers are
 * allocated once and reused, so evaluate overwrites and returns the same result object each call,
 * and calls must not overlap.
 */
package dev.belnerix.kyknoscombat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lytharalab.gfbs.gltf.api.animation.AnimationClip;
import org.lytharalab.gfbs.gltf.api.animation.ModelPose;
import org.lytharalab.gfbs.gltf.api.animation.NodePose;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.core.animation.AnimationEvaluator;
import org.lytharalab.gfbs.gltf.core.animation.PoseTransforms;

public final class CombatPose {
    public final GltfAsset asset;
    public final ModelPose base, result;
    private final ModelPose walk, clipPose, oldPose, component;
    private final RoyalPose royalPose; private final TidePose tidePose; private final TidalRagePose ragePose;
    private final BoneActionLayer layer;
    /**
     * Both are written by evaluate before actionPose reads them, so actionPose only gives correct
     * results inside an evaluate call.
     */
    private final IdleStance stance; private float walkWeight, idleRootHeight;
    /**
     * The shorter constructors fill trailing fields with defaults: zero rage and royal phase, no
     * stage20, zero speeds and sword height. The shortest uses speed 1, side 1, no previous
     * snapshots and transitionStart equal to start.
     */
    public record State(ActionCatalog.Action action, long start, int serial, long epoch, float walkFrom, float walkTo,
                        long walkStart, float heading, float speed, int side,
                        List<BossActionController.Snapshot> previous, long transitionStart,
                        int mobility, long mobilityStart, float verticalSpeed, float forwardSpeed, float sideSpeed, boolean grounded, float swordHeight,
                        int rage, long rageStart, int rageDuration, int rageSerial, int royalPhase, long royalStart, boolean stage20, long stage20Start) {
        public State(ActionCatalog.Action action, long start, int serial, long epoch, float walkFrom, float walkTo,
                     long walkStart, float heading, float speed, int side,
                     List<BossActionController.Snapshot> previous, long transitionStart,
                     int mobility, long mobilityStart, float verticalSpeed, float forwardSpeed, float sideSpeed,
                     boolean grounded, float swordHeight, int rage, long rageStart, int rageDuration,
                     int rageSerial, int royalPhase, long royalStart) {
            this(action, start, serial, epoch, walkFrom, walkTo, walkStart, heading,
                    speed, side, previous, transitionStart, mobility, mobilityStart,
                    verticalSpeed, forwardSpeed, sideSpeed, grounded, swordHeight, rage, rageStart,
                    rageDuration, rageSerial, royalPhase, royalStart, false, 0L);
        }
        public State(ActionCatalog.Action action, long start, int serial, long epoch, float walkFrom, float walkTo,
                     long walkStart, float heading, float speed, int side,
                     List<BossActionController.Snapshot> previous, long transitionStart,
                     int mobility, long mobilityStart, float verticalSpeed, float forwardSpeed, float sideSpeed,
                     boolean grounded, float swordHeight, int rage, long rageStart, int rageDuration,
                     int rageSerial) {
            this(action, start, serial, epoch, walkFrom, walkTo, walkStart, heading,
                    speed, side, previous, transitionStart, mobility, mobilityStart,
                    verticalSpeed, forwardSpeed, sideSpeed, grounded, swordHeight, rage, rageStart,
                    rageDuration, rageSerial, 0, 0L);
        }
        public State(ActionCatalog.Action action, long start, int serial, long epoch, float walkFrom, float walkTo,
                     long walkStart, float heading, float speed, int side,
                     List<BossActionController.Snapshot> previous, long transitionStart,
                     int mobility, long mobilityStart, float verticalSpeed, float forwardSpeed, float sideSpeed,
                     boolean grounded, float swordHeight) {
            this(action, start, serial, epoch, walkFrom, walkTo, walkStart, heading,
                    speed, side, previous, transitionStart, mobility, mobilityStart,
                    verticalSpeed, forwardSpeed, sideSpeed, grounded, swordHeight, 0, 0L, 0, 0);
        }
        public State(ActionCatalog.Action action, long start, int serial, long epoch, float walkFrom, float walkTo,
                     long walkStart, float heading, float speed, int side,
                     List<BossActionController.Snapshot> previous, long transitionStart,
                     int mobility, long mobilityStart, float verticalSpeed, float forwardSpeed, float sideSpeed,
                     boolean grounded) {
            this(action, start, serial, epoch, walkFrom, walkTo, walkStart, heading,
                    speed, side, previous, transitionStart, mobility, mobilityStart,
                    verticalSpeed, forwardSpeed, sideSpeed, grounded, 0.0F);
        }
        public State(ActionCatalog.Action action, long start, int serial, long epoch, float walkFrom, float walkTo,
                     long walkStart, float heading, float speed, int side,
                     List<BossActionController.Snapshot> previous, long transitionStart,
                     int mobility, long mobilityStart) {
            // Derived grounding is false only for mobility 2 or 4.
            this(action, start, serial, epoch, walkFrom, walkTo, walkStart, heading,
                    speed, side, previous, transitionStart, mobility, mobilityStart,
                    0.0F, 0.0F, 0.0F, mobility != 2 && mobility != 4);
        }
        public State(ActionCatalog.Action action, long start, int serial, long epoch, float walkFrom, float walkTo,
                     long walkStart, float heading, float speed, int side,
                     List<BossActionController.Snapshot> previous, long transitionStart) {
            this(action, start, serial, epoch, walkFrom, walkTo, walkStart, heading, speed, side,
                    previous, transitionStart, 0, 0L);
        }
        public State(ActionCatalog.Action action, long start, int serial, long epoch,
                     float walkFrom, float walkTo, long walkStart, float heading) {
            this(action, start, serial, epoch, walkFrom, walkTo, walkStart, heading, 1.0F, 1, List.of(), start);
        }
        /**
         * For example, start 100, time 110 and speed 1.5 give an age of 15.
         */
        public double age(double time) { return (time - start) * speed; }
    }
    /**
     * Node 27's height at time zero for each distinct action clip, filled once in the constructor.
     */
    private final Map<String, Float> initialHeight = new HashMap<>();

    public CombatPose(GltfAsset asset) {
        this.asset = asset;
        royalPose = new RoyalPose(asset);
        ragePose = new TidalRagePose(asset);
        tidePose = new TidePose(asset);
        base = new ModelPose(asset);
        walk = new ModelPose(asset);
        clipPose = new ModelPose(asset);
        result = new ModelPose(asset);
        oldPose = new ModelPose(asset);
        component = new ModelPose(asset);
        layer = new BoneActionLayer(asset);
        stance = new IdleStance(asset);
        // Because sample uses orElseThrow, a catalog clip missing from the asset fails
        // construction here rather than during play.
        for (ActionCatalog.Definition d : ActionCatalog.ALL) if (!d.clip().isEmpty() && !initialHeight.containsKey(d.clip())) {
            sample(d.clip(), 0, clipPose, false); initialHeight.put(d.clip(), clipPose.node(27).translation()[1]);
        }
    }
    private void sample(String clip, double time, ModelPose pose, boolean loop) {
        pose.reset();
        AnimationClip animation = asset.animation(clip).orElseThrow();
        // Looping clips wrap non-negative time modulo the clip duration; one-shot clips are
        // evaluated at the raw time.
        AnimationEvaluator.apply(animation, loop ? Math.max(0, time) % animation.duration() : time, pose);
    }
    private void actionPose(ActionCatalog.Action action, double t, int side, ModelPose out) {
        copy(base, out); ActionCatalog.Definition def = ActionCatalog.get(action);
        // Idle stance weight is (1 - walk) * (1 - clip weight); walk 0.5 with clip weight 0.4
        // gives 0.3.
        stance.apply(out, (1 - walkWeight) * (def == null ? 1 : (1 - ActionCatalog.clipWeight(def, t))));
        // Outside the action's [0, total) window the output is only base plus stance.
        if (def == null || t < 0 || t >= def.total()) return;
        if (!def.clip().isEmpty()) {
            sample(def.clip(), def.sourceTime(t), clipPose, false);
            // Node 27 keeps the base pose's horizontal position, and its height is shifted so the
            // clip starts at the current idle height. For example, idle 1.0 against a recorded 0.9
            // adds 0.1.
            clipPose.node(27).translation()[0] = base.node(27).translation()[0]; clipPose.node(27).translation()[2] = base.node(27).translation()[2];
            clipPose.node(27).translation()[1] += idleRootHeight - initialHeight.get(def.clip());
            blend(out, clipPose, ActionCatalog.clipWeight(def, t));
        }
        layer.apply(out, def, t, side); SwordPlane.apply(out, def, t);
    }
    public ModelPose evaluate(State state, double now) {
        // Ticks since the epoch are converted to seconds at 20 per tick-second for clip sampling.
        double t = (now - state.epoch()) / 20.0;
        sample("test_idle_breathing", t, base, true);
        idleRootHeight = base.node(27).translation()[1];
        sample("test_walk_in_place", t, walk, true);
        // The walk weight eases from walkFrom to walkTo over 4 ticks after walkStart.
        float weight = state.walkFrom() + (state.walkTo() - state.walkFrom())
                * ActionCatalog.smooth((now - state.walkStart()) / 4.0);
        // Any nonzero mobility mode suppresses the walk blend entirely.
        if (state.mobility() != 0) weight = 0;
        blend(base, walk, weight); walkWeight = weight;
        actionPose(state.action(), state.age(now), state.side(), result);
        float alpha = ActionCatalog.smooth((now - state.transitionStart()) / 4.0);
        if (alpha < 1 && !state.previous().isEmpty()) {
            float old = 0;
            // The snapshots are merged as a running weighted average. With weights 1 and 3, the
            // first is copied and the second is blended at 3/4, giving a 25/75 mix.
            for (BossActionController.Snapshot snapshot : state.previous()) {
                actionPose(snapshot.action(), snapshot.age(), snapshot.side(), component);
                if (old == 0) copy(component, oldPose);
                else blend(oldPose, component, snapshot.weight() / (old + snapshot.weight()));
                old += snapshot.weight();
            }
            // The old mix is blended toward the new action by alpha, then copied back so result
            // holds the crossfade.
            blend(oldPose, result, alpha); copy(oldPose, result);
        }
        if (state.mobility() == 0) SwordElevation.apply(result, ActionCatalog.get(state.action()),
                state.age(now), state.swordHeight());
        tidePose.apply(result, state.mobility(), now - state.mobilityStart(), state.verticalSpeed(), state.forwardSpeed(), state.sideSpeed(), state.grounded());
        // With stage20 set, the rage overlay is replaced by the plant pose timed from
        // stage20Start.
        if (!state.stage20()) ragePose.apply(result, state.rage(), now - state.rageStart(), state.rageDuration());
        if (state.stage20()) ragePose.plant(result, now - state.stage20Start());
        royalPose.apply(result, state.royalPhase(), now - state.royalStart());
        // The lift cannot accumulate across frames because actionPose first rewrites result from
        // the freshly sampled base.
        result.node(27).translation()[1] += 0.045F; return result;
    }
    /**
     * Blends the dying clip over the last evaluated result, so it must follow evaluate. Time is
     * clamped to the clip duration so the final frame holds, and the clip fades in over 4 ticks.
     */
    public void death(double t) {
        sample("dying_backwards", Math.min(t / 20.0, asset.animation("dying_backwards").orElseThrow().duration()), clipPose, false);
        blend(result, clipPose, ActionCatalog.smooth(t / 4.0));
    }
    public float[] world(State state, double now) { return PoseTransforms.computeWorldMatrices(evaluate(state, now)); }
    /**
     * Assumes both poses share node count and layout, copying 3 translation, 4 rotation and 3
     * scale components per node.
     */
    public static void copy(ModelPose from, ModelPose to) {
        for (int i = 0; i < from.nodeCount(); i++) {
            System.arraycopy(from.node(i).translation(), 0, to.node(i).translation(), 0, 3);
            System.arraycopy(from.node(i).rotation(), 0, to.node(i).rotation(), 0, 4);
            System.arraycopy(from.node(i).scale(), 0, to.node(i).scale(), 0, 3);
        }
    }
    /**
     * Translation and scale interpolate linearly and rotation uses quaternion blending; weight 0
     * leaves out unchanged and 1 yields target.
     */
    public static void blend(ModelPose out, ModelPose target, float weight) {
        for (int i = 0; i < out.nodeCount(); i++) {
            NodePose a = out.node(i);
            NodePose b = target.node(i);
            for (int c = 0; c < 3; c++) {
                a.translation()[c] += (b.translation()[c] - a.translation()[c]) * weight;
                a.scale()[c] += (b.scale()[c] - a.scale()[c]) * weight;
            }
            AnimationEvaluator.blendQuaternion(a.rotation(), b.rotation(), weight, a.rotation());
        }
    }
}
