/*
 * Defines two fixed render types by extending RenderType, which gives this class access to the
 * parent's static factory and state constants.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belnerix.statue.StatueRegistry;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

final class StatueRenderTypes extends RenderType {
   /**
    * Quads textured with one fixed stone texture, using an 8192 buffer and no sorting.
    */
   static final RenderType STONE = m_173215_(
      "statue_stone", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, 8192, false, false,
      CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172646_))
         .m_173290_(new RenderStateShard.TextureStateShard(StatueRegistry.id("textures/statue/ancient_stone.png"), false, false))
         .m_110671_(f_110152_).m_110661_(f_110110_).m_110691_(false)
   );

   /**
    * Quads with a different vertex format and shader, a 256 buffer, and sorting enabled.
    */
   static final RenderType BEAM = m_173215_(
      "statue_ritual_beam", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, true,
      CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
         .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_)
         .m_110687_(f_110115_).m_110691_(false)
   );

   private StatueRenderTypes(
      String name,
      VertexFormat format,
      VertexFormat.Mode mode,
      int buffer,
      boolean cached,
      boolean sorted,
      Runnable prepare,
      Runnable clear
   ) {
      super(name, format, mode, buffer, cached, sorted, prepare, clear);
   }
}
