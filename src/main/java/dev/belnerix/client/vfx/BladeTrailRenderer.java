/*
 * Draws one layer of a blade swing trail as quads. render walks a 24-slot ring of swing samples,
 * builds a band quad for each adjacent pair by calling sample for its four corners, clips that
 * quad against the near plane, and splits what remains into four-vertex groups written by vertex.
 * Layers 0 to 5 differ in width, alpha factor and colour. The caller's vertex allowance caps the
 * output, and the returned count lets the caller charge it against that budget.
 */
package dev.belnerix.client.vfx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Projects blade trail segments into view space, then clips them against the near plane. */
public final class BladeTrailRenderer {

  /**
   * View-space depth where geometry is cut; sample also fades alpha toward zero as a point nears
   * it.
   */
  private static final float NEAR = 0.18F;

  private BladeTrailRenderer() {}

  public static int render(WeaponVfxManager.BladeTrail trail, VertexConsumer out, Matrix4f matrix,
                           Vec3 camera, double now, int allowance, float quality, int layer) {
    if ((layer == 2 || layer == 3) && quality < 0.5D) return 0;
    int vertices = 0;
    Vec3 shift = trail.nativeHand ? Vec3.f_82478_ : camera;
    float life = trail.critical ? 12F : 10F;
    // A segment clipped to four corners costs 8 vertices. Slots wrap modulo 24, so with first = 22
    // the pair for i = 3 is slots 0 and 1.
    for (int i = 1; i < trail.count && vertices + 8 <= allowance; i++) {
      int prev = (trail.first + i - 1) % 24;
      int next = (trail.first + i) % 24;
      float age = (float) (now - trail.time[prev]);
      // A segment is skipped by the age of its older sample: it must lie from 0 up to life, which
      // is 12 for critical trails and 10 otherwise.
      if (age < 0F || age >= life) continue;
      if (layer == 5 && ExRuleTiming.terminal(age, life) <= 0F) continue;
      float boost = trail.critical ? 1.28F : 1F;
      float baseWidth = switch (layer) {
        case 0 -> 0.160F;
        case 1 -> 0.027F * boost;
        case 2 -> 0.074F;
        case 3 -> 0.0022F;
        case 4 -> 0.0065F * boost;
        default -> 0.008F;
      };
      float width = baseWidth;
      // Layer 3 draws two banks, offset to either side of the band centre.
      for (int bank = 0; bank < (layer == 3 ? 2 : 1); bank++) {
        // Corners go prev left, prev right, next right, next left, so the edges walk round the
        // quad; the newer sample's age is floored at 0.
        V[] quad = {
          sample(trail, prev, -1F, age, now, matrix, shift, layer, width, life, bank),
          sample(trail, prev, 1F, age, now, matrix, shift, layer, width, life, bank),
          sample(trail, next, 1F, Math.max(0F, (float) (now - trail.time[next])), now, matrix, shift, layer, width, life, bank),
          sample(trail, next, -1F, Math.max(0F, (float) (now - trail.time[next])), now, matrix, shift, layer, width, life, bank)
        };
        // Clip against the near plane, keeping the part in front of the camera.
        V[] clipped = new V[6];
        // Six slots suffice, because cutting a four-corner convex quad with one plane leaves at
        // most five corners.
        int count = 0;
        for (int j = 0; j < 4; j++) {
          V p = quad[j];
          V q = quad[(j + 1) % 4];
          boolean pin = p.z < -NEAR;
          boolean qin = q.z < -NEAR;
          if (pin) clipped[count++] = p;
          // t is the fraction from p to q where z reaches -NEAR: p.z = -0.5 and q.z = 0.1 give t =
          // 0.32 / 0.6 ≈ 0.53.
          if (pin != qin) clipped[count++] = p.lerp(q, (-NEAR - p.z) / (q.z - p.z));
        }
        // A quad wholly behind the plane leaves no points and is skipped.
        if (count < 3) continue;
        // The clipped polygon is fanned from its first point into count - 2 triangles, each
        // written as four vertices with the last repeated; running out of budget here ends the
        // whole call mid-segment.
        for (int j = 1; j < count - 1; j++) {
          if (vertices + 4 > allowance) return vertices;
          // Layer 0 of a hand trail still uses the world vertex layout.
          vertex(out, trail.nativeHand && layer != 0, clipped[0], layer);
          vertex(out, trail.nativeHand && layer != 0, clipped[j], layer);
          vertex(out, trail.nativeHand && layer != 0, clipped[j + 1], layer);
          vertex(out, trail.nativeHand && layer != 0, clipped[j + 1], layer);
          vertices += 4;
        }
      }
    }
    return vertices;
  }

  /**
   * band is the fraction of the way from root to tip: 0.865, plus a notch of at most 0.0038 from
   * sin(time * 3.1), plus side * width scaled by closure (by terminal on layer 5). For layer 1
   * with closure 1 and no notch, sides -1 and +1 give 0.838 and 0.892.
   */
  private static V sample(WeaponVfxManager.BladeTrail t, int i, float side, float age, double now,
                          Matrix4f matrix, Vec3 camera, int layer, float width, float life, int bank) {
    float close = ExRuleTiming.closure(age, life);
    float center = 0.865F;
    float notch = 0.0038F * (float) Math.sin(t.time[i] * 3.1D);
    if (layer == 3) center += (bank == 0 ? -1 : 1) * (0.066F + notch * 2F) * close;
    float band = center + notch * close + side * width * (layer == 5 ? ExRuleTiming.terminal(age, life) : close);
    double x = t.rootX[i] + (t.tipX[i] - t.rootX[i]) * band - camera.f_82479_;
    double y = t.rootY[i] + (t.tipY[i] - t.rootY[i]) * band - camera.f_82480_;
    double z = t.rootZ[i] + (t.tipZ[i] - t.rootZ[i]) * band - camera.f_82481_;
    Vector3f p = matrix.transformPosition(new Vector3f((float) x, (float) y, (float) z));
    float factor = switch (layer) {
      case 0 -> 0.55F * close;
      case 1 -> 0.90F;
      case 2 -> 0.070F;
      case 3 -> 0.480F;
      case 4 -> 1F;
      default -> ExRuleTiming.terminal(age, life);
    };
    float alpha = factor;
    // The factor is multiplied by closure * 14 capped at 1, then by a near fade from the ratio (-z
    // - NEAR) / 0.25, which is 0 at the plane and 0.48 at z = -0.3.
    alpha *= Math.min(1F, close * 14F) * Mth.m_14036_((-p.z - NEAR) / 0.25F, 0F, 1F);
    // u advances 0.18 per unit of sample time, and v maps side -1 to 0 and side +1 to 1.
    return new V(p.x, p.y, p.z, (float) t.time[i] * 0.18F, (side + 1F) * 0.5F, alpha);
  }

  private record V(float x, float y, float z, float u, float v, float alpha) {
    /**
     * Called only for near-plane crossings, blending all six fields by the same t so uv and alpha
     * stay continuous across the cut.
     */
    V lerp(V other, float t) {
      return new V(Mth.m_14179_(t, x, other.x), Mth.m_14179_(t, y, other.y), Mth.m_14179_(t, z, other.z),
        Mth.m_14179_(t, u, other.u), Mth.m_14179_(t, v, other.v), Mth.m_14179_(t, alpha, other.alpha));
    }
  }

  private static void vertex(VertexConsumer out, boolean hand, V p, int layer) {
    // Layer 1 is near black, layer 3 mid grey, every other layer near white.
    float r = layer == 1 ? 0.008F : layer == 3 ? 0.76F : 0.98F;
    float g = layer == 1 ? 0.011F : layer == 3 ? 0.77F : 0.99F;
    float b = layer == 1 ? 0.021F : layer == 3 ? 0.75F : 1F;
    // Hand vertices get colour before uv plus three further elements, OverlayTexture.f_118083_ and
    // 15728880 among them, while world vertices get only position, uv and colour; each branch must
    // match the buffer it is given.
    if (hand) out.m_5483_(p.x, p.y, p.z).m_85950_(r, g, b, p.alpha).m_7421_(p.u, p.v)
      .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
      .m_5601_(0F, 0F, 1F).m_5752_();
    else out.m_5483_(p.x, p.y, p.z).m_7421_(p.u, p.v).m_85950_(r, g, b, p.alpha).m_5752_();
  }
}
