// Stand-in for Minecraft's net.minecraft.client.renderer.EffectInstance: a post-processing program's uniforms (from shaders/program/{name}.json when present).
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class EffectInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();
    private final String name;
    final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public EffectInstance(ResourceManager resources, String name) throws IOException {
        this.name = name;
        ResourceLocation id = ResourceLocation.m_135820_(name);
        Optional<Resource> json = resources.m_213713_(new ResourceLocation(id.m_135827_(), "shaders/program/" + id.m_135815_() + ".json"));
        // An absent program JSON leaves no uniforms; Minecraft's constructor throws instead.
        if (json.isPresent()) uniforms.putAll(ShaderUniforms.uniforms(ShaderUniforms.read(json.get().m_215508_())));
    }

    /** safeGetUniform */
    public AbstractUniform m_108960_(String uniform) { Uniform u = uniforms.get(uniform); return u != null ? u : DUMMY_UNIFORM; }
    /**
     * Does nothing, unlike Minecraft's, which frees its uniforms and program.
     */
    @Override public void close() {}
}
