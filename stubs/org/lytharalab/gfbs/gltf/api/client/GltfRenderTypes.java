// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.client.GltfRenderTypes: builds custom render types for glTF primitives (state setup only records).
package org.lytharalab.gfbs.gltf.api.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.function.Supplier;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class GltfRenderTypes {
    private GltfRenderTypes() {}
    public static Builder builder(String name) { return new Builder(name); }

    public static final class Builder {
        private final String name;
        private ResourceLocation texture;
        private Supplier<ShaderInstance> shader = GameRenderer::m_172820_;
        private boolean blend = true, cull = true, lightmap = true, overlay = true;
        private VertexFormat.Mode mode = VertexFormat.Mode.TRIANGLES;
        private int sortOrder;
        Builder(String name) { this.name = name; }
        public Builder texture(ResourceLocation texture, boolean blur, boolean mipmap) { this.texture = texture; return this; }
        public Builder shader(Supplier<ShaderInstance> shader) { this.shader = shader; return this; }
        public Builder noBlend() { blend = false; return this; }
        public Builder cull(boolean cull) { this.cull = cull; return this; }
        public Builder lightmap(boolean lightmap) { this.lightmap = lightmap; return this; }
        public Builder overlay(boolean overlay) { this.overlay = overlay; return this; }
        public Builder mode(VertexFormat.Mode mode) { this.mode = mode; return this; }
        public Builder sortOrder(int order) { sortOrder = order; return this; }
        public RenderType build() {
            ResourceLocation tex = texture; Supplier<ShaderInstance> sh = shader; boolean bl = blend, cu = cull;
            return new RenderType("gfbs_" + name, DefaultVertexFormat.f_85812_, mode, 256, true, sortOrder != 0 || bl,
                    () -> {
                        RenderSystem.setShader(sh);
                        if (tex != null) RenderSystem.setShaderTexture(0, tex);
                        if (bl) { RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); } else RenderSystem.disableBlend();
                        if (cu) RenderSystem.enableCull(); else RenderSystem.disableCull();
                    },
                    () -> { if (bl) RenderSystem.disableBlend(); if (!cu) RenderSystem.enableCull(); }) {};
        }
    }
}
