package dev.belnerix.sanctuary.gateway;

import net.minecraft.world.phys.Vec3;

// ── Shared timing and shape of the gateway ──────────────────────────────────
// The renderer draws from these values; contains() tests a point against the
// same ellipse.

public final class GatewayGeometry {
    /**
     * Timeline in age steps: beam ends at 110, unfold runs 120 to 160, stars run 145 to 200.
     * Everything finishes by DURATION.
     */
    public static final int DURATION = 200;
    public static final int CONTACT = 6;
    /**
     * GatewayRenderer keeps its own XR/YR copies of these; change both together.
     */
    public static final double RX = 1.85;
    public static final double RY = 2.35;
    public static final double CENTER = 2.4; // height of the ring center above the feet

    private GatewayGeometry() {}

    // Horizontal facing of the ring for the given yaw.
    public static Vec3 normal(float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        // Yaw 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    // Smoothstep, clamped to [0, 1].
    public static double smooth(double x) {
        x = Math.max(0.0, Math.min(1.0, x));
        // 0.25 gives 0.15625; 0.5 gives 0.5.
        return x * x * (3.0 - 2.0 * x);
    }

    // Beam strength: rises to full, then fades out as the ring opens.
    public static float beam(float age) {
        if (age >= 110.0f) return 0.0f;
        // 0.28 at age 0, 1.0 from 70 to 80, 0.5 at 95, 0 from 110.
        return (float) (age < 80 ? 0.28 + 0.72 * smooth(age / 70.0) : 1.0 - smooth((age - 80.0f) / 30.0));
    }

    public static float unfold(float age) { return (float) smooth((age - 120.0f) / 40.0); }

    public static float stars(float age) { return (float) smooth((age - 145.0f) / 55.0); }

    // The rim is never a mathematical ellipse: a few sine terms make its radius slightly irregular.
    public static double edge(double angle) {
        // The amplitudes sum to 0.051, so the factor stays within 0.949 to 1.051.
        return 1.0
                + 0.025 * Math.sin(angle * 5.0 + 0.70)
                + 0.017 * Math.sin(angle * 9.0 - 1.40)
                + 0.009 * Math.sin(angle * 13.0);
    }

    public static boolean contains(Vec3 feet, float yaw, Vec3 point) {
        Vec3 n = normal(yaw);
        Vec3 right = new Vec3(n.f_82481_, 0.0, -n.f_82479_);
        Vec3 local = point.m_82546_(feet);
        double u = local.m_82526_(right);
        // v is zero 0.9 above feet (CENTER 2.4 minus 1.5).
        double v = local.f_82480_ + 1.5 - CENTER;
        // Depth must be under 0.90. The 0.78 bound shrinks the ellipse by sqrt(0.78) ≈ 0.883, to
        // about 1.63 by 2.08, inside the drawn rim.
        return Math.abs(local.m_82526_(n)) < 0.90
                && (u * u) / (RX * RX) + (v * v) / (RY * RY) < 0.78;
    }
}
