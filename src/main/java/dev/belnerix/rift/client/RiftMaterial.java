/*
 * Defines the rift's render types and loads the three shaders they draw with. When shaders are
 * registered, Registration first releases RiftRefraction's off-screen targets and then fills the
 * static shader fields. Each render type reads its field through a supplier at draw time, so the
 * types can be built before any shader exists and they follow a reload without being rebuilt.
 * prepare writes the uniforms the BODY shader reads and reports false until that shader has been
 * set.
 */
package dev.belnerix.rift.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class RiftMaterial extends RenderType {
    private static ShaderInstance shader;
    private static ShaderInstance color;
    /**
     * Package-visible because RiftRefraction binds samplers and uniforms on it directly; the other
     * two fields are only reached through this class.
     */
    static ShaderInstance refraction;

    private RiftMaterial(String name, VertexFormat format, VertexFormat.Mode mode, int buffer, boolean crumbling, boolean translucent,
                         Runnable start, Runnable end) {
        super(name, format, mode, buffer, crumbling, translucent, start, end);
    }

    // Uploads the per-rift uniforms; returns false while the shader is not loaded yet.
    public static boolean prepare(float time, float closing, int seed) {
        if (shader == null) return false;
        shader.m_173356_("RiftTime").m_5985_(time);
        shader.m_173356_("Closure").m_5985_(closing);
        // Seed keeps only its low ten bits and is divided by 1024, giving a value in [0, 1): 1500
        // & 1023 = 476, and 476 / 1024 ≈ 0.465. Negative seeds also land in range because the mask
        // drops the sign bit, so -1 gives 1023 / 1024.
        shader.m_173356_("Seed").m_5985_((seed & 1023) / 1024f);
        return true;
    }

    /**
     * SHARDS and ENERGY share the color shader, BODY uses the main rift shader and REFRACTION the
     * refraction shader. Each supplier looks its field up only when the type is drawn.
     */
    public static final RenderType SHARDS = m_173215_("ex_fracture_shards", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS,
            8192, false, false, CompositeState.m_110628_()
            .m_173292_(new ShaderStateShard(() -> color))
            .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110114_).m_110691_(false));
    public static final RenderType ENERGY = m_173215_("ex_fracture_energy", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS,
            32768, false, false, CompositeState.m_110628_()
            .m_173292_(new ShaderStateShard(() -> color))
            .m_110685_(f_110136_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
    public static final RenderType BODY = m_173215_("ex_fracture_mesh", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS,
            65536, false, false, CompositeState.m_110628_()
            .m_173292_(new ShaderStateShard(() -> shader))
            .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110114_).m_110691_(false));
    public static final RenderType REFRACTION = m_173215_("ex_fracture_refraction", DefaultVertexFormat.f_85819_,
            VertexFormat.Mode.QUADS, 8192, false, false, CompositeState.m_110628_()
            .m_173292_(new ShaderStateShard(() -> refraction))
            .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));

    @Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class Registration {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent e) throws IOException {
            // Releasing the refraction targets first also clears its failure latch, so a resource
            // reload gives scene refraction another try.
            RiftRefraction.clear();
            // Each callback stores the built shader into its static field. Until it runs, that
            // field stays null, and prepare or RiftRefraction.capture return false.
            e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation("belnerix", "ex_fracture_refraction"), DefaultVertexFormat.f_85819_),
                    s -> refraction = s);
            e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation("belnerix", "ex_fracture_color"), DefaultVertexFormat.f_85819_),
                    s -> color = s);
            e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation("belnerix", "ex_space_fracture"), DefaultVertexFormat.f_85819_),
                    s -> shader = s);
        }
    }
}
