/*
 * Defines rendering pieces for the bow effects: a quad render type textured with the band image,
 * assembled from RenderType's protected state shards, and a client mod-bus listener that registers
 * the extra shard model so it is loaded with the other models.
 */
package dev.belnerix.client.vfx.artemis;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Artemis-owned render modes. */
public final class BowRenderTypes extends RenderType {
    /**
     * Subclassing RenderType makes its protected factory and shard constants reachable for HAND;
     * the constructor only forwards to the superclass.
     */
    private BowRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) { super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState); }
    /** Additive first-person band quads. */
    public static final RenderType HAND = m_173215_("artemis_hand", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192, false, false, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_)).m_173290_(new RenderStateShard.TextureStateShard(new ResourceLocation("belnerix","textures/effect/artemis/band.png"),true,false)).m_110685_(f_110136_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));

    /**
     * Registering during RegisterAdditional makes the shard model available later by its location,
     * even though no block or item refers to it.
     */
    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD) public static class Models { @SubscribeEvent public static void models(ModelEvent.RegisterAdditional e){ e.register(new ResourceLocation("belnerix","effect/artemis/shard")); } }
}
