/*
 * Draws a gauntlet mesh fixed to a player's right arm model part, both for a held item stack and
 * through a render layer added to each player skin renderer that the layer event returns. The
 * meshes load lazily once, and a resource reload listener clears them along with the arm counter
 * and the captured world state. A level-stage handler stores the inverse of the world pose and a
 * camera position. Each render then uses these to turn four mesh-local points into world positions
 * for AresVfx.sample. Draw counts and load failures are kept as counters with static getters.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.ModItems;
import dev.belnerix.ares.AresGauntletItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/** Draws the Ares gauntlet mesh on the right arm, for the held gauntlet and the worn layer. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class AresArmRenderer {
    /**
     * The fake mesh is drawn for non-divine gauntlets and divine for divine ones, with glow drawn
     * only over divine; each stays null until its own load succeeds.
     */
    private static AresMesh fake, divine, glow;
    /**
     * loaded is set before loading is attempted, so a failed load is not retried until a reload
     * clears it; worldReady is true only after a capture produced a finite inverse.
     */
    private static boolean loaded, worldReady;
    private static final Matrix4f worldInverse = new Matrix4f();
    private static Vec3 camera = Vec3.f_82478_;
    private static int nativeArmDepth, loadFailures;
    private static long firstDraws, thirdDraws;

    /** Nesting counter for native arm rendering. */
    public static void beginNativeArm() { nativeArmDepth++; }
    /**
     * Clamped at zero so that an unmatched end cannot push the counter negative, which would leave
     * the next begin at zero and make nativeArm report false.
     */
    public static void endNativeArm() { nativeArmDepth = Math.max(0, nativeArmDepth - 1); }
    public static boolean nativeArm() { return nativeArmDepth > 0; }
    public static boolean equipped(Player player) { return player.m_21205_().m_41720_() instanceof AresGauntletItem; }

    private static void load() {
        if (loaded) return;
        loaded = true;
        try {
            // The three loads run in order, so an exception leaves every later mesh null; render
            // then skips a null mesh or glow instead of drawing it.
            fake = AresMesh.load("models/item/ares_gauntlet_fake.obj");
            divine = AresMesh.load("models/item/ares_gauntlet.obj");
            glow = AresMesh.load("models/effect/ares_divinity.obj");
        } catch (Exception error) {
            loadFailures++;
            LoggerFactory.getLogger("belnerix/AresArm")
                    .error("Ares arm mesh could not load", error);
        }
    }

    public static void render(Player player, ItemStack stack, PoseStack pose, ModelPart rightArm,
                              net.minecraft.client.renderer.MultiBufferSource buffers, int light, int overlay,
                              boolean first) {
        // Returns before loading anything unless the stack holds an AresGauntletItem and both
        // player checks are false.
        if (!(stack.m_41720_() instanceof AresGauntletItem item) || player.m_5833_() || player.m_20145_()) return;
        load();
        AresMesh mesh = item.divine() ? divine : fake;
        if (mesh == null) return;
        pose.m_85836_();
        try {
            rightArm.m_104299_(pose);
            // After the arm part's transform is applied through m_104299_, the mesh is shifted
            // 0.125 along the arm's negative y axis.
            pose.m_85837_(0, -0.125, 0);
            // The level's m_46467_ value plus the client's m_91296_ fraction is passed to both
            // mesh renders as their time input.
            double age = player.m_9236_().m_46467_()
                    + net.minecraft.client.Minecraft.m_91087_().m_91296_();
            mesh.render(pose, buffers, light, overlay, false, age, 0f);
            if (item.divine() && glow != null)
                glow.render(pose, buffers, light, overlay, true, age, AresVfx.deathGlow(player));
            if (first) firstDraws++; else thirdDraws++;
            Minecraft mc = Minecraft.m_91087_();
            // Sampling runs only once a finite world inverse exists, with no screen open and the
            // player in the client's current level.
            if (worldReady && mc.f_91080_ == null && mc.f_91073_ == player.m_9236_() && player.m_6084_()) {
                // Multiplying the inverse world pose by the current pose removes the world view
                // part, which leaves a transform from arm-local space into camera-relative space;
                // adding the origin afterwards gives absolute positions.
                Matrix4f transform = new Matrix4f(worldInverse).mul(pose.m_85850_().m_252922_());
                // transformPosition changes each vector in place, so after the loop this array
                // holds world positions rather than the local constants.
                Vector3f[] points = {
                        new Vector3f(-0.063f, 0.78f, -0.22f), new Vector3f(-0.063f, 0.64f, -0.35f),
                        new Vector3f(-0.063f, 0.35f, -0.215f), new Vector3f(-0.063f, 0.53f, -0.35f)
                };
                Vector3f[] handPoints = null;
                if (first) {
                    // Copies are transformed by the pose alone, before the loop below changes the
                    // originals, so first-person effects also get pose-space points; in third
                    // person handPoints stays null.
                    handPoints = new Vector3f[points.length];
                    for (int i = 0; i < points.length; i++) {
                        handPoints[i] = pose.m_85850_().m_252922_().transformPosition(
                                new Vector3f(points[i]));
                    }
                }
                // First person takes the position read from f_91063_ at draw time, while third
                // person uses the camera captured at AFTER_SKY.
                Vec3 origin = first ? mc.f_91063_.m_109153_().m_90583_() : camera;
                for (Vector3f point : points) {
                    transform.transformPosition(point);
                    point.add((float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_);
                }
                AresVfx.sample(player, first, points, handPoints, AresVfx.ticks());
                if (first) AresVfx.renderFirst(player, buffers);
            }
        } finally {
            // This runs even when drawing throws, pairing it with the m_85836_ call made before
            // the try.
            pose.m_85849_();
        }
    }

    /** Captures the inverse of the world pose and the camera position after the sky stage. */
    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            worldInverse.set(event.getPoseStack().m_85850_().m_252922_()).invert();
            // A singular world pose gives a non-finite inverse, and worldReady then blocks
            // sampling until a later frame captures a finite one.
            worldReady = worldInverse.isFinite();
            camera = event.getCamera().m_90583_();
        }
    }

    public static long firstDraws() { return firstDraws; }
    public static long thirdDraws() { return thirdDraws; }
    public static int loadFailures() { return loadFailures; }
    /**
     * Calls load first, so this can trigger mesh loading, and it counts only the fake mesh.
     */
    public static int triangles() { load(); return fake == null ? 0 : fake.triangles(); }

    public static final class WornLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        WornLayer(PlayerRenderer renderer) { super(renderer); }

        @Override public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                                      AbstractClientPlayer player, float limbSwing, float limbAmount,
                                      float partial, float age, float headYaw, float headPitch) {
            ItemStack stack = player.m_21205_();
            // A player who has no gauntlet in hand but has a death glow above zero is drawn with a
            // fresh gauntlet stack, so the arm mesh still appears.
            if (!(stack.m_41720_() instanceof AresGauntletItem) && AresVfx.deathGlow(player) > 0f) {
                stack = new ItemStack(ModItems.ARES_GAUNTLET.get());
            }
            // Passed with first set to false, so worn draws count as third-person and never call
            // AresVfx.renderFirst.
            render(player, stack, pose, this.m_117386_().f_102811_, buffers, light, OverlayTexture.f_118083_, false);
        }
    }

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent public static void layers(net.minecraftforge.client.event.EntityRenderersEvent.AddLayers event) {
            for (String skin : event.getSkins()) {
                net.minecraft.client.renderer.entity.player.PlayerRenderer renderer =
                        event.getPlayerSkin(skin);
                if (renderer != null) renderer.m_115326_(new WornLayer(renderer));
            }
        }
        @SubscribeEvent public static void reload(net.minecraftforge.client.event.RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) resources -> {
                // After a reload the next render loads the meshes again, sampling waits for the
                // next AFTER_SKY capture, and an unbalanced begin cannot outlive the reload.
                loaded = false; fake = null; divine = null; glow = null; worldReady = false; nativeArmDepth = 0;
            });
        }
    }
    private AresArmRenderer() {}
}
