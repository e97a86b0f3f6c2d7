/*
 * Draws a MirrorShade entity as a tinted, cracked glass copy of something else. Each frame it
 * picks one of these: a player model, a glTF asset for a fixed set of type ids, a preview entity
 * drawn through its own renderer or a baked mesh, and last a procedural magic-mirror frame.
 * Per-shade View objects in the static VIEWS map hold what each path builds once. glTF assets load
 * asynchronously into ASSETS, and COMPATIBILITY plus the public counters record which path each
 * type used. A resource reload calls clear(), which closes every instance and bumps generation so
 * late loads are ignored, while the client tick prunes views whose shade is gone or in another
 * level.
 */
package dev.belnerix.mirror.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.mirror.MirrorModule;
import dev.belnerix.mirror.MirrorShade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.lytharalab.gfbs.gltf.api.animation.PlaybackOptions;
import org.lytharalab.gfbs.gltf.api.client.ClientGltfApi;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderer;
import org.lytharalab.gfbs.gltf.api.client.material.GltfMaterialOverride;
import org.lytharalab.gfbs.gltf.api.model.AlphaMode;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class MirrorRenderer extends EntityRenderer<MirrorShade> {
    /**
     * Plain texture under the sword and fallback geometry; each quad's color and alpha supply the
     * tint.
     */
    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    /**
     * Crack overlays from light to heavy; crack() yields 0, 1 or 2 as the index, so the array must
     * keep at least three entries.
     */
    private static final ResourceLocation[] CRACKS = {
            texture("cracks_0"), texture("cracks_1"), texture("cracks_2")
    };
    /**
     * Loaded assets keyed by model location, filled on the client thread by request() callbacks; a
     * model whose load failed never appears here.
     */
    private static final Map<ResourceLocation, GltfAsset> ASSETS = new HashMap<>();
    /**
     * Models already asked for since the last clear(); a failed load stays listed, so it is not
     * retried until the next reload.
     */
    private static final Set<ResourceLocation> REQUESTED = new HashSet<>();
    /**
     * Per-shade render state, created lazily in the render method and removed by tick() or
     * clear(), both of which close the View first.
     */
    private static final Map<MirrorShade, View> VIEWS = new HashMap<>();
    /**
     * Entity type id to the path last used for it, such as entity_model, geckolib_mesh or
     * magic_mirror; outside code reads it only through the copy from compatibilityModes().
     */
    private static final Map<String, String> COMPATIBILITY = new HashMap<>();
    /**
     * Bumped by clear(); request() captures it so a load that finishes after a reload is
     * discarded.
     */
    private static int generation;
    /**
     * Running totals of frames drawn per path, which clear() does not reset; rendered counts every
     * call that gets past the snapshot check, fallback frames included.
     */
    public static int rendered;
    public static int glbRendered;
    public static int playerRendered;
    public static int vanillaRendered;
    public static int thirdPartyRendered;
    public static int geoRendered;
    public static int fallbackRendered;
    /**
     * Text of the last load or adapter exception, reset to empty by clear().
     */
    public static String failure = "";
    /**
     * Player models for the two arm widths; player() picks one per frame from the skin's model
     * name.
     */
    private final PlayerModel<MirrorShade> wide;
    private final PlayerModel<MirrorShade> slim;

    /**
     * A glTF model with a uniform scale and a z offset applied after that scale, so the hydra's
     * -0.45 moves it 0.45 model units, 2.25 at scale 5.0.
     */
    private record Shape(ResourceLocation model, float scale, double z) { }

    private static ResourceLocation texture(String id) {
        return new ResourceLocation("belnerix", "textures/mirror/" + id + ".png");
    }

    /**
     * Maps a snapshot type id to its bundled glTF shape; any other id, an empty one included,
     * gives null and sends the render to external().
     */
    private static Shape shape(String type) {
        return switch (type) {
            case "belnerix:stymphalian_bird" -> new Shape(model("stymphalus/stymphalian_bird"), 1.0F, 0.0);
            case "belnerix:talos" -> new Shape(model("talos/talos"), 1.0F, 0.0);
            case "belnerix:orion" -> new Shape(model("orion/orion"), 2.6F, 0.0);
            case "belnerix:kyknos_afterimage" -> new Shape(model("kyknos"), 1.9F, 0.0);
            case "belnerix:alo_afterimage", "belnerix:ade_afterimage" ->
                    new Shape(model("alo/alo_shared"), 2.05F, 0.0);
            case "belnerix:colchian_bronze_bull" -> new Shape(model("bulls/colchian_bull"), 1.0F, 0.0);
            case "belnerix:hydra_afterimage" -> new Shape(model("hydra/hydra"), 5.0F, -0.45);
            default -> null;
        };
    }

    private static ResourceLocation model(String path) {
        return new ResourceLocation("belnerix", "models/entity/" + path + ".glb");
    }

    /**
     * Lazily built state for one shade: attempted makes external() resolve the entity type only
     * once, unsupported makes later frames skip external() and go to the fallback, and last holds
     * the previous animation time, negative until the first glTF update.
     */
    private static final class View implements AutoCloseable {
        GltfInstance instance;
        LivingEntity preview;
        MirrorGeoMesh geoMesh;
        boolean attempted;
        boolean unsupported;
        double last = -1.0;

        /**
         * Only the glTF instance is closed; preview and geoMesh are simply dropped with the View.
         */
        @Override public void close() {
            if (instance != null) instance.close();
        }
    }

    /**
     * Mod-bus hooks that register this renderer for the shade type and make every client resource
     * reload run clear(), dropping assets loaded from the old resources.
     */
    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(MirrorModule.SHADE.get(), MirrorRenderer::new);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager -> MirrorRenderer.clear());
        }
    }

    public MirrorRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Both models come from baked layers on the context; the boolean argument selects slim
        // arms for the second.
        wide = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        slim = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
        f_114477_ = 0.3F;
    }

    /**
     * Instances are closed before the maps are emptied; the generation bump makes any load still
     * in flight be ignored on completion, and the model can then be requested again.
     */
    static void clear() {
        VIEWS.values().forEach(View::close);
        VIEWS.clear(); ASSETS.clear(); REQUESTED.clear();
        COMPATIBILITY.clear(); generation++; failure = "";
    }

    /**
     * Returns an immutable copy, so callers cannot change the live map and later updates do not
     * show through it.
     */
    public static Map<String, String> compatibilityModes() {
        return Map.copyOf(COMPATIBILITY);
    }

    /**
     * Runs only at the end phase of each client tick. A View is closed and dropped when its shade
     * passes the m_213877_ check or sits in a level other than the client's current one, so the
     * static map does not hold shades from old levels.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        VIEWS.entrySet().removeIf(x -> {
            boolean dead = x.getKey().m_213877_()
                    || x.getKey().m_9236_() != Minecraft.m_91087_().f_91073_;
            if (dead) x.getValue().close();
            return dead;
        });
    }

    private static void request(ResourceLocation model) {
        // Each model is loaded once per resource reload; results that arrive
        // after a newer reload are dropped.
        if (!REQUESTED.add(model)) return;
        int gen = generation;
        // The load completes off the render path; its callback is handed to the client thread so
        // ASSETS and failure are only touched there.
        ClientGltfApi.models().load(model).whenComplete((asset, error) ->
                Minecraft.m_91087_().execute(() -> {
                    if (gen != generation) return;
                    if (error == null) ASSETS.put(model, asset);
                    else {
                        failure = error.toString();
                        LoggerFactory.getLogger("MirrorRenderer").warn(
                                "Mirror mesh unavailable: {}", model, error);
                    }
                }));
    }

    /**
     * Picks the crack overlay from the ratio of m_21223_ to m_21233_: above 0.5 gives 0, above
     * 0.25 gives 1, anything else 2. For example 14 of 20 is 0.7 and gives 0, 6 of 20 is 0.3 and
     * gives 1, and exactly 5 of 20 is 0.25 and gives 2.
     */
    private static int crack(MirrorShade shade) {
        float fraction = shade.m_21223_() / shade.m_21233_();
        return fraction > 0.5F ? 0 : fraction > 0.25F ? 1 : 2;
    }

    /**
     * Chooses the path per frame: the player model when isSelf() is true or the snapshot has a
     * Skin tag, a glTF shape for the known type ids, otherwise the preview entity unless the View
     * is already marked unsupported. A path that reports nothing visible, or throws, is followed
     * by the fallback mirror.
     */
    @Override
    public void m_7392_(MirrorShade shade, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // When the snapshot's m_128456_ test holds, nothing is drawn, no View is created and no
        // counter moves.
        if (shade.snapshot().m_128456_()) return;
        View view = VIEWS.computeIfAbsent(shade, k -> new View());
        boolean visible = false;
        // The chosen path runs inside its own pose level popped in finally, so transforms from a
        // path that throws partway do not reach the fallback or the base render.
        pose.m_85836_();
        try {
            if (shade.isSelf() || shade.snapshot().m_128403_("Skin")) {
                player(shade, partial, pose, buffers, light);
                visible = true;
            } else {
                Shape shape = shape(shade.snapshot().m_128461_("Type"));
                if (shape != null) visible = gltf(shade, view, shape, partial, pose, buffers, light);
                else if (!view.unsupported) visible = external(shade, view, partial, pose, buffers, light);
            }
        } catch (RuntimeException | LinkageError ex) {
            // A failing model adapter must not crash the client; the entity
            // is marked unsupported and drawn as the magic mirror instead.
            view.unsupported = true;
            failure = ex.toString();
            COMPATIBILITY.put(shade.snapshot().m_128461_("Type"),
                    "magic_mirror (" + ex.getClass().getSimpleName() + ")");
            LoggerFactory.getLogger("MirrorRenderer").warn(
                    "Mirror model adapter unavailable for {}; using magic mirror",
                    shade.snapshot().m_128461_("Type"), ex);
        } finally {
            pose.m_85849_();
        }
        // The fallback starts from the pose as it was before the chosen path, since that path's
        // transforms were popped above.
        if (!visible) {
            pose.m_85836_();
            try {
                fallback(shade, partial, pose, buffers);
            } finally {
                pose.m_85849_();
            }
        }
        // After counting, the base renderer runs with the original arguments.
        rendered++; super.m_7392_(shade, yaw, partial, pose, buffers, light);
    }

    /**
     * Returns false until the asset has loaded, leaving the fallback on screen meanwhile. The
     * instance is built once per View and loops the first animation whose name contains "idle" in
     * any letter case.
     */
    private static boolean gltf(MirrorShade shade, View view, Shape shape, float partial,
            PoseStack pose, MultiBufferSource buffers, int light) {
        request(shape.model); GltfAsset asset = ASSETS.get(shape.model);
        if (asset == null) return false;
        if (view.instance == null) {
            view.instance = new GltfInstance(asset);
            asset.animationNames().stream()
                    .filter(s -> s.toLowerCase(Locale.ROOT).contains("idle")).findFirst()
                    .ifPresent(name -> view.instance.animations().play(name, PlaybackOptions.loop()));
        }
        // Advances the animation by elapsed ticks divided by 20, kept between 0 and 0.25. The
        // first frame advances 0; three ticks later gives 0.15; a ten-tick gap gives 0.5 and is
        // capped at 0.25, so a long pause does not jump the animation far ahead.
        double now = (double) shade.m_9236_().m_46467_() + partial;
        view.instance.update(view.last < 0 ? 0 : Math.max(0, Math.min(0.25, (now - view.last) / 20.0)));
        view.last = now;
        // The same glass-like override is built and set on every primitive each frame, replacing
        // the asset's own materials.
        GltfMaterialOverride material = GltfMaterialOverride.builder()
                .baseColor(0.26F, 0.29F, 0.42F, 0.52F).metallicFactor(0.75F).roughnessFactor(0.2F)
                .alphaMode(AlphaMode.BLEND).emissive(0.24F, 0.27F, 0.34F).emissiveStrength(1.2F).build();
        for (var primitive : view.instance.nodes().allPrimitives()) primitive.materialOverride(material);
        // Faces the model by the negated yaw interpolated from f_19859_ to m_146908_ with the
        // partial tick.
        pose.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(partial, shade.f_19859_, shade.m_146908_())));
        pose.m_85841_(shape.scale, shape.scale, shape.scale);
        pose.m_85837_(0.0, 0.0, shape.z);
        GltfRenderer.render(view.instance, pose, buffers, light, OverlayTexture.f_118083_);
        // The crack pass is drawn 0.15 percent larger so it lies just outside the glass surface,
        // and at the fixed light 0xF000F0 instead of the world light.
        pose.m_85841_(1.0015F, 1.0015F, 1.0015F);
        GltfRenderer.render(view.instance, pose, type -> buffers.m_6299_(RenderType.m_234338_(CRACKS[crack(shade)])),
                0xF000F0, OverlayTexture.f_118083_);
        glbRendered++; return true;
    }

    /**
     * Skin id comes from the Skin tag or else the owner id; with no connection or no player entry
     * for that id, the wide model and the default skin for the id are used.
     */
    private void player(MirrorShade shade, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        UUID skin = shade.snapshot().m_128403_("Skin")
                ? shade.snapshot().m_128342_("Skin") : shade.ownerId();
        PlayerInfo info = Minecraft.m_91087_().m_91403_() == null ? null
                : Minecraft.m_91087_().m_91403_().m_104949_(skin);
        PlayerModel<MirrorShade> model = info != null && info.m_105336_().equals("slim") ? slim : wide;
        ResourceLocation image = info == null ? DefaultPlayerSkin.m_118627_(skin) : info.m_105337_();
        // The 180-degree turn with the negative x and y scale mirrors the model and turns it
        // upright; the -1.501 shift is applied in that flipped space.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - Mth.m_14189_(partial, shade.f_20884_, shade.f_20883_)));
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_85837_(0.0, -1.501, 0.0);
        // These fields are set every frame because both models are shared across every shade this
        // renderer draws, so whatever the previous shade left in them must be overwritten.
        model.m_8009_(true);
        model.f_102608_ = shade.m_21324_(partial);
        model.f_102609_ = false;
        model.f_102610_ = false;
        model.f_102816_ = HumanoidModel.ArmPose.ITEM;
        model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        // Limb swing comes from f_267362_ with its amount capped at 1, and head yaw is made
        // relative to the body by subtracting f_20883_.
        model.m_6973_(shade, shade.f_267362_.m_267590_(partial),
                Math.min(1.0F, shade.f_267362_.m_267711_(partial)), shade.f_19797_ + partial,
                Mth.m_14189_(partial, shade.f_20886_, shade.f_20885_) - shade.f_20883_, shade.m_146909_());
        // Two passes of one posed model: tinted glass with the skin texture at the world light,
        // then the crack texture at full light.
        model.m_7695_(pose, buffers.m_6299_(MirrorGlass.material(image)), light, OverlayTexture.f_118083_,
                0.65F, 0.62F, 0.86F, 0.62F);
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_234338_(CRACKS[crack(shade)])), 0xF000F0,
                OverlayTexture.f_118083_, 0.78F, 0.65F, 1.0F, 0.70F);
        // Only the isSelf() copy gets the glass sword, placed in the right arm's transform and
        // tilted; f_20911_ adds the swing trails.
        if (shade.isSelf()) {
            pose.m_85836_();
            model.m_6002_(HumanoidArm.RIGHT, pose);
            pose.m_85837_(0.0, 0.7, -0.16);
            pose.m_252781_(Axis.f_252529_.m_252977_(15));
            pose.m_252781_(Axis.f_252403_.m_252977_(-35));
            sword(pose, buffers, shade.f_20911_);
            pose.m_85849_();
        }
        playerRendered++;
    }

    /**
     * Builds the preview entity once per View, then each frame copies the shade's position and
     * rotations into it and draws it through that type's own renderer. It returns false and marks
     * the View unsupported when no living entity can be made, no mesh loads, or the model emits no
     * vertices; later frames then skip this method.
     */
    private static boolean external(MirrorShade shade, View view, float partial,
            PoseStack pose, MultiBufferSource buffers, int light) {
        String key = shade.snapshot().m_128461_("Type");
        if (!view.attempted) {
            view.attempted = true;
            // An id that does not parse gives null here and an unregistered one gives no type;
            // both end in the magic mirror below.
            ResourceLocation id = ResourceLocation.m_135820_(key);
            EntityType<?> type = id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? null :
                    ForgeRegistries.ENTITY_TYPES.getValue(id);
            Entity e = type == null ? null : type.m_20615_(shade.m_9236_());
            if (e instanceof LivingEntity living) {
                view.preview = living;
                // With an Original id in the snapshot, the client level is searched for the entity
                // with that UUID and the same type; only the first match is copied, and no match
                // leaves the fresh entity's defaults.
                if (shade.snapshot().m_128403_("Original")) for (Entity original
                        : Minecraft.m_91087_().f_91073_.m_104735_()) {
                    if (original.m_20148_().equals(shade.snapshot().m_128342_("Original"))
                            && original.m_6095_() == type) {
                        // Copy the original entity's synced data so the preview looks like it.
                        var data = original.m_20088_().m_252804_();
                        // A null data list leaves the defaults in place.
                        if (data != null) living.m_20088_().m_135356_(data);
                        break;
                    }
                }
                if (living instanceof Mob mob) mob.m_21557_(true);
                // AgeableMob previews follow the snapshot's Baby flag, which then feeds f_102610_
                // on the model below.
                if (living instanceof AgeableMob age) age.m_6863_(
                        shade.snapshot().m_128471_("Baby"));
                living.m_6842_(false);
            }
        }
        if (view.preview == null) {
            view.unsupported = true;
            COMPATIBILITY.put(key, "magic_mirror");
            return false;
        }
        LivingEntity preview = view.preview;
        // Copying tick count, position and rotations every frame keeps the preview's timing and
        // facing in step with the shade.
        preview.f_19797_ = shade.f_19797_;
        preview.m_6034_(shade.m_20185_(), shade.m_20186_(), shade.m_20189_());
        preview.f_20883_ = preview.f_20884_ = shade.f_20883_;
        preview.f_20885_ = preview.f_20886_ = shade.f_20885_;
        preview.m_146922_(shade.m_146908_());
        preview.f_19859_ = shade.f_19859_;
        EntityRenderer<? super LivingEntity> renderer =
                Minecraft.m_91087_().m_91290_().m_114382_(preview);
        ResourceLocation texture = renderer.m_5478_(preview);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - Mth.m_14189_(partial, shade.f_19859_, shade.m_146908_())));
        // Renderers exposing an entity model are posed directly with zero limb swing and zero head
        // angles, so only tick-driven motion remains.
        if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
            EntityModel<LivingEntity> model = (EntityModel<LivingEntity>) livingRenderer.m_7200_();
            model.f_102608_ = 0.0F;
            model.f_102609_ = false;
            model.f_102610_ = preview.m_6162_();
            model.m_6839_(preview, 0.0F, 0.0F, partial);
            model.m_6973_(preview, 0.0F, 0.0F, shade.f_19797_ + partial, 0.0F, 0.0F);
            // Sizes the preview to the shade's height: a 2.0 shade over a 1.0 preview gives 2.0,
            // while a preview below 0.1 is treated as 0.1, so 0.05 gives 20 for a 1.0 shade
            // instead of a huge or infinite factor. The negative x and y factors flip as in
            // player().
            float scale = shade.m_20206_() / Math.max(0.1F, preview.m_20206_());
            pose.m_85841_(-scale, -scale, scale);
            pose.m_85837_(0.0, -1.501, 0.0);
            // Count the emitted vertices: an empty model falls back to the
            // magic mirror, while non-finite or oversized output throws.
            VertexCounter counter = new VertexCounter(buffers.m_6299_(MirrorGlass.material(texture)));
            model.m_7695_(pose, counter, light, OverlayTexture.f_118083_, 0.60F, 0.57F, 0.80F, 0.60F);
            // Only the glass pass is counted; the crack pass writes directly because the first
            // pass has already shown the model emits geometry.
            if (counter.vertices == 0) {
                view.unsupported = true;
                COMPATIBILITY.put(key, "magic_mirror (empty model)");
                return false;
            }
            model.m_7695_(pose, buffers.m_6299_(RenderType.m_234338_(CRACKS[crack(shade)])), 0xF000F0,
                    OverlayTexture.f_118083_, 0.70F, 0.60F, 1.0F, 0.70F);
            // Type ids in the minecraft namespace count as vanilla, all others as third party.
            if (key.startsWith("minecraft:")) vanillaRendered++; else thirdPartyRendered++;
            COMPATIBILITY.put(key, "entity_model"); return true;
        }
        // Renderers without a vanilla entity model (such as GeckoLib ones)
        // are tried through a baked mesh.
        if (view.geoMesh == null) view.geoMesh = MirrorGeoMesh.load(renderer, preview);
        if (view.geoMesh != null) {
            // Both mesh passes are sized from the shade's m_20206_ value; the glass pass uses the
            // world light and the crack pass full light.
            view.geoMesh.render(shade.m_20206_(), pose, buffers.m_6299_(MirrorGlass.material(texture)),
                    light, 0.62F);
            view.geoMesh.render(shade.m_20206_(), pose,
                    buffers.m_6299_(RenderType.m_234338_(CRACKS[crack(shade)])), 0xF000F0, 0.65F);
            geoRendered++; thirdPartyRendered++; COMPATIBILITY.put(key, "geckolib_mesh"); return true;
        }
        view.unsupported = true; COMPATIBILITY.put(key, "magic_mirror"); return false;
    }

    /**
     * Wraps a vertex consumer, checking positions and counting finished vertices. Calls are queued
     * and forwarded only when a fourth vertex completes, so a quad that throws partway never
     * reaches the real buffer, and vertices left after the last full group of four are never
     * forwarded.
     */
    private static final class VertexCounter implements VertexConsumer {
        private final VertexConsumer target;
        private final List<Runnable> pending = new ArrayList<>();
        int vertices;

        VertexCounter(VertexConsumer target) { this.target = target; }

        /**
         * Rejects NaN or infinite coordinates on arrival, before anything of that quad is
         * forwarded; the exception reaches the render method's catch.
         */
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
                throw new IllegalArgumentException("Non-finite mirror vertex");
            pending.add(() -> target.m_5483_(x, y, z)); return this;
        }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            pending.add(() -> target.m_6122_(r, g, b, a)); return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) {
            pending.add(() -> target.m_7421_(u, v)); return this;
        }
        @Override public VertexConsumer m_7122_(int u, int v) {
            pending.add(() -> target.m_7122_(u, v)); return this;
        }
        @Override public VertexConsumer m_7120_(int u, int v) {
            pending.add(() -> target.m_7120_(u, v)); return this;
        }
        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            pending.add(() -> target.m_5601_(x, y, z)); return this;
        }
        @Override public void m_5752_() {
            pending.add(target::m_5752_);
            // The limit is checked before the completed quad is forwarded. The exception reaches the catch
            // in the render method, which switches the type to the magic mirror.
            if (++vertices > 131_072) throw new IllegalArgumentException("Mirror model exceeds vertex limit");
            // Flushes in emission order and empties the queue: the first three completions of a
            // group only count, while the fourth replays all four vertices' queued calls.
            if (vertices % 4 == 0) { pending.forEach(Runnable::run); pending.clear(); }
        }
        /**
         * These two calls bypass both the queue and the count and go straight to the target.
         */
        @Override public void m_7404_(int r, int g, int b, int a) { target.m_7404_(r, g, b, a); }
        @Override public void m_141991_() { target.m_141991_(); }
    }

    /**
     * Writes one vertex through the pose matrix with the fixed overlay, light 0xF000F0 and normal
     * (0, 0, 1) through the pose's normal matrix, so every procedural quad looks the same
     * regardless of world light.
     */
    private static void vertex(VertexConsumer v, PoseStack.Pose pose,
            float x, float y, float z, float u, float w, float r, float g, float b, float alpha) {
        v.m_252986_(pose.m_252922_(), x, y, z).m_85950_(r, g, b, alpha)
                .m_7421_(u, w).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
    }

    /**
     * Emits corners (x0,y0), (x1,y0), (x1,y1), (x0,y1) with v of 1 at y0 and 0 at y1, stretching
     * the whole texture once over the quad. Swapping x0 and x1 reverses the winding, which sword()
     * uses for the blade's back face.
     */
    private static void quad(VertexConsumer v, PoseStack.Pose p,
            float x0, float y0, float x1, float y1, float z,
            float r, float g, float b, float alpha) {
        vertex(v, p, x0, y0, z, 0, 1, r, g, b, alpha);
        vertex(v, p, x1, y0, z, 1, 1, r, g, b, alpha);
        vertex(v, p, x1, y1, z, 1, 0, r, g, b, alpha);
        vertex(v, p, x0, y1, z, 0, 0, r, g, b, alpha);
    }

    /**
     * Builds a blade in the current arm transform: front and reversed back faces, a crossguard, a
     * grip, then a crack overlay that always uses the heaviest texture, CRACKS[2]. With swing set,
     * two wider, fainter quads trail the blade to one side.
     */
    private static void sword(PoseStack pose, MultiBufferSource buffers, boolean swing) {
        VertexConsumer v = buffers.m_6299_(RenderType.m_234338_(WHITE));
        PoseStack.Pose p = pose.m_85850_();
        quad(v, p, -0.035F, 0, 0.035F, -1.05F, 0, 0.78F, 0.84F, 1, 0.8F);
        quad(v, p, 0.035F, 0, -0.035F, -1.05F, -0.015F, 0.65F, 0.69F, 1, 0.7F);
        quad(v, p, -0.16F, 0.015F, 0.16F, -0.035F, 0.01F, 0.65F, 0.49F, 0.85F, 0.9F);
        quad(v, p, -0.035F, 0.02F, 0.035F, 0.23F, 0.01F, 0.29F, 0.21F, 0.42F, 1);
        VertexConsumer cracks = buffers.m_6299_(RenderType.m_234338_(CRACKS[2]));
        quad(cracks, p, -0.035F, 0, 0.035F, -1.05F, 0.006F, 1, 1, 1, 0.95F);
        if (swing) {
            quad(v, p, -0.18F, 0, 0.035F, -1.05F, 0.035F, 0.8F, 0.65F, 1, 0.16F);
            quad(v, p, -0.30F, 0, 0.035F, -1.05F, 0.05F, 0.8F, 0.65F, 1, 0.08F);
        }
    }

    /**
     * Draws a camera-facing mirror frame sized from the shade: h is m_20206_ kept within 2.6 to
     * 7.0, and w is 1.1 times m_20205_ kept between 1.3 and 0.68 h. A 1.8 by 0.6 shade gives h 2.6
     * and w 1.3; a 10-high shade gives h 7.0; a width of 3.0 gives w 3.3, under the 4.76 cap.
     */
    private static void fallback(MirrorShade shade, float partial, PoseStack pose, MultiBufferSource buffers) {
        float h = Mth.m_14036_(Math.max(2.6F, shade.m_20206_()), 2.6F, 7.0F);
        float w = Mth.m_14036_(Math.max(1.3F, shade.m_20205_() * 1.1F), 1.3F, h * 0.68F);
        float edge = 0.065F;
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // The yaw from atan2 of the camera's x and z offset turns the frame toward the camera
        // every frame.
        pose.m_252781_(Axis.f_252436_.m_252977_((float) Math.toDegrees(Math.atan2(
                camera.f_82479_ - shade.m_20185_(), camera.f_82481_ - shade.m_20189_()))));
        pose.m_85837_(0.0, 0.04, 0.0);
        float pulse = 0.5F + 0.5F * Mth.m_14031_((shade.f_19797_ + partial) * 0.065F);
        VertexConsumer glass = buffers.m_6299_(RenderType.m_234338_(WHITE));
        // Face 1 repeats every layer turned 180 degrees so the mirror also reads from behind.
        // Layers step out in z from 0.004 to 0.028 (outer glow, back pane, inner glass, side bars,
        // top and bottom bars) so each sits in front of the one before.
        for (int face = 0; face < 2; face++) {
            pose.m_85836_();
            if (face == 1) pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            PoseStack.Pose p = pose.m_85850_();
            quad(glass, p, -w * 0.5F - edge * 2, -edge, w * 0.5F + edge * 2, h + edge,
                    0.004F, 0.54F, 0.32F, 0.94F, 0.08F + 0.03F * pulse);
            quad(glass, p, -w * 0.5F, 0, w * 0.5F, h, 0.012F, 0.39F, 0.34F, 0.66F, 0.40F);
            quad(glass, p, -w * 0.5F + edge, edge, w * 0.5F - edge, h - edge,
                    0.018F, 0.63F, 0.75F, 0.96F, 0.13F + 0.035F * pulse);
            quad(glass, p, -w * 0.5F - edge, 0, -w * 0.5F + edge, h, 0.026F, 0.72F, 0.63F, 0.96F, 0.88F);
            quad(glass, p, w * 0.5F - edge, 0, w * 0.5F + edge, h, 0.026F, 0.72F, 0.63F, 0.96F, 0.88F);
            quad(glass, p, -w * 0.5F - edge, 0, w * 0.5F + edge, edge * 2, 0.028F, 0.85F, 0.76F, 1, 0.9F);
            quad(glass, p, -w * 0.5F - edge, h - edge * 2, w * 0.5F + edge, h, 0.028F, 0.85F, 0.76F, 1, 0.9F);
            // Corners 0 and 1 sit at the bottom and 2 and 3 at the top, even indices on the left;
            // each is a small quad turned 45 degrees into a diamond just inside the side bars.
            for (int corner = 0; corner < 4; corner++) {
                float x = (corner % 2 == 0 ? -1 : 1) * (w * 0.5F - edge * 0.2F);
                float y = corner < 2 ? edge : h - edge;
                pose.m_85836_(); pose.m_85837_(x, y, 0.035); pose.m_252781_(Axis.f_252403_.m_252977_(45));
                quad(glass, pose.m_85850_(), -0.075F, -0.075F, 0.075F, 0.075F, 0, 0.94F, 0.80F, 0.48F, 0.95F);
                pose.m_85849_();
            }
            pose.m_85836_(); pose.m_85837_(0, h + 0.03, 0.035); pose.m_252781_(Axis.f_252403_.m_252977_(45));
            quad(glass, pose.m_85850_(), -0.10F, -0.10F, 0.10F, 0.10F, 0, 0.78F, 0.64F, 1, 0.92F);
            pose.m_85849_();
            // Four loose vertices form one slanted streak quad running from the lower left to the
            // upper right of the glass.
            vertex(glass, p, -w * 0.44F, h * 0.12F, 0.022F, 0, 1, 0.83F, 0.91F, 1, 0.10F);
            vertex(glass, p, -w * 0.29F, h * 0.12F, 0.022F, 1, 1, 0.83F, 0.91F, 1, 0.10F);
            vertex(glass, p, w * 0.44F, h * 0.88F, 0.022F, 1, 0, 0.83F, 0.91F, 1, 0.10F);
            vertex(glass, p, w * 0.29F, h * 0.88F, 0.022F, 0, 0, 0.83F, 0.91F, 1, 0.10F);
            pose.m_85849_();
        }
        // Cracks go into their own buffer after both glass faces, layered at z 0.04 over the inner
        // pane on each face.
        VertexConsumer cracks = buffers.m_6299_(RenderType.m_234338_(CRACKS[crack(shade)]));
        for (int face = 0; face < 2; face++) {
            pose.m_85836_(); if (face == 1) pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            quad(cracks, pose.m_85850_(), -w * 0.5F + edge, edge, w * 0.5F - edge, h - edge,
                    0.04F, 0.8F, 0.71F, 1, 0.75F);
            pose.m_85849_();
        }
        fallbackRendered++;
    }

    /**
     * The entity's base texture is the crack overlay for its current ratio, the same one the
     * drawing paths use.
     */
    @Override
    public ResourceLocation m_5478_(MirrorShade shade) {
        return CRACKS[crack(shade)];
    }
}
