// Stand-in for Minecraft's net.minecraft.client.renderer.PostChain: a post-processing chain built from its JSON (targets and passes); processing only counts.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.Uniform;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final String name;
    private final List<PostPass> passes = new ArrayList<>();
    private final Map<String, RenderTarget> customRenderTargets = new HashMap<>();
    private int screenWidth, screenHeight;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation location) throws IOException {
        this.screenTarget = screenTarget;
        this.name = location.toString();
        this.screenWidth = screenTarget.f_83917_;
        this.screenHeight = screenTarget.f_83918_;
        JsonObject json = ShaderUniforms.read(resources.m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString())).m_215508_());
        if (json.has("targets")) for (JsonElement t : json.getAsJsonArray("targets")) {
            String target = t.isJsonObject() ? t.getAsJsonObject().get("name").getAsString() : t.getAsString();
            customRenderTargets.put(target, new TextureTarget(screenWidth, screenHeight, true, false));
        }
        if (json.has("passes")) for (JsonElement p : json.getAsJsonArray("passes")) {
            JsonObject pass = p.getAsJsonObject();
            EffectInstance effect = new EffectInstance(resources, pass.get("name").getAsString());
            if (pass.has("uniforms")) ShaderUniforms.uniforms(pass).forEach((n, u) -> {
                Uniform existing = effect.uniforms.get(n);
                if (existing == null) effect.uniforms.put(n, u);
                else System.arraycopy(u.values(), 0, existing.values(), 0, Math.min(u.values().length, existing.values().length));
            });
            passes.add(new PostPass(effect, target(pass.get("intarget").getAsString()), target(pass.get("outtarget").getAsString())));
        }
    }

    private RenderTarget target(String name) { return name.equals("minecraft:main") ? screenTarget : customRenderTargets.get(name); }

    /** resize */
    public void m_110025_(int width, int height) {
        screenWidth = screenTarget.f_83915_; screenHeight = screenTarget.f_83916_;
        for (RenderTarget t : customRenderTargets.values()) t.m_83941_(width, height, false);
    }
    /** process */
    public void m_110023_(float partialTick) { for (PostPass pass : passes) pass.m_110065_(partialTick); }
    @Override public void close() { passes.forEach(PostPass::close); passes.clear(); }
}
