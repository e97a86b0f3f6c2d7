/*
 * Runs the client side of a ritual effect that the server announces through
 * HebeRitualNetwork.State packets. accept keeps one View per player in VIEWS, tick advances each
 * view's age by one and applies the fall velocity to its position, and render and finalOverlay
 * draw from that shared state: render draws the cup and its light in the world, finalOverlay draws
 * the blackout, flash and title for the local player. While the local player has a view, the
 * movement, opening and sounds handlers block input, block most screens and mute sounds during the
 * blackout. bind clears every view whenever f_91073_ changes, so stale views never carry over to a
 * new world.
 */
package dev.belnerix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import dev.belnerix.ModItems;
import dev.belnerix.hebe.HebeRitual;
import dev.belnerix.hebe.HebeRitualConfig;
import dev.belnerix.hebe.HebeRitualNetwork;
import dev.belnerix.hebe.HebeRitualTiming;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class HebeRitualClient {
    /**
     * Client copy of one player's ritual: the latest packet, an age that tick advances locally, a
     * predicted position, the time of the last packet, and the one-shot stamps and sound flags
     * used by black, realAge and tick.
     */
    private static final class View {
        HebeRitualNetwork.State packet; double age; Vec3 pos; long touched;
        long blackAt; long revealAt;
        boolean soundedBlack; boolean soundedFlash; boolean soundedReturn;
        View(HebeRitualNetwork.State s) { packet = s; age = s.age(); pos = s.position(); touched = System.nanoTime(); }
    }
    /**
     * Keyed by the player's entity id, so each player has at most one view and a new ritual id
     * replaces the old view.
     */
    private static final Map<Integer, View> VIEWS = new HashMap<>();
    /**
     * world holds the last f_91073_ seen, compared by identity in bind; modelFailed makes the
     * item-model warning log only once.
     */
    private static Object world; private static long arrival; private static boolean modelFailed;
    /**
     * Counters and values filled in by render and finalOverlay on each frame; this class only
     * writes them.
     */
    public static int worldCups, liquidVertices; public static double renderedAge; public static int overlayAlpha;
    private static Minecraft mc() { return Minecraft.m_91087_(); }

    /**
     * Packets are ignored unless f_91073_ exists and its key equals s.dimension(). An inactive
     * packet drops that player's view. A packet with the same ritual id refreshes the view, but
     * the age only moves forward, so a late packet cannot rewind the effect. A new id starts a
     * fresh view and, for the local player, plays a start sound.
     */
    public static void accept(HebeRitualNetwork.State s) {
        bind();
        if (mc().f_91073_ == null || !mc().f_91073_.m_46472_().m_135782_().equals(s.dimension())) return;
        if (!s.active()) {
            VIEWS.remove(Integer.valueOf(s.player()));
            if (mc().f_91074_ != null && mc().f_91074_.m_19879_() == s.player()) arrival = System.nanoTime();
            return;
        }
        View v = VIEWS.get(s.player());
        if (v != null && v.packet.id().equals(s.id())) { v.packet = s; v.age = Math.max(v.age, s.age()); v.pos = s.position(); v.touched = System.nanoTime(); }
        else { VIEWS.put(s.player(), new View(s)); if (local(s.player())) sound(SoundEvents.f_11737_, .16f, .65f); }
    }
    private static boolean local(int id) { return mc().f_91074_ != null && mc().f_91074_.m_19879_() == id; }
    private static View local() { return mc().f_91074_ == null ? null : VIEWS.get(Integer.valueOf(mc().f_91074_.m_19879_())); }
    public static boolean active() { bind(); return local() != null; }
    /**
     * True from visual age 60 onward until the black screen has been shown for two seconds after
     * age 100. blackAt is stamped by finalOverlay on the first black frame, so the two-second
     * window counts from that frame; while it is still 0 the screen stays black.
     */
    public static boolean black() { View v = local(); if (v == null) return false; double t = HebeRitualTiming.visual(v.age); return t >= 60 && (t < 100 || v.blackAt == 0L || System.nanoTime() - v.blackAt < 2_000_000_000L); }
    private static double age(View v, float partial) { return HebeRitualTiming.visual(realAge(v, partial)); }
    /**
     * For the local player the age is held just below 190 while black. After that it may rise only
     * one unit per 50 ms of real time since revealAt. For example, 0.5 s after the reveal the age
     * is capped at 200 even if packets report more.
     */
    private static double realAge(View v, float partial) {
        if (local(v.packet.player())) {
            if (black()) return Math.min(189.999, v.age + partial);
            if (v.age >= 190.0) { if (v.revealAt == 0L) v.revealAt = System.nanoTime(); return Math.min(v.age + partial, 190.0 + (System.nanoTime() - v.revealAt) / 50_000_000.0); }
        }
        return v.age + partial;
    }
    /**
     * Must run before any VIEWS access in handlers; a changed f_91073_ (including null) wipes all
     * views.
     */
    private static void bind() { if (world != mc().f_91073_) { VIEWS.clear(); world = mc().f_91073_; } }
    private static void sound(SoundEvent e, float volume, float pitch) { mc().m_91106_().m_120367_(SimpleSoundInstance.m_119766_(e, pitch, volume)); }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        // Work runs once per tick in the END phase only.
        if (e.phase != TickEvent.Phase.END) return; bind(); if (mc().f_91073_ == null) return; long now = System.nanoTime();
        // A view that has received no packet for 12 s is dropped, so a missing final packet cannot
        // leave the effect stuck.
        VIEWS.values().removeIf(stale -> now - stale.touched > 12_000_000_000L);
        for (View v : VIEWS.values()) {
            // Age is capped at 294; the vertical step comes from HebeRitual.velocity for the
            // whole-tick age and the packet's fall value.
            v.age = Math.min(294.0, v.age + 1); v.pos = v.pos.m_82520_(0, HebeRitual.velocity((int) v.age, v.packet.fall()), 0);
            if (!local(v.packet.player())) continue;
            // The local player is forced to the predicted position each tick, and three f_91066_
            // entries are set to false so they cannot stay on during the ritual.
            mc().f_91074_.m_20256_(Vec3.f_82478_); mc().f_91074_.f_19789_ = 0; mc().f_91074_.m_6034_(v.pos.f_82479_, v.pos.f_82480_, v.pos.f_82481_);
            mc().f_91066_.f_92096_.m_7249_(false); mc().f_91066_.f_92095_.m_7249_(false); mc().f_91066_.f_92094_.m_7249_(false);
            if (v.age >= 150.0 && !v.soundedBlack) { v.soundedBlack = true; }
            // The flash and return sounds wait until the blackout has ended; each boolean keeps
            // its sound to one play per view.
            if (v.age >= 190.0 && !black() && !v.soundedFlash) { v.soundedFlash = true; sound(SoundEvents.f_11736_, .62f, 1.35f); sound(SoundEvents.f_276532_, .45f, .9f); }
            if (v.age >= 280 && !black() && !v.soundedReturn) { v.soundedReturn = true; sound(SoundEvents.f_11700_, .45f, 1.25f); }
            // A cue plays every 12 ticks between ages 30 and 148, with pitch 1 + visual age / 100;
            // at visual age 50 the pitch is 1.5.
            if (v.age >= 30 && v.age < 148 && ((int) v.age % 12) == 0) sound(SoundEvents.f_144128_, .13f, (float) (1 + HebeRitualTiming.visual(v.age) / 100));
        }
    }
    /**
     * While the local ritual is active, both movement axes are zeroed and both input flags are
     * cleared after the game fills them in.
     */
    @SubscribeEvent public static void movement(MovementInputUpdateEvent e) { if (active() && e.getEntity() == mc().f_91074_) { Input i = e.getInput(); i.f_108566_ = 0; i.f_108567_ = 0; i.f_108572_ = false; i.f_108573_ = false; } }
    /**
     * Every new screen is cancelled during the ritual except the pause and disconnected screens,
     * so the player can still pause or see a disconnect.
     */
    @SubscribeEvent public static void opening(ScreenEvent.Opening e) { if (active() && e.getNewScreen() != null && !(e.getNewScreen() instanceof PauseScreen) && !(e.getNewScreen() instanceof DisconnectedScreen)) e.setCanceled(true); }
    /**
     * Setting a null sound suppresses every sound while the screen is black.
     */
    @SubscribeEvent public static void sounds(PlaySoundEvent e) { if (black()) e.setSound(null); }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { VIEWS.clear(); world = null; arrival = 0L; }

    /**
     * Smoothstep on t clamped to [0,1]; ease(0.25) = 0.0625 * 2.5 = 0.15625.
     */
    private static double ease(double t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }
    /**
     * The cup moves from a hand point (0.62 below p.m_20192_(), 0.7 along the look, 0.3 to the
     * right) to a front point (0.27 below, 1.9 ahead, 0.48 right, with a small sine bob). It eases
     * over ages 0–20, holds until 132, then eases back over 132–160. right is the horizontal
     * perpendicular of the look vector.
     */
    public static Vec3 cup(Player p, double t, float partial) {
        Vec3 base = p.m_20318_(partial), look = p.m_20252_(partial), right = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_();
        Vec3 hand = base.m_82520_(0, p.m_20192_() - .62, 0).m_82549_(look.m_82490_(.7)).m_82549_(right.m_82490_(.3));
        Vec3 front = base.m_82520_(0, p.m_20192_() - .27, 0).m_82549_(look.m_82490_(1.9)).m_82549_(right.m_82490_(.48)).m_82520_(0, Math.sin(t * .105) * .025, 0);
        if (t < 20) return hand.m_165921_(front, ease(t / 20)); if (t < 132) return front; return front.m_165921_(hand, ease((t - 132) / 28));
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent e) {
        // Counters are reset before the null check, so a frame with no world reports zero.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return; bind(); liquidVertices = 0; worldCups = 0; if (mc().f_91073_ == null) return;
        MultiBufferSource.BufferSource buffers = mc().m_91269_().m_110104_(); Vec3 camera = e.getCamera().m_90583_();
        for (View v : VIEWS.values()) {
            if (!(mc().f_91073_.m_6815_(v.packet.player()) instanceof Player p)) continue; double t = age(v, e.getPartialTick());
            // the cup is hidden after the ritual and during the blackout
            if (t >= 160 || t >= 60 && t < 100) continue;
            // Cups more than 96 blocks from the camera are skipped; squared distances avoid a
            // square root.
            Vec3 center = cup(p, t, e.getPartialTick()); if (camera.m_82557_(center) > 96 * 96) continue;
            PoseStack pose = e.getPoseStack(); pose.m_85836_(); pose.m_85837_(center.f_82479_ - camera.f_82479_, center.f_82480_ - camera.f_82480_, center.f_82481_ - camera.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(-p.m_5675_(e.getPartialTick()))); pose.m_85841_(.48f, .48f, .48f);
            // The fake chalice item is shown before age 100 and the real one after. A failure in
            // the model render skips only the cup, so the light effects are still drawn. finally
            // pops the pose, so the stack stays balanced either way.
            try { ItemStack stack = new ItemStack(t < 100 ? ModItems.HEBE_CHALICE_FAKE.get() : ModItems.HEBE_CHALICE.get()); mc().m_91291_().m_269128_(stack, ItemDisplayContext.NONE, 15728880, OverlayTexture.f_118083_, pose, buffers, mc().f_91073_, p.m_19879_()); worldCups++; } catch (RuntimeException failure) { if (!modelFailed) { modelFailed = true; LoggerFactory.getLogger("belnerix/HebeRitual").warn("Ritual model unavailable; light-only fallback", failure); } } finally { pose.m_85849_(); }
            // Item batches are flushed before the GLOW buffer is opened, so the two do not mix.
            buffers.m_109911_(); VertexConsumer out = buffers.m_6299_(FxRenderTypes.GLOW); Matrix4f matrix = pose.m_85850_().m_252922_(); Vec3 mouth = center.m_82520_(0, .24, 0);
            // side and up span a billboard plane facing the camera; when facing is nearly
            // vertical, side falls back to the x axis.
            Vec3 facing = camera.m_82546_(center).m_82541_(), side = facing.m_82537_(new Vec3(0, 1, 0)).m_82541_(); if (side.m_82556_() < .01) side = new Vec3(1, 0, 0); Vec3 up = side.m_82537_(facing).m_82541_();
            if (t >= 20 && t < 60) {
                // Stream count grows with fill but is capped by config. At t=40, fill is 0.5 and
                // the count is 2+3=5.
                double fill = (t - 20) / 40.0; int count = Math.min(HebeRitualConfig.STREAMS.get(), 2 + (int) (fill * 7));
                for (int stream = 0; stream < count; stream++) {
                    double a = stream * 2.399; Vec3 forward = p.m_20252_(e.getPartialTick()), lateral = new Vec3(-forward.f_82481_, 0, forward.f_82479_).m_82541_();
                    Vec3 start = mouth.m_82549_(forward.m_82490_(.8 + Math.sin(a) * .4)).m_82549_(lateral.m_82490_(Math.cos(a) * (1.5 + stream * .1))).m_82520_(0, -1.15 - stream * .1, 0);
                    Vec3 bend = start.m_165921_(mouth, .55).m_82549_(lateral.m_82490_(Math.sin(a) * .25)).m_82520_(0, .65, 0);
                    for (int k = 0; k < 72; k++) { double u = k / 72.0, w = (k + 1) / 72.0; Vec3 a0 = bezier(start, bend, mouth, u), b0 = bezier(start, bend, mouth, w); double flow = .5 + .5 * Math.sin(u * 32 - t * (.22 + fill * .2) + stream); float width = (float) ((.014 + .012 * flow) * Math.sin(Math.PI * (.08 + .84 * u))); Vec3 na = bezierTangent(start, bend, mouth, u).m_82537_(camera.m_82546_(a0)).m_82541_().m_82490_(width), nb = bezierTangent(start, bend, mouth, w).m_82537_(camera.m_82546_(b0)).m_82541_().m_82490_(width); float alpha = (float) ((.22 + .14 * fill) * Math.min(1, u * 8)); ribbon(out, matrix, a0, b0, na, nb, camera, 1, .80f, .43f, alpha); ribbon(out, matrix, a0, b0, na.m_82490_(.32), nb.m_82490_(.32), camera, 1, .94f, .75f, (float) (.12 + .25 * Math.pow(flow, 6))); ribbon(out, matrix, a0, b0, na.m_82490_(2), nb.m_82490_(2), camera, 1, .87f, .55f, .035f); }
                    // Three drops per stream slide along the same curve; the % 1 wraps their
                    // position back to the start.
                    for (int drop = 0; drop < 3; drop++) { double u = (t * (.008 + fill * .005) + drop / 3.0 + stream * .19) % 1; Vec3 at = bezier(start, bend, mouth, u); glow(out, matrix, at, side, up, camera, .034, .32); }
                }
            }
            // The glow strength depends on age: a base of 0.08 before 20, then quadratic growth to
            // 1 at 60 (t=40 gives 0.25). From 100 it falls linearly from 0.85, and from 120 a 0.18
            // level fades out over 132–160.
            double light = t < 20 ? .08 : t < 60 ? Math.pow((t - 20) / 40, 2) : t < 120 ? .85 * (1 - (t - 100) / 30) : .18 * (1 - ease((t - 132) / 28));
            // Alphas above 1 are allowed here because glow clamps them.
            if (light > 0) { Vec3 halo = center.m_82549_(facing.m_82490_(.4)); glow(out, matrix, halo, side, up, camera, .26 + light * .34, light * .9); glow(out, matrix, halo.m_82520_(0, .1, 0), side, up, camera, .14 + light * .22, light * 1.8); if (t > 48 && t < 60) glow(out, matrix, halo, side, up, camera, .22 + light * .2, light * 1.4); }
            // A ring expands from radius 0.3 by 0.12 per tick over ages 100–115 and fades out; at
            // t=110 the radius is 1.5 and alpha is about 0.33.
            if (t >= 100 && t < 115) { double r = .3 + (t - 100) * .12; for (int k = 0; k < 64; k++) { double a = k * Math.PI / 32, b = (k + 1) * Math.PI / 32; Vec3 x = center.m_82549_(side.m_82490_(Math.cos(a) * r)).m_82549_(up.m_82490_(Math.sin(a) * r)), y = center.m_82549_(side.m_82490_(Math.cos(b) * r)).m_82549_(up.m_82490_(Math.sin(b) * r)); strip(out, matrix, x, y, x.m_82546_(center).m_82541_().m_82490_(.016), camera, 1, .94f, .76f, (float) (1 - (t - 100) / 15)); } }
        }
        buffers.m_109912_(FxRenderTypes.GLOW);
    }
    /**
     * Quadratic Bernstein form: weights (1-u)², 2u(1-u) and u² sum to 1.
     */
    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, double u) { return a.m_82490_((1 - u) * (1 - u)).m_82549_(b.m_82490_(2 * u * (1 - u))).m_82549_(c.m_82490_(u * u)); }
    /**
     * Positions are made camera-relative here; every vertex counts toward liquidVertices.
     */
    private static void vertex(VertexConsumer o, Matrix4f m, Vec3 p, Vec3 camera, float r, float g, float b, float a) { o.m_252986_(m, (float) (p.f_82479_ - camera.f_82479_), (float) (p.f_82480_ - camera.f_82480_), (float) (p.f_82481_ - camera.f_82481_)).m_85950_(r, g, b, a).m_5752_(); liquidVertices++; }
    private static void strip(VertexConsumer o, Matrix4f m, Vec3 a, Vec3 b, Vec3 width, Vec3 camera, float r, float g, float blue, float alpha) { vertex(o, m, a.m_82549_(width), camera, r, g, blue, alpha); vertex(o, m, b.m_82549_(width), camera, r, g, blue, alpha); vertex(o, m, b.m_82546_(width), camera, r, g, blue, alpha); vertex(o, m, a.m_82546_(width), camera, r, g, blue, alpha); }
    /**
     * Derivative of bezier, used to set each ribbon's width across the view direction.
     */
    private static Vec3 bezierTangent(Vec3 a, Vec3 b, Vec3 c, double u) { return b.m_82546_(a).m_82490_(2 * (1 - u)).m_82549_(c.m_82546_(b).m_82490_(2 * u)); }
    private static void ribbon(VertexConsumer o, Matrix4f m, Vec3 a, Vec3 b, Vec3 na, Vec3 nb, Vec3 cam, float r, float g, float blue, float alpha) { vertex(o, m, a.m_82549_(na), cam, r, g, blue, alpha); vertex(o, m, b.m_82549_(nb), cam, r, g, blue, alpha); vertex(o, m, b.m_82546_(nb), cam, r, g, blue, alpha); vertex(o, m, a.m_82546_(na), cam, r, g, blue, alpha); }
    /**
     * 64 quads, each doubling its centre vertex, form a disc. The centre vertex is opaque up to
     * alpha 1 and the rim is fully transparent, so the disc fades outward.
     */
    private static void glow(VertexConsumer o, Matrix4f m, Vec3 c, Vec3 side, Vec3 up, Vec3 camera, double radius, double alpha) { for (int k = 0; k < 64; k++) { double x = k * Math.PI / 32, y = (k + 1) * Math.PI / 32; vertex(o, m, c, camera, 1, .96f, .84f, (float) Math.min(1, alpha)); vertex(o, m, c.m_82549_(side.m_82490_(Math.cos(x) * radius)).m_82549_(up.m_82490_(Math.sin(x) * radius)), camera, 1, .92f, .70f, 0); vertex(o, m, c.m_82549_(side.m_82490_(Math.cos(y) * radius)).m_82549_(up.m_82490_(Math.sin(y) * radius)), camera, 1, .92f, .70f, 0); vertex(o, m, c, camera, 1, .96f, .84f, (float) Math.min(1, alpha)); } }

    /**
     * Draws the local player's full-screen layer; it is the only place that sets blackAt, so
     * black() releases only after this has run.
     */
    public static void finalOverlay() {
        bind(); overlayAlpha = 0; View v = local(); if (v == null) return; double t = age(v, mc().m_91296_()); renderedAge = t;
        GuiGraphics g = new GuiGraphics(mc(), mc().m_91269_().m_110104_()); int w = mc().m_91268_().m_85445_(), h = mc().m_91268_().m_85446_();
        // A screen-space orthographic projection and an identity model-view are set for the fills;
        // both are restored at the end in reverse order.
        mc().m_91385_().m_83947_(false); RenderSystem.backupProjectionMatrix(); RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, w, h, 0, -1000, 1000), VertexSorting.f_276633_); PoseStack mv = RenderSystem.getModelViewStack(); mv.m_85836_(); mv.m_166856_(); RenderSystem.applyModelViewMatrix();
        RenderSystem.disableDepthTest();
        // The flash covers ages 100–110 and fades quadratically. With REDUCED_FLASH off, t=105
        // gives 0.94 * 0.25 ≈ 0.235, an alpha of 59.
        if (black()) { if (v.blackAt == 0L) v.blackAt = System.nanoTime(); overlayAlpha = 255; g.m_280509_(0, 0, w, h, 0xff000000); } else if (t >= 100 && t < 110) { float strength = HebeRitualConfig.REDUCED_FLASH.get() ? .22f : .94f; overlayAlpha = (int) (255.0f * strength * Math.pow(Math.max(0, 1 - (t - 100) / 10), 2)); g.m_280509_(0, 0, w, h, (overlayAlpha << 24) | 0xfff3d9); }
        else if (t >= 160) { String title = "赫柏见证了你的不羁"; int alpha = (int) (255 * Math.min(1, (t - 160) / 3)); if (alpha > 3) g.m_280137_(mc().f_91062_, title, w / 2, h / 2 - 12, (alpha << 24) | 0xfff0ca); }
        // g.m_280262_() runs before depth testing and the matrices are restored, so the fills are
        // drawn with the overlay state.
        g.m_280262_(); RenderSystem.enableDepthTest(); mv.m_85849_(); RenderSystem.applyModelViewMatrix(); RenderSystem.restoreProjectionMatrix();
    }

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        /**
         * The handler is registered through enqueueWork during client setup, so accept receives
         * packets from HebeRitualNetwork from then on.
         */
        @SubscribeEvent public static void setup(FMLClientSetupEvent e) { e.enqueueWork(() -> HebeRitualNetwork.client(HebeRitualClient::accept)); }
    }

    private HebeRitualClient() {}
}
