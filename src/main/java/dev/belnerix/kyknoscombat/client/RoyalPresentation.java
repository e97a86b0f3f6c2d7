/*
 * Each client tick picks as focus the nearest KyknosFighter within 48 blocks whose royal phase is
 * 2 to 6. It then starts at most one Cue at a time, at most once per boss UUID per world. The
 * static fields are shared by tick, draw and musicActive, and tick resets them whenever the level
 * object changes. A Cue ramps its own volume by 0.1 per m_7788_ call depending on whether its boss
 * is still valid. tick drops the Cue once it ends, is not reported active, or outlives its boss's
 * phase.
 */
package dev.belnerix.kyknoscombat.client;

import dev.belnerix.dialogue.client.DialoguePanel;
import dev.belnerix.kyknoscombat.CombatPose;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.kyknoscombat.RoyalIntro;
import dev.belnerix.kyknoscombat.RoyalSounds;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side presentation of the royal phases: the dialogue caption and one
 * music cue per boss. A cue starts once for the nearest boss in a royal phase
 * and fades out when that boss is no longer valid.
 */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoyalPresentation {
    private static KyknosFighter focus;
    private static Cue playing;
    /**
     * UUIDs that already received a cue in this world, so a boss never gets a second cue even
     * after the first fades.
     */
    private static final Set<UUID> heard = new HashSet<>();
    /**
     * Compared by identity, so switching level or reaching null triggers the reset below.
     */
    private static Object world;
    /**
     * Running totals that are never reset here: caption draws, cues started, and ticks the current
     * cue was reported active.
     */
    public static long captions;
    public static long cues;
    public static long audibleTicks;

    public static boolean musicActive() {
        return playing != null && !playing.m_7801_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // On a level change, stop the old cue and forget focus and heard, so bosses in the new
        // level can get a cue again.
        if (mc.f_91073_ != world) {
            if (playing != null) {
                playing.finish();
            }
            playing = null;
            focus = null;
            heard.clear();
            world = mc.f_91073_;
        }
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        focus = null;
        // The distance is squared to match m_20280_: a boss at 30 blocks (900) beats one at 40
        // (1600).
        double nearest = 48 * 48.0;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof KyknosFighter k)) continue;
            int phase = k.poseState().royalPhase();
            double d = mc.f_91074_.m_20280_(k);
            if (phase >= 2 && phase < 7 && d < nearest) {
                focus = k;
                nearest = d;
            }
        }
        if (playing != null) {
            playing.observed++;
            boolean active = mc.m_91106_().m_120403_(playing);
            if (active) {
                audibleTicks++;
            }
            // The 20-tick grace lets the cue register before inactivity ends it; reaching phase 7
            // ends it only after 280 observed ticks.
            if (playing.m_7801_()
                    || (playing.observed > 20 && !active)
                    || (playing.boss.poseState().royalPhase() >= 7 && playing.observed > 280)) {
                playing.finish();
                mc.m_91106_().m_120399_(playing);
                playing = null;
            }
        }
        // Because the add happens only while nothing plays, a second boss waits for the first cue
        // to go, and reaching focus while a cue plays does not mark it heard.
        if (focus != null && playing == null && heard.add(focus.m_20148_())) {
            CombatPose.State pose = focus.poseState();
            // Phase 2 or 3 gives cue 0, 4 gives 1, 5 gives 2, and 6 gives 3.
            int cue = pose.royalPhase() <= 3 ? 0
                : pose.royalPhase() == 4 ? 1
                : pose.royalPhase() == 5 ? 2 : 3;
            playing = new Cue(focus, cue);
            mc.m_91397_().m_120186_();
            mc.m_91106_().m_120367_(playing);
            cues++;
        }
    }

    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        // focus is whatever the last tick picked, so the caption appears only while that boss is
        // in phase 5.
        if (focus == null || mc.f_91066_.f_92062_
                || focus.poseState().royalPhase() != 5) return;
        DialoguePanel.draw(e.getGuiGraphics(),
            Component.m_237115_("gui.belnerix.kyknos.name"),
            Component.m_237115_(RoyalIntro.LINES[focus.royalBranch()]), 0);
        captions++;
    }

    private static final class Cue extends AbstractTickableSoundInstance {
        final KyknosFighter boss;
        int age;
        int observed;
        float fade = 0.0F;

        Cue(KyknosFighter boss, int cue) {
            super(RoyalSounds.CUES[cue], SoundSource.MUSIC, RandomSource.m_216327_());
            this.boss = boss;
            f_119578_ = false;
            f_119582_ = true;
            f_119580_ = SoundInstance.Attenuation.NONE;
            // Volume starts at 0.03 until m_7788_ replaces it with 0.78 times fade.
            f_119573_ = 0.03F;
            f_119574_ = 1.0F;
        }

        @Override public boolean m_7784_() { return true; }

        void finish() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            age++;
            Minecraft mc = Minecraft.m_91087_();
            int phase = boss.poseState().royalPhase();
            // The 64-block limit is wider than the 48 used for focus, so a boss between 48 and 64
            // blocks keeps its cue.
            boolean valid = mc.f_91073_ == boss.m_9236_()
                && mc.f_91074_ != null
                && boss.m_6084_()
                && !boss.m_213877_()
                && phase >= 2 && phase < 7
                && mc.f_91074_.m_20280_(boss) < 64.0 * 64.0;
            // Clamped to 0..1: about ten valid calls reach 0.78 volume, and about ten invalid
            // calls fall back to silence.
            fade = Math.max(0.0F, Math.min(1.0F,
                fade + (valid ? 0.1F : -0.1F)));
            f_119573_ = 0.78F * fade;
            // 285 calls caps the cue's life whatever its boss does.
            if ((!valid && fade == 0.0F) || age > 285) {
                m_119609_();
            }
        }
    }
}
