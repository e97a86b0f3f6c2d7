// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a shader program's uniforms and samplers read from its JSON when present; GLSL is never compiled.
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();

    /** Forge's constructor: shaders/core/{path}.json in the location's namespace. */
    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.vertexFormat = format;
        Optional<Resource> json = provider.m_213713_(new ResourceLocation(location.m_135827_(), "shaders/core/" + location.m_135815_() + ".json"));
        if (json.isPresent()) {
            JsonObject object = ShaderUniforms.read(json.get().m_215508_());
            uniforms.putAll(ShaderUniforms.uniforms(object));
            for (String sampler : ShaderUniforms.samplers(object)) samplers.put(sampler, 0);
        }
    }

    /** Host: the shader's name and its uniforms' current values (copies), as a draw uses them. */
    public String name() { return name; }
    public Map<String, float[]> uniformValues() {
        Map<String, float[]> out = new LinkedHashMap<>();
        uniforms.forEach((n, u) -> out.put(n, u.values().clone()));
        return out;
    }
    /** getUniform: null when the program has no such uniform */
    @Nullable public Uniform m_173348_(String uniform) { return uniforms.get(uniform); }
    /** safeGetUniform: a dummy when absent */
    public AbstractUniform m_173356_(String uniform) { Uniform u = uniforms.get(uniform); return u != null ? u : DUMMY_UNIFORM; }
    /** setSampler: texture id, RenderTarget or AbstractTexture */
    public void m_173350_(String sampler, Object texture) { samplers.put(sampler, texture); }
    @Override public void close() {}
}
