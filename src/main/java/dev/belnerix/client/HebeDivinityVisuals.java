/*
 * Draws an animated glowing overlay on top of the Hebe chalice item model: coloured quads read
 * from a JSON mesh, a ring of rim-light quads and star-shaped glints, all timed from level game
 * time plus partial tick. The mesh is parsed lazily on first render and dropped on resource
 * reload, and glint positions are derived from the parsed faces. Callers bracket item rendering
 * with begin/end (the entity holding the item) and beginHand/endHand (the first-person hand pose).
 * The AFTER_SKY level stage supplies the inverse world matrix and camera, which render uses to
 * move anchor points into world space and pass them to HebeIdlePhoton for particle sampling.
 * Client ticks advance a tick counter, create that particle helper once, and clear per-level state
 * when the level changes or the player logs out.
 */
package dev.belnerix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.ModItems;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class HebeDivinityVisuals {
    /**
     * One quad of the mesh. Each of the four vertex rows holds eight floats: position xyz at 0-2,
     * texture uv at 3-4 and normal xyz at 5-7; phase shifts this face's animation.
     */
    private record Face(float phase, float[][] vertices) {
    }

    /**
     * Holds every face of one material key from the mesh JSON together with the render type for
     * its texture; the material string picks the colour rule in render.
     */
    private record Layer(String material, RenderType type, List<Face> faces) {
    }

    /**
     * A star sprite pinned to a mesh face. It flashes once per period of age, offset by phase;
     * radius is the arm length, and cosmic switches to the bluer tint in glintVertex.
     */
    private record Glint(Vector3f center, Vector3f normal, float phase, int period, float radius, boolean cosmic) {
    }

    private static final ResourceLocation MESH = id("models/effect/hebe_divinity_mesh.json");
    /**
     * Filled by load and emptied by the reload listener, always together, so glints are always
     * derived from the current faces.
     */
    private static final List<Layer> layers = new ArrayList<>();
    private static final List<Glint> glints = new ArrayList<>();
    /**
     * Shared by the rim light and the glints, which both sample one fixed UV from this texture.
     */
    private static final RenderType GLINT =
            HebeEmissiveRenderType.layer(id("textures/effect/hebe_idle_platinum.png"));
    /**
     * Used as a stack: begin pushes, end pops, and render reads the top entry as the entity
     * holding the item being drawn, so nested item renders stay correct while calls are paired.
     */
    private static final List<LivingEntity> owners = new ArrayList<>();
    /**
     * Inverse of the level view matrix captured at AFTER_SKY; multiplied by the item pose it maps
     * item-space points to camera-relative world offsets.
     */
    private static final Matrix4f worldInverse = new Matrix4f();
    private static final Matrix4f handInverse = new Matrix4f();
    /**
     * Set before parsing starts, so a failed parse is not retried every frame; only the reload
     * listener resets it.
     */
    private static boolean loaded;
    private static boolean worldReady;
    private static boolean handReady;
    /**
     * Camera position captured at AFTER_SKY, used to turn third-person anchors into absolute world
     * coordinates.
     */
    private static Vec3 camera = Vec3.f_82478_;
    /**
     * Counts client ticks that ran with a level present and not paused; it is the clock handed to
     * the particle helper.
     */
    private static long ticks;
    /**
     * Level seen on the previous tick; any change, including to null, triggers clear.
     */
    private static Object world;
    private static HebeIdlePhoton idle;
    /**
     * Makes HebeIdlePhoton.create run only once; if it returns null, particle sampling stays off
     * and the idle statistics report 0.
     */
    private static boolean attempted;
    /**
     * Counts render calls that reached the end of overlay drawing; exposed through overlayDraws().
     */
    private static long overlayDraws;

    private static ResourceLocation id(String path) {
        return new ResourceLocation("belnerix", path);
    }

    public static void begin(LivingEntity owner) {
        owners.add(owner);
    }

    /**
     * An end with nothing pushed is ignored rather than throwing.
     */
    public static void end() {
        if (!owners.isEmpty()) {
            owners.remove(owners.size() - 1);
        }
    }

    /**
     * Only handReady is read later: a singular hand pose gives a non-finite inverse, which turns
     * off first-person particle sampling until the next beginHand.
     */
    public static void beginHand(PoseStack pose) {
        handInverse.set(pose.m_85850_().m_252922_()).invert();
        handReady = handInverse.isFinite();
    }

    public static void endHand() {
        handReady = false;
    }

    /**
     * Any exception is logged once; layers parsed before the failure stay in the list and are
     * still drawn.
     */
    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        layers.clear();
        glints.clear();
        Minecraft mc = Minecraft.m_91087_();
        try (var reader = new InputStreamReader(
                mc.m_91098_().m_215593_(MESH).m_215507_(),
                StandardCharsets.UTF_8
        )) {
            // The root object maps each material name to an array of faces, each with a "phase"
            // number and a "vertices" array of four arrays of at least eight numbers; a shorter
            // array throws and ends the load.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                String mat = entry.getKey();
                List<Face> faces = new ArrayList<>();
                for (var element : entry.getValue().getAsJsonArray()) {
                    var object = element.getAsJsonObject();
                    float[][] vertices = new float[4][8];
                    var array = object.getAsJsonArray("vertices");
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 8; j++) {
                            vertices[i][j] = array.get(i).getAsJsonArray().get(j).getAsFloat();
                        }
                    }
                    faces.add(new Face(object.get("phase").getAsFloat(), vertices));
                }
                // Gem faces draw from the block atlas and are remapped to the cosmos sprite in
                // render; any other material uses its own texture, e.g. "wine" becomes
                // textures/effect/hebe_flow_wine.png.
                ResourceLocation texture = mat.equals("gem")
                        ? TextureAtlas.f_118259_
                        : id("textures/effect/hebe_flow_" + mat + ".png");
                layers.add(new Layer(
                        mat,
                        HebeEmissiveRenderType.layer(texture), faces
                ));
                // Glints are placed as soon as a material's faces are read. Side -1 keeps faces
                // whose normal z is at most -0.35 and side 1 those at least 0.35, so each pair
                // lands on opposite faces; materials not named here get no glints.
                if (mat.equals("gem")) {
                    glint(faces, new Vector3f(.5f, .8f, -.078f), -1, .08f, 70, .055f, true);
                    glint(faces, new Vector3f(.5f, .8f, 1.078f), 1, .56f, 70, .055f, true);
                } else if (mat.equals("feather")) {
                    glint(faces, new Vector3f(-.34f, 1.04f, .466f), -1, .24f, 104, .052f, false);
                    glint(faces, new Vector3f(1.34f, 1.04f, .466f), -1, .70f, 104, .052f, false);
                    glint(faces, new Vector3f(-.34f, 1.04f, .534f), 1, .44f, 104, .052f, false);
                    glint(faces, new Vector3f(1.34f, 1.04f, .534f), 1, .90f, 104, .052f, false);
                } else if (mat.equals("edge")) {
                    glint(faces, new Vector3f(.5f, .96f, -.075f), -1, .38f, 89, .042f, false);
                    glint(faces, new Vector3f(.5f, .96f, 1.075f), 1, .80f, 89, .042f, false);
                } else if (mat.equals("gold")) {
                    glint(faces, new Vector3f(.30f, .77f, .04f), -1, .12f, 80, .038f, false);
                    glint(faces, new Vector3f(.70f, .77f, .04f), -1, .62f, 80, .038f, false);
                    glint(faces, new Vector3f(.30f, .77f, .96f), 1, .36f, 80, .038f, false);
                    glint(faces, new Vector3f(.70f, .77f, .96f), 1, .86f, 80, .038f, false);
                }
            }
        } catch (Exception exception) {
            LoggerFactory.getLogger("belnerix/HebeDivinity")
                    .warn("Divinity overlay resource could not load", exception);
        }
    }

    public static void render(
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack pose,
            MultiBufferSource buffers,
            BakedModel model
    ) {
        // Returns early for any other item, for GUI and NONE contexts, and when no level is
        // loaded.
        if (!stack.m_150930_(ModItems.HEBE_CHALICE.get())) {
            return;
        }
        if (context == ItemDisplayContext.GUI || context == ItemDisplayContext.NONE) {
            return;
        }
        load();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // When drawing straight into a BufferSource, each render type of the item's own passes is
        // handed to the source before any overlay vertices are added, so the base model's batches
        // are dealt with first.
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            for (BakedModel pass : model.getRenderPasses(stack, true)) {
                for (RenderType type : pass.getRenderTypes(stack, true)) {
                    source.m_109912_(type);
                }
            }
        }
        // Game time is wrapped to 19,200 ticks to keep the value small. 19,200 divides evenly by
        // 96, 64 and 100, so the patterns timed by those periods restart seamlessly at the wrap;
        // time = age / 96 runs from 0 to 200.
        double age = (double) (mc.f_91073_.m_46467_() % 19_200L) + mc.m_91296_();
        float time = (float) (age / 96.0);
        TextureAtlasSprite sprite = mc.m_91258_(TextureAtlas.f_118259_)
                .apply(id("item/hebe_cosmos"));
        for (Layer layer : layers) {
            VertexConsumer out = buffers.m_6299_(layer.type());
            for (Face face : layer.faces()) {
                float[][] p = face.vertices();
                // Average x, y and u of the four vertices, giving the face's centre used to place
                // it along the moving band.
                float y = 0;
                float x = 0;
                float u = 0;
                for (float[] vertex : p) {
                    x += vertex[0] * .25f;
                    y += vertex[1] * .25f;
                    u += vertex[3] * .25f;
                }
                float red = 1;
                float green = .97f;
                float blue = .88f;
                float alpha;
                // Gem faces are pure white with alpha swinging between 0.18 and 0.33 over 64
                // ticks.
                if (layer.material().equals("gem")) {
                    alpha = .18f + .075f * (1 + (float) Math.sin(age * Math.PI * 2 / 64));
                    red = green = blue = 1;
                } else if (layer.material().equals("wine")) {
                    alpha = .35f + .45f * (1 + (float) Math.sin(age * Math.PI * 2 / 83 + face.phase() * 5f)) * .5f;
                } else {
                    // A warm band climbs mainly with height along path. Distance is wrapped to
                    // [-0.5, 0.5] and shaped by a Gaussian: distance 0 gives warm 0.93, while
                    // distance 0.1 gives exp(-2) ≈ 0.135 and warm ≈ 0.17. A narrower cool band on
                    // a 112-tick cycle adds up to 0.26. Dividing by energy keeps only the hue in
                    // the colour, brightness goes to alpha (capped at 0.95), and energy never
                    // drops below 0.05.
                    float path = y * .62f + u * .18f + Math.abs(x - .5f) * .16f + face.phase();
                    float distance = time - path;
                    distance -= Math.round(distance);
                    float pulse = (float) Math.exp(-(distance * distance) / .005f);
                    float secondary = (float) (age / 112) - path - .48f;
                    secondary -= Math.round(secondary);
                    float cool = (float) Math.exp(-(secondary * secondary) / .0024f) * .26f;
                    float warm = .05f + .88f * pulse;
                    float energy = warm + cool;
                    alpha = Math.min(.95f, energy);
                    red = (warm + cool * .62f) / energy;
                    green = (warm * .97f + cool * .80f) / energy;
                    blue = (warm * .88f + cool) / energy;
                }
                for (float[] v : p) {
                    // V is flipped; for gem faces both coordinates are scaled to the 0-16 pixel
                    // range and mapped into the cosmos sprite's region of the atlas.
                    float pu = v[3];
                    float pv = 1 - v[4];
                    if (layer.material().equals("gem")) {
                        pu = sprite.m_118367_(pu * 16);
                        pv = sprite.m_118393_(pv * 16);
                    }
                    // Positions go through the current pose matrix and normals through the pose's
                    // normal matrix, so the overlay follows the item transform.
                    out.m_252986_(pose.m_85850_().m_252922_(), v[0], v[1], v[2])
                            .m_85950_(red, green, blue, alpha)
                            .m_7421_(pu, pv)
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(15728880)
                            .m_252939_(pose.m_85850_().m_252943_(), v[5], v[6], v[7])
                            .m_5752_();
                }
            }
        }
        // Rim light and glints share the GLINT buffer, which is handed to an immediate
        // BufferSource after both are written.
        renderRimLight(age, pose, buffers);
        renderGlints(age, pose, buffers);
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            source.m_109912_(GLINT);
        }
        overlayDraws++;
        // Particle sampling below needs the helper, no open screen, and a known owner from begin.
        if (idle == null || mc.f_91080_ != null || owners.isEmpty()) {
            return;
        }
        LivingEntity entity = owners.get(owners.size() - 1);
        // Particles are only sampled for a player that is present in the current level.
        if (!(entity instanceof Player player)
                || mc.f_91073_.m_6815_(player.m_19879_()) != player) {
            return;
        }
        // First person needs the local player, valid hand and world matrices, and the camera
        // option check on the settings to pass.
        boolean first = context.m_269069_()
                && entity == mc.f_91074_
                && handReady
                && worldReady
                && mc.f_91066_.m_92176_().m_90612_();
        // Third person only samples for the two third-person hand contexts, and still needs a
        // valid world matrix.
        boolean third = !context.m_269069_()
                && worldReady
                && (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
        if (!first && !third) {
            return;
        }
        boolean left = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // The drawn side matches the main hand when it equals the player's main arm; e.g. a
        // right-handed player in THIRD_PERSON_LEFT_HAND gives left true and main arm left false,
        // so OFF_HAND.
        InteractionHand hand = left == (player.m_5737_() == HumanoidArm.LEFT)
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (!player.m_21120_(hand).m_150930_(ModItems.HEBE_CHALICE.get())
                || !player.m_6084_()
                || player.m_5833_()) {
            return;
        }
        // Anchor points are moved from the held item's space into world space.
        Matrix4f matrix = new Matrix4f(worldInverse).mul(pose.m_85850_().m_252922_());
        // Five anchors in item model units; only the first changes, sitting higher in first
        // person.
        Vector3f[] anchors = {
                new Vector3f(.50f, first ? 1.22f : 1.04f, .46f),
                new Vector3f(.50f, .78f, -.11f),
                new Vector3f(1.02f, .985f, .40f),
                new Vector3f(-.36f, 1.075f, .44f),
                new Vector3f(1.36f, 1.075f, .44f)
        };
        // First person reads the renderer's current camera position, third person the one captured
        // at AFTER_SKY.
        Vec3 cameraPos = first ? mc.f_91063_.m_109153_().m_90583_() : camera;
        for (Vector3f anchor : anchors) {
            matrix.transformPosition(anchor);
            anchor.add((float) cameraPos.f_82479_, (float) cameraPos.f_82480_, (float) cameraPos.f_82481_);
        }
        idle.sample(player, hand, first, anchors, ticks);
    }

    /**
     * Picks, among faces on the requested side, the one whose centre is nearest the target, using
     * its first vertex's normal. With no face on that side no glint is added. The centre is pushed
     * 0.0025 along the normal so the star sits just in front of the face.
     */
    private static void glint(
            List<Face> faces, Vector3f target, int side, float phase, int period, float radius, boolean cosmic
    ) {
        Vector3f center = null;
        Vector3f normal = null;
        float nearest = Float.MAX_VALUE;
        for (Face face : faces) {
            float[] v = face.vertices()[0];
            if (v[7] * side < .35f) {
                continue;
            }
            Vector3f point = new Vector3f();
            for (float[] vertex : face.vertices()) {
                point.add(vertex[0] * .25f, vertex[1] * .25f, vertex[2] * .25f);
            }
            float distance = point.distanceSquared(target);
            if (distance < nearest) {
                nearest = distance;
                center = point;
                normal = new Vector3f(v[5], v[6], v[7]).normalize();
            }
        }
        if (center != null) {
            glints.add(new Glint(center.add(new Vector3f(normal).mul(.0025f)), normal, phase, period, radius, cosmic));
        }
    }

    /**
     * Each glint flashes once per period: phase is wrapped to [-0.5, 0.5] and alpha = 0.98 ·
     * exp(-phase² / 0.008). Below 0.015 it is skipped, which happens once |phase| exceeds about
     * 0.18, so a 70-tick glint is visible for about 25 ticks.
     */
    private static void renderGlints(double age, PoseStack pose, MultiBufferSource buffers) {
        VertexConsumer out = buffers.m_6299_(GLINT);
        for (Glint glint : glints) {
            float phase = (float) (age / glint.period()) - glint.phase();
            phase -= Math.round(phase);
            float alpha = .98f * (float) Math.exp(-(phase * phase) / .008f);
            if (alpha < .015f) {
                continue;
            }
            // Builds two in-plane axes from world up and the normal, giving the four arm
            // directions.
            Vector3f tangent = new Vector3f(0, 1, 0).cross(glint.normal()).normalize();
            Vector3f bitangent = new Vector3f(glint.normal()).cross(tangent).normalize();
            float core = glint.radius() * .16f;
            Vector3f[] axes = {
                    tangent, bitangent, new Vector3f(tangent).negate(), new Vector3f(bitangent).negate()
            };
            // Each arm is a tapered quad: two base vertices either side of the centre at full
            // alpha and two coincident tip vertices at alpha 0, so the arm fades to a point.
            for (Vector3f axis : axes) {
                Vector3f across = new Vector3f(glint.normal()).cross(axis).mul(core);
                Vector3f tip = new Vector3f(glint.center()).add(new Vector3f(axis).mul(glint.radius()));
                glintVertex(out, pose, new Vector3f(glint.center()).sub(across), glint, alpha);
                glintVertex(out, pose, tip, glint, 0);
                glintVertex(out, pose, tip, glint, 0);
                glintVertex(out, pose, new Vector3f(glint.center()).add(across), glint, alpha);
            }
            // A small square at the centre, with corners at core distance along each axis, fills
            // the gap between the arm bases.
            for (Vector3f axis : axes) {
                glintVertex(out, pose, new Vector3f(glint.center()).add(new Vector3f(axis).mul(core)), glint, alpha);
            }
        }
    }

    private static void glintVertex(VertexConsumer out, PoseStack pose, Vector3f point, Glint glint, float alpha) {
        out.m_252986_(pose.m_85850_().m_252922_(), point.x, point.y, point.z)
                .m_85950_(glint.cosmic() ? .80f : 1f, glint.cosmic() ? .88f : .97f, glint.cosmic() ? 1f : .86f, alpha)
                .m_7421_(.4375f, .4375f)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_85850_().m_252943_(), glint.normal().x, glint.normal().y, glint.normal().z)
                .m_5752_();
    }

    /**
     * Draws 96 segments of a ring centred on (0.5, 0.5) in x-z: a flat top band at y 0.99 between
     * radii 0.562 and 0.578, and an outward-facing strip at radius 0.580 from y 0.976 to 0.99. A
     * gold highlight circles every 100 ticks toward higher segments, and a weaker blue one circles
     * every 116 ticks the other way; colour and alpha follow the same energy split as the flowing
     * faces.
     */
    private static void renderRimLight(double age, PoseStack pose, MultiBufferSource buffers) {
        VertexConsumer out = buffers.m_6299_(GLINT);
        for (int i = 0; i < 96; i++) {
            double a = i * Math.PI * 2 / 96;
            double b = (i + 1) * Math.PI * 2 / 96;
            float phase = (i + .5f) / 96 - (float) (age / 100);
            phase -= Math.round(phase);
            float second = (i + .5f) / 96 + (float) (age / 116) - .42f;
            second -= Math.round(second);
            float gold = .16f + .68f * (float) Math.exp(-(phase * phase) / .012f);
            float blue = .20f * (float) Math.exp(-(second * second) / .007f);
            float total = gold + blue;
            float alpha = Math.min(.92f, total);
            float r = (gold + blue * .60f) / total;
            float g = (gold * .94f + blue * .82f) / total;
            float v = (gold * .72f + blue) / total;
            rimVertex(out, pose, a, .562f, .99f, r, g, v, alpha, 0, 1, 0);
            rimVertex(out, pose, b, .562f, .99f, r, g, v, alpha, 0, 1, 0);
            rimVertex(out, pose, b, .578f, .99f, r, g, v, alpha, 0, 1, 0);
            rimVertex(out, pose, a, .578f, .99f, r, g, v, alpha, 0, 1, 0);
            float nx = (float) Math.cos((a + b) * .5);
            float nz = (float) Math.sin((a + b) * .5);
            rimVertex(out, pose, a, .580f, .976f, r, g, v, alpha, nx, 0, nz);
            rimVertex(out, pose, b, .580f, .976f, r, g, v, alpha, nx, 0, nz);
            rimVertex(out, pose, b, .580f, .99f, r, g, v, alpha, nx, 0, nz);
            rimVertex(out, pose, a, .580f, .99f, r, g, v, alpha, nx, 0, nz);
        }
    }

    /**
     * Converts a polar angle and radius around the item centre (0.5, 0.5) into an x-z position at
     * height y.
     */
    private static void rimVertex(
            VertexConsumer out, PoseStack pose, double angle, float radius, float y,
            float r, float g, float b, float alpha, float nx, float ny, float nz
    ) {
        out.m_252986_(pose.m_85850_().m_252922_(),
                        .5f + (float) Math.cos(angle) * radius, y,
                        .5f + (float) Math.sin(angle) * radius
                )
                .m_85950_(r, g, b, alpha)
                .m_7421_(.4375f, .4375f)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz)
                .m_5752_();
    }

    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        // Captured once per frame at AFTER_SKY, before items draw; a non-finite inverse blocks
        // particle sampling until the next frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            worldInverse.set(event.getPoseStack().m_85850_().m_252922_()).invert();
            worldReady = worldInverse.isFinite();
            camera = event.getCamera().m_90583_();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts. A level change clears state before the paused or no-level
        // check, so leaving a level still resets.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_) {
            clear();
            world = mc.f_91073_;
        }
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        ticks++;
        if (!attempted) {
            attempted = true;
            idle = HebeIdlePhoton.create();
        }
        if (idle != null) {
            idle.tick(ticks);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Resets the particle helper and per-level state but keeps the tick counter and the parsed
     * mesh.
     */
    private static void clear() {
        if (idle != null) {
            idle.clear();
        }
        owners.clear();
        worldReady = false;
        handReady = false;
        world = null;
    }

    /**
     * Each statistic reads 0 while the particle helper does not exist.
     */
    public static int idleCount() {
        return idle == null ? 0 : idle.activeCount();
    }

    public static int idleParticles() {
        return idle == null ? 0 : idle.particleCount();
    }

    public static int idleFailures() {
        return idle == null ? 0 : idle.failures();
    }

    public static long overlayDraws() {
        return overlayDraws;
    }

    public static long idleStarts() {
        return idle == null ? 0 : idle.starts();
    }

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // On every resource reload, per-level state is cleared and the mesh is marked
            // unloaded, so the next render re-reads the JSON from the new resources and rebuilds
            // the glints with it.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> {
                clear();
                loaded = false;
                layers.clear();
                glints.clear();
                if (idle != null) {
                    idle.reload();
                }
            });
        }
    }
}
