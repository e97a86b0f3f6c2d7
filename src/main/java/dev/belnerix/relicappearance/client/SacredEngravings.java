/*
 * Builds flat engraved decorations as raw vertex quads: crack paths for the chest and arms, stored
 * as (x, y, thickness) point lists, and a seal emblem drawn on four sides of a box around an arm.
 * The entry points arms and marrow fetch one solid buffer and call seal, armVeins or body. Those
 * reduce to crack, stroke or polygon, and each piece they draw emits four vertices. Cracks are
 * drawn twice, a darker wide pass and then a lighter thinner pass offset by 0.0004, so each vein
 * gets an edge and a core.
 */
package dev.belnerix.relicappearance.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;

final class SacredEngravings {
 // Each row is one crack path of (x, y, thickness) triples.
 static final double[][] CHEST = {
  {0.016,0.365,.027,-.019,.318,.024,-.009,.279,.022,-.047,.238,.020,-.031,.190,.017,-.071,.146,.014,-.063,.090,.008,-.092,.047,.002},
  {-.013,.300,.020,-.078,.277,.019,-.103,.234,.015,-.161,.217,.013,-.187,.177,.009,-.241,.163,.002},
  {-.101,.235,.012,-.111,.182,.010,-.159,.153,.005,-.172,.110,.001},
  {-.047,.239,.017,.025,.205,.016,.079,.219,.014,.108,.179,.011,.168,.153,.009,.199,.110,.006,.246,.094,.002},
  {.111,.179,.010,.110,.135,.008,.143,.105,.004,.135,.060,.001},
  {.017,.365,.023,.041,.402,.017,.029,.452,.013,.062,.494,.009,.043,.545,.003},
  {.030,.451,.012,-.027,.469,.011,-.059,.510,.006,-.100,.524,.002},
  {.043,.402,.014,.101,.371,.011,.116,.328,.009,.164,.312,.004,.182,.275,.001},
  {-.076,.278,.012,-.124,.309,.009,-.172,.296,.004,-.205,.322,.001}
 };
 /**
  * In armVeins the x values are scaled by the arm's half-width and offset by its centre, while y
  * is used as given.
  */
 static final double[][] RIGHT_ARM = {
  {.800,.025,.015,.620,.064,.013,.160,.091,.010,.280,.138,.008,-.160,.178,.005,-.290,.223,.001},
  {.180,.092,.009,-.290,.072,.006,-.580,.100,.002}
 };
 static final double[][] LEFT_ARM = {{-.780,-.025,.011,-.240,.034,.009,-.380,.116,.008,.140,.144,.004,.210,.191,.001}};

 /**
  * Draws the emblem on four faces a quarter turn apart. Even faces take hx as their width and hz
  * as their distance from the centre, and odd faces swap the two. The extra 0.001 keeps the
  * drawing just off the surface, and shapes are authored in a unit space scaled to 0.84 of the
  * face width and 0.278 high after a lift of 0.302.
  */
 static void seal(VertexConsumer v, PoseStack pose, double cx, double hx, double hz,
                  int base, double glow, double reliefScale) {
  for (int face = 0; face < 4; face++) {
   pose.m_85836_();
   pose.m_85837_(cx, 0.0, 0.0);
   pose.m_252781_(Axis.f_252436_.m_252977_(face * 90));
   double face_w = face % 2 == 0 ? hx : hz;
   double depth = -(face % 2 == 0 ? hz : hx) - 0.001;
   pose.m_85837_(0.0, 0.302, depth);
   pose.m_85841_((float) (face_w * 0.84), 0.278F, 1.0F);
   // Even faces carry the full emblem, while odd faces get only a small bracket stroke and a
   // diamond.
   if (face % 2 == 0) {
    polygon(v, pose, base, glow, new double[]{-.62,.190,-.77,.025,-.29,.105,0,-.045,.29,.105,.77,.025,.62,.190});
    stroke(v, pose, base, glow, .045, new double[]{-.62,.225,0,.198,.62,.225});
    stroke(v, pose, base, glow, .075, new double[]{0,.265,-.64,.305,-.59,.580,-.40,.750,0,.890,.40,.750,.59,.580,.64,.305,0,.265});
    stroke(v, pose, OrnamentGeometry.shade(base, .72), glow, .025, new double[]{0,.300,-.54,.340,-.49,.570,-.33,.720,0,.830,.33,.720,.49,.570,.54,.340,0,.300});
    polygon(v, pose, OrnamentGeometry.shade(base, 1.22), glow, new double[]{0,.350,.095,.535,.470,.570,.095,.605,0,.790,-.095,.605,-.470,.570,-.095,.535});
    // Each ornament in this loop is drawn once per side, and side -1 mirrors the x coordinates of
    // side 1.
    for (int side : new int[]{-1, 1}) {
     stroke(v, pose, base, glow, .025, new double[]{side * .12,.880,side * .68,.730,side * .85,.430});
     // Four feathers step outward and down; for side 1, i = 3 places the first point at x = .79, y
     // = .515, and the shades alternate between 1.08 and .86.
     for (int i = 0; i < 4; i++) {
      double x = side * (.37 + i * .14), y = .80 - i * .095;
      polygon(v, pose, OrnamentGeometry.shade(base, i % 2 == 0 ? 1.08 : .86), glow,
       new double[]{x,y,x + side * .20,y - .045,x + side * .19,y - .140,x + side * .045,y - .100});
     }
     stroke(v, pose, base, glow, .036, new double[]{side * .13,.330,side * .43,.35,side * .43,.41,side * .26,.40,side * .26,.37});
    }
    polygon(v, pose, base, glow, new double[]{0,.880,.100,.940,0,1.060,-.100,.940});
   } else {
    stroke(v, pose, base, glow, .04, new double[]{-.30,.320,-.30,.260,.25,.260,.25,.350,0,.350});
    polygon(v, pose, base, glow, new double[]{0,.430,.20,.570,0,.720,-.20,.570});
   }
   pose.m_85849_();
  }
 }

 /**
  * Joins consecutive (x, y) points with line pieces at z 0, so n points give n - 1 segments; the
  * path stays open unless its last point repeats the first, as the outline strokes in seal do.
  */
 private static void stroke(VertexConsumer v, PoseStack pose, int color, double glow, double width, double[] xy) {
  for (int i = 0; i < xy.length - 2; i += 2) {
   OrnamentGeometry.line(v, pose, xy[i], xy[i + 1], 0, xy[i + 2], xy[i + 3], 0, width, color, glow);
  }
 }

 /**
  * Fills a shape as a fan around the average of its points, and each edge emits the centre, the
  * edge's start and its end twice. For the diamond {0,.88, .1,.94, 0,1.06, -.1,.94} the centre is
  * (0, .955). An empty array leaves the centre NaN but draws nothing.
  */
 private static void polygon(VertexConsumer v, PoseStack pose, int color, double glow, double[] xy) {
  double cx = 0, cy = 0;
  for (int i = 0; i < xy.length; i += 2) {
   cx += xy[i];
   cy += xy[i + 1];
  }
  cx /= (xy.length / 2);
  cy /= (xy.length / 2);
  for (int i = 0; i < xy.length; i += 2) {
   // Wrapping to index 0 lets the last edge close back to the first point.
   int next = (i + 2) % xy.length;
   OrnamentGeometry.v(v, pose, cx, cy, 0, color, glow);
   OrnamentGeometry.v(v, pose, xy[i], xy[i + 1], 0, color, glow);
   OrnamentGeometry.v(v, pose, xy[next], xy[next + 1], 0, color, glow);
   OrnamentGeometry.v(v, pose, xy[next], xy[next + 1], 0, color, glow);
  }
 }

 /**
  * Draws every chest path with no x scaling, at z = -.144 - relief.
  */
 static void body(VertexConsumer v, PoseStack pose, double relief, int base, double glow, double reliefScale) {
  for (double[] b : CHEST) crack(v, pose, b, 0, 1, -.144 - relief, base, glow, reliefScale);
 }

 static void armVeins(VertexConsumer v, PoseStack pose, double cx, double hx, double hz,
                      boolean right, int base, double glow, double reliefScale) {
  // First, every path of the chosen arm goes on the front face, with x scaled by hx about cx, at
  // depth -hz - .001.
  for (double[] d : (right ? RIGHT_ARM : LEFT_ARM))
   crack(v, pose, d, cx, hx, -hz - .001, base, glow, reliefScale);
  pose.m_85836_();
  pose.m_85837_(cx, 0, 0);
  // Then one path is repeated on a side face a quarter turn away, in the direction set by right,
  // with the widths swapped and the thickness cut to 65 percent.
  pose.m_252781_(Axis.f_252436_.m_252977_(right ? 90 : -90));
  crack(v, pose, right ? RIGHT_ARM[1] : LEFT_ARM[0], 0, hz, -hx - .001, base, glow, reliefScale * .65);
  pose.m_85849_();
 }

 private static void crack(VertexConsumer v, PoseStack pose, double[] d, double cx, double sx,
                           double z, int base, double glow, double reliefScale) {
  // Reads the path as triples, so each step joins one point to the next; a path of k triples
  // yields k - 1 tapered quads.
  for (int i = 0; i < d.length - 3; i += 3) {
   double x1 = cx + d[i] * sx, y1 = d[i + 1], x2 = cx + d[i + 3] * sx, y2 = d[i + 4];
   // The 0.000001 floor prevents a division by zero when two points coincide.
   double dx = x2 - x1, dy = y2 - y1, len = Math.max(0.000001, Math.hypot(dx, dy));
   // (px, py) is the unit normal; for the first chest segment, from (.016, .365) to (-.019, .318),
   // len is about .0586, and at reliefScale 1.4 the half-widths are .0189 and .0168.
   double px = -dy / len, py = dx / len, w1 = d[i + 2] * reliefScale * .5, w2 = d[i + 5] * reliefScale * .5;
   OrnamentGeometry.v(v, pose, x1 + px * w1, y1 + py * w1, z, base, glow);
   OrnamentGeometry.v(v, pose, x1 - px * w1, y1 - py * w1, z, base, glow);
   OrnamentGeometry.v(v, pose, x2 - px * w2, y2 - py * w2, z, base, glow);
   OrnamentGeometry.v(v, pose, x2 + px * w2, y2 + py * w2, z, base, glow);
  }
 }

 static void arms(PoseStack pose, MultiBufferSource buffers, double cx, double hx, double hz,
                  boolean hasGauntlet, boolean hasArm, boolean right, double brightness) {
  VertexConsumer solid = buffers.m_6299_(AppearanceMaterials.SOLID);
  // Only the right arm with a gauntlet gets the seal.
  if (hasGauntlet && right) seal(solid, pose, cx, hx, hz, OrnamentGeometry.shade(0xD9AE58, brightness * .94), 1.0, .007);
  if (hasArm) {
   // The dark wide pass comes first, then a lighter pass at half the thickness, with hx and hz
   // grown by 0.0004 so it lies slightly outside the first.
   armVeins(solid, pose, cx, hx, hz, right, OrnamentGeometry.shade(0x310E17, brightness), 1.0, 1.4);
   armVeins(solid, pose, cx, hx + .0004, hz + .0004, right, OrnamentGeometry.shade(0x792630, brightness * .90), 1.0, .70);
  }
 }

 static void marrow(PoseStack pose, MultiBufferSource buffers, double relief, double brightness) {
  VertexConsumer solid = buffers.m_6299_(AppearanceMaterials.SOLID);
  // Uses the same two-layer scheme as the arm veins, with the lighter pass lying 0.0004 further
  // along negative z.
  body(solid, pose, relief, OrnamentGeometry.shade(0x310E17, brightness), 1.0, 1.4);
  body(solid, pose, relief + .0004, OrnamentGeometry.shade(0x792630, brightness * .90), 1.0, .70);
 }

 private SacredEngravings() {}
}
