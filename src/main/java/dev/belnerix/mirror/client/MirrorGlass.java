/*
 * Registers the mod's mirror_glass shader and builds one render type per texture around it.
 * material returns the cached type for a texture. While no shader has been delivered, it returns
 * the type from RenderType.m_110473_ instead. Extending RenderType gives material access to the
 * protected state constants it uses.
 */
package dev.belnerix.mirror.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MirrorGlass extends RenderType {
    private static ShaderInstance shader;
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();
    @SubscribeEvent public static void register(RegisterShadersEvent e) throws IOException {
        // Cached types are discarded each time shaders are registered, for example on a resource
        // reload.
        TYPES.clear();
        // The callback stores the loaded shader. Until it runs, material uses the fallback.
        e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation("belnerix", "mirror_glass"), DefaultVertexFormat.f_85812_), s -> shader = s);
    }

    public static RenderType material(ResourceLocation texture) {
        if (shader == null) return RenderType.m_110473_(texture);
        // Past 128 textures the cache is emptied and rebuilt on demand.
        if (TYPES.size() > 128) TYPES.clear();
        // The shader state reads the static field through a supplier at draw time, so a reloaded
        // shader is picked up by types already built.
        return TYPES.computeIfAbsent(texture, key -> RenderType.m_173215_("mirror_glass", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, true,
                RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                        .m_173290_(new RenderStateShard.TextureStateShard(key, false, false)).m_110685_(f_110139_)
                        .m_110661_(f_110110_).m_110671_(f_110152_).m_110677_(f_110154_).m_110691_(true)));
    }

    private MirrorGlass() {super("mirror_glass", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true, () -> {}, () -> {});}
}
