/*
 * Stores a fixed triangulated heightmap of the landmass and answers height queries against it. The
 * static block turns each INDICES row into a Triangle over POINTS and files it in every 64-block
 * grid cell its bounding box overlaps. raw scans only the query's cell and interpolates in the
 * first triangle that contains the point, and height blurs five raw samples. OUTLINE repeats the
 * first 30 vertices as the boundary polygon that LandformShape.coast tests.
 */
package dev.belnerix.sanctuary.continent;

import java.util.ArrayList;
import java.util.List;

public final class LandformMesh {
    /**
     * Rows are (x, z, height) in boundary order; the polygon test uses only x and z and closes the
     * last vertex back to the first.
     */
    public static final double[][] OUTLINE = {{-430, -980, 274}, {-110, -840, 288}, {150, -900, 282}, {400, -740, 268}, {680, -810, 272}, {730, -580, 253}, {940, -450, 242}, {1040, -170, 214}, {850, -70, 202}, {630, 30, 166}, {780, 140, 181}, {930, 330, 200}, {740, 510, 208}, {660, 560, 214}, {590, 760, 196}, {200, 850, 211}, {100, 1000, 191}, {-130, 900, 198}, {-200, 670, 208}, {-460, 800, 212}, {-700, 620, 204}, {-720, 370, 217}, {-950, 280, 196}, {-1080, 40, 197}, {-880, -60, 158}, {-900, -240, 203}, {-1130, -370, 224}, {-1030, -600, 256}, {-790, -650, 276}, {-740, -880, 279}};
    /**
     * Rows are (x, z, height); INDICES refers to them by position, so inserting a row shifts every
     * triangle that names a later vertex.
     */
    private static final double[][] POINTS = {{-430, -980, 274}, {-110, -840, 288}, {150, -900, 282}, {400, -740, 268}, {680, -810, 272}, {730, -580, 253}, {940, -450, 242}, {1040, -170, 214}, {850, -70, 202}, {630, 30, 166}, {780, 140, 181}, {930, 330, 200}, {740, 510, 208}, {660, 560, 214}, {590, 760, 196}, {200, 850, 211}, {100, 1000, 191}, {-130, 900, 198}, {-200, 670, 208}, {-460, 800, 212}, {-700, 620, 204}, {-720, 370, 217}, {-950, 280, 196}, {-1080, 40, 197}, {-880, -60, 158}, {-900, -240, 203}, {-1130, -370, 224}, {-1030, -600, 256}, {-790, -650, 276}, {-740, -880, 279}, {-690, -750, 303}, {-490, -680, 321}, {-340, -570, 338}, {-210, -470, 345}, {-50, -520, 332}, {-720, -640, 274}, {-430, -610, 296}, {-270, -670, 283}, {-180, -760, 274}, {110, -650, 292}, {270, -600, 315}, {440, -660, 308}, {620, -700, 292}, {800, -570, 252}, {-340, -390, 286}, {-290, -200, 297}, {-230, 5, 285}, {-120, 80, 295}, {45, 90, 303}, {170, -20, 297}, {215, -260, 306}, {180, -400, 320}, {-80, -348, 327}, {80, -348, 327}, {-90, -100, 326}, {90, -100, 326}, {0, -220, 328}, {260, -180, 264}, {375, -85, 209}, {500, -10, 183}, {690, 110, 182}, {560, 140, 231}, {280, 80, 255}, {170, 260, 266}, {10, 210, 281}, {-120, 250, 261}, {-270, 320, 199}, {-420, 185, 181}, {-640, 75, 165}, {-800, -15, 157}, {-840, 200, 211}, {-600, 220, 205}, {-70, 470, 244}, {120, 540, 237}, {60, 740, 224}, {-120, 640, 218}, {-300, 620, 221}, {660, 285, 252}, {740, 370, 229}, {350, 700, 217}, {300, 160, 234}, {350, -300, 222}, {-700, -570, 251.32}, {-440, -570, 254.44}, {-700, -350, 249.56}, {-440, -350, 252.68}, {-570, -460, 252}, {370, -570, 247.4}, {630, -570, 250.52}, {370, -330, 245.48}, {630, -330, 248.6}, {500, -450, 248}, {-630, 280, 223.16}, {-330, 280, 226.76000000000002}, {-630, 520, 221.23999999999998}, {-330, 520, 224.84}, {-480, 400, 224}, {290, 310, 221.23999999999998}, {590, 310, 224.84}, {290, 570, 219.16}, {590, 570, 222.76000000000002}, {440, 440, 222}};
    /**
     * Each row names three POINTS rows; winding may vary because the barycentric weights come out
     * the same either way.
     */
    private static final int[][] INDICES = {{0, 1, 2}, {2, 3, 4}, {6, 7, 8}, {7, 8, 11}, {8, 10, 11}, {11, 12, 14}, {12, 13, 14}, {14, 15, 16}, {16, 17, 19}, {17, 18, 19}, {20, 21, 22}, {23, 24, 25}, {23, 25, 26}, {25, 26, 27}, {27, 28, 29}, {28, 29, 30}, {0, 29, 30}, {0, 30, 31}, {28, 30, 35}, {30, 31, 35}, {0, 31, 37}, {32, 33, 37}, {33, 34, 37}, {31, 36, 37}, {32, 36, 37}, {0, 1, 38}, {0, 37, 38}, {34, 37, 38}, {1, 2, 39}, {34, 38, 39}, {1, 38, 39}, {2, 3, 40}, {2, 39, 40}, {3, 4, 42}, {3, 41, 42}, {4, 5, 42}, {4, 5, 43}, {4, 6, 43}, {32, 33, 44}, {34, 39, 51}, {39, 40, 51}, {33, 34, 52}, {33, 44, 52}, {44, 45, 52}, {50, 51, 53}, {34, 51, 53}, {34, 52, 53}, {47, 48, 54}, {45, 46, 54}, {45, 52, 54}, {46, 47, 54}, {48, 49, 55}, {48, 54, 55}, {52, 53, 56}, {52, 54, 56}, {50, 53, 56}, {50, 55, 56}, {54, 55, 56}, {50, 55, 57}, {49, 55, 57}, {49, 57, 58}, {8, 9, 60}, {8, 10, 60}, {9, 59, 61}, {9, 60, 61}, {49, 58, 62}, {58, 59, 62}, {48, 49, 62}, {48, 62, 63}, {47, 48, 64}, {48, 63, 64}, {47, 64, 65}, {45, 46, 68}, {46, 67, 68}, {24, 25, 69}, {21, 22, 70}, {22, 23, 70}, {23, 24, 70}, {24, 69, 70}, {68, 69, 70}, {67, 68, 71}, {68, 70, 71}, {63, 64, 72}, {64, 65, 72}, {65, 66, 72}, {63, 72, 73}, {15, 16, 74}, {16, 17, 74}, {17, 18, 75}, {17, 74, 75}, {72, 73, 75}, {73, 74, 75}, {18, 19, 76}, {18, 75, 76}, {10, 60, 77}, {60, 61, 77}, {10, 11, 78}, {10, 77, 78}, {11, 12, 78}, {12, 13, 78}, {14, 15, 79}, {15, 74, 79}, {59, 61, 80}, {59, 62, 80}, {62, 63, 80}, {50, 51, 81}, {50, 57, 81}, {57, 58, 81}, {27, 28, 82}, {28, 35, 82}, {31, 35, 82}, {32, 36, 83}, {32, 44, 83}, {31, 36, 83}, {25, 69, 84}, {68, 69, 84}, {25, 27, 84}, {27, 82, 84}, {44, 45, 85}, {45, 68, 85}, {68, 84, 85}, {44, 83, 85}, {31, 82, 86}, {31, 83, 86}, {82, 84, 86}, {84, 85, 86}, {83, 85, 86}, {3, 40, 87}, {3, 41, 87}, {40, 51, 87}, {41, 42, 88}, {5, 42, 88}, {51, 81, 89}, {51, 87, 89}, {6, 43, 90}, {5, 43, 90}, {8, 9, 90}, {9, 59, 90}, {5, 88, 90}, {6, 8, 90}, {58, 59, 90}, {58, 81, 90}, {81, 89, 90}, {41, 87, 91}, {41, 88, 91}, {87, 89, 91}, {89, 90, 91}, {88, 90, 91}, {21, 70, 92}, {70, 71, 92}, {46, 47, 93}, {47, 65, 93}, {65, 66, 93}, {46, 67, 93}, {19, 20, 94}, {19, 76, 94}, {20, 21, 94}, {66, 72, 95}, {72, 75, 95}, {75, 76, 95}, {76, 94, 95}, {67, 71, 96}, {71, 92, 96}, {67, 93, 96}, {21, 92, 96}, {21, 94, 96}, {66, 93, 96}, {66, 95, 96}, {94, 95, 96}, {63, 73, 97}, {61, 80, 97}, {63, 80, 97}, {77, 78, 98}, {13, 78, 98}, {61, 77, 98}, {61, 97, 98}, {73, 74, 99}, {74, 79, 99}, {73, 97, 99}, {13, 14, 100}, {14, 79, 100}, {13, 98, 100}, {97, 98, 101}, {97, 99, 101}, {79, 99, 101}, {79, 100, 101}, {98, 100, 101}};
    private static final Triangle[] TRIANGLES = new Triangle[INDICES.length];
    // 40x40 grid of 64-block cells covering -1280..1280 on both axes
    private static final List<Triangle>[] CELLS = new List[40 * 40];

    static {
        // Every cell needs its list before the registration loop below adds to it.
        for (int i = 0; i < CELLS.length; i++) CELLS[i] = new ArrayList<>();
        for (int i = 0; i < INDICES.length; i++) {
            int[] ix = INDICES[i];
            double[] a = POINTS[ix[0]];
            double[] b = POINTS[ix[1]];
            double[] c = POINTS[ix[2]];
            // The last argument is twice the signed triangle area, the barycentric denominator,
            // computed once so height only has to divide.
            Triangle t = new Triangle(
                    a[0], a[1], b[0], b[1], c[0], c[1], a[2], b[2], c[2],
                    (b[1] - c[1]) * (a[0] - c[0]) + (c[0] - b[0]) * (a[1] - c[1]));
            TRIANGLES[i] = t;
            // Register the triangle in every cell its bounding box touches
            int x0 = cell(Math.min(a[0], Math.min(b[0], c[0])));
            int x1 = cell(Math.max(a[0], Math.max(b[0], c[0])));
            int z0 = cell(Math.min(a[1], Math.min(b[1], c[1])));
            int z1 = cell(Math.max(a[1], Math.max(b[1], c[1])));
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) CELLS[x + 40 * z].add(t);
        }
    }

    private record Triangle(double ax, double az, double bx, double bz, double cx, double cz, double h0, double h1, double h2, double denominator) {
        // Barycentric interpolation; NaN when the point lies outside the triangle
        double height(double x, double z) {
            // u weighs corner a and v weighs corner b, and c takes the rest; at a's position u is
            // 1 and v is 0, giving h0. The 1e-7 slack keeps points on a shared edge inside a
            // neighbour instead of letting them fall through to raw's default.
            double u = ((bz - cz) * (x - cx) + (cx - bx) * (z - cz)) / denominator;
            double v = ((cz - az) * (x - cx) + (ax - cx) * (z - cz)) / denominator;
            return u < -1.0e-7 || v < -1.0e-7 || u + v > 1.0000001 ? Double.NaN : u * h0 + v * h1 + (1.0 - u - v) * h2;
        }
    }

    /**
     * Floors (p + 1280) / 64 and clamps the result to 0..39, so points past the grid reuse the
     * border cell: -430 gives 13.28, which is cell 13, and 1300 gives 40.6, which is clamped to
     * 39.
     */
    private static int cell(double p) {
        return Math.max(0, Math.min(39, (int) Math.floor((p + 1280) / 64)));
    }

    /**
     * Returns the height from the first triangle in the cell that contains the point; triangles
     * sharing an edge interpolate the same value along it, so list order does not change heights
     * there. Points covered by no triangle get the flat 210.
     */
    public static double raw(double x, double z) {
        for (Triangle t : CELLS[cell(x) + 40 * cell(z)]) {
            double y = t.height(x, z);
            if (!Double.isNaN(y)) return y;
        }
        return 210;
    }

    /**
     * The centre sample has weight 0.5 and four samples about 16 blocks away have 0.125 each. The
     * weights sum to 1, so flat ground keeps its height while creases along triangle edges soften.
     * Near the rim, neighbours that read 210 pull the result toward that value.
     */
    public static double height(double x, double z) {
        return raw(x, z) * 0.5
                + (raw(x - 14, z - 7) + raw(x + 14, z + 7) + raw(x - 6, z + 15) + raw(x + 6, z - 15)) * 0.125;
    }

    private LandformMesh() {}
}
