/*
 * Draws two custom-shader effects for Orion bosses: a wolf head mesh during the draw and release
 * of skill 2, and a ring of procedural flame tubes in finale stage 1. Shaders arrive through
 * RegisterShadersEvent, and the wolf mesh is read lazily from a binary resource the first time it
 * is needed. The wolf is placed using the head direction of the entity's OrionRenderer View, so it
 * needs a View that has already computed its world matrices. Each effect fills a QUADS buffer and
 * uploads it immediately.
 */
package dev.belnerix.orion;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OrionSpectral {
  /**
   * Each triangle is emitted as a quad with its third corner repeated, so triangles 0, 1, 2 become
   * vertices 0, 1, 2, 2 in QUADS mode.
   */
  private static final int[] TRI_CORNERS = { 0, 1, 2, 2 };
  private static final int[][] QUAD_CORNERS = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
  private static ShaderInstance wolf, fire;
  private static float[] vertices;
  private static byte[] materials;

  private OrionSpectral() {
  }

  @SubscribeEvent
  public static void shaders(RegisterShadersEvent e) throws IOException {
    // Clearing the arrays on shader reload makes load read the mesh file again.
    vertices = null;
    materials = null;
    e.registerShader(
        new ShaderInstance(
            e.getResourceProvider(), new ResourceLocation("belnerix", "orion_wolf"),
            DefaultVertexFormat.f_166851_),
        s -> wolf = s);
    e.registerShader(
        new ShaderInstance(
            e.getResourceProvider(), new ResourceLocation("belnerix", "orion_fire"),
            DefaultVertexFormat.f_85819_),
        s -> fire = s);
  }

  private static void load() {
    // After a failed read the arrays are empty rather than null, so the read is not retried until
    // the next shader reload.
    if (vertices != null)
      return;
    try (DataInputStream in = new DataInputStream(
        Minecraft.m_91087_().m_91098_().m_215595_(
            new ResourceLocation("belnerix", "models/effect/orion/wolf_head.mesh")))) {
      if (in.readInt() != 0x574F4C46)
        throw new IOException("wolf mesh magic");
      // Each vertex record is six floats and a material byte. The count must be a whole number of
      // triangles between 3 and 250,000.
      int count = in.readInt();
      if (count < 3 || count > 250_000 || count % 3 != 0)
        throw new IOException("wolf vertex budget");
      vertices = new float[count * 6];
      materials = new byte[count];
      for (int i = 0; i < count; i++) {
        for (int k = 0; k < 6; k++)
          vertices[i * 6 + k] = in.readFloat();
        materials[i] = in.readByte();
      }
    } catch (IOException ex) {
      vertices = new float[0];
      materials = new byte[0];
      LoggerFactory.getLogger("OrionSpectral").error("Wolf mesh unavailable", ex);
    }
  }

  public static void draw(List<OrionEntity> bosses, Matrix4f matrix, Vec3 eye, double clock, float partial) {
    for (var o : bosses) {
      // Finale stage 1 draws only the flames and never the wolf.
      if (o.finaleStage() == 1) {
        flames(o, matrix, clock, partial);
        continue;
      }
      if (o.finaleStage() != 0 || o.m_20145_() || o.skillIndex() != 2
          || o.shiftStart() >= 0)
        continue;
      // The wolf head only appears while the bow is drawn or released.
      if (o.action() != OrionCombat.Attack.DRAW.ordinal() && o.action() != OrionCombat.Attack.RELEASE.ordinal())
        continue;
      wolf(o, matrix, eye, clock, partial);
    }
  }

  private static void wolf(OrionEntity o, Matrix4f matrix, Vec3 eye, double clock, float partial) {
    if (wolf == null)
      return;
    load();
    if (vertices.length == 0)
      return;
    var world = wolfTransform(o, partial);
    if (world == null)
      return;
    // The vertices stay in mesh space, and the shader gets the combined matrix through WolfPose.
    // The eye is moved into that same space so the depth sort at the end compares like with like.
    var pose = new Matrix4f(matrix).mul(world);
    var localEye = new Matrix4f(world).invert().transformPosition(eye.m_252839_());
    RenderSystem.setShader(() -> wolf);
    wolf.m_173356_("WolfPose").m_5679_(pose);
    wolf.m_173356_("Time").m_5985_((float) ((clock % 4096) / 20.0));
    // Fade ramps from 0 to 1 over the 3 clock units after actionStart; 1.5 units in, it is 0.5.
    wolf.m_173356_("Fade").m_5985_((float) Math.min(1, Math.max(0, (clock - o.actionStart()) / 3)));
    BufferBuilder b = Tesselator.m_85913_().m_85915_();
    b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_166851_);
    for (int i = 0; i < materials.length; i += 3) {
      for (int k : TRI_CORNERS) {
        int at = (i + k) * 6;
        int mat = materials[i + k];
        // The material index is scaled by 60 into the red channel, and the remaining three floats
        // feed the m_5601_ call.
        b.m_5483_(vertices[at], vertices[at + 1], vertices[at + 2])
            .m_6122_(mat * 60, 255, 255, 255)
            .m_5601_(vertices[at + 3], vertices[at + 4], vertices[at + 5]).m_5752_();
      }
    }
    b.m_277127_(VertexSorting.m_277071_(
        localEye.x, localEye.y, localEye.z));
    BufferUploader.m_231202_(b.m_231175_());
  }

  /**
   * Returns null until the renderer has built a View with world matrices for this entity. Calling
   * update here is cheap when the pose revision has not changed.
   */
  public static Matrix4f wolfTransform(OrionEntity o, float partial) {
    var view = OrionRenderer.VIEWS.get(o);
    if (view == null || view.world == null)
      return null;
    view.update();
    var front = view.headDirection(partial);
    // The head sits 1.35 blocks along the head direction and 3 blocks up, turned about Y to face
    // that direction.
    var p = o.m_20318_(partial).m_82549_(front.m_82490_(1.35)).m_82520_(0, 3, 0);
    return new Matrix4f()
        .translation((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
        .rotateY((float) Math.atan2(front.f_82479_, front.f_82481_))
        .scale(1.45f);
  }

  /**
   * Deterministic per index and always in [0, 1), because only the fractional part is kept.
   */
  private static double seed(int i) {
    double n = Math.sin(i * 127.1 + 17.3) * 43758.5453;
    return n - Math.floor(n);
  }

  private static Vec3 flamePoint(Vec3 base, double clock, int i, double u, double v, double height, double width) {
    double bend = (.17 * Math.sin(v * 6 - clock * .16 + i) + .075 * Math.sin(v * 13 - clock * .23 + i * 2)) * v;
    double twist = v * 2.1 + clock * .035;
    // The profile is about 0.19 at the base, swells in the middle and falls to 0 at v = 1, so each
    // flame closes to a tip.
    double r = width * Math.pow(Math.max(0, Math.sin(Math.PI * (.06 + .94 * v))), .7) * (1 - v * .78)
        * (1 + .22 * Math.sin(v * 17 - clock * .22 + i));
    return base.m_82520_(
        bend + Math.cos(u + twist) * r, height * v * (.89 + .11 * Math.sin(clock * .16 + i)),
        Math.sin(v * 7 - clock * .13 + i) * v * .17 + Math.sin(u + twist) * r);
  }

  private static void flames(OrionEntity o, Matrix4f matrix, double clock, float partial) {
    if (fire == null)
      return;
    // q ramps from 0 to 1 over 60 clock units after finaleStart and grows each flame's height by
    // up to 0.65.
    double q = Mth.m_14008_((clock - o.finaleStart()) / 60.0, 0, 1);
    var p = o.m_20318_(partial);
    RenderSystem.setShader(() -> fire);
    fire.m_173356_("Time").m_5985_((float) ((clock % 4096) / 20.0));
    BufferBuilder b = Tesselator.m_85913_().m_85915_();
    b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
    // 24 flames, each a 10-by-18 grid of quads, give 24 × 180 × 4 = 17,280 vertices per frame.
    for (int i = 0; i < 24; i++) {
      double a = i * 2.399 + Math.sin(clock * .018 + i) * .08;
      // Each base sits at a radius of 0.7 to 1.05 and a height of 0.15 to 3.25 above the entity.
      double r = .7 + .35 * seed(i + 19), h = .15 + 3.1 * seed(i + 4);
      var base = p.m_82520_(Math.cos(a) * r, h, Math.sin(a) * r);
      double height = .75 + q * .65 + .5 * seed(i + 7);
      double width = .14 + .11 * seed(i + 3);
      for (int row = 0; row < 18; row++)
        for (int col = 0; col < 10; col++)
          for (var c : QUAD_CORNERS) {
            // u wraps around the tube and v runs from base to tip; both are also passed as texture
            // coordinates.
            double u = (col + c[0]) / 10.0, v = (row + c[1]) / 18.0;
            var at = flamePoint(base, clock, i, u * Math.PI * 2, v, height, width);
            b.m_252986_(matrix, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_)
                .m_7421_((float) u, (float) v)
                .m_6122_(i % 2 == 0 ? 255 : 0, (int) (255 * seed(i)), 255, 255)
                .m_5752_();
          }
    }
    b.m_277127_(VertexSorting.f_276450_);
    BufferUploader.m_231202_(b.m_231175_());
  }
}
