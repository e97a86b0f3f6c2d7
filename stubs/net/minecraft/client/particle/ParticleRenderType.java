// Stand-in for Minecraft's net.minecraft.client.particle.ParticleRenderType: how a sheet of particles starts/ends its buffer.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    /** begin, end */
    void m_6505_(BufferBuilder builder, TextureManager textures);
    void m_6294_(Tesselator tesselator);

    /** PARTICLE_SHEET_LIT */
    ParticleRenderType f_107431_ = sheet("PARTICLE_SHEET_LIT");

    private static ParticleRenderType sheet(String name) {
        return new ParticleRenderType() {
            // Ignores textures; Minecraft's lit sheet also binds the particle atlas and sets blend
            // and depth state before starting the buffer.
            @Override public void m_6505_(BufferBuilder builder, TextureManager textures) { builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_); }
            @Override public void m_6294_(Tesselator tesselator) { tesselator.m_85914_(); }
            @Override public String toString() { return name; }
        };
    }
}
