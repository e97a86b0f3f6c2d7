/*
 * Supplies radiance render types for DIVINE, GROWTH and HARVEST relics, and the per-vertex height
 * phases that RelicModelRenderer packs into overlay values. The shader is registered on the client
 * mod bus. Until its callback stores it, ready() is false and material falls back to
 * RelicMaterial. Render types are cached per texture, mode and tier, and each one sets the time,
 * form and density uniforms whenever its shader state is applied. Shader registration clears both
 * caches, so they refill lazily afterwards.
 */
package dev.belnerix.client.relicmodel;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RelicRadiance {
    /**
     * The form component holds the shader mode (0, 1 or 2), not the Form ordinal.
     */
    private record Key(ResourceLocation texture, int form, int tier) {
    }

    private static final Map<Key, RenderType> TYPES = new HashMap<>();
    /**
     * Keyed by mesh instance rather than by equality, so each mesh object computes its phases
     * once.
     */
    private static final Map<RelicMeshes.Mesh, int[]> PHASES = new IdentityHashMap<>();
    private static final float[] DENSITY = {0.28F, 0.44F, 0.61F, 0.80F, 1.00F};
    private static ShaderInstance shader;

    public static boolean enabled() {
        // Setting the system property belnerix.radiance.disabled to true turns radiance off
        // for every form.
        return !Boolean.getBoolean("belnerix.radiance.disabled");
    }

    public static boolean ready() {
        return shader != null;
    }

    public static float time() {
        // A parsable system property value pins the time, and an unparsable one falls back to the
        // clock.
        String inspect = System.getProperty("belnerix.radiance.time");
        if (inspect != null) {
            try {
                return Float.parseFloat(inspect);
            } catch (NumberFormatException ignored) {
            }
        }
        // The clock wraps every 600000 ms, so 1,234,567 ms gives 34.567 seconds.
        return (Util.m_137550_() % 600_000L) / 1000.0F;
    }

    public static float density(int tier) {
        // The tier is clamped before lookup, so -1 gives 0.28 and 9 gives 1.00.
        return DENSITY[Math.max(0, Math.min(4, tier))];
    }

    public static boolean applies(RelicMeshes.Form form) {
        return enabled() && ready() && (form == RelicMeshes.Form.DIVINE || form == RelicMeshes.Form.GROWTH
                || form == RelicMeshes.Form.HARVEST);
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        TYPES.clear();
        PHASES.clear();
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("belnerix", "relic_radiance"), DefaultVertexFormat.f_85812_),
                loaded -> shader = loaded);
    }

    public static RenderType material(ResourceLocation texture, RelicMeshes.Form form, int tier) {
        if (!applies(form)) {
            return RelicMaterial.get(texture);
        }
        // DIVINE is mode 2, HARVEST is 1 and any other applicable form (GROWTH) is 0. DIVINE's
        // tier is forced to 0, so all its tiers share one type per texture.
        int mode = form == RelicMeshes.Form.DIVINE ? 2
                : form == RelicMeshes.Form.HARVEST ? 1 : 0;
        Key key = new Key(texture, mode, mode == 2 ? 0 : Math.max(0, Math.min(4, tier)));
        return TYPES.computeIfAbsent(key, Type::make);
    }

    // Per-vertex height phase, packed into bits 4..14 of the overlay value
    static int[] phases(RelicMeshes.Mesh mesh) {
        // Each vertex's y is normalized between bounds()[1] and bounds()[4] to 0 to 2047, then
        // shifted left by 4. With bounds 0 and 1, a y of 0.5 rounds to 1024, which gives 0x4000;
        // the 0.001 floor keeps a flat mesh from dividing by zero.
        return PHASES.computeIfAbsent(mesh, target -> {
            float[] vertices = target.vertices();
            int[] values = new int[vertices.length / 12];
            float min = target.bounds()[1];
            float height = Math.max(0.001F, target.bounds()[4] - min);
            for (int i = 0; i < values.length; i++) {
                values[i] = Math.max(0, Math.min(2047,
                        Math.round((vertices[i * 12 + 1] - min) / height * 2047.0F))) << 4;
            }
            return values;
        });
    }

    private RelicRadiance() {
    }

    /**
     * Subclasses RenderType so make can reach its inherited static factory and shard fields.
     */
    private static final class Type extends RenderType {
        Type() {
            super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false,
                    () -> {}, () -> {});
        }

        static RenderType make(Key key) {
            // The name's number is the cache size at creation. The shader supplier rewrites the
            // three uniforms each time it is evaluated, using density 0.90 for mode 2 and the tier
            // density otherwise. The texture's blur flag is on only for paths containing _surface.
            return m_173215_("relic_radiance_" + TYPES.size(), DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, 8192, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(() -> {
                                shader.m_173356_("DivineTime").m_5985_(time());
                                shader.m_173356_("DivineForm").m_5985_(key.form());
                                shader.m_173356_("DivineDensity")
                                        .m_5985_(key.form() == 2 ? 0.90F : density(key.tier()));
                                return shader;
                            }))
                            .m_173290_(new RenderStateShard.TextureStateShard(key.texture(),
                                    key.texture().m_135815_().contains("_surface"), false))
                            .m_110685_(f_110134_)
                            .m_110671_(f_110152_).m_110677_(f_110154_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110114_).m_110691_(true));
        }
    }
}
