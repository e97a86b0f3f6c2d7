/*
 * Supplies render types for relic models that use a mod shader once it has loaded, and a stock
 * render type per texture until then. register loads the shader during shader registration and
 * stores it through the callback. get then builds and caches one type per texture the first time
 * that texture is asked for. Each cached type reads the shader field through a supplier rather
 * than capturing it.
 */
package dev.belnerix.client.relicmodel;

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
public final class RelicMaterial {
    private static ShaderInstance shader;
    private static final Map<ResourceLocation, RenderType> materials = new HashMap<>();
    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/misc/white.png");

    @SubscribeEvent
    public static void register(RegisterShadersEvent e) throws IOException {
        e.registerShader(new ShaderInstance(e.getResourceProvider(),
                new ResourceLocation("belnerix", "relic_solid"), DefaultVertexFormat.f_85812_),
                loaded -> shader = loaded);
    }

    public static RenderType get() {
        return get(WHITE);
    }

    public static RenderType get(ResourceLocation texture) {
        // Nothing is cached before the shader loads, so a later call with the same texture gets
        // the custom type.
        if (shader == null) {
            return RenderType.m_110458_(texture);
        }
        return materials.computeIfAbsent(texture, Type::make);
    }

    /**
     * Subclasses RenderType to reach its protected factory and state constants; nothing here calls
     * the constructor.
     */
    private static final class Type extends RenderType {
        private Type() {
            super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false,
                    () -> {}, () -> {});
        }

        static RenderType make(ResourceLocation texture) {
            // Names are numbered by the map size at creation; for example, the third texture gets
            // suffix 2. Textures whose path contains "_surface" get the first TextureStateShard
            // flag set.
            return m_173215_("olympian_relic_solid_" + materials.size(), DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, 8192, false, false,
                    CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                    .m_173290_(new RenderStateShard.TextureStateShard(
                            texture, texture.m_135815_().contains("_surface"), false))
                    .m_110685_(f_110134_).m_110671_(f_110152_).m_110677_(f_110154_)
                    .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110114_)
                    .m_110691_(true));
        }
    }

    private RelicMaterial() {
    }
}
