/*
 * Places the floating item above the altar, bobbing on a sine whose height OracleIdleGeometry
 * reuses so its rings and beams follow the item.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.sacred.OracleType;

/** Floating, gently swaying pose of the item above the altar. */
public final class OracleIdlePose {
    public static final double Z = -0.06;
    public static final double BASE_HEIGHT = 1.73;
    public static final double CORE_HEIGHT = 0.63;

    public static double height(OracleType type, double phase) {
        // Bob periods are 94 phase units for nameless and 85 otherwise, with amplitudes of 0.035
        // and 0.040.
        return BASE_HEIGHT + (type == OracleType.NAMELESS
                ? 0.035 * Math.sin(phase * Math.PI / 47 + 0.4)
                : 0.040 * Math.sin(phase * Math.PI / 42.5));
    }

    public static void applyItem(PoseStack pose, OracleType type, double phase) {
        boolean nameless = type == OracleType.NAMELESS;
        // Translating before rotating makes the sway pivot at the item's own position, and the
        // scale is applied last.
        pose.m_85837_(0, height(type, phase), Z);
        pose.m_252781_(Axis.f_252436_.m_252977_((float)
                (Math.sin(phase * 0.013) * (nameless ? 4 : 3))));
        pose.m_252781_(Axis.f_252529_.m_252977_((float)
                (-10 + Math.sin(phase * 0.027) * (nameless ? 2.0 : 1.2))));
        pose.m_252781_(Axis.f_252403_.m_252977_((float)
                (nameless ? Math.sin(phase * 0.021 + 0.8) * 1.5
                        + Math.sin(phase * 0.009) * 0.6
                        : Math.sin(phase * 0.016) * 0.7)));
        pose.m_85841_(type.displayWidth, type.displayWidth, type.displayWidth);
    }

    private OracleIdlePose() {}
}
