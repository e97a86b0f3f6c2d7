/*
 * Supplies the shaders and render types for toxic cloud and beam drawing, plus a helper that
 * writes one quad into a vertex consumer. The shaders arrive through callbacks during shader
 * registration. Each render type is built on first request with a supplier that reads the current
 * shader field and sets its EffectTime uniform every time the type is drawn. Callers should check
 * ready() first, because the supplier passes the shader field straight to timed, which
 * dereferences it.
 */
package dev.belnerix.client.venom;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shaders and render types for the toxic cloud and beam effects. The render
 * types are built lazily and dropped whenever the shaders are reloaded.
 */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VenomMaterials extends RenderType {

  private static ShaderInstance cloud;
  private static ShaderInstance beam;
  private static RenderType cloudType;
  private static RenderType beamType;
  /**
   * Counts quads written by quad(); nothing in this class resets it.
   */
  public static long cloudQuads;
  public static long beamQuads;

  /**
   * Private and not called anywhere in this class.
   */
  private VenomMaterials() {
    super("venom", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS,
      8192, false, true, () -> {}, () -> {});
  }

  @SubscribeEvent
  public static void shaders(RegisterShadersEvent event) throws IOException {
    beamType = null;
    cloudType = null;
    event.registerShader(new ShaderInstance(event.getResourceProvider(),
      new ResourceLocation("belnerix", "toxic_cloud"),
      DefaultVertexFormat.f_85819_), shader -> cloud = shader);
    event.registerShader(new ShaderInstance(event.getResourceProvider(),
      new ResourceLocation("belnerix", "toxic_beam"),
      DefaultVertexFormat.f_85819_), shader -> beam = shader);
  }

  // Feeds the shader the time of day in seconds, including the partial tick.
  private static ShaderInstance timed(ShaderInstance shader) {
    Minecraft mc = Minecraft.m_91087_();
    // With no level loaded the value is 0; otherwise a day time of 30010 ticks with partial tick
    // 0.5 gives (30010 % 24000 + 0.5) / 20 = 300.525 seconds.
    shader.m_173356_("EffectTime").m_5985_(mc.f_91073_ == null ? 0F
      : (mc.f_91073_.m_46467_() % 24_000L + mc.m_91296_()) / 20F);
    return shader;
  }

  public static boolean ready() {
    return cloud != null && beam != null;
  }

  public static RenderType cloud() {
    if (cloudType == null) cloudType = type(false);
    return cloudType;
  }

  public static RenderType beam() {
    if (beamType == null) beamType = type(true);
    return beamType;
  }

  private static RenderType type(boolean glow) {
    // The glow flag picks the type name and one of two shard constants, and the shader supplier
    // resolves beam or cloud only when the type is drawn.
    return m_173215_(glow ? "colchian_toxic_beam" : "hydra_toxic_cloud",
      DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 8192, false,
      true, RenderType.CompositeState.m_110628_()
        .m_173292_(new RenderStateShard.ShaderStateShard(() -> timed(glow ? beam : cloud)))
        .m_110685_(glow ? f_110136_ : f_110139_)
        .m_110661_(f_110110_).m_110663_(f_110113_)
        .m_110687_(f_110115_).m_110675_(f_110126_)
        .m_110691_(false));
  }

  public static void quad(PoseStack pose, VertexConsumer out, Vec3 center, Vec3 right, Vec3 up,
                          float seed, float r, float g, float b, float alpha) {
    // Corners are center plus or minus right and up, wound lower-left, lower-right, upper-right,
    // upper-left; right and up are half extents, so a right of length 0.5 makes the quad 1 unit
    // wide.
    Vec3 lowerLeft = center.m_82546_(right).m_82546_(up);
    Vec3 upperRight = center.m_82549_(right).m_82549_(up);
    Vec3[] p = {lowerLeft, center.m_82549_(right).m_82546_(up), upperRight,
      center.m_82546_(right).m_82549_(up)};
    for (int i = 0; i < 4; i++) {
      // Around the corners u runs 0, 1, 1, 0 and v runs 0, 0, 1, 1, and seed * 2 is added to u, so
      // a seed of 0.25 moves u to the range 0.5 to 1.5.
      float u = (i == 0 || i == 3) ? 0F : 1F;
      float v = i < 2 ? 0F : 1F;
      // Colour channels are capped at 1 so over-bright inputs saturate, while alpha passes through
      // unchanged.
      out.m_252986_(pose.m_85850_().m_252922_(), (float) p[i].f_82479_, (float) p[i].f_82480_, (float) p[i].f_82481_)
        .m_7421_(u + seed * 2F, v).m_85950_(Math.min(1F, r), Math.min(1F, g), Math.min(1F, b), alpha)
        .m_5752_();
    }
    // Counts every quad made here, whichever render type the consumer belongs to.
    cloudQuads++;
  }
}
