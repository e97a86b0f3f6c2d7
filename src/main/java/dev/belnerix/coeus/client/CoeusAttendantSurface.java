/*
 * Builds a body mesh once, at construction. The robe is lathed from twelve profile rows of eight
 * vertices, with two shoulder holes left open, and two tubes are swept along curves and stitched
 * to the hole rims. Each vertex gets a rest and a cast position, where only the negative-side arm
 * differs, plus a profile opacity and a signed sway weight. The steps depend on order: faces are
 * listed first, then both point sets are relaxed while indices still follow the build layout, then
 * unreferenced vertices are dropped and renumbered, and finally positions and light are baked into
 * the flat arrays CoeusAttendantModel reads.
 */
package dev.belnerix.coeus.client;

import java.util.ArrayList;
import java.util.HashSet;

final class CoeusAttendantSurface {
    private static final int SIDES = 8;
    private static final int LOW = 7;
    private static final int MID = 8;
    private static final int HIGH = 9;
    /**
     * Each row is {y, x radius, z radius, x offset, opacity}. The first row is nearly a point and
     * fully transparent.
     */
    private static final double[][] PROFILE = {
            {0.0D, 0.008D, 0.008D, 0.1D, 0.0D},
            {0.25D, 0.085D, 0.065D, 0.17D, 0.3D},
            {0.65D, 0.17D, 0.13D, 0.11D, 0.65D},
            {1.05D, 0.26D, 0.18D, 0.025D, 0.85D},
            {1.45D, 0.34D, 0.21D, 0.0D, 1.0D},
            {1.76D, 0.26D, 0.18D, 0.0D, 1.0D},
            {1.94D, 0.30D, 0.21D, 0.0D, 1.0D},
            {2.08D, 0.34D, 0.225D, 0.0D, 1.0D},
            {2.28D, 0.39D, 0.215D, 0.0D, 1.0D},
            {2.46D, 0.255D, 0.155D, 0.0D, 1.0D},
            {2.54D, 0.135D, 0.12D, 0.0D, 1.0D},
            {2.62D, 0.12D, 0.11D, 0.0D, 1.0D}
    };

    /**
     * rest and cast hold four floats per vertex: x, y, z and baked light. quads holds four vertex
     * indices per face. shoulderRims holds the hole rims, index 0 for side −1 and index 1 for side
     * +1.
     */
    final float[] rest;
    final float[] cast;
    final float[] opacity;
    final float[] wind;
    final int[] quads;
    final int[][] shoulderRims;

    CoeusAttendantSurface(int spans) {
        ArrayList<double[]> restPoints = new ArrayList<>();
        ArrayList<double[]> castPoints = new ArrayList<>();
        ArrayList<Float> fade = new ArrayList<>();
        ArrayList<Float> sway = new ArrayList<>();
        ArrayList<Integer> faces = new ArrayList<>();
        for (double[] row : PROFILE) for (int s = 0; s < SIDES; s++) {
            // The angle step is π/4, so s = 0 points to +x and s = 4 to −x.
            double angle = s * Math.PI / (SIDES / 2.0D);
            add(restPoints, castPoints, fade, sway, new double[]{
                    row[3] + Math.cos(angle) * row[1], row[0], Math.sin(angle) * row[2]}, null,
                    (float) row[4], 0.0F);
        }
        for (int row = 0; row < PROFILE.length - 1; row++) for (int s = 0; s < SIDES; s++) {
            // leave the shoulder openings where the arms are attached
            if (row >= LOW && row < HIGH && (s == LOW || s == 0 || s == MID / 2 - 1 || s == MID / 2)) continue;
            face(faces, row * SIDES + s, (row + 1) * SIDES + s,
                    (row + 1) * SIDES + (s + 1) % SIDES, row * SIDES + (s + 1) % SIDES);
        }
        shoulderRims = new int[2][];
        for (int side = -1; side <= 1; side += 2) {
            // rows and angles walk the eight vertices around each hole in order, so rim[s] lines
            // up with arm ring vertex s.
            int[] rows = {HIGH, HIGH, MID, LOW, LOW, LOW, MID, HIGH};
            int[] angles = side > 0
                    ? new int[]{0, 1, 1, 1, 0, SIDES - 1, SIDES - 1, SIDES - 1}
                    : new int[]{SIDES / 2, SIDES / 2 - 1, SIDES / 2 - 1, SIDES / 2 - 1,
                    SIDES / 2, SIDES / 2 + 1, SIDES / 2 + 1, SIDES / 2 + 1};
            int[] rim = new int[SIDES];
            for (int s = 0; s < SIDES; s++) rim[s] = rows[s] * SIDES + angles[s];
            shoulderRims[(side + 1) / 2] = rim;
            int[] previous = rim;
            for (int row = 1; row <= spans; row++) {
                double t = row / (double) spans;
                int[] current = new int[SIDES];
                for (int s = 0; s < SIDES; s++) {
                    double[] p = arm(t, s, side, false);
                    // Only the negative-side arm gets distinct casting control points. For side
                    // +1, q equals p, so that arm holds still through a cast.
                    double[] q = arm(t, s, side, side < 0);
                    double[] p0 = arm(0.0D, s, side, false);
                    double[] q0 = arm(0.0D, s, side, side < 0);
                    double[] root = restPoints.get(rim[s]);
                    // blend the first part of the arm into the shoulder rim
                    double join = Math.pow(Math.max(0.0D, 1.0D - t / 0.48D), 3.0D);
                    for (int k = 0; k < 3; k++) {
                        p[k] += (root[k] - p0[k]) * join;
                        q[k] += (root[k] - q0[k]) * join;
                    }
                    current[s] = restPoints.size();
                    add(restPoints, castPoints, fade, sway, p, q, 1.0F,
                            (float) (side * t * t * (3.0D - 2.0D * t)));
                }
                for (int s = 0; s < SIDES; s++) {
                    int next = (s + 1) % SIDES;
                    // The winding is reversed for side +1 because that arm is the x-mirror of the
                    // other, so both arms' faces keep the same facing.
                    if (side < 0) face(faces, previous[s], current[s], current[next], previous[next]);
                    else face(faces, previous[next], current[next], current[s], previous[s]);
                }
                previous = current;
            }
        }

        quads = faces.stream().mapToInt(Integer::intValue).toArray();
        // relax finds arm rings by their place in the build layout, so it must run before vertices
        // are removed. Both sets get the same smoothing, which keeps the cast blend consistent.
        // Baking comes after renumbering because it reads quads and the shrunk lists.
        relax(restPoints, spans);
        relax(castPoints, spans);
        // drop vertices no face refers to and renumber the rest
        boolean[] used = new boolean[restPoints.size()];
        for (int quad : quads) used[quad] = true;
        int[] remap = new int[restPoints.size()];
        int count = 0;
        for (int i = 0; i < used.length; i++) if (used[i]) remap[i] = count++;
        // Removal runs from the end, so earlier indices stay valid while the four lists shrink
        // together.
        for (int i = used.length - 1; i >= 0; i--) if (!used[i]) {
            restPoints.remove(i);
            castPoints.remove(i);
            fade.remove(i);
            sway.remove(i);
        }
        for (int i = 0; i < quads.length; i++) quads[i] = remap[quads[i]];
        for (int[] rim : shoulderRims) for (int i = 0; i < rim.length; i++) rim[i] = remap[rim[i]];

        rest = bake(restPoints);
        cast = bake(castPoints);
        opacity = new float[restPoints.size()];
        wind = new float[restPoints.size()];
        for (int i = 0; i < restPoints.size(); i++) {
            opacity[i] = fade.get(i);
            wind[i] = sway.get(i);
        }
    }

    int quadCount() {
        return quads.length / 4;
    }

    /**
     * Sweeps a tube along a quadratic Bézier from the shoulder (0.30, 2.27, 0) through the e point
     * to the p point. The frame is the tangent, a binormal in the x–y plane, and their cross
     * product. The radius falls from 0.185 toward 0.08 and is pinched to zero at t = 1 by √(1 −
     * t⁶). The downward axis is 15% shorter, and side mirrors only x.
     */
    private static double[] arm(double t, int s, int side, boolean casting) {
        double u = 1.0D - t;
        double ex = casting ? 0.69D : 0.60D;
        double ey = casting ? 2.20D : 1.97D;
        double ez = casting ? 0.35D : 0.09D;
        double px = casting ? 0.63D : 0.73D;
        double py = casting ? 2.20D : 1.68D;
        double pz = casting ? 0.90D : 0.22D;
        double x = u * u * 0.30D + 2.0D * u * t * ex + t * t * px;
        double y = u * u * 2.27D + 2.0D * u * t * ey + t * t * py;
        double z = 2.0D * u * t * ez + t * t * pz;
        double tx = 2.0D * u * (ex - 0.30D) + 2.0D * t * (px - ex);
        double ty = 2.0D * u * (ey - 2.27D) + 2.0D * t * (py - ey);
        double tz = 2.0D * u * ez + 2.0D * t * (pz - ez);
        double len = Math.sqrt(tx * tx + ty * ty + tz * tz);
        tx /= len;
        ty /= len;
        tz /= len;
        double xy = Math.sqrt(tx * tx + ty * ty);
        double bx = -ty / xy, by = tx / xy;
        double nx = -tz * by, ny = tz * bx, nz = tx * by - ty * bx;
        double radius = (0.185D - 0.105D * t) * Math.sqrt(Math.max(0.0D, 1.0D - Math.pow(t, 6.0D)));
        double across = Math.cos(s * Math.PI / (SIDES / 2.0D)) * radius;
        double down = Math.sin(s * Math.PI / (SIDES / 2.0D)) * radius * 0.85D;
        return new double[]{
                side * (x + bx * across + nx * down),
                y + by * across + ny * down,
                z + nz * down
        };
    }

    // smooths the shoulder area and the arm roots towards their neighbours
    private void relax(ArrayList<double[]> points, int spans) {
        // Neighbours come from the four edges of each quad, so each set holds every vertex that
        // shares an edge with that vertex.
        ArrayList<HashSet<Integer>> neighbours = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) neighbours.add(new HashSet<>());
        for (int i = 0; i < quads.length; i += 4) for (int j = 0; j < 4; j++) {
            int from = quads[i + j];
            int to = quads[i + (j + 1) % 4];
            neighbours.get(from).add(to);
            neighbours.get(to).add(from);
        }
        int body = PROFILE.length * SIDES;
        for (int pass = 0; pass < 2; pass++) {
            double[][] moved = new double[points.size()][];
            for (int i = 0; i < points.size(); i++) {
                // Body rows 6 to 10 move 30% toward their neighbour average on each of the two
                // passes. For arm vertices, the offset within each spans × 8 block selects the
                // first two rings, which move 24%. Each pass reads only the previous pass's
                // points.
                double weight = i < body ? ((i / SIDES >= LOW - 1 && i / SIDES <= HIGH + 1) ? 0.30D : 0.0D)
                        : (((i - body) % (spans * SIDES) < SIDES * 2) ? 0.24D : 0.0D);
                moved[i] = points.get(i).clone();
                if (weight == 0.0D || neighbours.get(i).isEmpty()) continue;
                for (int k = 0; k < 3; k++) {
                    double sum = 0.0D;
                    for (int index : neighbours.get(i)) sum += points.get(index)[k];
                    moved[i][k] = moved[i][k] * (1.0D - weight) + sum / neighbours.get(i).size() * weight;
                }
            }
            for (int i = 0; i < moved.length; i++) points.set(i, moved[i]);
        }
    }

    private float[] bake(ArrayList<double[]> points) {
        double[][] normals = new double[points.size()][3];
        // Each face normal is the cross product of the face's diagonals. It stays unnormalized, so
        // larger faces weigh more, and it is added to all four of the face's vertices.
        for (int i = 0; i < quads.length; i += 4) {
            double[] p = points.get(quads[i]);
            double[] q = points.get(quads[i + 1]);
            double[] r = points.get(quads[i + 2]);
            double[] s = points.get(quads[i + 3]);
            double ax = r[0] - p[0], ay = r[1] - p[1], az = r[2] - p[2];
            double bx = s[0] - q[0], by = s[1] - q[1], bz = s[2] - q[2];
            for (int j = 0; j < 4; j++) {
                double[] n = normals[quads[i + j]];
                n[0] += ay * bz - az * by;
                n[1] += az * bx - ax * bz;
                n[2] += ax * by - ay * bx;
            }
        }
        float[] result = new float[points.size() * 4];
        // (0.4, 0.3, 0.866) is a unit light direction. Light is 0.84 + 0.16 × cosine, ranging from
        // 0.68 to 1.0, and it is 0.84 where the normals sum to zero.
        double lx = 0.4D;
        double ly = 0.3D;
        double lz = 0.8660254D;
        for (int i = 0; i < points.size(); i++) {
            for (int k = 0; k < 3; k++) result[i * 4 + k] = (float) points.get(i)[k];
            double[] n = normals[i];
            double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
            result[i * 4 + 3] = (float) (0.84D + 0.16D * (len > 1.0E-9D
                    ? (n[0] * lx + n[1] * ly + n[2] * lz) / len : 0.0D));
        }
        return result;
    }

    private static void add(ArrayList<double[]> restPoints, ArrayList<double[]> castPoints,
            ArrayList<Float> fade, ArrayList<Float> sway, double[] restPoint, double[] castPoint,
            float alpha, float wind) {
        restPoints.add(restPoint);
        // A missing cast point becomes a copy of the rest point, so body vertices do not move
        // under the cast blend.
        castPoints.add(castPoint == null ? restPoint.clone() : castPoint);
        fade.add(alpha);
        sway.add(wind);
    }

    private static void face(ArrayList<Integer> faces, int v0, int v1, int v2, int v3) {
        faces.add(v0);
        faces.add(v1);
        faces.add(v2);
        faces.add(v3);
    }
}
