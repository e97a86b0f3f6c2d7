/*
 * Loads the Talos metal shaders during shader registration and hands out cached render types for
 * the Talos metal materials. register clears both maps, reads an alias JSON that maps material
 * names to fallback albedo file names, and registers two shaders whose callbacks fill the static
 * shader fields. material then builds, per material name, a render type bound to the matching
 * shader. It returns null until the needed shader has loaded, and for any name it does not handle.
 */
package dev.belnerix.talos;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lytharalab.gfbs.gltf.api.client.GltfRenderTypes;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT,
                        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TalosMetal {
    /**
     * Both shader fields are filled only by the registration callbacks; until then they are null,
     * which is what ready and material test.
     */
    private static ShaderInstance shader;
    private static ShaderInstance forgeShader;
    /**
     * Cached per material name until the next register call. The shader suppliers read the static
     * fields when used, so a cached type picks up a reloaded shader.
     */
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    private static final Map<String, String> ALBEDO_ALIASES = new HashMap<>();

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Shader reload: drop cached render types and re-read the albedo aliases.
        TYPES.clear();
        ALBEDO_ALIASES.clear();
        // The JSON has to be one object whose values are strings; any other shape makes the parse
        // throw out of the handler, before either shader is registered.
        try (InputStream stream = event.getResourceProvider().m_215595_(
                new ResourceLocation("belnerix", "textures/entity/talos/metal/albedo_aliases.json"));
             InputStreamReader reader = new InputStreamReader(
                stream, StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(
                    entry -> ALBEDO_ALIASES.put(
                            entry.getKey(), entry.getValue().getAsString()));
        }
        event.registerShader(new ShaderInstance(
                event.getResourceProvider(),
                new ResourceLocation("belnerix", "talos_bronze"),
                DefaultVertexFormat.f_85812_), shader -> {
            TalosMetal.shader = shader;
            LoggerFactory.getLogger("TalosMetal")
                    .info("TALOS_BRONZE_SHADER_READY");
        });
        event.registerShader(new ShaderInstance(
                event.getResourceProvider(),
                new ResourceLocation("belnerix", "talos_forge"),
                DefaultVertexFormat.f_85812_), shader -> forgeShader = shader);
    }

    /**
     * True once the bronze shader callback has run; the forge shader is not considered.
     */
    public static boolean ready() {
        return shader != null;
    }

    public static RenderType material(String name) {
        // When forgeShader is still null, talos_inner_forge falls through to the check below,
        // which returns null for it.
        if (name.equals("talos_inner_forge") && forgeShader != null) {
            return TYPES.computeIfAbsent(name, key -> GltfRenderTypes.builder(
                    "talos_recessed_forge"
            ).texture(new ResourceLocation(
                    "belnerix",
                    "textures/entity/talos/metal/talos_bronze_albedo.png"
            ), true, false).shader(() -> forgeShader)
                    .noBlend().cull(true)
                    .lightmap(true).overlay(true)
                    .mode(VertexFormat.Mode.TRIANGLES).sortOrder(0).build());
        }
        // Only bronze, inlay and ankle get a cast-bronze type, and only after the bronze shader is
        // loaded.
        if (shader == null || (!name.equals("talos_bronze")
                && !name.equals("talos_inlay")
                && !name.equals("talos_ankle"))) return null;
        return TYPES.computeIfAbsent(name, key -> {
            ResourceLocation albedo = new ResourceLocation(
                    "belnerix", "textures/entity/talos/metal/"
                    + key + "_albedo.png");
            // The alias is used only when the name has an entry and the default key_albedo.png
            // resource is absent; otherwise the default path is kept even if it is missing.
            if (ALBEDO_ALIASES.containsKey(key)
                    && Minecraft.m_91087_().m_91098_()
                    .m_213713_(albedo).isEmpty()) {
                albedo = new ResourceLocation(
                        "belnerix", "textures/entity/talos/metal/"
                        + ALBEDO_ALIASES.get(key));
            }
            ResourceLocation map = new ResourceLocation(
                    "belnerix", "textures/entity/talos/metal/"
                    + key + "_metalrough.png");
            return GltfRenderTypes.builder("talos_cast_bronze_" + key)
                    .texture(albedo, true, false)
                    .shader(() -> {
                        // The metal-rough map is rebound to texture unit 3 every time the shader
                        // is fetched, so each material draws with its own map.
                        RenderSystem.setShaderTexture(3, map);
                        return shader;
                    })
                    .noBlend().cull(true)
                    .lightmap(true).overlay(true)
                    .mode(VertexFormat.Mode.TRIANGLES).sortOrder(0)
                    .build();
        });
    }

    private TalosMetal() {}
}
