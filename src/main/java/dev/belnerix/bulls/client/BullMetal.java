/*
 * Supplies the heat-tinted render types for the bull's metal surfaces. The shader is registered on
 * the shader event. material quantizes heat into 25 steps and variant into 2, and caches one
 * render type per pair, so at most 50 exist. Each type's shader setup binds the metal-roughness
 * texture to slot 3 and writes BullHeat and BullVariant into the single shared shader just before
 * that type is drawn.
 */
package dev.belnerix.bulls.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lytharalab.gfbs.gltf.api.client.GltfRenderTypes;

@Mod.EventBusSubscriber(modid="belnerix", value=Dist.CLIENT, bus=Mod.EventBusSubscriber.Bus.MOD)
public final class BullMetal {
    private static ShaderInstance shader;
    private static final Map<Integer, RenderType> TYPES = new HashMap<>();

    @SubscribeEvent
    public static void register(RegisterShadersEvent e) throws IOException {
        // Cached types are dropped on every shader registration so that they are rebuilt after a
        // reload.
        TYPES.clear();
        e.registerShader(new ShaderInstance(e.getResourceProvider(),
            new ResourceLocation("belnerix", "colchian_bronze_heat"), DefaultVertexFormat.f_85812_),
            s -> shader = s);
    }

    public static RenderType material(float heat, int variant) {
        // Returns null until the shader has loaded, and callers then keep their default render
        // type.
        if (shader == null) return null;
        // Heat 0.5 gives step 12, heat 1.3 clamps to 24, and NaN rounds to 0.
        int step = Math.max(0, Math.min(24, Math.round(heat * 24f)));
        // Only the low bit of variant counts: variant 3 with step 12 gives key 37.
        int v = variant & 1, key = step + v * 25;
        return TYPES.computeIfAbsent(key, k -> GltfRenderTypes.builder("colchian_incandescent_" + k)
                .texture(new ResourceLocation("belnerix", "models/entity/bulls/colchian_bronze_atlas.png"), true, false)
                .shader(() -> {
                    RenderSystem.setShaderTexture(3, new ResourceLocation("belnerix", "models/entity/bulls/colchian_metalrough.png"));
                    shader.m_173356_("BullHeat").m_5985_(step / 24f);
                    shader.m_173356_("BullVariant").m_5985_(v);
                    return shader;
                }).noBlend().cull(true).lightmap(true).overlay(true)
                .mode(VertexFormat.Mode.TRIANGLES).sortOrder(0).build());
    }

    public static int cachedTypes() { return TYPES.size(); }
    private BullMetal() {}
}
