/*
 * Builds the Peirene altar, the pegasus saddle, the blessing rings and the offering circle as
 * procedural meshes, and draws them. Each mesh is assembled once, when the class loads, through
 * SacredMesh.Build calls and the shared helpers box, owl, lathe and stamp. Built meshes store 9
 * floats per vertex: position, normal, and RGB as 0..1 values. The public methods push these
 * vertices to buffers from the caller's MultiBufferSource, and each glowing part is a separate
 * mesh drawn with the flowing overlay. The altar also relies on ALTAR_UV, a per-vertex texture
 * table derived from ALTAR's data.
 */
package dev.belnerix.pegasus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Procedural meshes and renderers for the Peirene altar, the pegasus saddle
 * and the blessing rings.
 */
public final class PeireneArt {
    private PeireneArt() {}

    /**
     * Packed 0xRRGGBB colors passed to the builders; as stamp shows, the built mesh keeps each
     * channel as a float from 0 to 1.
     */
    private static final int STONE = 0xDDD9C8;
    private static final int EDGE = 0xF0EADB;
    private static final int DARK = 0xA69D86;
    private static final int GOLD = 0xC59945;
    private static final int BRONZE = 0x997E4A;
    private static final int BLUE = 0x506E83;

    /**
     * Built at class initialization in textual order, so every mesh exists before any public draw
     * method runs.
     */
    private static final SacredMesh ALTAR = altar();
    private static final SacredMesh ALTAR_LIGHT = altarLight();
    private static final SacredMesh SADDLE = saddle();
    private static final SacredMesh SADDLE_LIGHT = saddleLight();
    private static final SacredMesh RING = ringMesh(false);
    private static final SacredMesh RING_LIGHT = ringMesh(true);
    private static final SacredMesh OFFERING = offering();

    /**
     * Short factory for vector literals, so the many coordinates below stay readable.
     */
    private static Vec3 p(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    /**
     * Emits the six faces of an axis-aligned block centred on cx/cz, with y0 as its bottom and
     * sx/sy/sz as full edge lengths. For example, cx 0, sx .4 gives x from -.2 to .2. The corner
     * order of each quad follows a fixed pattern across the six faces, so reordering corners
     * changes the face winding.
     */
    private static void box(SacredMesh.Build b, double cx, double y0, double cz,
                            double sx, double sy, double sz, int color) {
        Vec3 lbb = p(cx - sx / 2, y0, cz - sz / 2);
        Vec3 rbb = p(cx + sx / 2, y0, cz - sz / 2);
        Vec3 rbf = p(cx + sx / 2, y0 + sy, cz - sz / 2);
        Vec3 lbf = p(cx - sx / 2, y0 + sy, cz - sz / 2);
        Vec3 lfb = p(cx - sx / 2, y0, cz + sz / 2);
        Vec3 rfb = p(cx + sx / 2, y0, cz + sz / 2);
        Vec3 rff = p(cx + sx / 2, y0 + sy, cz + sz / 2);
        Vec3 lff = p(cx - sx / 2, y0 + sy, cz + sz / 2);
        b.quad(lbb, lbf, rbf, rbb, color);
        b.quad(lfb, rfb, rff, lff, color);
        b.quad(lbb, lfb, lff, lbf, color);
        b.quad(rbb, rbf, rff, rfb, color);
        b.quad(lbf, lff, rff, rbf, color);
        b.quad(lbb, rbb, rfb, lfb, color);
    }

    /**
     * Draws an owl centred on c with every size multiplied by s: a flat gold body, two ringed eyes
     * with dark pupils and a beak reaching toward +z. The side loop mirrors the eyes and wing
     * curves in x. The relief is shallow in z and faces +z, which lets stamp turn it outward.
     */
    private static void owl(SacredMesh.Build b, Vec3 c, double s) {
        b.ellipsoid(c.f_82479_, c.f_82480_, c.f_82481_, .43 * s, .56 * s, .1 * s, GOLD);
        for (int side : new int[]{-1, 1}) {
            b.ring(c.f_82479_ + side * .19 * s, c.f_82480_ + .21 * s, c.f_82481_ + .1 * s, .17 * s, .025 * s, EDGE, true);
            b.ellipsoid(c.f_82479_ + side * .19 * s, c.f_82480_ + .21 * s, c.f_82481_ + .105 * s, .05 * s, .055 * s, .015 * s, DARK);
            b.curve(new Vec3[]{c.m_82520_(side * .28 * s, .12 * s, 0), c.m_82520_(side * .53 * s, -.12 * s, .01), c.m_82520_(side * .2 * s, -.47 * s, .03)}, .06 * s, EDGE, .5D);
        }
        b.tube(c.m_82520_(0, .08 * s, .1 * s), c.m_82520_(0, -.06 * s, .19 * s), .045 * s, .002D, GOLD);
    }

    /**
     * Sweeps a profile of {height, radius} rows around the vertical axis in 96 slices, emitting
     * one quad per pair of neighbouring rows and slices. At j = 95, slice j + 1 gives an angle of
     * 2π, which closes the seam onto slice 0. A row with radius 0 pinches the surface to the axis
     * and caps the shape. A profile with fewer than two rows emits nothing.
     */
    private static void lathe(SacredMesh.Build b, double[][] profile, int color, boolean fluted) {
        int slices = 96;
        for (int i = 0; i < profile.length - 1; i++) {
            for (int j = 0; j < slices; j++) {
                int[][] ring = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                Vec3[] q = new Vec3[4];
                int w = 0;
                for (int[] rc : ring) {
                    double a = rc[1] * Math.PI * 2 / slices;
                    // Fluting adds .035·cos(24a) to the radius, giving 24 ridges around the
                    // column.
                    double r = profile[rc[0]][1] + (fluted ? 0.035D * Math.cos(a * 24) : 0);
                    q[w++] = p(Math.cos(a) * r, profile[rc[0]][0], Math.sin(a) * r);
                }
                // Two of every eight slices blend 5% toward EDGE, so 96 slices give 12 faint
                // vertical stripes.
                b.quad(q[0], q[1], q[2], q[3], SacredMesh.blend(color, EDGE, j % 8 < 2 ? .05D : 0));
            }
        }
    }

    /** copies a built mesh into b, rotated about the vertical axis and moved by offset */
    private static void stamp(SacredMesh.Build b, SacredMesh mesh, double angle, Vec3 offset) {
        // Rotates about y by angle: x' = x·c + z·s and z' = z·c − x·s. For example, angle π/2 maps
        // (1,0,0) to (0,0,−1). Normals are rotated the same way but not offset. Colors are
        // repacked from floats to 0xRRGGBB because the builder takes int colors. The method
        // assumes the data length is a multiple of 9.
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        float[] d = mesh.data;
        for (int i = 0; i < d.length; i += 9) {
            Vec3 at = p(d[i] * c + d[i + 2] * s, d[i + 1], d[i + 2] * c - d[i] * s).m_82549_(offset);
            Vec3 n = p(d[i + 3] * c + d[i + 5] * s, d[i + 4], d[i + 5] * c - d[i + 3] * s);
            int color = Math.round(d[i + 6] * 255f) << 16 | Math.round(d[i + 7] * 255f) << 8
                    | Math.round(d[i + 8] * 255f);
            b.vertex(at, n, color, 1.0D);
        }
    }

    /** stepped base, fluted column with owl reliefs, flared basin and crowning orb */
    private static SacredMesh altar() {
        // Parts are added in sequence to a single builder, base first and orb last; stamp copies
        // the owl's vertices into the same builder.
        SacredMesh.Build b = new SacredMesh.Build();
        // stepped base
        lathe(b, new double[][]{{0, 2.42}, {.1, 2.48}, {.31, 2.48}, {.4, 2.34}, {.42, 0}}, DARK, false);
        lathe(b, new double[][]{{.4, 2.12}, {.48, 2.21}, {.62, 2.21}, {.75, 2.07}, {.8, 0}}, STONE, false);
        b.ring(0, .35, 0, 2.38, .025, BRONZE, false);
        b.ring(0, .67, 0, 2.13, .022, GOLD, false);
        // fluted column
        lathe(b, new double[][]{{.75, 1.62}, {.85, 1.66}, {.96, 1.53}, {1.53, 1.53}, {1.65, 1.66}, {1.75, 1.7}}, STONE, true);
        lathe(b, new double[][]{{1.65, 1.7}, {1.73, 1.83}, {1.81, 1.83}, {1.86, 1.73}, {1.86, 0}}, EDGE, false);
        // 24 bronze rods at radius 1.58, one every 15°, stand between heights .98 and 1.48.
        for (int j = 0; j < 24; j++) {
            double a = j * Math.PI / 12;
            Vec3 dir = p(Math.sin(a), 0, Math.cos(a));
            b.tube(dir.m_82490_(1.58).m_82520_(0, .98, 0), dir.m_82490_(1.58).m_82520_(0, 1.48, 0), .018, .018, BRONZE);
        }
        // Each of the 48 steps draws a short arc at height .86 and then a vertical tick up to .94,
        // forming a stepped band around the base of the column.
        for (int j = 0; j < 48; j++) {
            double a = j * Math.PI / 24;
            double da = 0.04133674544197096D;
            Vec3 lo = p(Math.sin(a) * 1.7, .86, Math.cos(a) * 1.7);
            Vec3 up = p(Math.sin(a + da) * 1.7, .86, Math.cos(a + da) * 1.7);
            Vec3 hi = p(up.f_82479_, .94, up.f_82481_);
            b.tube(lo, up, .013, .013, GOLD);
            b.tube(up, hi, .013, .013, GOLD);
        }
        // an owl relief stamped four times around the column
        SacredMesh.Build relief = new SacredMesh.Build();
        owl(relief, p(0, 0, 0), .38D);
        SacredMesh owl = relief.build();
        // Stamping at angle a turns the owl's +z face toward the radial (sin a, 0, cos a). For a =
        // π/2, the face points along +x at x = 1.55.
        for (int j = 0; j < 4; j++) {
            double a = j * Math.PI / 2;
            stamp(b, owl, a, p(Math.sin(a) * 1.55, 1.27, Math.cos(a) * 1.55));
        }
        for (int j = 0; j < 12; j++) {
            double a = j * Math.PI / 6;
            Vec3 radial = p(Math.sin(a), 0, Math.cos(a));
            Vec3 side = p(Math.cos(a), 0, -Math.sin(a));
            // Skipping j = 0, 3, 6 and 9 leaves the four quarter angles to the owls, so 8 of the
            // 12 positions get a vine with 4 pairs of leaves.
            if (j % 3 == 0) {
                continue;
            }
            b.curve(new Vec3[]{radial.m_82490_(1.56).m_82520_(0, 1, 0), radial.m_82490_(1.59).m_82520_(0, 1.2, 0), radial.m_82490_(1.56).m_82520_(0, 1.48, 0)}, .018, GOLD, .8D);
            for (int k = 0; k < 4; k++) {
                for (int s : new int[]{-1, 1}) {
                    b.petal(radial.m_82490_(1.59).m_82520_(0, 1.04 + k * .09, 0), radial.m_82490_(1.6).m_82549_(side.m_82490_(s * .12)).m_82520_(0, 1.13 + k * .09, 0), .04, radial, false);
                }
            }
        }
        // flared upper basin with leaf scrolls
        lathe(b, new double[][]{{1.78, .76}, {1.88, 1.25}, {2.02, 1.66}, {2.2, 1.94}, {2.31, 2.02}, {2.36, 2.02}, {2.36, 1.86}, {2.2, 1.7}, {2.05, .95}, {2.04, 0}}, EDGE, false);
        b.ring(0, 2.32, 0, 2.01, .042, GOLD, false);
        b.ring(0, 2.35, 0, 1.87, .02, BRONZE, false);
        for (int k = 0; k < 4; k++) {
            double a = k * Math.PI / 2;
            Vec3 radial = p(Math.sin(a), 0, Math.cos(a));
            Vec3 side = p(Math.cos(a), 0, -Math.sin(a));
            b.curve(new Vec3[]{radial.m_82490_(1.55).m_82520_(0, 1.8, 0), radial.m_82490_(2.14).m_82520_(0, 2.15, 0), radial.m_82490_(2).m_82520_(0, 2.91, 0), radial.m_82490_(1.62).m_82520_(0, 3.28, 0)}, .052, BRONZE, .45D);
            // Leaves climb the scroll in 5 pairs that shrink upward: width falls from .075 to .047
            // and sideways reach from .31 to .17.
            for (int j = 0; j < 5; j++) {
                for (int s : new int[]{-1, 1}) {
                    Vec3 root = radial.m_82490_(1.93 - .055 * j).m_82520_(0, 2.52 + j * .11, 0);
                    Vec3 end = root.m_82549_(side.m_82490_(s * (.31 - .035 * j))).m_82549_(radial.m_82490_(.02)).m_82520_(0, .28 - .025 * j, 0);
                    b.petal(root, end, .075D - j * .007, radial, false);
                }
            }
            b.petal(radial.m_82490_(1.71).m_82520_(0, 3.1, 0), radial.m_82490_(1.59).m_82520_(0, 3.43, 0), .1, radial, false);
        }
        // The orb is radius .35 at 2.72; altarLight places a glowing orb of radius .368 at the
        // same centre around it.
        b.ellipsoid(0, 2.72, 0, .35, .35, .35, 0x6795A6);
        b.ring(0, 2.4, 0, .49, .033, BRONZE, false);
        // Eight gold curves, one every 45°, rise from the bronze ring at 2.4 and bend inward over
        // the orb.
        for (int j = 0; j < 8; j++) {
            double a = j * Math.PI / 4;
            b.curve(new Vec3[]{p(Math.sin(a) * .46, 2.38, Math.cos(a) * .46), p(Math.sin(a) * .51, 2.62, Math.cos(a) * .51), p(Math.sin(a) * .31, 2.96, Math.cos(a) * .31)}, .025, GOLD, .35D);
        }
        return b.build();
    }

    /** glowing parts of the altar, drawn with the flowing overlay */
    private static SacredMesh altarLight() {
        // Kept separate from ALTAR so these parts can be drawn through flow instead of the altar
        // material. The disc at 2.09 is flattened to .018 in y, forming the basin's surface.
        SacredMesh.Build b = new SacredMesh.Build();
        b.ellipsoid(0, 2.09, 0, 1.45, .018, 1.45, 0x86BFC9);
        b.ring(0, 2.345, 0, 1.92, .012, 0xF4DC9B, false);
        b.ellipsoid(0, 2.72, 0, .368, .368, .368, 0xC1E4DD);
        return b.build();
    }

    /**
     * One side flap of the saddle: a blue face with a bevelled back and
     * edges, gold trim, an embossed leaf sprig and a row of stitches.
     */
    private static void saddlePanel(SacredMesh.Build b, int s) {
        // s is ±1 and mirrors the whole panel in x. bevel pushes a copy of each corner .021
        // outward, giving the panel its thickness.
        Vec3 frontTop = p(s * 0.37D, 0.075D, -0.28D);
        Vec3 frontBottom = p(s * 0.44D, -0.43D, 0.20D);
        Vec3 backTop = p(s * 0.37D, -0.47D, -0.17D);
        Vec3 backBottom = p(s * 0.43D, 0.025D, 0.28D);
        Vec3 bevel = p(s * 0.021D, 0, 0);

        // face
        int blue = 0x506B7C;
        // Corners are passed in the order frontTop, backBottom, frontBottom, backTop; the back
        // face below uses a different order of corners.
        b.quad(frontTop, backBottom, frontBottom, backTop, blue);

        // back face
        b.quad(frontTop.m_82549_(bevel), backTop.m_82549_(bevel), frontBottom.m_82549_(bevel), backBottom.m_82549_(bevel), 0x40586C);

        // edges
        b.quad(frontTop, frontTop.m_82549_(bevel), backBottom.m_82549_(bevel), backBottom, 0xC4B79D);
        b.quad(backTop, frontBottom, frontBottom.m_82549_(bevel), backTop.m_82549_(bevel), 0xBCAD91);
        b.quad(frontTop, backTop, backTop.m_82549_(bevel), frontTop.m_82549_(bevel), GOLD);
        b.quad(backBottom, backBottom.m_82549_(bevel), frontBottom.m_82549_(bevel), frontBottom, GOLD);

        // gold trim around the face
        Vec3 outNorm = p(s, 0, 0);
        // The trim runs through the four outer corners in the order frontTop, backTop,
        // frontBottom, backBottom.
        b.curve(new Vec3[]{frontTop.m_82549_(bevel), backTop.m_82549_(bevel), frontBottom.m_82549_(bevel), backBottom.m_82549_(bevel)}, .012D, GOLD, 1.0D);

        // twig of the leaf sprig
        b.curve(new Vec3[]{p(s * 0.46D, -0.35D, -0.12D), p(s * 0.465D, -0.18D, -0.04D), p(s * 0.45D, 0.015D, 0.09D)}, .008D, GOLD, .7D);

        // leaf pairs along the twig
        for (int i = 0; i < 4; i++) {
            // Four stems step up and back along the twig. At each stem, s2 = ±1 sends one petal
            // forward in z and one backward, each rising .065.
            for (int s2 : new int[]{-1, 1}) {
                Vec3 stem = p(s * 0.466D, -0.31D + i * 0.075D, -0.105D + i * 0.042D);
                b.petal(stem, stem.m_82520_(0, .065D, s2 * .058D), .018D, outNorm, false);
            }
        }
        // stitching along the front edge
        for (int i = 0; i < 7; i++) {
            // Seven stitches start at t = 0, 1/7 … 6/7 along the line from frontTop to backTop.
            // Each one spans .035 of that line and is pushed 1.35 bevels out, so it sits just past
            // the back face.
            double t = i / 7D;
            b.tube(frontTop.m_165921_(backTop, t).m_82549_(bevel.m_82490_(1.35D)), frontTop.m_165921_(backTop, t + .035D).m_82549_(bevel.m_82490_(1.35D)), .004D, .004D, 0xEFE1BB);
        }
    }

    /**
     * The saddle: a curved seat, side flaps, stirrups, feathers, raised
     * front and back rims and an owl emblem on the front rim.
     */
    private static SacredMesh saddle() {
        SacredMesh.Build b = new SacredMesh.Build();
        // curved seat as a grid of slabs, closed at the border
        int rows = 16;
        // The seat spans z from −.31 to .33 in 16 rows and x from −.38 to .38 in 18 columns.
        int cols = 18;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                Vec3[] top = new Vec3[4];
                Vec3[] bottom = new Vec3[4];
                int k = 0;
                for (int[] ij : new int[][]{{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}}) {
                    double z = -.31D + ij[0] * .64D / rows;
                    double x = -.38D + ij[1] * .76D / cols;
                    // Height rises toward the flanks and ripples along z. At x = 0, z = 0 it is
                    // .063; at x = .38, z = 0 it is .045 + .065 + .018 = .128.
                    double y = .045D + .065D * Math.pow(Math.abs(x / .38D), 1.7D) + .018D * Math.cos(z * 7);
                    top[k] = p(x, y, z);
                    bottom[k++] = p(x, y - .075D, z);
                }
                b.quad(top[0], top[1], top[2], top[3], 0xD9CDB5);
                b.quad(bottom[3], bottom[2], bottom[1], bottom[0], 0xBCAF94);
                // Side walls are added only on the grid's outer border, because inner cells share
                // edges and would hide each other's walls.
                if (i == 0) {
                    b.quad(top[0], top[3], bottom[3], bottom[0], 0xD6C9AE);
                }
                if (i == rows - 1) {
                    b.quad(top[2], top[1], bottom[1], bottom[2], 0xD6C9AE);
                }
                if (j == 0) {
                    b.quad(top[1], top[0], bottom[0], bottom[1], 0xD6C9AE);
                }
                if (j == cols - 1) {
                    b.quad(top[3], top[2], bottom[2], bottom[3], 0xD6C9AE);
                }
            }
        }
        for (int side : new int[]{-1, 1}) {
            b.curve(new Vec3[]{p(side * .38D, .11D, -.31D), p(side * .4D, .09D, 0), p(side * .38D, .11D, .33D)}, .035, 0xE5D9C0, 1D);
            b.curve(new Vec3[]{p(side * .4D, .105D, -.31D), p(side * .42D, .085D, 0), p(side * .4D, .105D, .33D)}, .012, GOLD, 1D);
            saddlePanel(b, side);
            // Stirrup strap from y = −.55 up to −.15, with 9 pairs of stitches, a bronze loop at
            // −.61 and a gold tread .15 wide at −.68.
            box(b, side * .47D, -.55D, .035D, .043D, .4D, .061D, 0x716052);
            for (int k = 0; k < 9; k++) {
                for (int e : new int[]{-1, 1}) {
                    b.tube(p(side * .47D + e * .015D, -.52D + k * .038D, .068D), p(side * .47D + e * .015D, -.504D + k * .038D, .068D), .003D, .003D, 0xC3B18B);
                }
            }
            b.ring(side * .47D, -.61D, .035D, .1D, .017D, BRONZE, true);
            b.tube(p(side * .47D - .075D, -.68D, .035D), p(side * .47D + .075D, -.68D, .035D), .016D, .016D, GOLD);
            // Three feathers per side fan outward and downward; each gets a gold quill curve bowed
            // slightly upward at 45% of its length.
            for (int k = 0; k < 3; k++) {
                Vec3 root = p(side * (.16D + k * .055D), .245D, -.35D + k * .018D);
                Vec3 tip = p(side * (.35D + k * .075D), .49D - k * .04D, -.36D + k * .018D);
                b.feather(root, tip, .045D, 0xEDE8D9);
                b.curve(new Vec3[]{root, root.m_165921_(tip, .45D).m_82520_(0, .02D, 0), tip}, .006D, GOLD, .3D);
            }
        }
        // The front rim arches to .34 at z −.39; the two curves after it form the lower back rim
        // and its gold trim near z .33 to .39.
        b.curve(new Vec3[]{p(-.38D, .11D, -.31D), p(-.24D, .28D, -.36D), p(0, .34D, -.39D), p(.24D, .28D, -.36D), p(.38D, .11D, -.31D)}, .045D, BRONZE, 1D);
        b.curve(new Vec3[]{p(-.36D, .12D, .31D), p(-.2D, .24D, .36D), p(0, .265D, .37D), p(.2D, .24D, .36D), p(.36D, .12D, .31D)}, .044D, 0xD7C8A7, 1D);
        b.curve(new Vec3[]{p(-.36D, .15D, .33D), p(0, .29D, .39D), p(.36D, .15D, .33D)}, .014D, GOLD, 1D);
        // the altar's owl relief, scaled down and turned to face the front rim
        SacredMesh.Build owlBuilder = new SacredMesh.Build();
        owl(owlBuilder, p(0, 0, 0), 0.205);
        // Angle π maps (x, y, z) to (−x, y, −z), turning the owl's face toward −z. The owl then
        // sits at z −.425, just in front of the front rim's peak.
        stamp(b, owlBuilder.build(), Math.PI, p(0, .34D, -.425));
        for (int k = 0; k < 5; k++) {
            // Five gold bars on the back rim, centred at x = −.17 … .17, are lowered by .18·|x|.
            // For example, x = .17 gives y ≈ .249.
            double x = (k - 2) * .085D;
            b.tube(p(x, .28D - Math.abs(x) * .18D, .398D), p(x + .033D, .28D - Math.abs(x) * .18D, .398D), .005D, .005D, GOLD);
        }
        return b.build();
    }

    /**
     * Texture coordinates for the altar, three floats per vertex: flat faces
     * map x/z directly, walls unwrap by angle around the column. The third
     * value goes into the vertex alpha to tell the two apart.
     */
    private static float[] altarUv() {
        float[] data = ALTAR.data;
        float[] uv = new float[data.length / 9 * 3];
        // Treats every 36 floats as one quad and picks a single mapping from its first vertex's
        // normal. The quad counts as horizontal when |normal y| > .65.
        for (int o = 0; o < data.length; o += 36) {
            // one mapping per quad, angles unwrapped around its first corner
            boolean horizontal = Math.abs(data[o + 4]) > .65F;
            double cut = Math.atan2(data[o + 2], data[o]);
            for (int v = 0; v < 4; v++) {
                int size = o + v * 9;
                int t = size / 9 * 3;
                // Angles are unwrapped to within π of the first corner, so a quad crossing the ±π
                // seam stays contiguous. For example, a cut of 3.1 with a corner at −3.1 gives
                // −6.2, which becomes 3.18 after adding 2π.
                double ang = Math.atan2(data[size + 2], data[size]);
                while (ang - cut > Math.PI) ang -= Math.PI * 2;
                while (ang - cut < -Math.PI) ang += Math.PI * 2;
                uv[t] = (float) (horizontal ? data[size] : ang * 1.909859317D);
                uv[t + 1] = horizontal ? data[size + 2] : data[size + 1];
                uv[t + 2] = horizontal ? .99607843F : 1;
            }
        }
        return uv;
    }

    private static void drawAltar(PoseStack poseStack, MultiBufferSource bufferSource, int light) {
        PoseStack.Pose pose = poseStack.m_85850_();
        // Uses PeireneMaterial's render type rather than the translucent white type used for the
        // glowing parts.
        VertexConsumer vc = bufferSource.m_6299_(PeireneMaterial.get());
        float[] data = ALTAR.data;
        for (int i = 0; i < data.length; i += 9) {
            int t = i / 9 * 3;
            // Each vertex carries its alpha and UV from ALTAR_UV at index i/9·3; the position goes
            // through the pose matrix and the normal through the pose's normal matrix.
            vc.m_252986_(pose.m_252922_(), data[i], data[i + 1], data[i + 2])
                    .m_85950_(data[i + 6], data[i + 7], data[i + 8], ALTAR_UV[t + 2])
                    .m_7421_(ALTAR_UV[t], ALTAR_UV[t + 1])
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                    .m_252939_(pose.m_252943_(), data[i + 3], data[i + 4], data[i + 5])
                    .m_5752_();
        }
    }

    /** glowing star at the front of the saddle */
    private static SacredMesh saddleLight() {
        SacredMesh.Build b = new SacredMesh.Build();
        // The star sits at z −.457, just ahead of the owl emblem, and faces −z.
        b.star(p(0, .355D, -.457D), p(0, 0, -1), .045D, true);
        return b.build();
    }

    /** vertex data of the saddle mesh, for use elsewhere in this package */
    static float[] saddleData() {
        // Returns the mesh's own array, so writes through it change what saddle() draws.
        return SADDLE.data;
    }

    /** blessing ring; the glowing variant is only the thin cord */
    private static SacredMesh ringMesh(boolean flow) {
        SacredMesh.Build b = new SacredMesh.Build();
        // With flow, only the thin pale cord is built and returned early; the full ring adds the
        // stone band, ticks, leaves and stars.
        b.ring(0, 0, 0, 1.035D, flow ? .007D : .025D, flow ? 0xFFF4D5 : GOLD, true);
        if (flow) {
            return b.build();
        }
        b.ring(0, 0, 0, 1.095D, .017D, STONE, true);
        // small hooked ticks all around the rim
        int leaves = 20;
        // 40 ticks, one every π/20: each one draws an arc at radius 1.07 and then a short radial
        // hook out to 1.088.
        for (int j = 0; j < leaves * 2; j++) {
            double a0 = j * Math.PI / leaves;
            double da = 0.03490658503988659D;
            Vec3 from = p(Math.cos(a0) * 1.07, Math.sin(a0) * 1.07, 0);
            Vec3 to = p(Math.cos(a0 + da) * 1.07, Math.sin(a0 + da) * 1.07, 0);
            Vec3 cusp = p(Math.cos(a0 + da) * 1.088, Math.sin(a0 + da) * 1.088, 0);
            b.tube(from, to, .005D, .005D, EDGE);
            b.tube(to, cusp, .005D, .005D, EDGE);
        }
        for (int side : new int[]{-1, 1}) {
            for (int j = 0; j < 5; j++) {
                // Five leaves per side sit near the top of the ring, at π/2 ± (.12 … .40) radians.
                double a = Math.PI / 2 + side * (.12D + j * .07D);
                Vec3 stem = p(Math.cos(a) * 1.12D, Math.sin(a) * 1.12D, 0);
                Vec3 leaf = p(Math.cos(a + side * .03D) * 1.18D, Math.sin(a + side * .03D) * 1.18D, 0);
                b.petal(stem, leaf, .018D, p(0, 0, 1), false);
            }
        }
        for (int j = 0; j < 4; j++) {
            double a = j * Math.PI / 2;
            b.star(p(Math.cos(a) * 1.07, Math.sin(a) * 1.07, 0), p(0, 0, 1), .055D, false);
        }
        return b.build();
    }

    /** thin glowing circle */
    private static SacredMesh offering() {
        SacredMesh.Build b = new SacredMesh.Build();
        b.ring(0, 0, 0, .46D, .014D, 0xF0CD83, false);
        return b.build();
    }

    public static void altar(PoseStack ps, MultiBufferSource b, int light, double time) {
        // The block-light level is floored at 7 while sky light passes through unchanged, so the
        // altar is never drawn darker than that.
        drawAltar(ps, b, LightTexture.m_109885_(Math.max(7, LightTexture.m_109883_(light)), LightTexture.m_109894_(light)));
        ALTAR_LIGHT.flow(ps, b.m_6299_(RenderType.m_110473_(PegasusRenderer.WHITE)), (float) (time * .6D), .27f);
    }

    public static void saddle(PoseStack ps, MultiBufferSource b, int light, double time) {
        VertexConsumer vc = b.m_6299_(SaddleMaterial.get());
        PoseStack.Pose pose = ps.m_85850_();
        float[] data = SADDLE.data;
        for (int i = 0; i < data.length; i += 9) {
            float r = data[i + 6];
            float g = data[i + 7];
            float bb = data[i + 8];
            // Classifies each vertex by color and passes the class as alpha 1 − kind/255. Dark
            // colors, whose largest channel is below .51, get 4. GOLD (.77, .60, .27) has r − b =
            // .50 and r > 1.08·g, so it gets 1. Seat stone 0xD9CDB5 has r − b ≈ .14 and is not
            // bluish, so it gets 0.
            int kind = Math.max(r, Math.max(g, bb)) < .51f
                    ? 4 : r - bb > .15f && r > g * 1.08f ? 1 : bb > r * 1.12f ? 2 : 0;
            vc.m_252986_(pose.m_252922_(), data[i], data[i + 1], data[i + 2])
                    .m_85950_(r, g, bb, 1 - kind / 255f)
                    .m_7421_(data[i] * 2.7f + data[i + 2] * 1.1f, data[i + 1] * 2.7f + data[i + 2] * 1.4f)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                    .m_252939_(pose.m_252943_(), data[i + 3], data[i + 4], data[i + 5])
                    .m_5752_();
        }
        SADDLE_LIGHT.flow(ps, b.m_6299_(RenderType.m_110473_(PegasusRenderer.WHITE)), (float) time, .35f);
    }

    public static void ring(PoseStack ps, MultiBufferSource b, double time, float alpha) {
        // The ring body uses a fixed packed light and the caller's alpha; the glowing cord gets
        // 55% of that alpha.
        RING.draw(ps, b.m_6299_(RenderType.m_110473_(PegasusRenderer.WHITE)), 0x00F000F0, alpha);
        RING_LIGHT.flow(ps, b.m_6299_(RenderType.m_110473_(PegasusRenderer.WHITE)), (float) time, alpha * .55f);
    }

    public static void offeringGlow(PoseStack ps, MultiBufferSource b, double time) {
        OFFERING.flow(ps, b.m_6299_(RenderType.m_110473_(PegasusRenderer.WHITE)), (float) time, .68f);
    }

    public static void blessing(PoseStack ps, MultiBufferSource b, BlockPos pos, double time) {
        // Each push is matched by a pop, inner and outer, so the caller's pose is unchanged
        // afterwards.
        ps.m_85836_();
        ps.m_85837_(pos.m_123341_() + .5D, pos.m_123342_() + 7D, pos.m_123343_() + .5D);
        for (int i = 0; i < 5; i++) {
            ps.m_85836_();
            // Rings are spaced 2 apart and all drift upward by (time mod 40)·.06, up to 2.4. For
            // example, time 50 lifts ring 2 to 4 + .6 = 4.6.
            ps.m_85837_(0, i * 2 + time % 40 * .06D, 0);
            // Ring i is scaled by 3 + .2i and faded to alpha .3 − .035i. Ring 4 is scaled 3.8 with
            // alpha .16.
            ps.m_85841_(3 + i * .2F, 3 + i * .2F, 3 + i * .2F);
            ps.m_252781_(Axis.f_252529_.m_252977_(90));
            ring(ps, b, time, .3F - i * .035F);
            ps.m_85849_();
        }
        ps.m_85849_();
    }

    /**
     * Java runs static initializers in textual order, so ALTAR is already built when this line
     * runs; moving it above ALTAR would leave ALTAR null while altarUv reads its data.
     */
    private static final float[] ALTAR_UV = altarUv();
}
