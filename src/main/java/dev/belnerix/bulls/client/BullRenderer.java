/*
 * Renders each bronze bull from one shared glTF model, which is loaded once in the background and
 * stored on the client thread. Each bull gets a View holding its own model instance bound to
 * synced animations. Every frame the View advances the animation, eases a temperature toward a
 * target set by the bull's visual State, and gives the primitives either furnace glow or BullMetal
 * render types. Views live in a map keyed by bull and are pruned at the end of each client tick.
 * clear closes them all on a resource reload and bumps generation so that pending loads are
 * discarded.
 */
package dev.belnerix.bulls.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.bulls.BronzeBull;
import dev.belnerix.bulls.BullModule;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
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
import org.lytharalab.gfbs.gltf.api.client.material.GltfMaterialOverride;
import org.lytharalab.gfbs.gltf.api.client.node.GltfPrimitiveState;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid="belnerix", value=Dist.CLIENT)
public final class BullRenderer extends EntityRenderer<BronzeBull> {
    public static final ResourceLocation MODEL = new ResourceLocation("belnerix",
        "models/entity/bulls/colchian_bull.glb");
    private static GltfAsset asset;
    private static boolean requested;
    private static int generation;
    public static String failure = "";
    public static int rendered;

    static final class View implements AutoCloseable {
        final GltfInstance instance;
        final BronzeBull owner;
        double last;
        float temperature;
        View(BronzeBull bull) {
            owner = bull;
            instance = new GltfInstance(asset);
            // Starting from the current time keeps the first update's step near zero.
            last = SyncedGltfAnimations.logicalSeconds();
            SyncedGltfAnimations.bind(bull.animationKey(), instance);
        }
        void update() {
            double now = SyncedGltfAnimations.logicalSeconds();
            // A 2-second stall advances the animation by only 0.25, and a clock that steps
            // backwards advances it by nothing.
            double dt = Math.max(0.0, Math.min(0.25, now - last));
            instance.update(dt); last = now;
            CompoundTag t = owner.visual();
            String state = t.m_128461_("State");
            // Age plus the time elapsed since PublishedAt and the frame fraction, floored so it
            // never drops below Age: Age 10 at 5.5 past PublishedAt gives 15.5, so windup heat is
            // about 0.52.
            float age = t.m_128451_("Age") + Math.max(0f, owner.m_9236_().m_46467_() - t.m_128454_("PublishedAt") + Minecraft.m_91087_().m_91296_());
            float desired = state.equals("FLAME_WINDUP") ? Math.min(1f, age / 30f)
                : state.equals("FLAME_CHANNELING") ? 1f : owner.enraged() ? 0.72f : 0f;
            if (state.equals("BOUND") || state.equals("EXHAUSTED")) desired = 0f;
            // Exponential easing that heats faster than it cools: at dt 0.05 it closes about 29.5
            // percent of the gap when rising and 7.7 percent when falling.
            temperature += (desired - temperature) * (1f - (float)Math.exp(-dt * (desired > temperature ? 7.0 : 1.6)));
            // Bound or exhausted bulls glow at a fixed 0.10 even while temperature is still
            // cooling.
            float glow = (state.equals("BOUND") || state.equals("EXHAUSTED")) ? 0.10f : temperature;
            for (GltfPrimitiveState primitive : instance.nodes().allPrimitives()) {
                String material = asset.materials().get(primitive.definition().material()).name();
                if (material.equals("colchian_furnace")) {
                    primitive.materialOverride(GltfMaterialOverride.builder()
                        // Furnace emission grows with the bull's heat.
                        .emissive(1.0f, t.m_128451_("Slot") == 0 ? 0.30f : 0.19f, 0.025f)
                        .emissiveStrength(0.50f + 0.04f * (float)Math.sin((owner.f_19797_ + Minecraft.m_91087_().m_91296_()) * 0.08f) + glow * 4.0f)
                        .build());
                } else {
                    // Non-furnace primitives take the metal type matching the temperature, and
                    // Slot picks the variant.
                    RenderType metal = BullMetal.material(temperature, t.m_128451_("Slot"));
                    if (metal != null) primitive.renderType(metal);
                }
            }
        }
        public void close() { SyncedGltfAnimations.unbind(owner.animationKey()); instance.close(); }
    }
    private static final Map<BronzeBull, View> VIEWS = new HashMap<>();

    @Mod.EventBusSubscriber(modid="belnerix", bus=Mod.EventBusSubscriber.Bus.MOD, value=Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent public static void register(EntityRenderersEvent.RegisterRenderers e) {
            e.registerEntityRenderer(BullModule.BULL.get(), BullRenderer::new);
        }
        @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent e) {
            e.registerReloadListener((ResourceManagerReloadListener)r -> BullRenderer.clear());
        }
    }

    public BullRenderer(EntityRendererProvider.Context c) { super(c); this.f_114477_ = 1.8f; }

    public static GltfAsset asset() { request(); return asset; }
    private static void request() {
        if (requested) return;
        requested = true;
        int expected = generation;
        // The result is handled through Minecraft.m_91087_().execute, so asset and failure are
        // written on the client thread.
        ClientGltfApi.models().load(MODEL).whenComplete((loaded, error) -> Minecraft.m_91087_().execute(() -> {
            // A load started before a clear is ignored, so an old asset never replaces the
            // reloaded one.
            if (generation != expected) return;
            if (error != null) {
                failure = error.toString();
                LoggerFactory.getLogger("ColchianBulls").error("BULL_GLTF_FAILED", error);
            } else {
                asset = loaded;
                LoggerFactory.getLogger("ColchianBulls").info("BULL_GLTF_READY joints={} clips={}",
                    loaded.nodes().size(), loaded.animationNames());
            }
        }));
    }

    /**
     * Resetting requested lets the next render start a fresh load.
     */
    static void clear() { VIEWS.values().forEach(View::close); VIEWS.clear(); asset = null; requested = false; generation++; }
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase == TickEvent.Phase.END) VIEWS.entrySet().removeIf(v -> {
            // A view is dropped when its bull reports removed or belongs to a level other than the
            // client's current one, and closing it unbinds the animation.
            boolean gone = v.getKey().m_213877_() || v.getKey().m_9236_() != Minecraft.m_91087_().f_91073_;
            if (gone) v.getValue().close(); return gone;
        });
    }

    @Override public void m_7392_(BronzeBull bull, float yaw, float partial, PoseStack stack, MultiBufferSource buffers, int light) {
        // After a failed load, asset stays null and requested stays true, so nothing is drawn
        // until the next clear.
        request(); if (asset == null) return;
        View v = VIEWS.computeIfAbsent(bull, View::new);
        v.update();
        stack.m_85836_();
        // Yaw is interpolated by partial between bull.f_19859_ and bull.m_146908_(), then negated
        // before the model is rotated.
        stack.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(partial, bull.f_19859_, bull.m_146908_())));
        GltfRenderer.render(v.instance, stack, buffers, light, OverlayTexture.f_118083_);
        stack.m_85849_();
        rendered++;
        super.m_7392_(bull, yaw, partial, stack, buffers, light);
    }

    @Override public ResourceLocation m_5478_(BronzeBull bull) { return MODEL; }
}
