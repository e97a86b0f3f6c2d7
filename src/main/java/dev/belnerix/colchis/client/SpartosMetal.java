/*
 * Supplies the render type for the Spartos bronze material. The shader is loaded when shaders are
 * registered, and material() builds a render type from it and the material atlas on its first
 * call, then caches it. material() returns null while no shader has been delivered, and callers
 * then keep the model's own material.
 */
package dev.belnerix.colchis.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belnerix.colchis.TeethModule;

import java.io.IOException;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lytharalab.gfbs.gltf.api.client.GltfRenderTypes;

/**
 * The bronze-polish shader and the shared render type built on it for the Spartos cast-bronze
 * material. Until the shader has loaded, no render type is offered.
 */
@Mod.EventBusSubscriber(modid = TeethModule.MOD, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SpartosMetal {
    private static ShaderInstance shader;
    private static RenderType material;

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Dropping the cached render type on each registration makes the next material() call
        // build a new one after shaders reload.
        material = null;
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), TeethModule.id("spartos_bronze_polish"),
                        DefaultVertexFormat.f_85812_),
                program -> shader = program);
    }

    /** null = use the plain glb material. */
    public static RenderType material() {
        if (shader == null) {
            return null;
        }
        // The render type is built lazily because the shader only arrives through the registration
        // callback. Its supplier reads the field at draw time.
        if (material == null) {
            material = GltfRenderTypes.builder("spartos_burnished_bronze")
                    .texture(TeethModule.id("models/entity/colchis/spartos_material_atlas_v2.png"), true, false)
                    .shader(() -> shader)
                    .noBlend().cull(true).lightmap(true).overlay(true)
                    .mode(VertexFormat.Mode.TRIANGLES)
                    .sortOrder(0).build();
        }
        return material;
    }
}
