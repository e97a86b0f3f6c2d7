/*
 * Draws the Coeus entity from one glTF asset shared by all instances, giving each entity its own
 * animated View stored in VIEWS. The render method requests the asset, reuses or creates the
 * entity's View, and calls View.update each frame before drawing. View.update reads the entity's
 * visual tag to set walk phase, gesture and serpent layers, and head gaze. A resource reload calls
 * clear, which closes every View, drops the asset and bumps generation so an older load result is
 * ignored, while a client tick handler prunes and closes stale Views.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.coeus.CoeusModule;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lytharalab.gfbs.gltf.api.animation.AnimationBlendMode;
import org.lytharalab.gfbs.gltf.api.animation.AnimationChannel;
import org.lytharalab.gfbs.gltf.api.animation.AnimationClip;
import org.lytharalab.gfbs.gltf.api.animation.AnimationController;
import org.lytharalab.gfbs.gltf.api.animation.AnimationMask;
import org.lytharalab.gfbs.gltf.api.animation.LoopMode;
import org.lytharalab.gfbs.gltf.api.animation.PlaybackOptions;
import org.lytharalab.gfbs.gltf.api.client.ClientGltfApi;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderer;
import org.lytharalab.gfbs.gltf.api.client.SyncedGltfAnimations;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class CoeusRenderer extends EntityRenderer<CoeusEntity> {
    public static final ResourceLocation MODEL = new ResourceLocation("belnerix", "models/entity/coeus/coeus.glb");
    /**
     * Null until the asynchronous load succeeds; rendering draws nothing from the model while it
     * is null.
     */
    private static GltfAsset asset;
    /**
     * Set before the load starts, so repeated request calls while loading do not start a second
     * load.
     */
    private static boolean requested;
    /**
     * Counts clear calls; a load callback compares it with the value captured at request time.
     */
    private static int generation;
    /**
     * Holds the text of the last load error and is never reset by clear.
     */
    public static String failure = "";
    /**
     * One View per entity, created on first render and closed either by cleanup or by clear.
     */
    public static final Map<CoeusEntity, View> VIEWS = new HashMap<>();

    /**
     * Per-entity animation state; it must be closed to unbind its animation key and release the
     * instance.
     */
    public static final class View implements AutoCloseable {
        public final GltfInstance instance;
        private final CoeusEntity owner;
        /**
         * last is the logical time of the previous update, and walkPhase is a fraction in [0, 1)
         * of the current walk clip.
         */
        private double last, walkPhase;
        private String gesture = "";
        /**
         * Long.MIN_VALUE marks that no serpent cast is playing, so the first real SerpentStart
         * value always counts as a change.
         */
        private long gestureStart = Long.MIN_VALUE, serpentStart = Long.MIN_VALUE;
        /**
         * Masks are cached per clip id and built once each.
         */
        private final Map<String, AnimationMask> masks = new HashMap<>();
        private float gazeYaw, gazePitch;
        private Vec3 lastPosition;
        View(CoeusEntity owner) {
            this.owner = owner;
            // Needs asset to be loaded, which the renderer checks before creating a View.
            instance = new GltfInstance(asset);
            last = SyncedGltfAnimations.logicalSeconds();
            SyncedGltfAnimations.bind(owner.animationKey(), instance);
        }
        void update(float partial) {
            // speed is measured against lastPosition; on the first update lastPosition is null, so
            // the value is compared with itself.
            double now = SyncedGltfAnimations.logicalSeconds(), speed = owner.m_20318_(partial).m_82546_(lastPosition == null ? owner.m_20318_(partial) : lastPosition).m_165924_();
            instance.update(Math.max(0, now - last));
            AnimationController animations = instance.animations();
            String base = animations.currentClip().map(AnimationClip::name).orElse("");
            // Walk cycles advance with distance travelled; large jumps (teleports) leave the phase untouched.
            if (base.equals("ambient_read_walk") || base.equals("walk") || base.equals("combat_walk") || base.startsWith("combat_step_") || base.equals("combat_backstep")) {
                if (speed < 2) {
                    // Example: speed 0.65 adds 0.25, so a phase of 0.9 becomes 0.15. At speed 2 or
                    // more the phase holds, but the seek below still runs.
                    walkPhase = (walkPhase + speed / 2.6) % 1;
                }
                // The clip is positioned by phase rather than by time, so walking stands still
                // when the entity stops moving.
                animations.seek(walkPhase * animations.currentClip().orElseThrow().duration());
            }

            CompoundTag visual = owner.visual();
            String gesture = visual.m_128461_("Gesture");
            long gestureStart = visual.m_128454_("GestureStart");
            // Once GestureUntil is reached the gesture is treated as ended, even if the tag still
            // names it.
            if ((double) owner.m_9236_().m_46467_() + partial >= visual.m_128454_("GestureUntil")) {
                gesture = "";
            }

            // recoil never gets a layer of its own and is handled as no gesture.
            if (gesture.equals("recoil")) {
                gesture = "";
            }

            // Restarts the layer when the gesture name changes, or when the same non-empty gesture
            // has a new start tick.
            if (!gesture.equals(this.gesture) || !gesture.isEmpty() && gestureStart != this.gestureStart) {
                if (gesture.isEmpty()) {
                    animations.stopLayer("gesture", 0.12f);
                } else if (asset.animation(gesture).isPresent()) {
                    // The mask lists only the distinct nodes the clip's channels touch, so
                    // OVERRIDE replaces just those nodes.
                    masks.computeIfAbsent(gesture, id -> AnimationMask.ofNodes(asset.nodes().size(), asset.animation(id).orElseThrow().channels().stream().mapToInt(AnimationChannel::node).distinct().toArray()));
                    // The last PlaybackOptions value is the elapsed time since GestureStart
                    // divided by 20.0. For example, game time 110, partial 0.5 and start 100 give
                    // 0.525, clamped at 0.
                    animations.playLayer("gesture", gesture, new PlaybackOptions(1, LoopMode.ONCE, 0.07, Math.max(0, ((double) owner.m_9236_().m_46467_() + partial - gestureStart) / 20.0)), 1, AnimationBlendMode.OVERRIDE, masks.get(gesture));
                }
                this.gesture = gesture;
                this.gestureStart = gestureStart;
            }

            // SUMMONING and SWORD states suppress the serpent layer even when SerpentStart is
            // present.
            long serpent = visual.m_128441_("SerpentStart") && !visual.m_128461_("State").equals("SUMMONING") && !visual.m_128461_("State").equals("SWORD") ? visual.m_128454_("SerpentStart") : Long.MIN_VALUE;
            if (serpent != serpentStart) {
                if (serpent == Long.MIN_VALUE) {
                    animations.stopLayer("serpent", 0.15f);
                } else if (asset.animation("serpent_cast").isPresent()) {
                    masks.computeIfAbsent("serpent_cast", id -> AnimationMask.ofNodes(asset.nodes().size(), asset.animation(id).orElseThrow().channels().stream().mapToInt(AnimationChannel::node).distinct().toArray()));
                    animations.playLayer("serpent", "serpent_cast", new PlaybackOptions(1, LoopMode.ONCE, 0.10, Math.max(0, ((double) owner.m_9236_().m_46467_() + partial - serpent) / 20.0)), 1, AnimationBlendMode.OVERRIDE, masks.get("serpent_cast"));
                }

                serpentStart = serpent;
            }
            String state = visual.m_128461_("State");
            float targetYaw = 0, targetPitch = 0;
            boolean dormant = state.equals("DORMANT"), seated = visual.m_128461_("AmbientPose").equals("SEATED") || visual.m_128461_("AmbientPose").equals("SITTING_DOWN") || visual.m_128461_("AmbientPose").equals("RISING");
            boolean gaze = dormant || state.equals("COMBAT") || state.equals("CAGE_WINDUP");
            // A dormant entity looks at AmbientTarget, and any other state looks at Target.
            Entity target = owner.m_9236_().m_6815_(visual.m_128451_(dormant ? "AmbientTarget" : "Target"));
            if (gaze && target instanceof LivingEntity living) {
                Vec3 delta = living.m_20299_(partial).m_82546_(owner.m_20318_(partial).m_82520_(0, owner.m_20192_(), 0));
                float desiredYaw = (float) Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90;
                // The yaw clamp is 2.5 degrees when dormant and seated, 32 when dormant otherwise,
                // and 18 in other gaze states.
                float limit = dormant ? (seated ? 2.5f : 32) : 18f;
                // The wrapped yaw difference is clamped and negated. Pitch below is clamped to
                // -1..1 when dormant and seated, otherwise to -10..18, with 7 subtracted when
                // dormant.
                targetYaw = -Mth.m_14036_(Mth.m_14177_(desiredYaw - Mth.m_14189_(partial, owner.f_19859_, owner.m_146908_())), -limit, limit);
                targetPitch = Mth.m_14036_((float) Math.toDegrees(Math.atan2(-delta.f_82480_, Math.max(0.1, delta.m_165924_()))) - (dormant ? 7 : 0), dormant && seated ? -1f : -10f, dormant && seated ? 1f : 18f);
            }
            // The frame gap is capped at 0.1 s. A gap of 0.05 s gives about 0.295, and the cap
            // gives about 0.503.
            float blend = (float) (1 - Math.exp(-Math.min(.1, Math.max(0, now - last)) * 7));
            gazeYaw = Mth.m_14179_(blend, gazeYaw, targetYaw);
            gazePitch = Mth.m_14179_(blend, gazePitch, targetPitch);
            // These states zero the gaze after blending, so the head snaps forward and later
            // blends start again from 0.
            if (state.equals("OBSERVING") || state.equals("RISING") || state.equals("DYING") || state.equals("SWORD")) {
                gazeYaw = 0;
                gazePitch = 0;
            }
            // The neck takes 0.28 and the head 0.72 of each angle, which sum to the full gaze.
            float headWeight = .28f;
            float radiansPerDegree = .0174532925f;
            instance.nodes().first("neck").ifPresent(node -> node.postTransform(new Matrix4f()
                .rotateY(gazeYaw * headWeight * radiansPerDegree)
                .rotateX(gazePitch * headWeight * radiansPerDegree)
                .get(new float[16])));
            instance.nodes().first("head").ifPresent(node -> node.postTransform(new Matrix4f()
                .rotateY(gazeYaw * .72f * radiansPerDegree)
                .rotateX(gazePitch * .72f * radiansPerDegree)
                .get(new float[16])));
            // Stored last, so the next update measures both speed and time from this frame.
            lastPosition = owner.m_20318_(partial);
            last = now;
        }
        @Override
        public void close() {
            // Unbinds before closing, so the key never points to a closed instance.
            SyncedGltfAnimations.unbind(owner.animationKey());
            instance.close();
        }
    }

    @Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void register(EntityRenderersEvent.RegisterRenderers event) {
            // Registers renderers for three entity types, each through its own renderer
            // constructor.
            event.registerEntityRenderer((EntityType) CoeusModule.COEUS.get(), CoeusRenderer::new);
            event.registerEntityRenderer((EntityType) CoeusModule.CAGE.get(), CoeusGeometry.CageRenderer::new);
            event.registerEntityRenderer((EntityType) CoeusModule.ATTENDANT.get(), CoeusGeometry.AttendantRenderer::new);
        }
        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Every resource reload clears all cached state; the next render then loads the model
            // again.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> CoeusRenderer.clear());
        }
    }

    public CoeusRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 1.1F;
    }

    public static GltfAsset sharedAsset() {
        request();
        return asset;
    }

    /**
     * Starts at most one load per generation. The callback runs through the Minecraft execute
     * call, which hands it to the client thread.
     */
    private static void request() {
        if (requested) {
            return;
        }

        requested = true;
        int expected = generation;
        ClientGltfApi.models().load(MODEL).whenComplete((model, error) -> net.minecraft.client.Minecraft.m_91087_().execute(() -> {
            // A clear since the request made this result stale, so it is dropped and asset stays
            // null.
            if (expected != generation) {
                return;
            }

            if (error != null) {
                failure = error.toString();
                LogUtils.getLogger().error("COEUS_GLTF_FAILED", error);
            } else {
                asset = model;
                LogUtils.getLogger().info("COEUS_GFBS_READY nodes={} clips={} materials={}", asset.nodes().size(), asset.animationNames(), asset.materials().size());
            }
        }));
    }

    /**
     * Closes Views before dropping asset. Incrementing generation invalidates any in-flight load,
     * and resetting requested lets the next request start a new one.
     */
    public static void clear() {
        CoeusCageModel.clear();
        CoeusAnimalSurface.clear();
        VIEWS.values().forEach(View::close);
        VIEWS.clear();
        asset = null;
        requested = false;
        generation++;
    }

    @SubscribeEvent
    public static void cleanup(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        // Prunes only in the END phase of the client tick.
        if (event.phase == net.minecraftforge.event.TickEvent.Phase.END) {
            VIEWS.entrySet().removeIf(x -> {
                // Removes Views whose entity reports m_213877_ or whose m_9236_ is no longer
                // Minecraft's f_91073_, closing each one before removal.
                boolean remove = x.getKey().m_213877_() || x.getKey().m_9236_() != net.minecraft.client.Minecraft.m_91087_().f_91073_;
                if (remove) x.getValue().close();
                return remove;
            });
        }
    }

    @Override
    public void m_7392_(CoeusEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        request();
        if (asset == null) {
            return;
        }

        // View::new binds a new instance on first sight of an entity.
        View view = VIEWS.computeIfAbsent(entity, View::new);
        view.update(partial);
        stack.m_85836_();
        // Rotates the model by the negated interpolated yaw, inside a push and pop so later draws
        // are unaffected.
        stack.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_())));
        GltfRenderer.render(view.instance, stack, buffers, light, OverlayTexture.f_118083_);
        stack.m_85849_();
        // Serpent and ritual visuals are drawn after the pop, outside the model rotation.
        CoeusSerpentVisuals.render(entity, stack, buffers, partial);
        CoeusRitualVisuals.render(entity, stack, buffers, partial);
        super.m_7392_(entity, yaw, partial, stack, buffers, light);
    }

    @Override
    public boolean m_5523_(CoeusEntity entity, net.minecraft.client.renderer.culling.Frustum frustum, double x, double y, double z) {
        String state = entity.visual().m_128461_("State");
        // Grows the culling box by state; the first match wins. SWORD uses 128 even with
        // SerpentStart set, a SILENCE prefix uses 26, SUMMONING 7, SerpentStart 17, and anything
        // else 1.
        return frustum.m_113029_(entity.m_20191_().m_82400_(state.equals("SWORD") ? 128 : state.startsWith("SILENCE") ? 26 : state.equals("SUMMONING") ? 7 : entity.visual().m_128441_("SerpentStart") ? 17 : 1));
    }

    @Override
    public ResourceLocation m_5478_(CoeusEntity entity) {
        return MODEL;
    }
}
