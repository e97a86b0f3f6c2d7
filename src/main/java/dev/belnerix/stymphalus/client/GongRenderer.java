/*
 * Draws each gong entity from a shared glTF asset and gives each gong its own animated instance,
 * kept in VIEWS. The asset is loaded once, in the background, the first time any gong renders.
 * Each render works out the ring age from the level clock and the gong's lastRing, seeks the
 * animation to that age and, for 40 ticks after a ring, draws an expanding, fading ring of quads.
 * A reload listener calls clear, and a client tick handler closes instances whose gong fails the
 * m_213877_ check or is in a different level than the client's.
 */
package dev.belnerix.stymphalus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.stymphalus.BronzeGong;
import dev.belnerix.stymphalus.StymphalusModule;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;
import org.lytharalab.gfbs.gltf.api.animation.PlaybackOptions;
import org.lytharalab.gfbs.gltf.api.client.ClientGltfApi;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderer;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

/** Renders the gong model once it has loaded, plus an expanding ring while the gong sounds. */
public final class GongRenderer extends EntityRenderer<BronzeGong> {
    private static final ResourceLocation MODEL = new ResourceLocation(
            "belnerix", "models/entity/stymphalus/heracles_bronze_gong.glb");
    /**
     * Null until a load for the current generation completes without error; it is written only
     * from the task that request posts to the client executor.
     */
    private static GltfAsset asset;
    /**
     * Set before the load starts, so the per-frame calls start at most one load per generation;
     * only clear resets it, so after a failed load nothing retries until the next reload.
     */
    private static boolean requested;
    /**
     * Bumped by clear; a finishing load compares it with the value captured when it started and
     * discards its result if they differ.
     */
    private static int generation;
    private static final Map<BronzeGong, View> VIEWS = new HashMap<>();

    /**
     * Owns one GltfInstance built from whatever asset is current when the view is created; close
     * releases it.
     */
    private static final class View implements AutoCloseable {
        final GltfInstance instance = new GltfInstance(asset);

        View() {
            // Starts the single-shot "gong_ring" clip; render then moves it to a chosen time with
            // seek on every frame.
            instance.animations().play("gong_ring", PlaybackOptions.once());
        }

        @Override
        public void close() {
            instance.close();
        }
    }

    public GongRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(StymphalusModule.GONG.get(), GongRenderer::new);
    }

    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) r -> clear());
    }

    public static void cleanup(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Removing through the entry-set iterator lets each dropped view be closed in the same
        // pass.
        VIEWS.entrySet().removeIf(entry -> {
            if (entry.getKey().m_213877_()
                    || entry.getKey().m_9236_() != Minecraft.m_91087_().f_91073_) {
                entry.getValue().close();
                return true;
            }
            return false;
        });
    }

    /**
     * Runs on resource reload; instances are closed before asset is nulled because each was built
     * from the old asset.
     */
    private static void clear() {
        VIEWS.values().forEach(View::close);
        VIEWS.clear();
        asset = null;
        requested = false;
        generation++;
    }

    private static void request() {
        if (requested) return;
        requested = true;
        int gen = generation;
        // whenComplete may run on the loader's thread, so the result is handed to the client via
        // execute before any static field is touched.
        ClientGltfApi.models().load(MODEL).whenComplete((loaded, error) ->
                Minecraft.m_91087_().execute(() -> {
                    if (gen == generation && error == null) asset = loaded;
                }));
    }

    @Override
    public void m_7392_(BronzeGong gong, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        request();
        // Age in ticks since the last ring, with partial added for smooth frames; game time 1000,
        // partial 0.5 and lastRing 990 give 10.5.
        double age = (double) gong.m_9236_().m_46467_() + partial - gong.lastRing();
        // A negative lastRing counts as never rung; the 40-tick window matches the ring's alpha
        // falling to zero below.
        boolean ringing = gong.lastRing() >= 0 && age >= 0 && age < 40;
        if (asset != null) {
            View view = VIEWS.computeIfAbsent(gong, g -> new View());
            // Ticks are divided by 20, so age 10 seeks to 0.5; outside a ring the animation holds
            // at 2.0, the same point where the window ends.
            view.instance.animations().seek(ringing ? age / 20.0 : 2.0);
            GltfRenderer.render(view.instance, pose, buffers, light, OverlayTexture.f_118083_);
        }
        if (ringing) {
            // Radius and width grow and alpha fades linearly: at age 20 the ring has radius 28.4,
            // width 0.36 and alpha 75.
            double radius = 0.8 + age * 1.38;
            double width = 0.12 + age * 0.012;
            int alpha = (int) (150 * (1.0 - age / 40.0));
            VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
            Matrix4f matrix = pose.m_85850_().m_252922_();
            // 48 segments of pi/24 close the full circle; each quad goes inner start, outer start,
            // outer end, inner end, all at height 0.1 in the entity's pose.
            for (int i = 0; i < 48; i++) {
                double startAngle = i * Math.PI / 24.0;
                double endAngle = (i + 1) * Math.PI / 24.0;
                out.m_252986_(matrix, (float) (Math.cos(startAngle) * radius), 0.1F,
                                (float) (Math.sin(startAngle) * radius))
                        .m_6122_(222, 173, 73, alpha).m_5752_();
                out.m_252986_(matrix, (float) (Math.cos(startAngle) * (radius + width)), 0.1F,
                                (float) (Math.sin(startAngle) * (radius + width)))
                        .m_6122_(222, 173, 73, alpha).m_5752_();
                out.m_252986_(matrix, (float) (Math.cos(endAngle) * (radius + width)), 0.1F,
                                (float) (Math.sin(endAngle) * (radius + width)))
                        .m_6122_(222, 173, 73, alpha).m_5752_();
                out.m_252986_(matrix, (float) (Math.cos(endAngle) * radius), 0.1F,
                                (float) (Math.sin(endAngle) * radius))
                        .m_6122_(222, 173, 73, alpha).m_5752_();
            }
        }
    }

    @Override
    public ResourceLocation m_5478_(BronzeGong gong) {
        return MODEL;
    }
}
