/*
 * Presents the bull fight on the client. It draws chains between anchors and players, keeps one
 * looping roar per flame-channeling bull, spawns fire, smoke and spark particles, renders the
 * flame, and shows stun and scorch effects. Server data arrives through chain, which fills CHAINS.
 * The tick handler expires links and sounds and spawns particles, and the level render handler
 * draws from the same maps. Cached state belongs to one ClientLevel: context() wipes it when the
 * level instance changes, and chain, tick and render call it before touching the maps.
 */
package dev.belnerix.bulls.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.bulls.BronzeBull;
import dev.belnerix.bulls.BullAfflictions;
import dev.belnerix.effects.WeaponVfxConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class BullClient {
    /**
     * until is the game time after which tick drops the link.
     */
    private record Link(Vec3 anchor, long until) {}
    /**
     * Keyed by the carrying player's UUID.
     */
    private static final Map<UUID, Link> CHAINS = new HashMap<>();
    /**
     * Maps each bull to its playing flame sound, so a bull gets one roar and it can be stopped.
     */
    private static final Map<BronzeBull, BullFlameSound> FLAMES = new HashMap<>();
    /**
     * The level that the cached state belongs to, compared by identity in context.
     */
    private static ClientLevel world;
    private static PostChain blur;
    /**
     * Set after a post-chain error and cleared only by context on a level change.
     */
    private static boolean blurFailed;
    /**
     * The framebuffer size last passed to the blur chain.
     */
    private static int width, height;

    public static void chain(CompoundTag tag) {
        context();
        Minecraft client = Minecraft.m_91087_();
        // Packets for another dimension, or packets that arrive with no level loaded, are ignored.
        if (client.f_91073_ == null || !client.f_91073_.m_46472_().m_135782_().toString()
                .equals(tag.m_128461_("Dimension"))) return;
        UUID id = tag.m_128342_("Player");
        // An inactive tag removes the link. An active one stores the anchor and keeps it for 15
        // ticks of game time unless it is refreshed.
        if (!tag.m_128471_("Active")) CHAINS.remove(id);
        else CHAINS.put(id, new Link(new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z")),
            client.f_91073_.m_46467_() + 15L));
    }

    private static void context() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // The same instance means nothing changed. Any switch, including to null, discards the
        // chains, stops every flame sound and closes the blur shader.
        if (world == current) return;
        CHAINS.clear();
        FLAMES.values().forEach(Minecraft.m_91087_().m_91106_()::m_120399_);
        FLAMES.clear();
        if (blur != null) blur.close();
        blur = null; blurFailed = false; world = current;
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // While the game is paused, links don't expire and no particles spawn.
        context(); Minecraft client = Minecraft.m_91087_(); if (world == null || client.m_91104_()) return;
        CHAINS.entrySet().removeIf(entry -> entry.getValue().until < world.m_46467_());
        // A roar ends when its bull is removed or leaves FLAME_CHANNELING. The sound is stopped
        // before the entry is dropped, so no untracked sound keeps playing.
        FLAMES.entrySet().removeIf(entry -> {
            boolean ended = entry.getKey().m_213877_() || !entry.getKey().visual().m_128461_("State")
                .equals("FLAME_CHANNELING");
            if (ended) client.m_91106_().m_120399_(entry.getValue());
            return ended;
        });
        // The minimal particle setting halves every particle count below.
        int count = client.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL ? 1 : 2;
        for (Entity entity : world.m_104735_()) {
            // Only bulls within 64 blocks of the camera get effects; the squared distance is
            // compared with 4096.
            if (!(entity instanceof BronzeBull bull) || bull.m_20238_(client.f_91063_.m_109153_().m_90583_()) >= 64D * 64D)
                continue;
            String state = bull.visual().m_128461_("State");
            Vec3 mouth = bull.mouth(); Vec3 forward = bull.forward();
            if (state.equals("FLAME_CHANNELING")) {
                // The map check starts one roar per bull rather than one per tick.
                if (!FLAMES.containsKey(bull)) {
                    BullFlameSound roar = new BullFlameSound(bull); FLAMES.put(bull, roar);
                    client.m_91106_().m_120367_(roar);
                }
                // Ground embers around the bull, flames at the mouth, smoke, and forward-flying sparks.
                if (world.m_46467_() % 3L == 0) for (int i = 0; i < count * 3; i++) {
                    double angle = world.f_46441_.m_188500_() * Math.PI * 2;
                    // Embers land at a random angle up to 3.25 blocks from the bull's feet.
                    double radius = world.f_46441_.m_188500_() * 3.25;
                    world.m_7106_(ParticleTypes.f_123744_,
                        bull.m_20185_() + Math.cos(angle) * radius,
                        bull.m_20186_() + 0.12,
                        bull.m_20189_() + Math.sin(angle) * radius, 0, 0.055, 0);
                }
                for (int i = 0; i < count * 2; i++) world.m_7106_(ParticleTypes.f_123744_,
                    mouth.f_82479_ + (world.f_46441_.m_188500_() - 0.5) * 0.22,
                    mouth.f_82480_ + (world.f_46441_.m_188500_() - 0.5) * 0.22,
                    mouth.f_82481_ + (world.f_46441_.m_188500_() - 0.5) * 0.22,
                    forward.f_82479_ * 0.85, forward.f_82480_ * 0.85, forward.f_82481_ * 0.85);
                if (world.m_46467_() % 3L == 0) {
                    world.m_7106_(ParticleTypes.f_123815_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                        forward.f_82479_ * 0.65 + 0.04, 0.04, forward.f_82481_ * 0.65);
                }
                for (int i = 0; i < count * 3; i++) {
                    double distance = world.f_46441_.m_188500_() * 20D;
                    // The spread widens with distance, from 0.525 at the mouth to (0.75 + 20 *
                    // 0.17) * 0.7 = 2.905 at 20 blocks, forming a cone.
                    double spread = (0.75 + distance * 0.17) * 0.7;
                    Vec3 point = mouth.m_82549_(forward.m_82490_(distance))
                        .m_82520_((world.f_46441_.m_188500_() - 0.5) * spread,
                        (world.f_46441_.m_188500_() - 0.5) * spread,
                        (world.f_46441_.m_188500_() - 0.5) * spread);
                    world.m_7106_(new DustParticleOptions(new Vector3f(1, 0.4F, 0.035F), 1.25F),
                        point.f_82479_, point.f_82480_, point.f_82481_,
                        forward.f_82479_ * 0.3, 0.01, forward.f_82481_ * 0.3);
                }
            } else if (state.equals("FLAME_WINDUP") && world.m_46467_() % 2L == 0) {
                // Wind-up shows a single mouth particle every second tick.
                world.m_7106_(ParticleTypes.f_123756_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 0, 0, 0);
            }
            // Enraged bulls emit a particle above the body every fourth tick, whatever their
            // state.
            if (bull.enraged() && world.m_46467_() % 4L == 0)
                world.m_7106_(ParticleTypes.f_175834_, bull.m_20185_(), bull.m_20186_() + 1.5,
                    bull.m_20189_(), 0, 0.03, 0);
        }
    }

    private static void vertex(VertexConsumer vertices, Matrix4f pose, Vec3 point, float r, float g, float b, float a) {
        vertices.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
            .m_85950_(r, g, b, a).m_5752_();
    }
    private static void quad(VertexConsumer vertices, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float r, float g, float br, float alpha) {
        vertex(vertices, pose, a, r, g, br, alpha); vertex(vertices, pose, b, r, g, br, alpha);
        vertex(vertices, pose, c, r, g, br, alpha); vertex(vertices, pose, d, r, g, br, alpha);
    }
    private static void chainLine(VertexConsumer vertices, Matrix4f pose, Vec3 from, Vec3 to) {
        Vec3 span = to.m_82546_(from);
        // Gives about six links per block, clamped to 4..80: 5 blocks gives 30, 0.5 gives 4 and 20
        // gives 80.
        int links = Math.max(4, Math.min(80, (int) (span.m_82553_() * 6D)));
        Vec3 axis = span.m_82541_();
        // Side is horizontal and perpendicular to the chain. A nearly vertical chain makes the
        // cross product vanish, so the X axis is used instead.
        Vec3 side = axis.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 0.01) side = new Vec3(1, 0, 0);
        side = side.m_82541_(); Vec3 perpendicular = axis.m_82537_(side).m_82541_();
        for (int link = 0; link < links; link++) {
            double t = (link + 0.5) / links;
            // The sag follows a sine arch, deepest at mid-span, with depth 5% of the length capped
            // at 0.55. A 5-block chain dips 0.25, and chains over 11 blocks dip 0.55.
            Vec3 center = from.m_165921_(to, t).m_82520_(0, -Math.sin(Math.PI * t)
                * Math.min(0.55, span.m_82553_() * 0.05), 0);
            // Swapping u and v turns every other link a quarter turn.
            Vec3 u = link % 2 == 0 ? side : perpendicular, v = link % 2 == 0 ? perpendicular : side;
            for (int sector = 0; sector < 8; sector++) {
                // Each link is an 8-sector ellipse, 0.105 along the chain and 0.065 across, drawn
                // as flat quads 0.024 thick.
                double a0 = Math.PI * sector / 4D, a1 = Math.PI * (sector + 1) / 4D;
                Vec3 p0 = center.m_82549_(axis.m_82490_(Math.cos(a0) * 0.105)).m_82549_(u.m_82490_(Math.sin(a0) * 0.065));
                Vec3 p1 = center.m_82549_(axis.m_82490_(Math.cos(a1) * 0.105)).m_82549_(u.m_82490_(Math.sin(a1) * 0.065));
                quad(vertices, pose, p0.m_82549_(v.m_82490_(0.012)), p1.m_82549_(v.m_82490_(0.012)),
                    p1.m_82546_(v.m_82490_(0.012)), p0.m_82546_(v.m_82490_(0.012)), 0.42F, 0.28F, 0.12F, 1);
            }
        }
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        context(); Minecraft client = Minecraft.m_91087_(); if (world == null) return;
        PoseStack pose = event.getPoseStack(); pose.m_85836_();
        Vec3 camera = event.getCamera().m_90583_();
        // Shifting by minus the camera lets vertices be given in world coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        MultiBufferSource.BufferSource source = client.m_91269_().m_110104_();
        VertexConsumer vertices = source.m_6299_(RenderType.m_110502_());
        for (var entry : CHAINS.entrySet()) {
            // A player not loaded in this level has no endpoint, so their link is skipped but kept
            // until it expires.
            Player player = world.m_46003_(entry.getKey()); if (player == null) continue;
            // The free end sits 0.85 above the player's feet.
            chainLine(vertices, matrix, entry.getValue().anchor, player.m_20182_().m_82520_(0, 0.85, 0));
        }
        for (Entity entity : world.m_104735_()) if (entity instanceof BronzeBull bull) {
            CompoundTag visual = bull.visual(); String state = visual.m_128461_("State");
            // A bound bull's chain runs from one block west or east of CX/CY/CZ, west when
            // BoundChain is 0, to a point 1.22 ahead of the bull at height 1.525.
            if (state.equals("BOUND") && visual.m_128441_("CX")) chainLine(vertices, matrix,
                new Vec3(visual.m_128459_("CX") + (visual.m_128451_("BoundChain") == 0 ? -1 : 1),
                    visual.m_128459_("CY") + 0.9, visual.m_128459_("CZ")),
                bull.m_20182_().m_82549_(bull.forward().m_82490_(1.22)).m_82520_(0, 1.525, 0));
            if (state.equals("FLAME_CHANNELING"))
                BullFlameRenderer.render(bull, matrix, source, camera, (double) world.m_46467_() + event.getPartialTick());
        }
        // Both batches are flushed so they draw in this stage, then the pushed pose is popped.
        source.m_109912_(RenderType.m_110502_()); source.m_109912_(BullFlameRenderer.TYPE); pose.m_85849_();
    }

    @SubscribeEvent public static void input(MovementInputUpdateEvent event) {
        if (BullAfflictions.stunned(event.getEntity())) {
            // Zeroes both movement impulses and clears the jump and sneak flags.
            event.getInput().f_108567_ = 0; event.getInput().f_108566_ = 0;
            event.getInput().f_108572_ = false; event.getInput().f_108573_ = false;
        }
    }

    // Blurs the view while the local player is stunned; a failing post chain disables it until the level changes.
    @SubscribeEvent public static void blur(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || !BullAfflictions.stunned(client.f_91074_)
                || !WeaponVfxConfig.BULL_STUN_BLUR.get() || blurFailed) return;
        try {
            // The chain is created on the first stunned frame, and width = 0 forces the first
            // resize.
            if (blur == null) { blur = new PostChain(client.m_91097_(),
                client.m_91098_(), client.m_91385_(),
                new ResourceLocation("shaders/post/blur.json")); width = 0; }
            int newWidth = client.m_91268_().m_85441_(), newHeight = client.m_91268_().m_85442_();
            // It is resized only when the window framebuffer changes size.
            if (newWidth != width || newHeight != height) { blur.m_110025_(newWidth, newHeight);
                width = newWidth; height = newHeight; }
            // After the post pass, the main render target is bound again for writing.
            blur.m_110023_(event.getPartialTick()); client.m_91385_().m_83947_(false);
        } catch (Exception error) { blurFailed = true; if (blur != null) blur.close(); blur = null; }
    }

    @SubscribeEvent public static void overlay(RenderGuiEvent.Post event) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null) return;
        int w = client.m_91268_().m_85445_(), h = client.m_91268_().m_85446_();
        if (BullAfflictions.scorched(client.f_91074_)) {
            // A scorched player gets 9-pixel translucent bands along the top and bottom.
            event.getGuiGraphics().m_280509_(0, 0, w, 9, 0x66E65A0F);
            event.getGuiGraphics().m_280509_(0, h - 9, w, h, 0x66E65A0F);
        }
        if (BullAfflictions.stunned(client.f_91074_)) {
            // A stun darkens 12-pixel strips down both sides.
            event.getGuiGraphics().m_280509_(0, 0, 12, h, 0x44443B2A);
            event.getGuiGraphics().m_280509_(w - 12, 0, w, h, 0x44443B2A);
        }
        // The chain hint shows while CHAINS holds a link for the local player, centred 58 pixels
        // above the bottom.
        if (CHAINS.containsKey(client.f_91074_.m_20148_())) event.getGuiGraphics().m_280653_(client.f_91062_,
            Component.m_237115_("message.belnerix.bull.chain"), w / 2, h - 58, 0xD6B36A);
    }
    private BullClient() {}
}
