/*
 * Draws the entities registered in Registration from one shared glTF asset, which is loaded
 * asynchronously once per generation and then given a synthetic guard-hold clip plus extra clips
 * built from the punch animation. On its first draw after the asset exists, each entity gets a
 * View stored in VIEWS. The View binds its instance to synchronized animation time, switches
 * material profiles and computes a smoothed ground lift, which is used as a vertical offset. clear
 * runs on every resource reload, closes all views and bumps generation so that results from stale
 * loads are dropped. A client tick handler closes views whose entities fail its checks.
 */
package dev.belnerix.alo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.belnerix.twins.client.TwinsFlames;
import dev.belnerix.twins.render.TwinsStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lytharalab.gfbs.gltf.api.animation.AnimationChannel;
import org.lytharalab.gfbs.gltf.api.animation.AnimationClip;
import org.lytharalab.gfbs.gltf.api.animation.AnimationSampler;
import org.lytharalab.gfbs.gltf.api.animation.Interpolation;
import org.lytharalab.gfbs.gltf.api.client.ClientGltfApi;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.SyncedGltfAnimations;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.sync.AnimationTargetKey;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class AloRenderer extends EntityRenderer<AloEntity> {
    /**
     * The name is lower-cased with Locale.ROOT, so "Alo_Walk" maps to
     * models/entity/alo/alo_walk.glb whatever the system locale is.
     */
    public static ResourceLocation resource(String name) {
        return new ResourceLocation(
                "belnerix", "models/entity/alo/" + name.toLowerCase(Locale.ROOT) + ".glb");
    }

    public static final ResourceLocation MODEL =
            new ResourceLocation("belnerix", "models/entity/alo/alo_shared.glb");
    /**
     * Stays null until a load from the current generation finishes and the material extension
     * succeeds; drawing is skipped while it is null.
     */
    private static GltfAsset asset;
    /**
     * Set once per generation so that request starts only one load; clear resets it.
     */
    private static boolean requested;
    /**
     * Captured as a token when a load starts; a load that completes after clear sees a different
     * value and is discarded.
     */
    private static int generation;
    /**
     * Views are created lazily on draw, and every removal path (cleanup, clear) closes the view
     * before dropping it.
     */
    public static final Map<AloEntity, View> VIEWS = new HashMap<>();
    /**
     * Diagnostic counters; clear never resets them or failure, which holds the text of the last
     * load or material error.
     */
    public static long createdViews;
    public static long closedViews;
    public static long renderCalls;
    public static long renderNanos;
    public static long loadNanos;
    public static long assetRequests;
    public static String failure = "";

    public AloRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.6F;
    }

    public static void clear() {
        // Closing comes before clearing the map so that each view's binding and stream resources
        // are released; generation++ then invalidates any load still in flight.
        VIEWS.values().forEach(View::close);
        VIEWS.clear();
        TwinsStream.clear();
        asset = null;
        requested = false;
        generation++;
    }

    @SubscribeEvent
    public static void cleanup(TickEvent.ClientTickEvent event) {
        // Limited to the END phase so the sweep runs once per tick; a view is closed when either
        // of the first two entity checks trips or the entity's m_9236_ is not the client's
        // f_91073_.
        if (event.phase == TickEvent.Phase.END) {
            VIEWS.entrySet().removeIf(entry -> {
                boolean remove = entry.getKey().m_213877_() || !entry.getKey().m_6084_()
                        || entry.getKey().m_9236_() != Minecraft.m_91087_().f_91073_;
                if (remove) entry.getValue().close();
                return remove;
            });
        }
    }

    /**
     * Can return null: the first call only starts the load, and the asset is set later by a client
     * task.
     */
    public static GltfAsset sharedAsset() {
        request();
        return asset;
    }

    private static void request() {
        if (requested) return;
        requested = true;
        assetRequests++;
        int token = generation;
        long started = System.nanoTime();
        CompletableFuture<GltfAsset> load = ClientGltfApi.models().load(MODEL);
        List<AnimationClip> clips = new ArrayList<>();
        // The result is handed back to the client thread through execute, so asset and the clip
        // list are only written there.
        load.whenComplete((base, error) -> Minecraft.m_91087_().execute(() -> {
            if (token != generation) return;
            // On failure, requested stays true, so no retry happens until clear.
            if (error != null) {
                failure = error.toString();
                LogUtils.getLogger().error("ALO_ASSET_FAILURE", error);
                return;
            }
            // Clip order in the final asset is: base clips, then the guard hold, then the
            // BronzeClips output.
            clips.addAll(base.animations());
            // The guard pose holds the first frame of the punch clip.
            var strike = base.animation("Punch_Forward_with_Both_Fists").orElseThrow();
            var guard = new ArrayList<AnimationChannel>();
            // Each guard channel has two keys, at 0s and 1s, that hold the same values, so linear
            // interpolation gives a constant pose; for a width of 4 the array is
            // [a,b,c,d,a,b,c,d].
            for (var source : strike.channels()) {
                var sampler = source.sampler();
                int width = sampler.components();
                float[] values = new float[width * 2];
                for (int i = 0; i < width; i++) {
                    float value = sampler.value(i);
                    values[i] = values[i + width] = value;
                }
                guard.add(new AnimationChannel(source.node(), source.path(),
                        new AnimationSampler(new float[] {0f, 1f}, values, width, Interpolation.LINEAR)));
            }
            clips.add(new AnimationClip("Alo_Guard_Hold", guard));
            clips.addAll(BronzeClips.create(strike));
            try {
                // The base asset is rebuilt unchanged except that its clip list becomes an
                // immutable copy; a RuntimeException from extend is recorded, and asset stays
                // null.
                asset = AloProbeMaterials.extend(new GltfAsset(MODEL, base.scenes(), base.nodes(), base.meshes(),
                        base.materials(), base.textures(), base.skins(), List.copyOf(clips), base.extensionsUsed(),
                        base.extensionsRequired(), base.defaultScene()));
            } catch (RuntimeException e) {
                failure = e.toString();
                LogUtils.getLogger().error("ALO_MATERIAL_PROBE_FAILURE", e);
                return;
            }
            // This covers the time from starting the request to the asset being ready, including
            // the wait in the client task queue.
            loadNanos = System.nanoTime() - started;
            LogUtils.getLogger().info("ALO_ASSETS_READY clips={} loadMs={}",
                    asset.animationNames(), loadNanos / 1_000_000.0);
        }));
    }

    @Override
    public void m_7392_(AloEntity entity, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // The view is created and updated before the m_20145_ check, so animation time and
        // materials keep advancing even when nothing is drawn.
        if (!entity.m_6084_()) return;
        request();
        if (asset == null) return;
        View view = VIEWS.computeIfAbsent(entity, View::new);
        view.update();
        if (entity.m_20145_()) return;
        long started = System.nanoTime();
        // The rotation uses the negated result of Mth.m_14189_; the lift translation comes after
        // the scale, so a lift of 0.1 moves the model 0.205 blocks.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(
                -Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_())));
        pose.m_85841_(2.05F, 2.05F, 2.05F);
        pose.m_85837_(0.0, view.lift, 0.0);
        TwinsStream.render(view.instance, pose, buffers, light, OverlayTexture.f_118083_);
        pose.m_85849_();
        // Only the model draw is timed; the super call is not included.
        renderCalls++;
        renderNanos += System.nanoTime() - started;
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(AloEntity entity) {
        return MODEL;
    }

    /**
     * Owns its GltfInstance; close must run once, when the view leaves VIEWS.
     */
    public static final class View implements AutoCloseable {
        public final GltfInstance instance;
        private final AloEntity entity;
        /**
         * Starts at -1 so that the first update always applies a profile.
         */
        private int materialApplied = -1;
        private final AnimationTargetKey key;
        private double lastTime;
        /**
         * baseLift is the smoothed authored lift; lift is the grounded result that both draw and
         * flameAnchors use.
         */
        private double lift, baseLift;
        private final AloGrounding grounding;

        View(AloEntity entity) {
            this.entity = entity;
            instance = new GltfInstance(asset);
            grounding = new AloGrounding(instance);
            key = entity.animationKey();
            // Starting from the current logical time keeps the first update's dt small instead of
            // covering the whole clock.
            lastTime = SyncedGltfAnimations.logicalSeconds();
            SyncedGltfAnimations.bind(key, instance);
            createdViews++;
        }

        /**
         * Reads elements 12–14 of each node's 16-float block from the current pose, adds lift,
         * scales by 2.05F widened to double (the same scale as the draw), rotates by the negated
         * yaw in radians and offsets the result from m_20318_; output index i matches bones[i].
         */
        public Vec3[] flameAnchors(float partial) {
            int[] bones = {27, 14, 2, 8, 13, 6, 11, 5, 10, 20, 25};
            float[] world = instance.nodes().computeWorldMatricesView(
                    instance.animations().pose(), instance.animations().poseRevision());
            var points = new Vec3[bones.length];
            float yaw = (float) -Math.toRadians(Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_()));
            for (int i = 0; i < bones.length; i++) {
                int p = bones[i] * 16;
                var local = new Vec3(world[p + 12], world[p + 13] + lift, world[p + 14])
                        .m_82490_(2.049999952316284).m_82524_(yaw);
                points[i] = entity.m_20318_(partial).m_82549_(local);
            }
            return points;
        }

        void update() {
            // isAde takes precedence over materialProbe; the profile is reapplied only when it
            // changes.
            int profile = entity.isAde() ? 1 : entity.materialProbe() ? 2 : 0;
            if (profile != materialApplied) {
                AloProbeMaterials.apply(instance, profile);
                materialApplied = profile;
            }
            double now = SyncedGltfAnimations.logicalSeconds();
            // dt is clamped at zero, so a clock that goes backwards never rewinds the instance.
            double dt = Math.max(0.0, now - lastTime);
            if (dt > 0.0) instance.update(dt);
            lastTime = now;
            String name = instance.animations().currentClip()
                    .map(clip -> clip.name()).orElse("Alo_Guard_Hold");
            var definition = AloAnimations.find(name);
            // Node 27 is rewritten on every update: for locomotion clips other than the guard
            // hold, x and z become the pose values minus fixed offsets, and otherwise they are
            // zeroed; y is always kept.
            float[] hips = instance.animations().pose().node(27).translation();
            boolean looping = definition != null && definition.locomotion() && !name.equals("Alo_Guard_Hold");
            instance.nodes().node(27).translation(looping ? hips[0] - 0.0071381666F : 0f,
                    hips[1], looping ? hips[2] - 0.016231533F : 0f);
            double sampleTime = instance.animations().time();
            // Locomotion time wraps to the clip length: seconds 1.2 and time 3.0 sample at 0.6.
            if (definition != null && definition.locomotion()) sampleTime %= definition.seconds();
            double authored = AloAnimations.groundLift(name, sampleTime);
            // The smoothing factor is min(1, dt*30): at dt 1/60 it is 0.5, closing half the gap
            // each update, and at dt 1/30 or more the value snaps.
            baseLift += (authored - baseLift) * Math.min(1.0, dt * 30.0);
            lift = grounding.apply(entity, name, dt, baseLift);
        }

        @Override
        public void close() {
            // Unbinds the key before the instance is closed, so the synced animations stop
            // addressing it.
            SyncedGltfAnimations.unbind(key);
            TwinsStream.release(instance);
            instance.close();
            closedViews++;
        }
    }

    @Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void register(EntityRenderersEvent.RegisterRenderers event) {
            // Both entity types share this renderer; update tells them apart through isAde.
            event.registerEntityRenderer(AloModule.ALO.get(), AloRenderer::new);
            event.registerEntityRenderer(AloModule.ADE.get(), AloRenderer::new);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Every resource reload clears all views and the asset, so the next draw loads the
            // model from the new resources.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> clear());
        }

        @SubscribeEvent
        public static void fireShader(RegisterShadersEvent event) throws IOException {
            TwinsFlames.registerShader(event);
        }
    }
}
