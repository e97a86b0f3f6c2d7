/*
 * Supplies the render type for the pegasus bridle on the client. It registers the "bridle_surface"
 * shader when shaders load and keeps it in a static field. `get` returns a render type that draws
 * through that shader with the white texture, or a plain type built from the same texture until
 * the shader exists.
 */
package dev.belnerix.pegasus.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BridleMaterial {
	private static ShaderInstance shader;
	@SubscribeEvent public static void register(RegisterShadersEvent event) throws IOException {
		// The callback replaces the stored shader each time shaders are registered.
		event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("belnerix", "bridle_surface"), DefaultVertexFormat.f_85812_), loaded -> shader = loaded);
	}
	/**
	 * Falls back to a built-in type with the same texture while `shader` is still null.
	 */
	static RenderType get() { return shader == null ? RenderType.m_110458_(PegasusRenderer.WHITE) : Type.SURFACE; }

	/**
	 * Subclass that gives access to RenderType's protected factory and state constants. Its own
	 * constructor is private and not called here.
	 */
	private static final class Type extends RenderType {
		private Type() { super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {}); }
		static final RenderType SURFACE = m_173215_("pegasus_bridle_crafted_surface", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 8192, false, false,
			RenderType.CompositeState.m_110628_()
				.m_173292_(new RenderStateShard.ShaderStateShard(() -> BridleMaterial.shader))
				.m_173290_(new RenderStateShard.TextureStateShard(PegasusRenderer.WHITE, false, false))
				.m_110685_(f_110134_)
				.m_110671_(f_110152_)
				.m_110677_(f_110154_)
				.m_110661_(f_110110_)
				.m_110663_(f_110113_)
				.m_110687_(f_110114_)
				.m_110691_(true));
	}

	private BridleMaterial() {}
}
