/*
 * Keeps client copies of trial snapshots and draws them. snapshot() stores shared runs per site
 * and the local player's personal view, each stamped with the level game time at receipt, and
 * drops everything when the level object changes. tick() prunes runs older than 80 ticks. hud()
 * shows the player's own run, or else the nearby personal view, as text with a countdown and a
 * direction arrow. render() draws the current ring, its number label, blessings and offering glows
 * in world space.
 */
package dev.belnerix.pegasus.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.pegasus.trial.PeireneNetwork;
import dev.belnerix.pegasus.trial.PeireneRoutes;
import dev.belnerix.pegasus.trial.TrialRing;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class PeireneClient {
    /**
     * received is the level game time at arrival; countdowns subtract elapsed time from it, and
     * staleness checks compare against it.
     */
    private record View(PeireneNetwork.Snapshot data, long received) {}
    /**
     * A private buffer is filled during render and flushed by m_109911_ before the pose frame
     * closes.
     */
    private static final MultiBufferSource.BufferSource WORLD_BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(65_536));
    private static final Map<UUID, View> RUNS = new HashMap<>();
    private static View personal;
    /**
     * Held only for identity comparison with the current level, to detect a world change.
     */
    private static Object level;

    public static void snapshot(PeireneNetwork.Snapshot s) {
        Minecraft c = Minecraft.m_91087_();
        if (c.f_91073_ == null || c.f_91074_ == null || !c.f_91073_.m_46472_().equals(Level.f_46428_)) return;
        // A new level invalidates all runs and the personal view before this snapshot is stored.
        if (level != c.f_91073_) { RUNS.clear(); personal = null; level = c.f_91073_; }
        if (s.personal()) {
            // Personal snapshots for another player are ignored; phase 4 removes a site, and any
            // other phase replaces its view.
            if (s.owner().equals(c.f_91074_.m_20148_())) personal = new View(s, c.f_91073_.m_46467_());
        } else if (s.phase() == 4) RUNS.remove(s.site());
        else RUNS.put(s.site(), new View(s, c.f_91073_.m_46467_()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft c = Minecraft.m_91087_();
        // On a level change the tick only clears state; the personal view is not pruned here,
        // because hud and render check its 80-tick age themselves.
        if (c.f_91073_ != level) { RUNS.clear(); personal = null; level = c.f_91073_; return; }
        if (c.f_91073_ != null) RUNS.values().removeIf(v -> c.f_91073_.m_46467_() - v.received > 80);
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post e) {
        Minecraft c = Minecraft.m_91087_();
        if (c.f_91073_ == null || c.f_91074_ == null || c.f_91066_.f_92062_) return;
        // RUNS is a HashMap, so if the player owns several runs, which one is shown is not fixed.
        View active = RUNS.values().stream().filter(v -> v.data.owner().equals(c.f_91074_.m_20148_())).findFirst().orElse(null);
        int x = e.getWindow().m_85445_() / 2, y = e.getWindow().m_85446_() - 64;
        if (active != null) {
            PeireneNetwork.Snapshot s = active.data;
            // Elapsed time is capped at 20, so the display runs at most 20 ticks past the
            // snapshot. For example, remaining 295 formats as 295/1200 = 0 and 295/20 % 60 = 14,
            // giving 00:14.
            int left = Math.max(0, s.remaining() - (int) Math.min(20, c.f_91073_.m_46467_() - active.received));
            String time = String.format(Locale.ROOT, "%02d:%02d", left / 1200, left / 20 % 60);
            Component text = s.phase() == 1 ? Component.m_237115_("hud.belnerix.peirene.mount")
                    : s.phase() == 3 ? Component.m_237115_("hud.belnerix.peirene.return")
                    : Component.m_237110_("hud.belnerix.peirene.trial", Math.min(10, s.index() + 1), time);
            // Thresholds of 200 and 600 are 10 and 30 seconds under the /20 used by the format.
            int color = left < 200 ? 0xFFBE8B : left < 600 ? 0xFFE29F : 0xF2E5C6;
            e.getGuiGraphics().m_280509_(x - 116, y - 4, x + 116, y + 21, 0x96222B35);
            e.getGuiGraphics().m_280509_(x - 116, y - 4, x + 116, y - 3, 0xB0B89D69);
            e.getGuiGraphics().m_280653_(c.f_91062_, text, x, y, color);
            if (s.phase() == 2 && !s.rings().isEmpty() && ringLeft(active) > 0) {
                Vec3 d = s.rings().get(0).center().m_82546_(c.f_91074_.m_20182_());
                double yaw = Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
                // Bearing to the ring from atan2(-dx, dz), taken relative to the player's yaw;
                // within 18 degrees the arrow points straight ahead.
                double angle = Mth.m_14175_(yaw - c.f_91074_.m_146908_());
                String arrow = Math.abs(angle) < 18 ? "↑" : angle < 0 ? "←" : "→";
                // (ringLeft + 19) / 20 rounds up, so 21 ticks left shows 2.
                e.getGuiGraphics().m_280653_(c.f_91062_, Component.m_237110_("hud.belnerix.peirene.direction",
                        arrow, (int) d.m_82553_(), (ringLeft(active) + 19) / 20), x, y + 11, 0xD3C6A9);
            } else if (s.phase() == 2) e.getGuiGraphics().m_280653_(c.f_91062_,
                    Component.m_237115_("hud.belnerix.peirene.forming"), x, y + 11, 0xD3C6A9);
        } else if (personal != null && c.f_91073_.m_46467_() - personal.received < 80
                && c.f_91074_.m_20182_().m_82557_(Vec3.m_82512_(personal.data.origin())) < 36 * 36) {
            PeireneNetwork.Snapshot s = personal.data;
            Component text = s.phase() == 5 ? Component.m_237115_("hud.belnerix.peirene.complete")
                    : s.remaining() == 1 ? Component.m_237115_("hud.belnerix.peirene.ready")
                    : Component.m_237110_("hud.belnerix.peirene.offer", Integer.bitCount(s.offerings()));
            e.getGuiGraphics().m_280653_(c.f_91062_, text, x, y, 0xDAC595);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft c = Minecraft.m_91087_();
        if (c.f_91073_ == null || c.f_91074_ == null || !c.f_91073_.m_46472_().equals(Level.f_46428_)) return;
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource buffers = WORLD_BUFFERS;
        Vec3 camera = e.getCamera().m_90583_();
        double time = (double) c.f_91073_.m_46467_() + e.getPartialTick();
        pose.m_85836_();
        // Shifting by minus the camera position lets the loop below place things by world
        // coordinates.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        for (View view : RUNS.values()) {
            PeireneNetwork.Snapshot s = view.data;
            if (s.phase() == 1) continue;
            if (s.phase() == 3) { PeireneArt.blessing(pose, buffers, s.origin(), time); continue; }
            // Phase 1 draws nothing and phase 3 draws a blessing at the origin; a ring appears
            // only in phase 2 while ring time remains.
            if (s.phase() != 2 || s.rings().isEmpty() || ringLeft(view) <= 0) continue;
            int index = s.index();
            TrialRing ring = s.rings().get(0);
            if (ring.center().m_82557_(camera) > 320 * 320) continue;
            pose.m_85836_();
            pose.m_85837_(ring.center().f_82479_, ring.center().f_82480_, ring.center().f_82481_);
            Vec3 n = ring.normal();
            // Turns the ring model's +Z axis onto the ring normal before scaling it to the radius.
            pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0, 0, 1), new Vector3f((float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_)));
            float size = (float) ring.radius();
            pose.m_85841_(size, size, size);
            // Fades out over the last 7 ticks, so 3 ticks left gives 3/7.
            PeireneArt.ring(pose, buffers, time, Math.min(1, ringLeft(view) / 7f));
            pose.m_85849_();
            Vec3 label = ring.center().m_82520_(0, ring.radius() + 1.2, 0);
            pose.m_85836_();
            pose.m_85837_(label.f_82479_, label.f_82480_, label.f_82481_);
            pose.m_252781_(c.m_91290_().m_253208_());
            // Negative x and y scales flip the camera-facing label so the text reads upright at
            // 0.065 size.
            pose.m_85841_(-0.065f, -0.065f, 0.065f);
            String text = Integer.toString(index + 1);
            c.f_91062_.m_271703_(text, -c.f_91062_.m_92895_(text) / 2f, 0, 0xFFF1CE, false,
                    pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0x38171F29, 0xF000F0);
            pose.m_85849_();
        }
        if (personal != null && c.f_91073_.m_46467_() - personal.received < 80
                && camera.m_82557_(Vec3.m_82512_(personal.data.origin())) < 70 * 70) {
            PeireneNetwork.Snapshot s = personal.data;
            List<BlockPos> points = PeireneRoutes.pedestals(s.origin(),
                    Rotation.values()[Math.floorMod(s.rotation(), 4)]);
            // Bit i of offerings lights pedestal i, covering the first 12 points.
            for (int i = 0; i < 12; i++) if ((s.offerings() & (1 << i)) != 0) {
                BlockPos p = points.get(i);
                pose.m_85836_();
                pose.m_85837_(p.m_123341_() + .5, p.m_123342_() + .965, p.m_123343_() + .5);
                PeireneArt.offeringGlow(pose, buffers, time);
                pose.m_85849_();
            }
        }
        buffers.m_109911_();
        pose.m_85849_();
    }

    private static int ringLeft(View v) {
        Minecraft c = Minecraft.m_91087_();
        // Unlike the hud timer, elapsed time here is uncapped, so a stale view reaches 0 and the
        // ring stops drawing.
        return Math.max(0, v.data.ringRemaining() - (int) Math.max(0, c.f_91073_.m_46467_() - v.received));
    }

    private PeireneClient() {}
}
