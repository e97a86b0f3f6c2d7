/*
 * Builds the fleece mesh as quads in the FUR render type. The mesh is a two-layer cloth that hangs
 * and sways, with walls closing its edges, and a curved pad under it joined to the cloth's top
 * row. cloth computes one grid point from its column, row, layer, time and gait. point shades that
 * point and emits it, and render walks each grid in quad corner order. All geometry is rebuilt
 * from the arguments on every call, and nothing is stored between calls.
 */
package dev.belnerix.relicappearance.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

final class FleeceSculpture {
    /**
     * There is one hem length per column point, 0 through COLS, so this array must hold COLS + 1
     * entries.
     */
    private static final double[] HEM = {0.77, 0.88, 0.86, 1.04, 1.12, 1.04, 1.00};
    private static final int COLS = 6;
    private static final int ROWS = 5;

    private FleeceSculpture() {
    }

    /**
     * n and t run from 0 to 1 across columns and down rows, and they are returned as the last two
     * entries to serve as UVs. For i = 3 and j = 5, n = 0.5 and t = 1, which gives x = 0.015 and y
     * = 1.10.
     */
    private static double[] cloth(int i, int j, boolean underside, double time, double gaitAmount) {
        final double n = i / (double) COLS;
        final double t = j / (double) ROWS;
        double x = 0.11 + n * 0.2 + t * (-0.36 + n * 0.33);
        final double bellyRise = 0.025 * Math.sin(n * Math.PI) * (1.0 - t);
        double y = 0.06 + bellyRise + t * HEM[i];
        final double crease = Math.sin(n * Math.PI * 4 + 0.4) * (0.018 + 0.012 * t);
        final double gap = 0.044 * (1.0 - t) + 0.008;
        // The gait and sway terms scale with t², so the top row stays fixed and the hem moves
        // most. With zero gait, the point above reaches about 0.291 before the sway term.
        double z = 0.194 + crease + t * 0.06 + t * t * (0.025 + gaitAmount * 0.20);
        z += Math.sin(time * 0.065 - t * 3.2) * t * t * 0.014;
        if (underside) {
            // The underside sits behind the outer layer by 0.052 at the top and 0.008 at the hem.
            z -= gap;
        }
        return new double[] {x, y, z, n, t};
    }

    private static void point(VertexConsumer buffer, PoseStack pose, double[] p, double light, boolean inside) {
        // Brightness follows the same period as the crease, between 0.84 and 1.0, and underside
        // points are dimmed further by 0.78.
        final double shade = 0.92 + 0.08 * Math.cos(p[3] * Math.PI * 4 + 0.4);
        OrnamentGeometry.uv(buffer, pose, p[0], p[1], p[2], p[3], p[4],
                OrnamentGeometry.shade(0xffffff, light * shade * (inside ? 0.78 : 1.0)), 1.0);
    }

    static void render(PoseStack pose, MultiBufferSource buffers, double time, double gaitAmount, double light, boolean close) {
        final VertexConsumer wool = buffers.m_6299_(AppearanceMaterials.FUR);
        // Light is lifted and capped at 1, so 0.46 becomes about 0.532 and 1.0 stays at 1.
        light = Math.min(1.0, light * 0.94 + 0.10);
        // Each layer gives ROWS * COLS = 30 quads, with corners in the order (i,j), (i+1,j),
        // (i+1,j+1), (i,j+1).
        for (boolean inside : new boolean[] {false, true}) {
            for (int j = 0; j < ROWS; ++j) {
                for (int i = 0; i < COLS; ++i) {
                    point(wool, pose, cloth(i, j, inside, time, gaitAmount), light, inside);
                    point(wool, pose, cloth(i + 1, j, inside, time, gaitAmount), light, inside);
                    point(wool, pose, cloth(i + 1, j + 1, inside, time, gaitAmount), light, inside);
                    point(wool, pose, cloth(i, j + 1, inside, time, gaitAmount), light, inside);
                }
            }
        }
        // Edge quads close the hem and both sides, 6 + 5 + 5 = 16 in total, joining each outer
        // point to its underside twin.
        for (int i = 0; i < COLS; ++i) {
            edge(wool, pose, i, ROWS, i + 1, ROWS, time, gaitAmount, light);
        }
        for (int j = 0; j < ROWS; ++j) {
            edge(wool, pose, 0, j, 0, j + 1, time, gaitAmount, light);
            edge(wool, pose, COLS, j, COLS, j + 1, time, gaitAmount, light);
        }
        // Curved pad under the cloth, a 4x4 grid of quads.
        for (int q = 0; q < 4; ++q) {
            for (int i = 0; i < 4; ++i) {
                for (int corner = 0; corner < 4; ++corner) {
                    // Corners 1 and 2 step one column and corners 2 and 3 step one row, which
                    // keeps each quad in winding order.
                    final double n = (i + (corner == 1 || corner == 2 ? 1 : 0)) / 4.0;
                    final double t = (q + (corner >= 2 ? 1 : 0)) / 4.0;
                    double x = 0.09 + 0.255 * n, y = -0.045 - 0.04 * Math.sin(t * Math.PI)
                            + 0.020 * n * n, z = -0.15 + 0.39 * t;
                    OrnamentGeometry.uv(wool, pose, x, y, z, n * 0.7, 0.10 + t * 0.55,
                            OrnamentGeometry.shade(0xffffff, light * (0.84 + 0.14 * Math.sin(t * Math.PI))), 1.0);
                }
            }
        }
        // Side walls of the pad.
        for (int side = 0; side < 2; ++side) {
            for (int q = 0; q < 4; ++q) {
                for (int i = 0; i < 4; ++i) {
                    final double n = (q + (i == 1 || i == 2 ? 1 : 0)) / 4.0;
                    final double t = i >= 2 ? 1 : 0;
                    // Side 1 is raised 0.020 so that it meets the pad's n² rise at its far x edge
                    // of 0.345.
                    final double y = -0.045 - 0.04 * Math.sin(n * Math.PI) + 0.020 * side;
                    OrnamentGeometry.uv(wool, pose, 0.09 + 0.255 * side, y + t * 0.07, -0.15 + 0.39 * n,
                            0.15 + n * 0.55, 0.22 + t * 0.14,
                            OrnamentGeometry.shade(0xffffff, light * (0.86 - 0.12 * t)), 1.0);
                }
            }
        }
        // Strip joining the pad to the top row of the cloth.
        for (int i = 0; i < COLS; ++i) {
            for (int corner = 0; corner < 4; ++corner) {
                final int sample = i + (corner == 1 || corner == 2 ? 1 : 0);
                final double n = sample / (double) COLS;
                if (corner < 2) {
                    // The upper corners repeat the pad's rear edge at z = 0.24, and the lower
                    // corners take the cloth's top row, where the sway term is zero.
                    OrnamentGeometry.uv(wool, pose, 0.09 + 0.255 * n, -0.045 + 0.020 * n * n, 0.24, n, 0.0,
                            OrnamentGeometry.shade(0xffffff, light * 0.90), 1.0);
                } else {
                    final double[] a = cloth(sample, 0, false, time, gaitAmount);
                    OrnamentGeometry.uv(wool, pose, a[0], a[1], a[2], n, 0.12,
                            OrnamentGeometry.shade(0xffffff, light * 0.90), 1.0);
                }
            }
        }
        // A front lip of four quads rises from the pad's front edge at z = -0.15. It is 0.12 tall
        // at n = 0 and 0.085 at n = 1.
        for (int q = 0; q < 4; ++q) {
            for (int i = 0; i < 4; ++i) {
                final double n = (q + (i == 1 || i == 2 ? 1 : 0)) / 4.0;
                final double t = i >= 2 ? 1 : 0;
                OrnamentGeometry.uv(wool, pose, 0.09 + 0.255 * n, -0.045 + 0.020 * n * n + t * (0.12 - 0.035 * n),
                        -0.15 + t * 0.012, n * 0.7, 0.10 + t * 0.12,
                        OrnamentGeometry.shade(0xffffff, light * (t == 0 ? 0.94 : 0.80)), 1.0);
            }
        }
    }

    /**
     * The outer pair is dimmed to 0.85 and the underside pair keeps full light, but point still
     * applies its 0.78 dimming to those underside points.
     */
    private static void edge(VertexConsumer buffer, PoseStack pose, int i0, int j0, int i1, int j1,
            double time, double gaitAmount, double light) {
        point(buffer, pose, cloth(i0, j0, false, time, gaitAmount), light * 0.85, false);
        point(buffer, pose, cloth(i1, j1, false, time, gaitAmount), light * 0.85, false);
        point(buffer, pose, cloth(i1, j1, true, time, gaitAmount), light, true);
        point(buffer, pose, cloth(i0, j0, true, time, gaitAmount), light, true);
    }
}
