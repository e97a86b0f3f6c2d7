/*
 * Draws the hydra entity from one shared glTF asset, and gives each entity its own View holding a
 * GltfInstance, a HydraStream state and a HydraPose. The asset is requested on first use, and
 * clear(), which runs on every client resource reload, closes all views, drops the asset and bumps
 * generation so that a late load result is ignored. Each frame the pose is updated from level
 * time, copied into the instance's nodes and passed to HydraStream.render, while a client tick
 * handler closes views whose entity is gone. The public counters total requests, load time, render
 * calls, render time and views opened and closed.
 */
package dev.belnerix.hydra;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lytharalab.gfbs.gltf.api.client.ClientGltfApi;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

@Mod.EventBusSubscriber(modid = "belnerix",
        value = Dist.CLIENT)
public final class HydraRenderer extends EntityRenderer<HydraEntity> {

    /**
     * Loaded through ClientGltfApi and also returned by m_5478_, so the same location names both
     * the model and this renderer's resource.
     */
    public static final ResourceLocation MODEL = new ResourceLocation(
            "belnerix",
            "models/entity/hydra/hydra.glb"
    );

    /**
     * Null until a load completes for the current generation, and again after clear(); while it is
     * null, rendering skips the entity.
     */
    private static GltfAsset asset;
    /**
     * Set before the load starts and left true even when the load fails, so a failed model is not
     * requested again until clear() resets it.
     */
    private static boolean requested;
    private static int generation;

    /**
     * One View per entity, filled lazily by the render method and emptied by cleanup() or clear();
     * each removal closes the View first.
     */
    public static final Map<HydraEntity, View> VIEWS = new HashMap<>();

    public static long assetRequests, loadNanos, renderCalls;
    public static long renderNanos, createdViews, closedViews;

    @Mod.EventBusSubscriber(
            modid = "belnerix",
            bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT
    )
    public static final class Registration {

        @SubscribeEvent
        public static void register(
                EntityRenderersEvent.RegisterRenderers event
        ) {
            // Every hydra entity type instance gets a new HydraRenderer built from the provider
            // context.
            event.registerEntityRenderer(
                    HydraModule.HYDRA.get(),
                    HydraRenderer::new
            );
        }

        @SubscribeEvent
        public static void reload(
                RegisterClientReloadListenersEvent event
        ) {
            // Each resource reload wipes the asset and all views, so the next render requests the
            // model again from the reloaded resources.
            event.registerReloadListener((ResourceManagerReloadListener) resources -> clear());
        }
    }

    public HydraRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Sets the inherited field f_114477_ to 1.8.
        f_114477_ = 1.8F;
    }

    /**
     * Owns a per-entity GltfInstance and the HydraStream state built on it; pose holds the node
     * transforms computed each frame.
     */
    public static final class View implements AutoCloseable {

        public final GltfInstance instance;

        public final HydraStream.State stream;

        public final HydraPose pose = new HydraPose();

        View(GltfAsset gltf) {
            instance = new GltfInstance(gltf);
            stream = new HydraStream.State(instance);
        }

        @Override
        public void close() {
            // The stream state is closed before the instance it was built from.
            stream.close();
            instance.close();
        }
    }

    /**
     * Holds the text of the last load error and is reset to empty by clear().
     */
    public static String failure = "";

    public static void clear() {

        // Each view is closed and counted before the map is emptied.
        VIEWS.values().forEach(view -> {
            view.close();
            closedViews++;
        });

        VIEWS.clear();
        asset = null;
        requested = false;
        // Invalidates loads that are still in flight
        generation++;
        failure = "";
    }

    @SubscribeEvent
    public static void cleanup(TickEvent.ClientTickEvent event) {

        // Runs the sweep once per client tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Drop views of removed entities and of entities from another level
        VIEWS.entrySet().removeIf(entry -> {

            boolean remove =
                    entry.getKey().m_213877_()
                            || entry.getKey()
                            .m_9236_()
                            != Minecraft.m_91087_().f_91073_;

            // A view is closed before removeIf drops its entry, so its instance is released.
            if (remove) {
                entry.getValue().close();
                closedViews++;
            }

            return remove;
        });
    }

    public static GltfAsset sharedAsset() {
        request();
        return asset;
    }

    /**
     * Starts at most one asynchronous load per generation; repeat calls return at once.
     */
    private static void request() {

        if (requested) {
            return;
        }

        requested = true;
        assetRequests++;

        // The generation is captured now so the callback can tell whether clear() ran while the
        // load was pending.
        int gen = generation;
        long begin = System.nanoTime();

        // Completion is handed to Minecraft.m_91087_().execute, so asset, failure and loadNanos
        // are written in that submitted task rather than in the loader's callback.
        ClientGltfApi.models()
                .load(MODEL)
                .whenComplete((loaded, error) ->
                        Minecraft.m_91087_().execute(() -> {

                            if (gen != generation) {
                                return;
                            }

                            if (error != null) {
                                failure = error.toString();
                                LogUtils.getLogger().error(
                                        "HYDRA_ASSET_FAILURE",
                                        error
                                );
                                return;
                            }

                            asset = loaded;
                            // Load time covers the whole span from the request to the moment the
                            // submitted task runs.
                            loadNanos =
                                    System.nanoTime() - begin;

                            LogUtils.getLogger().info(
                                    "HYDRA_ASSET_READY " +
                                            "skins={} loadMs={}",

                                    loaded.skins().size(),
                                    loadNanos / 1e6
                            );
                        })
                );
    }

    @Override
    public void m_7392_(
            HydraEntity entity,
            float yaw,
            float partial,
            PoseStack stack,
            MultiBufferSource buffers,
            int light
    ) {

        request();

        // Nothing is drawn while the asset is still loading, after a failed load, or when
        // entity.m_20145_() is true.
        if (asset == null || entity.m_20145_()) {
            return;
        }

        // The first frame for an entity builds its View on the shared asset.
        View view = VIEWS.computeIfAbsent(entity, key -> {
            createdViews++;
            return new View(asset);
        });

        long begin = System.nanoTime();
        // Pushed here and popped in the finally block, so the stack stays balanced even if posing
        // or streaming throws.
        stack.m_85836_();

        try {

            // Time in ticks plus the frame fraction, e.g. level time 1200 and partial 0.25 give
            // 1200.25.
            double ticks =
                    (double) entity.m_9236_().m_46467_() + partial;

            view.pose.update(entity, ticks);

            // Copies the computed rotation and translation of nodes 0 through 68 into the instance
            // before it is drawn.
            for (int n = 0; n < 69; n++) {

                var q = view.pose.rotation[n];
                var t = view.pose.translation[n];

                view.instance.nodes()
                        .node(n)
                        .rotation(
                                q.x,
                                q.y,
                                q.z,
                                q.w
                        );

                view.instance.nodes()
                        .node(n)
                        .translation(
                                t.x,
                                t.y,
                                t.z
                        );
            }

            // Rotates the stack by the negated angle Mth.m_14189_ derives from partial and the two
            // entity fields.
            stack.m_252781_(
                    Axis.f_252436_.m_252977_(
                            -Mth.m_14189_(
                                    partial,
                                    entity.f_19859_,
                                    entity.m_146908_()
                            )
                    )
            );

            // Scale by 5 then shift z by -0.45 model units, i.e. -2.25 blocks; HydraRig.toWorld
            // applies the same scale and offset so world points line up with the drawn model.
            stack.m_85841_(5F, 5F, 5F);
            stack.m_85837_(0.0D, 0.0D, -0.45D);

            // The overlay comes from OverlayTexture.m_118090_(0, true) while entity.f_20916_ is
            // positive, otherwise OverlayTexture.f_118083_.
            HydraStream.render(
                    view.stream,
                    stack,
                    buffers,
                    light,

                    entity.f_20916_ > 0

                            ? OverlayTexture.m_118090_(
                            0.0F,
                            true
                    )

                            : OverlayTexture.f_118083_
            );

        } finally {
            stack.m_85849_();
            renderCalls++;
            renderNanos += System.nanoTime() - begin;
        }

        super.m_7392_(
                entity,
                yaw,
                partial,
                stack,
                buffers,
                light
        );
    }

    @Override
    public ResourceLocation m_5478_(
            HydraEntity entity) {
        return MODEL;
    }
}
