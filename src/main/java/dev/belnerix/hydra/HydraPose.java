/*
 * Builds a procedural skeleton pose for one hydra over the 71 nodes defined by HydraRig and caches
 * each node's model-space matrix. Each update resets the local rotations and translations to the
 * bind pose, then layers on idle sway, aim, gait, attacks, tail swipes, ritual and death motion
 * through turn and chain. After that it runs small iterative solvers for strike necks and feet,
 * then resolves every matrix. Matrices are computed lazily by matrix, which walks up the parent
 * chain and reuses any entry whose dirty flag is clear. Any local edit marks all nodes dirty.
 */
package dev.belnerix.hydra;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HydraPose {
    public final Quaternionf[] rotation = new Quaternionf[71];
    public final Vector3f[] translation = new Vector3f[71];
    /**
     * Model-space transform per node, equal to the parent's world matrix times the node's own
     * translate-rotate-scale; valid only while the matching dirty flag is clear.
     */
    public final Matrix4f[] world = new Matrix4f[71];
    private final boolean[] dirty = new boolean[71];
    private final Vector3f scratch = new Vector3f();
    private final Vector3f axis = new Vector3f();
    private final Vector3f end = new Vector3f();
    private final Vector3f root = new Vector3f();
    private final Vector3f v1 = new Vector3f();
    private final Vector3f v2 = new Vector3f();
    private final Quaternionf delta = new Quaternionf();
    private final Quaternionf parentRotation = new Quaternionf();
    private final Vector3f footTarget = new Vector3f();
    /**
     * Per-leg offset added to the stride cycle, so legs 0 and 1 are half a cycle apart and legs 2
     * and 3 sit a quarter cycle between them.
     */
    private static final double[] FOOT_PHASE = {0.0, 0.5, 0.75, 0.25};

    /**
     * Static totals across all instances: how many updates ran and the nanoseconds they took.
     */
    public static long evaluations;
    public static long evaluationNanos;

    public HydraPose() {
        for (int i = 0; i < 71; i++) {
            rotation[i] = new Quaternionf();
            translation[i] = new Vector3f();
            world[i] = new Matrix4f();
        }
    }

    /**
     * Restores local transforms from HydraRig so every update builds the pose from the same
     * starting point instead of accumulating rotations.
     */
    public void resetBind() {
        for (int i = 0; i < 71; i++) {
            rotation[i].set(HydraRig.ROTATION[i]);
            translation[i].set(HydraRig.TRANSLATION[i]);
            dirty[i] = true;
        }
    }

    /**
     * Smoothstep of x limited to [0,1]: 0 at or below 0, 1 at or above 1, with zero slope at both
     * ends; for example x=0.25 gives 0.0625*2.5=0.15625.
     */
    private static double smooth(double x) {
        x = Mth.m_14008_(x, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Rotates a node about its own three rig axes in x, y, z order and skips zero angles. Every
     * flag is set because a parent change also moves all of its descendants.
     */
    private void turn(int node, double x, double y, double z) {
        if (x != 0.0) rotation[node].rotateAxis((float) x, HydraRig.AXES[node][0]);
        if (y != 0.0) rotation[node].rotateAxis((float) y, HydraRig.AXES[node][1]);
        if (z != 0.0) rotation[node].rotateAxis((float) z, HydraRig.AXES[node][2]);
        Arrays.fill(dirty, true);
    }

    /**
     * Spreads one bend evenly over a chain; a five-node neck given pitch 0.5 turns each node by
     * 0.1, so the curve bends gradually instead of kinking at one joint.
     */
    private void chain(int[] c, double pitch, double yaw, double roll) {
        for (int n : c) turn(n, pitch / c.length, yaw / c.length, roll / c.length);
    }

    /**
     * Recursive: a dirty node first resolves its parent, then stores parent times local into
     * world[n]. Roots have PARENT below 0 and keep their local matrix.
     */
    private Matrix4f matrix(int n) {
        if (!dirty[n]) return world[n];
        world[n].translationRotateScale(translation[n], rotation[n], HydraRig.SCALE[n]);
        if (HydraRig.PARENT[n] >= 0) matrix(HydraRig.PARENT[n]).mul(world[n], world[n]);
        dirty[n] = false;
        return world[n];
    }

    /**
     * The mouth point is taken back into the last neck node's bind-local space by INVERSE, then
     * carried out by the current matrix, so it rides rigidly with that node.
     */
    public Vector3f modelMouth(int chain, Vector3f dest) {
        int n = HydraRig.HEADS[chain][HydraRig.HEADS[chain].length - 1];
        HydraRig.INVERSE[n].transformPosition(HydraRig.MOUTHS[chain], dest);
        return matrix(n).transformPosition(dest);
    }

    public Vec3 mouth(int chain, Vec3 position, float yaw) {
        return HydraRig.toWorld(modelMouth(chain, new Vector3f()), position, yaw);
    }

    public Vec3 tail(int index, Vec3 position, float yaw) {
        return HydraRig.toWorld(matrix(HydraRig.TAIL[index]).getTranslation(new Vector3f()), position, yaw);
    }

    /**
     * Same bind-local round trip as modelMouth, but for an arbitrary model-space point attached to
     * any node.
     */
    public Vec3 point(int node, float x, float y, float z, Vec3 position, float yaw) {
        Vector3f p = new Vector3f(x, y, z);
        HydraRig.INVERSE[node].transformPosition(p);
        matrix(node).transformPosition(p);
        return HydraRig.toWorld(p, position, yaw);
    }

    /** Small deterministic CCD solve for one neck during an active strike. */
    private void reach(int chain, Vector3f target, double strength) {
        // Zero or negative strength leaves the neck untouched.
        if (strength <= 0.0) return;
        int[] c = HydraRig.HEADS[chain];
        modelMouth(chain, end);
        // The goal is fixed once, part way from the current mouth toward the target, so a strength
        // of 0.5 aims only halfway.
        scratch.set(end).lerp(target, (float) strength);
        float tx = scratch.x;
        float ty = scratch.y;
        float tz = scratch.z;
        for (int iteration = 0; iteration < 8; iteration++) {
            // Cyclic coordinate descent from the joint nearest the head back to the neck base. The
            // last node is skipped because rotating it cannot move the mouth relative to its own
            // pivot.
            for (int k = c.length - 2; k >= 0; k--) {
                int n = c[k];
                matrix(n).getTranslation(root);
                modelMouth(chain, end);
                v1.set(end).sub(root);
                v2.set(tx, ty, tz).sub(root);
                // Near-zero vectors, or parallel ones whose cross product vanishes, have no usable
                // axis and are skipped.
                if (v1.lengthSquared() < 1.0e-7 || v2.lengthSquared() < 1.0e-7) continue;
                v1.normalize();
                v2.normalize();
                double angle = Math.acos(Mth.m_14036_(v1.dot(v2), -1.0f, 1.0f));
                v1.cross(v2, axis);
                if (axis.lengthSquared() < 1.0e-8) continue;
                // Per-step cap: chain 1 may turn at most 0.03 rad per joint per pass, the others
                // 0.1025, so eight passes bound the total bend.
                double limit = chain == 1 ? 0.24 : 0.82;
                angle = Math.min(angle, limit / 8.0);
                axis.normalize();
                int parent = HydraRig.PARENT[n];
                // The axis is found in model space, but local rotations are relative to the
                // parent. Rotating the axis by the inverse parent rotation, then premultiplying,
                // applies the turn in the right frame.
                if (parent >= 0) matrix(parent).getUnnormalizedRotation(parentRotation).normalize().conjugate().transform(axis);
                delta.rotationAxis((float) angle, axis);
                rotation[n].premul(delta).normalize();
                Arrays.fill(dirty, true);
            }
        }
    }

    /** Small IK solve that pulls a foot tip toward its gait target. */
    private void plantFoot(int[] chain, Vector3f target, int iterations) {
        // The tip node's own position is the effector, unlike reach, which uses the mouth point;
        // each joint step is capped at 0.22 rad.
        int tip = chain[chain.length - 1];
        for (int iteration = 0; iteration < iterations; iteration++) {
            for (int k = chain.length - 2; k >= 0; k--) {
                int n = chain[k];
                matrix(n).getTranslation(root);
                matrix(tip).getTranslation(end);
                v1.set(end).sub(root);
                v2.set(target).sub(root);
                if (v1.lengthSquared() < 1.0e-7 || v2.lengthSquared() < 1.0e-7) continue;
                v1.normalize();
                v2.normalize();
                double angle = Math.acos(Mth.m_14036_(v1.dot(v2), -1.0f, 1.0f));
                v1.cross(v2, axis);
                if (axis.lengthSquared() < 1.0e-8) continue;
                axis.normalize();
                int parent = HydraRig.PARENT[n];
                if (parent >= 0) matrix(parent).getUnnormalizedRotation(parentRotation).normalize().conjugate().transform(axis);
                rotation[n].premul(delta.rotationAxis((float) Math.min(angle, 0.22), axis)).normalize();
                Arrays.fill(dirty, true);
            }
        }
    }

    public void update(HydraEntity entity, double now) {
        update(entity, now, 0);
    }

    public void update(HydraEntity entity, double now, int diagnostic) {
        long begin = System.nanoTime();
        // Every evaluation starts from the bind pose; all later turns are offsets from it.
        resetBind();

        // Ticks since death began, or 0 while alive. Zero death is the test used below to allow
        // attacks, tail swipes and foot planting.
        double death = entity.deathStarted() < 0 ? 0.0 : Math.max(0.0, now - entity.deathStarted());
        // The body slumps over 75 ticks: at 37.5 ticks fall is 0.5.
        double fall = smooth(death / 75.0);
        // A per-entity time offset of 0 to 700 (floorMod keeps it non-negative) keeps several
        // hydras from swaying in step.
        double t = now + Math.floorMod(entity.m_20148_().hashCode(), 701);
        double walk = entity.walkWeight();
        double stride = entity.stride(now);
        CompoundTag state = entity.visual();
        // NBT list type 10 selects compound entries: one per active head attack.
        ListTag attacks = state.m_128437_("heads", 10);

        double brace = 0.0;
        if (death == 0.0) {
            for (int i = 0; i < attacks.size(); i++) {
                CompoundTag c = attacks.m_128728_(i);
                if (c.m_128451_("kind") != 1) continue;
                double age = now - c.m_128454_("start");
                // A kind-1 attack braces the body, ramping in between ages 2 and 11 and releasing
                // between 18 and 28. At age 6.5 brace is 0.5; the strongest attack wins.
                brace = Math.max(brace, smooth((age - 2.0) / 9.0) * (1.0 - smooth((age - 18.0) / 10.0)));
            }
        }
        // Negative phaseAge means no ritual phase is running. Otherwise ritual ramps in over 28
        // ticks and fades between 62 and 80.
        double phaseAge = state.m_128451_("phaseRemaining") > 0 ? now - state.m_128454_("phaseStart") : -1.0;
        double ritual = phaseAge < 0 ? 0.0 : smooth(phaseAge / 28.0) * (1.0 - smooth((phaseAge - 62.0) / 18.0));
        brace = Math.max(brace, ritual * 0.45);

        double lean = 0.42 * brace;
        turn(68, lean, 0, 0);
        translation[68].y -= (float) (0.08 * brace);
        translation[68].z += (float) (0.10 * brace);
        // Walking motion is scaled down by bracing and by the death slump, so a fully braced or
        // fallen hydra stops bobbing.
        double gait = walk * (1.0 - brace) * (1.0 - fall);
        double pelvisY = -0.03 + Math.cos(stride * 2.0) * 0.012;
        translation[68].y += (float) (gait * pelvisY);
        turn(48, Math.sin(t * 0.041) * 0.006, 0, Math.sin(t * 0.023) * 0.003);

        // Diagnostic mode 1 skips all head and tail animation. Modes 10 to 16 animate only head
        // number diagnostic-10, and mode 3 removes aim tracking.
        if (diagnostic != 1) {
            for (int h = 0; h < 7; h++) {
                if (diagnostic >= 10 && diagnostic <= 16 && h != diagnostic - 10) continue;
                double phase = h * 1.71;
                // Gate stays between 0.65 and 1.0 and slowly varies each head's sway strength.
                double gate = 0.65 + 0.35 * smooth((Math.sin(t * (0.006 + h * 0.0004) + phase) + 0.65) * 1.8);
                double ambient = (h == 1 ? 0.65 : h >= 3 ? 2.2 : 1.25) * (1.0 - ritual * 0.8);
                // Each attack entry on this head quarters its idle sway so the strike pose
                // dominates.
                for (int i = 0; i < attacks.size(); i++) if (attacks.m_128728_(i).m_128451_("chain") == h) ambient *= 0.25;
                double pitch = (Math.sin(t * (0.024 + h * 0.0013) + phase) * 0.130
                        + Math.sin(t * 0.049 + phase) * 0.025) * gate * ambient;
                double yaw = Math.sin(t * (0.018 + h * 0.0011) + phase * 0.81) * (0.17 + h * 0.007) * gate * ambient;
                // Aim weight per head: head 2 follows the aim fully, heads 0 and 1 at 0.35, and
                // the rest switch between 0.7 and 0.15 on a slow sine.
                double attention = diagnostic == 3 ? 0.0 : h == 2 ? 1.0 : h == 0 || h == 1 ? 0.35 : Math.sin(t * 0.008 + h * 2.1) > 0.10 ? 0.7 : 0.15;
                pitch += entity.aimPitch(now) * 0.20 * attention;
                yaw += entity.aimYaw(now) * attention;
                pitch += gait * (Math.sin(stride + h * 0.83) * 0.075 + Math.sin(stride * 0.5 + phase) * 0.035);
                yaw += gait * Math.sin(stride * 0.72 + phase) * 0.075;
                double roll = gait * Math.sin(stride + h * 0.67) * 0.028;
                // Heads droop one after another, each starting 4 ticks after the previous one, and
                // settle over 55 ticks toward a 0.76 rad pitch down.
                double drop = smooth((death - h * 4) / 55.0);
                chain(HydraRig.HEADS[h], pitch * (1.0 - drop) + 0.76 * drop, yaw * (1.0 - drop), roll * (1.0 - drop) + Math.sin(phase) * 0.04 * drop);
                int[] neck = HydraRig.HEADS[h];
                // A small travelling wave along the neck, with its phase shifted per joint, adds
                // ripple on top of the even chain bend.
                for (int j = 0; j < neck.length; j++) {
                    turn(neck[j], Math.sin(t * 0.037 + phase - j * 0.62) * 0.018 * ambient * (1.0 - drop),
                            Math.sin(t * 0.029 + phase - j * 0.74) * 0.026 * ambient * (1.0 - drop),
                            Math.sin(t * 0.021 + phase - j * 0.41) * 0.012 * ambient * (1.0 - drop));
                }
            }

            turn(67, gait * Math.sin(stride * 2.0) * 0.018, 0, gait * Math.sin(stride) * 0.016);
            // The tail keeps moving for 35 ticks after death, then stills over the next 65.
            double tailFade = 1.0 - smooth((death - 35.0) / 65.0);
            for (int i = 0; i < HydraRig.TAIL.length; i++) turn(HydraRig.TAIL[i], 0,
                    (Math.sin(t * 0.024 - i * 0.48) * 0.020 + gait * Math.sin(stride - i * 0.55) * 0.025 - entity.turnInertia(now) * 0.025) * tailFade, 0);
            // The tail base is pitched opposite to the body lean so the tail stays level while
            // braced.
            turn(HydraRig.TAIL[0], -lean, 0, 0);

            if (death == 0.0) for (int i = 0; i < attacks.size(); i++) {
                CompoundTag c = attacks.m_128728_(i);
                int h = c.m_128451_("chain");
                int kind = c.m_128451_("kind");
                if (h < 0 || h > 6) continue;
                double age = now - c.m_128454_("start");
                Vector3f target = new Vector3f(c.m_128457_("x"), c.m_128457_("y"), c.m_128457_("z"));
                if (kind == 1) {
                    double launch = 9.0;
                    // A kind-1 strike pulls the neck back for 9 ticks, then launches: the reach
                    // blend rises over 4 ticks and lets go between ages 18 and 28.
                    double retract = smooth(age / 7.0) * (1.0 - smooth((age - launch) / 3.0));
                    chain(HydraRig.HEADS[h], -0.16 * retract, 0, 0);
                    double blend = smooth((age - launch) / 4.0) * (1.0 - smooth((age - 18.0) / 10.0));
                    reach(h, target, blend);
                } else if (kind == 2) {
                    // A kind-2 attack is a slower, partial reach capped at 0.55 strength with a
                    // milder pull-back.
                    chain(HydraRig.HEADS[h], -0.09 * smooth(age / 12.0) * (1.0 - smooth((age - 28.0) / 21.0)), 0, 0);
                    reach(h, target, 0.55 * smooth(age / 18.0) * (1.0 - smooth((age - 29.0) / 20.0)));
                }
            }

            double tailAge = now - state.m_128454_("tailStart");
            boolean repel = state.m_128471_("repel");
            double windup = repel ? 6.0 : 13.0;
            double active = repel ? 12.0 : 19.0;
            double total = repel ? 28.0 : 32.0;
            // A swipe runs only while alive, after a positive tailStart, and before its total
            // length ends. Repel uses a shorter windup and active window.
            if (death == 0.0 && state.m_128454_("tailStart") > 0 && tailAge < total) {
                // Winds up to -0.85 rad, swings to +1.50, then eases back to 0. For example, at
                // tailAge 16 of a normal swipe the angle is -0.85+2.35*0.5=0.325, and tailSide
                // sets the direction.
                double angle = tailAge < windup ? -0.85 * smooth(tailAge / windup)
                        : tailAge < active ? -0.85 + 2.35 * smooth((tailAge - windup) / (active - windup))
                        : 1.50 * (1.0 - smooth((tailAge - active) / (total - active)));
                angle *= state.m_128451_("tailSide");
                for (int i = 0; i < HydraRig.TAIL.length; i++) turn(HydraRig.TAIL[i],
                        repel ? -0.05 : 0.0,
                        angle * (i == 0 ? 0.34 : i == 1 ? 0.20 : 0.23 / 3.0) * (repel ? 1.3 : 1.0), 0);
                turn(67, 0, angle * (repel ? 0.28 : 0.10), 0);
                if (repel) {
                    turn(68, -0.08, angle * 0.38, angle * 0.055);
                    // A sine bump over the whole swipe dips the body by up to 0.035 at the
                    // midpoint.
                    translation[68].y -= (float) (0.035 * Math.sin(Math.PI * Math.min(1.0, tailAge / total)));
                    for (int h = 0; h < 7; h++) chain(HydraRig.HEADS[h], 0.06, -angle * 0.22, 0);
                }
            }
        }

        if (phaseAge >= 0 && death == 0.0) {
            double[] spread = {-0.35, -0.70, 0.0, 0.32, 0.58, -0.95, 0.95};
            // Heads lift partly between phase ages 48 and 72, easing the -0.38 pitch back toward
            // -0.08.
            double release = smooth((phaseAge - 48.0) / 5.0) * (1.0 - smooth((phaseAge - 58.0) / 14.0));
            for (int h = 0; h < 7; h++) chain(HydraRig.HEADS[h], (-0.38 + 0.30 * release) * ritual, spread[h] * ritual, Math.sin(h * 1.7) * 0.05 * ritual);
            turn(48, -0.09 * ritual, 0, 0);
        }

        translation[68].y -= (float) (fall * 0.19);
        turn(67, fall * 0.10, 0, 0);
        // Flinch pitch from the entity's f_20916_ counter, following half a sine over 10 counts: a
        // value of 5 gives the 0.016 peak.
        double recoil = entity.f_20916_ > 0 ? Math.sin(Math.min(1.0, entity.f_20916_ / 10.0) * Math.PI) * 0.016 : 0.0;
        turn(48, -recoil, 0, 0);

        // Feet are planted only while alive, not in diagnostic mode 1, and only when walking or
        // bracing is noticeable.
        if (death == 0.0 && diagnostic != 1 && (gait > 0.002 || brace > 0.001)) {
            for (int leg = 0; leg < 4; leg++) {
                int[] c = HydraRig.LEGS[leg];
                // The gait target starts from the leg tip's bind position in model space.
                HydraRig.BIND[c[c.length - 1]].getTranslation(footTarget);
                double phase = stride / (Math.PI * 2.0) + FOOT_PHASE[leg];
                phase -= Math.floor(phase);
                double z;
                double lift;
                // The first 60% of the cycle is stance, sliding the foot from z=+0.25 to -0.25
                // flat on the ground. The remaining 40% swings it back with a lift arc peaking at
                // 0.14 mid-swing; at phase 0.3 z is 0.
                if (phase < 0.60) {
                    z = 0.25 * (1.0 - 2.0 * (phase / 0.60));
                    lift = 0.0;
                } else {
                    double swing = (phase - 0.60) / 0.40;
                    z = 0.25 * (-1.0 + 2.0 * smooth(swing));
                    lift = 0.14 * Math.sin(swing * Math.PI);
                }
                footTarget.add(0.0f, (float) (gait * lift), (float) (gait * z));
                // Bracing gets six solver passes instead of four so the feet hold more firmly.
                plantFoot(c, footTarget, brace > 0.01 ? 6 : 4);
            }
        }

        // Resolves every matrix now so world[] is complete for readers after update returns.
        for (int i = 0; i < 71; i++) matrix(i);
        evaluations++;
        evaluationNanos += System.nanoTime() - begin;
    }
}
