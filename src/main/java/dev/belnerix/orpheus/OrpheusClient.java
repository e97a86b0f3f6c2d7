/*
 * Turns server cues into client-side effects: sounds, on-screen titles, a grayscale post-process,
 * particle rituals handed to OrpheusPhoton, and entity freezes that other code queries through
 * frozen and poseTime. All state is static and tied to one client level. context() wipes it
 * whenever that level object changes, so receive and tick always run against the current level.
 * tick expires freezes and sounds and ramps the gray strength each tick, which post then feeds to
 * the shader while rendering.
 */
package dev.belnerix.orpheus;

import dev.belnerix.media.client.EncounterMusic;
import dev.belnerix.orpheus.mixin.PostChainAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OrpheusClient {
    /**
     * Only sounds started by sound() go here, so stopSounds silences these and leaves other game
     * audio playing.
     */
    private static final List<SoundInstance> ownedSounds = new ArrayList<>();
    private static ClientLevel world;
    private static String title = "";
    private static long titleEnd;
    private static long titleStart;
    private static long grayEnd;
    private static float strength;
    private static PostChain gray;
    private static int width;
    private static int height;
    private static boolean shaderFailed;
    private static final Map<Integer, Long> frozen = new HashMap<>();
    private static final Map<Integer, Double> poseTimes = new HashMap<>();

    public static boolean frozen(Entity e) {
        // A freeze counts only in the level it was recorded for, only while its stored expiry is
        // still ahead of the level time, and only while the entity's m_6084_ check holds.
        return world == e.m_9236_() && frozen.getOrDefault(e.m_19879_(), 0L) > world.m_46467_() && e.m_6084_();
    }

    public static double poseTime(Entity e, double normal) {
        // The first value passed in while frozen is cached and returned until the freeze ends, so
        // the pose holds still. For example, a first call with 12.5 stores it, and a later call
        // with 13.0 still returns 12.5.
        return frozen(e) ? poseTimes.computeIfAbsent(e.m_19879_(), k -> normal) : normal;
    }

    public static void receive(OrpheusNetwork.Cue c) {
        Minecraft mc = Minecraft.m_91087_();
        // Cues for a dimension other than the client's current level are dropped, and context()
        // then resets any state left from an earlier level before the time is read.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(c.dimension())) return;
        context();
        long t = world.m_46467_();
        switch (c.kind()) {
            case "clear" -> { title = ""; stopSounds(); OrpheusPhoton.clearRitual(); }
            case "requiem", "ritual" -> { sound(OrpheusModule.SONG.get(), c.position(), c.kind().equals("requiem") ? .65f : .55f); OrpheusPhoton.start(c); }
            case "bridge_light" -> OrpheusPhoton.start(c);
            case "enter", "look_back", "reward", "lamp_first", "lamp_gaze" -> {
                title = c.kind(); titleStart = t; titleEnd = t + c.duration(); if (c.kind().equals("look_back")) sound(OrpheusModule.BREAK.get(), c.position(), .45f);
            }
            case "borrowed_time" -> { grayEnd = t + c.duration(); sound(OrpheusModule.SONG.get(), c.position(), .35f); }
            case "lyre_clear" -> { grayEnd = 0; sound(OrpheusModule.BREAK.get(), c.position(), .2f); }
            // The float value carries the entity id. Dropping the cached pose makes a renewed
            // freeze capture a fresh pose.
            case "freeze" -> { frozen.put((int) c.value(), t + c.duration()); poseTimes.remove((int) c.value()); }
            case "footstep" -> sound(OrpheusModule.ECHO.get(), c.position(), .13f);
            case "breath" -> sound(OrpheusModule.BREATH.get(), c.position(), .10f);
            case "music_presence" -> EncounterMusic.passage(true, c.duration());
            case "music_leave" -> EncounterMusic.passage(false, 0);
        }
    }
    private static void sound(SoundEvent sound, Vec3 p, float volume) {
        SimpleSoundInstance s = new SimpleSoundInstance(sound, SoundSource.AMBIENT, volume, 1f, RandomSource.m_216327_(), p.f_82479_, p.f_82480_, p.f_82481_);
        ownedSounds.add(s);
        Minecraft.m_91087_().m_91106_().m_120367_(s);
    }
    private static void stopSounds() {
        SoundManager m = Minecraft.m_91087_().m_91106_();
        for (SoundInstance s : ownedSounds) m.m_120399_(s);
        ownedSounds.clear();
    }
    /**
     * A change to null also clears everything, so leaving a world leaves nothing behind.
     */
    private static void context() { ClientLevel l = Minecraft.m_91087_().f_91073_; if (l != world) { clear(); world = l; } }
    public static void clear() {
        stopSounds(); title=""; grayEnd=0; strength=0; frozen.clear(); poseTimes.clear(); if(gray!=null){gray.close();gray=null;}
        height=0; width=0; shaderFailed=false; OrpheusPhoton.clear();
    }
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e
    ) { if (e.phase != TickEvent.Phase.END) return; context(); if (world == null) return;
        // Prune sounds the manager no longer reports as active so the list does not grow without
        // bound.
        ownedSounds.removeIf(s -> !Minecraft.m_91087_().m_91106_().m_120403_(s));
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // When there is no player or the player fails m_6084_, titles, gray and ritual effects
        // stop, but freezes keep their own expiry.
        if (p == null || !p.m_6084_()) { stopSounds(); title=""; grayEnd=0; OrpheusPhoton.clearRitual(); }
        long t = world.m_46467_();
        // A freeze also ends early once its id no longer resolves to an entity in this level.
        frozen.entrySet().removeIf(x -> x.getValue() <= t || world.m_6815_(x.getKey()) == null);
        poseTimes.keySet().retainAll(frozen.keySet());
        // Strength rises 0.18 per tick while grayEnd is ahead and falls 0.15 otherwise, clamped to
        // 0..1. From 0 it takes six ticks to reach 1 (1.08 clamps), and seven ticks to fade back.
        // It does not change while m_91104_ is true.
        if (!Minecraft.m_91087_().m_91104_()) strength = Math.max(0, Math.min(1, strength + (grayEnd > t ? .18f : -.15f)));
        OrpheusPhoton.tick(); }
    @SubscribeEvent public static void screen(RenderGuiEvent.Post e) {
        if (world == null || title.isEmpty() || world.m_46467_() >= titleEnd) return;
        // Adding the partial tick makes elapsed and remaining time smooth between ticks.
        double t = (double) world.m_46467_() + Minecraft.m_91087_().m_91296_(); PassageSubtitles.draw(e.getGuiGraphics(), title, t - titleStart, titleEnd - t);
    }
    @SubscribeEvent public static void post(RenderLevelStageEvent e) {
        // A shader that failed once is not retried until clear() or a resource reload resets the
        // flag.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || strength <= 0 || world == null || shaderFailed) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            // Built lazily on first use. clear() and reloads close it so it is rebuilt.
            if (gray == null) gray = new PostChain(mc.m_91097_(), mc.m_91098_(), mc.m_91385_(), new ResourceLocation("belnerix", "shaders/post/orpheus_gray.json"));
            // Zeroing width and height in clear() and on reload forces a resize right after the
            // chain is rebuilt.
            if (width != mc.m_91268_().m_85441_() || height != mc.m_91268_().m_85442_()) { width = mc.m_91268_().m_85441_(); height = mc.m_91268_().m_85442_(); gray.m_110025_(width, height); }
            // Every pass gets the same Strength uniform, so each one scales its effect by the
            // current ramp.
            for (PostPass pass : ((PostChainAccessor) gray).orpheus$passes()) pass.m_110074_().m_108960_("Strength").m_5985_(strength);
            // The main render target is bound again afterwards so later rendering draws to the
            // screen and not into the chain's buffers.
            gray.m_110023_(e.getPartialTick()); mc.m_91385_().m_83947_(false);
        } catch (Exception ex) { shaderFailed = true; if (gray != null) gray.close(); gray = null; LoggerFactory.getLogger("OrpheusClient").error("Isolated grayscale post-process unavailable", ex); }
    }
    /**
     * On each client resource reload the chain is discarded so it is rebuilt from the new
     * resources, and a previous failure is forgotten.
     */
    @Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Reload { @SubscribeEvent public static void register(RegisterClientReloadListenersEvent e) { e.registerReloadListener((ResourceManagerReloadListener) r -> { if (gray != null) { gray.close(); gray = null; } height = 0; width = 0; shaderFailed = false; OrpheusPhoton.clear(); }); } }
    private OrpheusClient() {}
}
