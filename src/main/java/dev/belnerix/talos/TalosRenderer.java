/*
 * Draws each Talos entity with a shared glTF model that is loaded asynchronously on first use.
 * Each entity gets a View holding its own animated instance, bound to the entity's synced
 * animation key and kept in VIEWS. At each client tick end, views are closed once their entity is
 * removed or belongs to a level other than the current one. A resource reload closes every view
 * and drops the asset, and a generation counter makes a load that finishes after that reset be
 * ignored. Nothing is drawn until the asset has arrived.
 */
package dev.belnerix.talos;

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
import org.lytharalab.gfbs.gltf.api.client.GltfRenderer;
import org.lytharalab.gfbs.gltf.api.client.SyncedGltfAnimations;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class TalosRenderer extends EntityRenderer<TalosEntity> {
    public static final ResourceLocation MODEL =
            new ResourceLocation("belnerix", "models/entity/talos/talos.glb");

    /**
     * Null until a load succeeds, and reset to null by clear.
     */
    private static GltfAsset asset;
    private static boolean requested;
    /**
     * Raised by each clear. A load callback compares it with the value it captured and discards
     * its result if they differ.
     */
    private static int generation;
    /**
     * Text of the last load error. It is not reset by clear.
     */
    public static String failure = "";

    /**
     * Owns one instance of the current asset for one entity. close must run before the view is
     * dropped, to release the binding and the instance.
     */
    public static final class View implements AutoCloseable {
        public final GltfInstance instance;
        private final TalosEntity owner;
        private double last;
        /**
         * Game time divided by 4 can never equal Long.MIN_VALUE, so the first update always
         * applies materials.
         */
        private long materialTick = Long.MIN_VALUE;

        View(TalosEntity owner) {
            this.owner = owner;
            this.instance = new GltfInstance(asset);
            this.last = SyncedGltfAnimations.logicalSeconds();
            SyncedGltfAnimations.bind(owner.animationKey(), instance);
        }

        void update() {
            double now = SyncedGltfAnimations.logicalSeconds();
            // Advances by the elapsed logical seconds, clamped to zero if the clock moved
            // backwards.
            instance.update(Math.max(0.0, now - last));
            last = now;
            // Reapplies materials once per 4-tick bucket. For example, ticks 8 to 11 all fall in
            // bucket 2.
            if (owner.m_9236_().m_46467_() / 4L != materialTick) {
                materialTick = owner.m_9236_().m_46467_() / 4L;
                TalosMaterials.apply(instance, owner);
            }
        }

        @Override public void close() {
            SyncedGltfAnimations.unbind(owner.animationKey());
            instance.close();
        }
    }

    /**
     * Filled lazily by rendering. Entries leave only through cleanup or clear, both of which close
     * them.
     */
    public static final Map<TalosEntity, View> VIEWS = new HashMap<>();

    @Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent public static void register(EntityRenderersEvent.RegisterRenderers e) {
            e.registerEntityRenderer(TalosModule.TALOS.get(), TalosRenderer::new);
        }

        @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent e) {
            // After a reload, the next render starts a fresh load.
            e.registerReloadListener((ResourceManagerReloadListener) r -> clear());
        }
    }

    public TalosRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 1.10f;
    }

    public static GltfAsset sharedAsset() {
        request();
        return asset;
    }

    private static void request() {
        if (requested) {
            return;
        }
        requested = true;
        int expected = generation;
        // The result is handled on the client thread through execute, so the static state changes
        // only there.
        ClientGltfApi.models().load(MODEL).whenComplete((model, error) -> Minecraft.m_91087_().execute(() -> {
            if (expected != generation) {
                return;
            }
            if (error != null) {
                // requested stays true after an error, so no retry happens until the next clear.
                failure = error.toString();
                LogUtils.getLogger().error("TALOS_GLTF_FAILED", error);
                return;
            }
            asset = TalosMaterials.extend(model);
            LogUtils.getLogger().info("TALOS_GFBS_READY nodes={} clips={} materials={}",
                    asset.nodes().size(), asset.animationNames(), asset.materials().size());
        }));
    }

    public static void clear() {
        // Views are closed before the asset is dropped, because their instances were built from
        // it.
        VIEWS.values().forEach(View::close);
        VIEWS.clear();
        asset = null;
        requested = false;
        generation++;
    }

    @SubscribeEvent public static void cleanup(TickEvent.ClientTickEvent e) {
        if (e.phase == TickEvent.Phase.END) {
            VIEWS.entrySet().removeIf(entry -> {
                // An entity's view goes if m_213877_() is true or the entity's level is not the
                // client's current level.
                boolean removed = entry.getKey().m_213877_() || entry.getKey().m_9236_() != Minecraft.m_91087_().f_91073_;
                if (removed) {
                    entry.getValue().close();
                }
                return removed;
            });
        }
    }

    @Override
    public void m_7392_(TalosEntity entity, float yaw, float partial, PoseStack stack,
                      MultiBufferSource buffers, int light) {
        request();
        if (asset == null) {
            return;
        }
        View view = VIEWS.computeIfAbsent(entity, View::new);
        view.update();
        // Push and pop keep the model rotation out of the pose that the later super call receives.
        stack.m_85836_();
        stack.m_252781_(Axis.f_252436_.m_252977_(
                -Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_())));
        GltfRenderer.render(view.instance, stack, buffers, light, OverlayTexture.f_118083_);
        stack.m_85849_();
        super.m_7392_(entity, yaw, partial, stack, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(TalosEntity entity) {
        return MODEL;
    }
}
