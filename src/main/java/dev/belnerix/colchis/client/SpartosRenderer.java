/*
 * Renders each Spartos from a glTF model loaded once per role, keeping one animated instance per
 * entity. Rendering requests the role's model and draws nothing until the load has landed in
 * ASSETS; it then updates that entity's View and draws it rotated by the entity's yaw. Loads
 * finish on the client thread and are discarded if a resource reload bumped generation in between.
 * Views are closed when their entity is removed or leaves the current client level, and a reload
 * closes all views and forgets every model so the models load afresh.
 */
package dev.belnerix.colchis.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.colchis.Spartos;
import dev.belnerix.colchis.TeethModule;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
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

/**
 * Renders each Spartos from its role's {@code .glb} model. Models load asynchronously once per
 * role; a load failure is kept in {@link #failure}. Models and per-entity views are released on
 * resource reload.
 */
@Mod.EventBusSubscriber(modid = TeethModule.MOD, value = Dist.CLIENT)
public final class SpartosRenderer extends EntityRenderer<Spartos> {
    static final Map<TeethModule.Role, GltfAsset> ASSETS = new EnumMap<>(TeethModule.Role.class);
    /**
     * Holds the roles whose load has started. A role stays here after a failed load, so the load
     * is not retried until clear() empties the set.
     */
    static final Set<TeethModule.Role> REQUESTED = EnumSet.noneOf(TeethModule.Role.class);
    static final Map<Spartos, View> VIEWS = new HashMap<>();
    /**
     * Bumped by each clear(). A finished load compares it with the value taken at request time to
     * tell whether a reload happened meanwhile.
     */
    static int generation;
    /**
     * Counts rendered Spartos frames and is never reset here. failure holds the latest load error
     * text and stays empty while none has been recorded.
     */
    public static int rendered;
    public static String failure = "";

    /**
     * For example, Role.ARCHER gives belnerix:models/entity/colchis/dragon_tooth_archer.glb.
     */
    public static ResourceLocation model(TeethModule.Role role) {
        return TeethModule.id("models/entity/colchis/dragon_tooth_" + role.name().toLowerCase() + ".glb");
    }

    public SpartosRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.44F;
    }

    public static GltfAsset asset(TeethModule.Role role) {
        request(role);
        return ASSETS.get(role);
    }

    static void request(TeethModule.Role role) {
        if (!REQUESTED.add(role)) {
            return;
        }
        int expected = generation;
        // The completion runs through Minecraft's execute, so ASSETS and failure are changed only
        // on the client thread. If generation is 3 when taken here and a reload raises it to 4
        // before completion, the result is dropped.
        ClientGltfApi.models().load(model(role)).whenComplete((asset, error) ->
                Minecraft.m_91087_().execute(() -> {
                    // a reload in between makes this result stale
                    if (expected != generation) {
                        return;
                    }
                    if (error != null) {
                        failure = error.toString();
                        LoggerFactory.getLogger("DragonTeeth").error("SPARTOS_MODEL_FAILED " + role, error);
                        return;
                    }
                    ASSETS.put(role, asset);
                    LoggerFactory.getLogger("DragonTeeth").info("SPARTOS_MODEL_READY {} nodes={} clips={}",
                            role, asset.nodes().size(), asset.animationNames());
                }));
    }

    @Override
    public void m_7392_(Spartos spartos, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffer, int light) {
        request(spartos.role);
        if (!ASSETS.containsKey(spartos.role)) {
            return;
        }
        // A View is made on the first frame the asset exists, which its constructor needs, and is
        // reused on later frames.
        View view = VIEWS.computeIfAbsent(spartos, View::new);
        view.update();
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-spartos.renderYaw(partial)));
        GltfRenderer.render(view.instance, pose, buffer, light, OverlayTexture.f_118083_);
        pose.m_85849_();
        rendered++;
        super.m_7392_(spartos, yaw, partial, pose, buffer, light);
    }

    @Override
    public ResourceLocation m_5478_(Spartos spartos) {
        return model(spartos.role);
    }

    static void clear() {
        // Views are closed before ASSETS is cleared so their animation bindings and instances are
        // released. Bumping generation last makes loads still in flight discard their result.
        VIEWS.values().forEach(View::close);
        VIEWS.clear();
        ASSETS.clear();
        REQUESTED.clear();
        generation++;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        VIEWS.entrySet().removeIf(entry -> {
            // An entity counts as gone once it is removed, or when its level is not the client's
            // current level, which also covers switching worlds. Its View is closed as it is
            // dropped.
            boolean gone = entry.getKey().m_213877_()
                    || entry.getKey().m_9236_() != Minecraft.m_91087_().f_91073_;
            if (gone) {
                entry.getValue().close();
            }
            return gone;
        });
    }

    static final class View implements AutoCloseable {
        final Spartos owner;
        final GltfInstance instance;
        double last;

        View(Spartos owner) {
            this.owner = owner;
            this.instance = new GltfInstance(ASSETS.get(owner.role));
            this.last = SyncedGltfAnimations.logicalSeconds();
            // Binds the instance to the entity's animation key so synced animations drive it;
            // close() undoes this.
            SyncedGltfAnimations.bind(owner.animationKey(), instance);
        }

        void update() {
            double now = SyncedGltfAnimations.logicalSeconds();
            // The step is clamped to 0 to 0.25 seconds. With last 10.0 and now 10.6 the instance
            // advances 0.25, and a clock going backwards gives 0.
            instance.update(Math.max(0.0, Math.min(0.25, now - last)));
            last = now;
            // Materials are matched by name on every frame. Bronze parts switch to the shared
            // render type only once SpartosMetal has one. The ember eyes glow (1, 0.025, 0.015) at
            // strength 3 when the owner is enraged, and (1, 0.19, 0.015) at strength 1.5
            // otherwise.
            for (GltfPrimitiveState state : instance.nodes().allPrimitives()) {
                String material = instance.asset().materials().get(state.definition().material()).name();
                if (material.equals("spartos_cast_bronze")) {
                    RenderType metal = SpartosMetal.material();
                    if (metal != null) {
                        state.renderType(metal);
                    }
                } else if (material.equals("spartos_ember_eyes")) {
                    state.materialOverride(GltfMaterialOverride.builder()
                            .emissive(1.0F, owner.enraged() ? 0.025F : 0.19F, 0.015F)
                            .emissiveStrength(owner.enraged() ? 3.0F : 1.5F).build());
                }
            }
        }

        @Override
        public void close() {
            // Unbinds the key, then closes the instance; both happen each time a View is dropped.
            SyncedGltfAnimations.unbind(owner.animationKey());
            instance.close();
        }
    }

    /**
     * On the mod bus, registers one SpartosRenderer per role plus the arrow renderer. It also
     * hooks a reload listener that calls clear() whenever client resources reload.
     */
    @Mod.EventBusSubscriber(modid = TeethModule.MOD, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(EntityRenderersEvent.RegisterRenderers event) {
            for (TeethModule.Role role : TeethModule.Role.values()) {
                event.registerEntityRenderer(TeethModule.type(role).get(), SpartosRenderer::new);
            }
            event.registerEntityRenderer(TeethModule.ARROW.get(), DragonArrowRenderer::new);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager -> clear());
        }
    }
}
