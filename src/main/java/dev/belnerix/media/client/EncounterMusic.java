/*
 * Chooses and plays at most one client-side looping music track for encounters: a battle track
 * while a nearby AloEntity reports presentationCombat(), an underworld track during a timed
 * passage window, otherwise none. The tick handler advances a private clock, rebinds to the
 * current level, derives the desired track, then starts a Loop, fades the current one, or drops
 * it. Each Loop moves its own volume toward the target the handler sets. Level changes, logout and
 * resource reloads all reach clear(), which finishes the sound and resets both windows.
 */
package dev.belnerix.media.client;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.client.oracle.OracleReadingOverlay;
import dev.belnerix.kyknoscombat.client.RoyalPresentation;
import dev.belnerix.media.MediaSounds;
import dev.belnerix.orionextras.client.OrionMusic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class EncounterMusic {
    public enum Track { NONE, TWINS, UNDERWORLD }

    private static ClientLevel world;
    private static Loop sound;
    /**
     * Counts unpaused END-phase ticks; passageUntil and battleUntil are absolute deadlines on this
     * clock, so a window is live while its deadline exceeds clock.
     */
    private static int clock;
    private static int passageUntil;
    private static int battleUntil;
    public static int starts;
    public static int stops;
    public static int twinsStarts;
    public static int underworldStarts;

    public static Track current() {
        return owned() ? sound.track : Track.NONE;
    }

    public static boolean owned() {
        // current, instances and gain all report nothing unless this holds.
        return sound != null && !sound.m_7801_();
    }

    public static int instances() {
        return owned() ? 1 : 0;
    }

    public static float gain() {
        return owned() ? sound.m_7769_() : 0F;
    }

    public static SoundInstance instance() {
        return sound;
    }

    public static boolean inPassage() {
        return passageUntil > clock;
    }

    /**
     * Compares levels by reference, so any change, including to or from null, clears state before
     * the new level is adopted.
     */
    private static void bind() {
        ClientLevel next = Minecraft.m_91087_().f_91073_;
        if (next != world) {
            clear();
            world = next;
        }
    }

    public static void passage(boolean present, int duration) {
        bind();
        // Duration is clamped to 0..80 ticks: passage(true, 200) at clock 100 gives 180, while a
        // negative duration gives clock, so inPassage is already false.
        if (world != null) passageUntil = present ? clock + Math.max(0, Math.min(80, duration)) : 0;
    }

    public static void clear() {
        if (sound != null) sound.finish();
        sound = null;
        world = null;
        battleUntil = 0;
        passageUntil = 0;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        bind();
        Minecraft mc = Minecraft.m_91087_();
        // The pause check comes before clock++, so neither window expires while paused.
        if (mc.m_91104_()) return;
        clock++;
        if (world == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_() || mc.f_91074_.m_5833_()) {
            clear();
            return;
        }
        // The 25-tick allowance lets a freshly queued Loop exist before the sound manager's
        // m_120403_ check is allowed to drop it.
        if (sound != null && (sound.m_7801_() || clock - sound.born > 25 && !mc.m_91106_().m_120403_(sound))) {
            sound.finish();
            sound = null;
        }
        boolean nearby = false, fighting = false;
        // Distance is compared squared, so 48 blocks becomes 2304; any one fighting entity in
        // range sets fighting.
        for (Entity entity : world.m_104735_()) if (entity instanceof AloEntity a && a.m_6084_() && !a.m_213877_() && mc.f_91074_.m_20280_(a) <= 48D * 48D) {
            nearby = true;
            fighting |= a.presentationCombat();
        }
        // Combat keeps the battle window open 40 ticks past the last fighting tick, but leaving
        // range closes it at once.
        if (fighting) battleUntil = clock + 40;
        if (!nearby) battleUntil = 0;
        boolean higher = MediaClient.musicOwned() || OrionMusic.owned() || RoyalPresentation.musicActive();
        // Higher music sources suppress everything; otherwise battle wins over passage.
        Track desired = higher ? Track.NONE : nearby && battleUntil > clock ? Track.TWINS
            : passageUntil > clock ? Track.UNDERWORLD : Track.NONE;
        // A muted music or master channel stops the Loop at once, without a fade.
        if (mc.f_91066_.m_92147_(SoundSource.MUSIC) <= 0F || mc.f_91066_.m_92147_(SoundSource.MASTER) <= 0F) {
            if (sound != null) sound.finish();
            sound = null;
            return;
        }
        if (higher) {
            if (sound != null) sound.finish();
            sound = null;
            return;
        }
        // Returning here means the replacement starts only on a later tick, after the old Loop
        // finishes itself and the check above drops it.
        if (sound != null && sound.track != desired) {
            sound.target = 0; // fade out before switching tracks
            return;
        }
        if (desired != Track.NONE && sound == null) {
            mc.m_91397_().m_120186_();
            sound = new Loop(desired);
            mc.m_91106_().m_120367_(sound);
            starts++;
            // desired is never NONE here, so the else branch counts UNDERWORLD.
            if (desired == Track.TWINS) twinsStarts++; else underworldStarts++;
        }
        // Reset every tick, so the volume follows the overlay as soon as it opens or closes.
        if (sound != null) sound.target = OracleReadingOverlay.active() ? 0.13F
            : sound.track == Track.TWINS ? 0.72F : 0.65F;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // After a reload the sound is dropped, and the next tick recreates it if still
            // desired.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> clear());
        }
    }

    private EncounterMusic() {}

    private static final class Loop extends AbstractTickableSoundInstance {
        final Track track;
        /**
         * Captured at construction and read by the 25-tick check in tick.
         */
        final int born = clock;
        float target;

        Loop(Track track) {
            super(track == Track.TWINS ? MediaSounds.TWINS_BATTLE : MediaSounds.UNDERWORLD,
                SoundSource.MUSIC, RandomSource.m_216327_());
            this.track = track;
            f_119582_ = true; // looping
            f_119578_ = true;
            f_119579_ = 0;
            f_119580_ = Attenuation.NONE;
            f_119573_ = 0.001F; // start just above silence and fade in
            f_119574_ = 1F;
        }

        @Override
        public boolean m_7784_() { return true; }

        @Override
        public void m_7788_() {
            // Each tick moves at most 0.03 up or 0.045 down: fading in from 0.001 to 0.72 takes
            // about 24 ticks, and fading out from 0.72 about 16.
            f_119573_ += Math.max(-0.045F, Math.min(0.03F, target - f_119573_));
            if (target == 0 && f_119573_ <= 0.001F) finish();
        }

        void finish() {
            // Called both from the handler and from this Loop's own tick; the guard skips the stop
            // and the stops count once m_7801_ returns true.
            if (!m_7801_()) {
                m_119609_();
                Minecraft.m_91087_().m_91106_().m_120399_(this);
                stops++;
            }
        }
    }
}
