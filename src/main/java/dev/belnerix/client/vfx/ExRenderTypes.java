/*
 * Declares the render types for the hand and world effect layers together with the three shaders
 * they use. The types are static constants built at class load, while the shaders are registered
 * later by the nested subscriber. Types with a custom shader reach it through a supplier that
 * reads the static field when drawn, so they work once registration has run. core() sets three
 * uniforms on the core shader, and refraction() hands the refraction shader to ExRefraction, which
 * fills its Scene sampler.
 */
package dev.belnerix.client.vfx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class ExRenderTypes extends RenderType {
  /**
   * Only satisfies the superclass; no instance is created here.
   */
  private ExRenderTypes(String n, com.mojang.blaze3d.vertex.VertexFormat f,
      com.mojang.blaze3d.vertex.VertexFormat.Mode m,
      int s, boolean c, boolean u, Runnable a, Runnable b) { super(n, f, m, s, c, u, a, b); }
  /**
   * Naming ExRenderTypes.coreShader with its class lets the supplier refer to a field declared
   * further down; it is read at draw time and is null until shaders are registered.
   */
  public static final RenderType HAND_CORE = m_173215_("ex_rule_core",
      DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 4096, false, false,
      RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> ExRenderTypes.coreShader))
          .m_110685_(f_110139_).m_110661_(f_110110_)
          .m_110663_(f_110113_).m_110687_(f_110115_)
          .m_110691_(false));
  /**
   * Must stay above HAND_SCAR and WORLD_SCAR, which read it during class initialisation.
   */
  private static final ResourceLocation SOLID = new ResourceLocation("belnerix", "textures/fx/solid.png");
  public static final RenderType HAND_SCAR = m_173215_("ex_rule_hand", DefaultVertexFormat.f_85812_,
      VertexFormat.Mode.QUADS, 8192, false, false, RenderType.CompositeState.m_110628_()
        .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_)).m_173290_(new TextureStateShard(SOLID, false, false))
        .m_110685_(f_110139_).m_110661_(f_110110_)
        .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
  public static final RenderType WORLD_SCAR = m_173215_("ex_rule_world", DefaultVertexFormat.f_85819_,
      VertexFormat.Mode.QUADS, 8192, false, false, RenderType.CompositeState.m_110628_()
        .m_173292_(new RenderStateShard.ShaderStateShard(() -> ExRenderTypes.flowShader)).m_173290_(new TextureStateShard(SOLID, false, false))
        .m_110685_(f_110139_).m_110661_(f_110110_)
        .m_110663_(f_110113_).m_110687_(f_110115_)
        .m_110675_(f_110126_).m_110691_(false));
  /**
   * ExRefraction.capture refuses to run while this type's shader is null, and it sets that
   * shader's Scene sampler before returning true.
   */
  public static final RenderType REFRACTION = m_173215_("ex_rule_refraction", DefaultVertexFormat.f_85819_,
      VertexFormat.Mode.QUADS, 4096, false, false, RenderType.CompositeState.m_110628_()
        .m_173292_(new RenderStateShard.ShaderStateShard(() -> ExRenderTypes.refractionShader))
        .m_110685_(f_110139_).m_110661_(f_110110_)
        .m_110663_(f_110113_).m_110687_(f_110115_)
        .m_110691_(false));
  @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
  public static class Models {
    /**
     * Each callback stores the loaded shader in its static field, replacing the previous one on
     * reload.
     */
    @SubscribeEvent public static void shader(RegisterShadersEvent e) throws IOException {
      e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation("belnerix", "ex_rule_core"),
          DefaultVertexFormat.f_85812_), s -> coreShader = s);
      e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation("belnerix", "ex_flow"),
          DefaultVertexFormat.f_85819_), s -> flowShader = s);
      e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation("belnerix", "ex_refraction"),
          DefaultVertexFormat.f_85819_), s -> refractionShader = s);
    }
    @SubscribeEvent public static void register(ModelEvent.RegisterAdditional e) {
      // Registers belnerix:effect/ex_photon/wound and belnerix:effect/ex_photon/shard as
      // additional models.
      for (String n : new String[] {"wound", "shard"}) e.register(new ResourceLocation("belnerix", "effect/ex_photon/" + n));
    }
  }
  private static ShaderInstance coreShader, flowShader, refractionShader;
  /**
   * Returns false without touching anything until the core shader exists, so callers can skip that
   * pass; otherwise it writes FlowPhase, Pulse and Time.
   */
  static boolean core(float phase, float pulse, float time) {
    if (coreShader == null) return false;
    coreShader.m_173356_("FlowPhase").m_5985_(phase);
    coreShader.m_173356_("Pulse").m_5985_(pulse);
    coreShader.m_173356_("Time").m_5985_(time); return true; }
  static ShaderInstance refraction() { return refractionShader; }
  /**
   * Declared above HAND_FLOW and WORLD_FLOW for the same initialisation order reason as SOLID.
   */
  private static final ResourceLocation TEXTURE = new ResourceLocation("belnerix", "textures/effect/ex_photon/flow.png");
  /**
   * This type takes its shader from GameRenderer rather than from the shaders registered above,
   * unlike WORLD_FLOW.
   */
  public static final RenderType HAND_FLOW = m_173215_("ex_photon_hand_band", DefaultVertexFormat.f_85812_,
      VertexFormat.Mode.QUADS, 8192, false, false,
      RenderType.CompositeState.m_110628_()
          .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_))
          .m_173290_(new TextureStateShard(TEXTURE, true, false))
          .m_110685_(f_110136_)
          .m_110661_(f_110110_)
          .m_110663_(f_110113_)
          .m_110687_(f_110115_).m_110691_(false));
  public static final RenderType WORLD_FLOW = m_173215_("ex_photon_world_band", DefaultVertexFormat.f_85819_,
      VertexFormat.Mode.QUADS, 8192, false, false,
      RenderType.CompositeState.m_110628_()
          .m_173292_(new RenderStateShard.ShaderStateShard(() -> flowShader))
          .m_173290_(new TextureStateShard(TEXTURE, true, false))
          .m_110685_(f_110136_)
          .m_110661_(f_110110_)
          .m_110663_(f_110113_)
          .m_110687_(f_110115_)
          .m_110675_(f_110126_).m_110691_(false));
}
