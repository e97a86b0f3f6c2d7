/*
 * Holds smoothed animation blends for a pegasus model and derives leg, bob, neck and wing offsets
 * from them. update() takes a tick clock and raw targets; each blend eases toward its target with
 * its own time constant, and phase advances at a rate set by movement and running. The remaining
 * methods only read these fields, so they reflect the latest update(). The first update() only
 * records the clock.
 */
package dev.belnerix.pegasus.client;

public final class PegasusMotionPose {
    public double phase;
    public double moveBlend;
    public double runBlend;
    public double airBlend;
    public double chargeBlend;
    public double deploy;
    public double ascentBlend;
    /**
     * NaN marks that no tick has been seen yet.
     */
    private double lastTick = Double.NaN;

    public void update(double localTick, double movement, boolean running, boolean airborne,
                       double wingTarget, double chargeTarget, boolean ascending) {
        if (Double.isNaN(lastTick)) {
            lastTick = localTick;
            return;
        }
        // Converts ticks to seconds at 20 per second and clamps the result to 0..0.1, so a clock
        // running backwards or a long gap cannot jump the blends; one tick gives dt 0.05.
        double dt = Math.max(0.0, Math.min(0.1, (localTick - lastTick) / 20.0));
        lastTick = localTick;
        // The rate before smoothing is kept so the phase step can average the old and new rates.
        double oldRate = (0.45 + 0.45 * runBlend) * moveBlend;
        // Time constants are in seconds. With dt 0.05 and 0.12, moveBlend closes about 34% of the
        // remaining gap each tick, since 1 − e^(−0.417) ≈ 0.34.
        moveBlend = approach(moveBlend, clamp(movement), dt, 0.12);
        runBlend = approach(runBlend, running ? 1.0 : 0.0, dt, 0.16);
        airBlend = approach(airBlend, airborne ? 1.0 : 0.0, dt, 0.14);
        chargeBlend = approach(chargeBlend, clamp(chargeTarget), dt, 0.09);
        deploy = approach(deploy, clamp(wingTarget), dt, 0.11);
        ascentBlend = approach(ascentBlend, ascending ? 1.0 : 0.0, dt, 0.14);
        double rate = (0.45 + 0.45 * runBlend) * moveBlend;
        // Advance the gait phase by the average of the old and new stride rates.
        phase += dt * 10.0 * (oldRate + rate);
    }

    public float leg(int side, int end) {
        // Trot offsets by (side, end) are (−,−) 0, (−,+) π/2, (+,−) π and (+,+) 3π/2. Canter
        // offsets in the same order are 0, π+0.4, 0.35 and π+0.75.
        double trot = side < 0 ? end < 0 ? 0.0 : Math.PI / 2.0 : end < 0 ? Math.PI : Math.PI * 1.5;
        double canter = end < 0 ? side < 0 ? 0.0 : 0.35 : side < 0 ? Math.PI + 0.4 : Math.PI + 0.75;
        double offset = trot + (canter - trot) * runBlend;
        // Swing amplitude grows from 0.26 at a walk to 0.65 at a full run.
        double range = (0.4 + 0.6 * runBlend) * 0.65;
        double motion = Math.cos(phase + offset) * range * moveBlend;
        double hover = end < 0 ? -0.40 : 0.35;
        // The air blend pulls legs toward fixed poses: −0.40 when end < 0 and 0.35 otherwise.
        motion += (hover - motion) * airBlend;
        if (end < 0) {
            // Charging affects only end < 0 legs, pulling them toward −0.55. It is applied after
            // the air pose, so it wins when both blends are full.
            motion += (-0.55 - motion) * chargeBlend;
        }
        return (float) motion;
    }

    public float intensity() {
        // Gives 0 when standing, 0.4 at a full walk and 1.0 at a full run.
        return (float) (moveBlend * (0.4 + 0.6 * runBlend));
    }

    public float bob(double clock) {
        double idle = 0.009 * Math.sin(clock * 0.12);
        // Bobs at twice the gait frequency and vanishes entirely when fully airborne.
        double locomotion = moveBlend * (0.012 + 0.014 * runBlend)
                * Math.cos(phase * 2.0) * (1.0 - airBlend);
        return (float) (idle + locomotion);
    }

    public float neckPitch(double clock) {
        return (float) (0.014 + 0.009 * Math.sin(clock * 0.055) * (1.0 - moveBlend)
                - 0.025 * airBlend + 0.010 * runBlend * moveBlend * Math.cos(phase));
    }

    public float neckYaw(double clock) {
        return (float) (0.013 * Math.sin(clock * 0.043) * (1.0 - moveBlend) * (1.0 - airBlend));
    }

    public float wingBreath(double clock, int side) {
        // Breathing fades to 0 as the wings deploy, and movement cuts the amplitude by up to 55%.
        return (float) ((0.033 + 0.009 * Math.sin(clock * 0.065 + side * 0.22))
                * (1.0 - deploy) * (1.0 - moveBlend * 0.55));
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    // Exponential smoothing towards the target with the given time constant.
    private static double approach(double value, double target, double dt, double seconds) {
        // The result does not depend on step size: two steps of dt give the same value as one step
        // of 2·dt.
        return target + (value - target) * Math.exp(-dt / seconds);
    }
}
