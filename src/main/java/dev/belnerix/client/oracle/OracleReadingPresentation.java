/*
 * Tracks the oracle readings shown in the current client level, creating one Visual per token from
 * network packets and retiring it with a tombstone in ENDED so that later packets for that token
 * are dropped. Each call to tick advances a shared clock and each session's age. It removes
 * sessions whose level changed, that outlived MAX_AGE or whose pedestal ring is broken, and lets
 * each Visual fire sounds as its age crosses fixed boundaries. Rendering reads pedestalTime, glow
 * and Visual.lift from the same ages. All state is static and tied to one ClientLevel through
 * bind, which wipes everything when the level changes.
 */
package dev.belnerix.client.oracle;

import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.oracle.OracleNetwork;
import dev.belnerix.oracle.OracleReadingTiming;
import dev.belnerix.oracle.OracleReclamation;
import dev.belnerix.oracle.OracleSounds;
import dev.belnerix.sacred.PedestalBlock;
import dev.belnerix.sacred.PedestalBlockEntity;
import dev.belnerix.sacred.SacredRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Client-side registry of the oracle readings visible in the current world, keyed by the packet token.
 * Drives the readings' sounds and the pedestal glow and timing.
 */
public final class OracleReadingPresentation {
    /**
     * Cap on concurrent sessions; when full, accept evicts the earliest-inserted session, relying
     * on ACTIVE's insertion order.
     */
    public static final int MAX_SESSIONS = 24;
    private static final int MAX_AGE = 1220;
    /**
     * 1240 ticks, longer than a session can live, so a token stays blocked for longer than its
     * reading could still be running.
     */
    private static final int TOMBSTONE_TICKS = MAX_AGE + 20;
    /**
     * A given sound at a given block is not replayed within 8 ticks, and newly made cues are kept
     * in LIVE_SOUNDS for 8 ticks before pruning.
     */
    private static final int SOUND_DEBOUNCE_TICKS = 8;
    public static final int MOTES = 10;
    /**
     * Offsets in x and z of the four corner pedestals; their index order sets the staggered
     * response ticks 16, 20, 24, 28 and the per-corner pitch in Visual.tick.
     */
    public static final int[][] CORNERS = {{-2, -2}, {2, -2}, {2, 2}, {-2, 2}};
    private static final Map<UUID, Visual> ACTIVE = new LinkedHashMap<>();
    /** Tokens of finished readings, mapped to the clock tick until which they are ignored. */
    private static final Map<UUID, Integer> ENDED = new HashMap<>();
    /**
     * Key is event id plus "@" plus packed position, mapped to the clock tick it last played; tick
     * drops entries older than 40 ticks.
     */
    private static final Map<String, Integer> RECENT_SOUNDS = new HashMap<>();
    /**
     * Identity set, since cues are tracked as objects; each Cue adds itself when built and is
     * removed when it stops.
     */
    private static final Set<Cue> LIVE_SOUNDS = Collections.newSetFromMap(new IdentityHashMap<>());
    private static ClientLevel world;
    /**
     * Counts tick calls; clear does not reset it, so tombstone and debounce stamps stay comparable
     * across levels.
     */
    private static int clock;
    private static int oneShots;
    private static int ambienceStarts;

    private OracleReadingPresentation() { }

    /**
     * An inactive packet retires its token. An active one is dropped if there is no level, the
     * dimension differs, the token is tombstoned, revealTicks lies outside 20 to 1200, or elapsed
     * lies outside 0 to 1200.
     */
    public static void accept(OracleNetwork.Visual packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Binding first ensures a packet arriving in a new level clears the old level's sessions
        // before any check runs.
        bind(mc.f_91073_);
        if (!packet.active()) {
            remove(packet.token());
            return;
        }
        if (mc.f_91073_ == null
                || !packet.dimension().equals(mc.f_91073_.m_46472_().m_135782_())
                || ENDED.containsKey(packet.token())
                || packet.revealTicks() < 20
                || packet.revealTicks() > 1200
                || packet.elapsed() < 0
                || packet.elapsed() > 1200) {
            return;
        }
        // A repeated packet for a live token is ignored, so it never resets the session's age.
        if (ACTIVE.containsKey(packet.token())) {
            return;
        }
        // For example, with 24 sessions held, a 25th evicts and tombstones the first one inserted.
        if (ACTIVE.size() >= MAX_SESSIONS) {
            remove(ACTIVE.keySet().iterator().next());
        }
        ACTIVE.put(packet.token(), new Visual(packet, mc.f_91073_));
    }

    /** Starts the local player's own reading and marks it as the reader's. */
    public static void start(OracleNetwork.Start packet) {
        accept(new OracleNetwork.Visual(packet.token(), packet.dimension(), packet.position(),
                0, packet.revealTicks(), true));
        Visual visual = ACTIVE.get(packet.token());
        if (visual != null) visual.reader = true;
    }

    /**
     * Fades only the ambience and leaves one-shot cues to finish, unlike remove, which fades every
     * cue.
     */
    public static void complete(UUID token) {
        Visual visual = ACTIVE.remove(token);
        if (visual != null && visual.ambience != null) visual.ambience.fade();
        ENDED.put(token, clock + TOMBSTONE_TICKS);
    }

    public static void remove(UUID token) {
        Visual visual = ACTIVE.remove(token);
        if (visual != null) visual.cancel();
        ENDED.put(token, clock + TOMBSTONE_TICKS);
    }

    /**
     * Prefers the reader's session, then the one with the greatest age; two other sessions at ages
     * 30 and 50 yield the one at 50.
     */
    public static Visual at(BlockPos pos) {
        Visual best = null;
        for (Visual visual : ACTIVE.values()) {
            if (visual.position.equals(pos)
                    && (best == null || visual.reader && !best.reader || visual.reader == best.reader
                            && visual.age > best.age)) {
                best = visual;
            }
        }
        return best;
    }

    public static Collection<Visual> visuals() { return ACTIVE.values(); }

    /**
     * True only if the centre passes m_46805_ and holds a PedestalBlockEntity whose displayed
     * oracle resolves through OracleEntries or OracleReclamation. Its state must have ACTIVE set,
     * and all four corners must pass m_46805_ and be OFFERING_PEDESTAL blocks.
     */
    public static boolean intact(BlockPos pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !level.m_46805_(pos)
                || !(level.m_7702_(pos) instanceof PedestalBlockEntity pedestal)
                || OracleEntries.get(pedestal.getDisplayedOracle()) == null
                        && OracleReclamation.page(pedestal.getDisplayedOracle()) == null
                || !pedestal.m_58900_().m_61143_(PedestalBlock.ACTIVE)) return false;
        for (int[] c : CORNERS) {
            BlockPos p = pos.m_7918_(c[0], 0, c[1]);
            if (!level.m_46805_(p) || !level.m_8055_(p).m_60713_(SacredRegistry.OFFERING_PEDESTAL)) return false;
        }
        return true;
    }

    /**
     * The reader's session takes readerAge before its tick, while other sessions increment after
     * theirs. Either way Visual.tick compares the new age against the previous one. The intact
     * check is skipped until age exceeds 5.
     */
    public static void tick(UUID reader, int readerAge) {
        Minecraft mc = Minecraft.m_91087_();
        bind(mc.f_91073_);
        clock++;
        ENDED.values().removeIf(until -> clock > until);
        RECENT_SOUNDS.values().removeIf(last -> clock - last > 40);
        for (Iterator<Visual> iterator = ACTIVE.values().iterator(); iterator.hasNext();) {
            Visual visual = iterator.next();
            if (mc.f_91073_ != visual.level || visual.age > MAX_AGE
                    || visual.age > 5 && !intact(visual.position)) {
                visual.cancel();
                iterator.remove();
                ENDED.put(visual.token, clock + TOMBSTONE_TICKS);
                continue;
            }
            if (visual.token.equals(reader)) visual.age = readerAge;
            visual.tick();
            if (!visual.token.equals(reader)) visual.age++;
        }
        // When m_91104_ is true or m_91265_ is non-null, cues already fading are stopped at once
        // instead of ramping down.
        if (mc.m_91104_() || mc.m_91265_() != null) {
            for (Cue cue : List.copyOf(LIVE_SOUNDS)) if (cue.fading) cue.stopImmediately();
        }
        // Drops cues older than the debounce window that m_120403_ no longer reports; the grace
        // period keeps cues just handed to the sound manager.
        LIVE_SOUNDS.removeIf(sound -> clock - sound.born > SOUND_DEBOUNCE_TICKS
                && !mc.m_91106_().m_120403_(sound));
        // Hard bound on tombstones in case many tokens end within one tombstone window.
        if (ENDED.size() > 256) ENDED.clear();
    }

    /** Holds the pedestal animation time still while a reading is in its silence. */
    public static double pedestalTime(BlockPos pos, double time) {
        for (Visual visual : ACTIVE.values()) {
            if (!visual.silence()) continue;
            boolean member = visual.position.equals(pos);
            for (int[] c : CORNERS) member |= visual.position.m_7918_(c[0], 0, c[1]).equals(pos);
            if (member) return time - (visual.age - OracleReadingTiming.textEnd(visual.reveal));
        }
        return time;
    }

    /** Light level of the centre pedestal and the four corner pedestals of a reading. */
    public static float glow(BlockPos pos, float partial) {
        float result = 0.0f;
        for (Visual visual : ACTIVE.values()) {
            double age = visual.age + partial;
            if (visual.position.equals(pos)) {
                float light = age < 16 ? (float) (age / 16.0) * 0.30f
                        : visual.silence() ? 0.22f : 0.25f + (float) Math.sin(age * 0.05) * 0.055f;
                result = Math.max(result, light);
            }
            for (int i = 0; i < CORNERS.length; i++) {
                if (!visual.position.m_7918_(CORNERS[i][0], 0, CORNERS[i][1]).equals(pos)) continue;
                double dt = age - (16 + i * 4), finalDt = age - visual.responseAt();
                float pulse = dt >= 0 && dt < 6 ? (float) Math.sin(dt * Math.PI / 6) * 0.65f : 0;
                if (finalDt >= 0 && finalDt < 6) {
                    pulse = Math.max(pulse, (float) Math.sin(finalDt * Math.PI / 6) * 0.90f);
                }
                result = Math.max(result, pulse);
            }
        }
        return result;
    }

    public static int activeSessions() { return ACTIVE.size(); }
    public static int liveSounds() { return LIVE_SOUNDS.size(); }
    /**
     * Counts live cues for which m_7796_ is true, m_7801_ is false and the sound manager's
     * m_120403_ is true.
     */
    public static long activeAmbiences() {
        return LIVE_SOUNDS.stream().filter(sound -> sound.m_7796_() && !sound.m_7801_()
                && Minecraft.m_91087_().m_91106_().m_120403_(sound)).count();
    }
    public static int oneShotCount() { return oneShots; }
    public static int ambienceStartCount() { return ambienceStarts; }

    private static void bind(ClientLevel level) {
        if (world != level) {
            clear();
            world = level;
        }
    }

    /**
     * Visuals are cancelled into fades, then every live cue is stopped at once, overriding those
     * fades; the clock and counters are kept.
     */
    public static void clear() {
        ACTIVE.values().forEach(Visual::cancel);
        for (Cue cue : List.copyOf(LIVE_SOUNDS)) cue.stopImmediately();
        ACTIVE.clear();
        ENDED.clear();
        RECENT_SOUNDS.clear();
        world = null;
    }

    /**
     * After clear, also passes any cue still tracked to m_120399_, empties the set and clears the
     * world effects.
     */
    public static void resourceReload() {
        clear();
        for (Cue cue : List.copyOf(LIVE_SOUNDS)) Minecraft.m_91087_().m_91106_().m_120399_(cue);
        LIVE_SOUNDS.clear();
        OracleReadingWorldFx.clear();
    }

    /**
     * One session; previous holds the age seen at the last tick, so each boundary fires once even
     * when age jumps, as it does for the reader.
     */
    public static final class Visual {
        public final UUID token;
        public final BlockPos position;
        public final int reveal;
        public final ClientLevel level;
        public int age;
        private int previous;
        private boolean reader;
        private Cue ambience;
        private final List<Cue> sounds = new ArrayList<>();

        Visual(OracleNetwork.Visual packet, ClientLevel level) {
            token = packet.token();
            position = packet.position();
            reveal = packet.revealTicks();
            this.level = level;
            age = Math.max(0, packet.elapsed());
            // A previous of -1 lets crossed(0) fire on the first tick. Joining mid-reading at
            // elapsed 30 sets previous to 30, so the cues at ticks 0 and 16 to 28 are not
            // replayed.
            previous = age == 0 ? -1 : age;
        }

        public int responseAt() { return OracleReadingTiming.responseAt(reveal); }
        /**
         * Silence spans from textEnd up to, but not including, responseAt.
         */
        public boolean silence() { return age >= OracleReadingTiming.textEnd(reveal) && age < responseAt(); }
        /**
         * Cubic ease-out to 0.48 over 16 ticks plus a small bob scaled by the same ease; at age 8,
         * t is 0.5 and ease is 0.875, giving about 0.42.
         */
        public float lift(float partial) {
            double t = Math.min(1.0, (age + partial) / 16.0);
            double ease = 1.0 - Math.pow(1.0 - t, 3.0);
            return (float) (0.48 * ease + Math.sin((age + partial) * 0.055) * 0.018 * ease);
        }

        private void tick() {
            if (crossed(0)) play(OracleSounds.ORACLE_ALTAR_AWAKEN, position, 0.21f, 1.0f, 48);
            for (int i = 0; i < CORNERS.length; i++) {
                if (crossed(16 + i * 4)) {
                    play(OracleSounds.ORACLE_PEDESTAL_RESPONSE, position.m_7918_(CORNERS[i][0], 0, CORNERS[i][1]),
                            0.105f, new float[] {0.985f, 1.012f, 0.998f, 1.020f}[i], 34);
                }
            }
            // Only the reader's session gets ambience, started once between age 5 and responseAt;
            // it begins silent and eases toward 0.42.
            if (reader && ambience == null && age >= 5 && age < responseAt()) {
                ambience = new Cue(OracleSounds.ORACLE_READING_AMBIENCE, position, 0.42f, 1.0f, 150, true);
                Minecraft.m_91087_().m_91106_().m_120367_(ambience);
                ambienceStarts++;
            }
            // Once age reaches responseAt, the ambience target drops to 0 and it fades.
            if (ambience != null) {
                OracleReadingTiming.textEnd(reveal);
                ambience.target = age >= responseAt() ? 0.0f : 0.42f;
                if (age >= responseAt()) ambience.fade();
            }
            if (crossed(responseAt())) {
                for (int[] c : CORNERS) play(OracleSounds.ORACLE_PEDESTAL_RESPONSE,
                        position.m_7918_(c[0], 0, c[1]), 0.145f, 1.0f, 36);
            }
            if (crossed(responseAt() + 3)) {
                play(OracleSounds.ORACLE_DIVINE_ACKNOWLEDGEMENT, position, 0.32f, 0.94f, 80);
            }
            // Drops finished one-shots so cancel only fades cues that are still running.
            sounds.removeIf(AbstractTickableSoundInstance::m_7801_);
            previous = age;
        }

        private boolean crossed(int boundary) { return previous < boundary && age >= boundary; }

        /**
         * Debounce is global across sessions: two sessions at one pedestal firing the same cue in
         * one tick play it once.
         */
        private void play(SoundEvent event, BlockPos pos, float volume, float pitch, int life) {
            String key = event.m_11660_() + "@" + pos.m_121878_();
            Integer recent = RECENT_SOUNDS.get(key);
            if (recent != null && clock - recent < SOUND_DEBOUNCE_TICKS) return;
            RECENT_SOUNDS.put(key, clock);
            Cue sound = new Cue(event, pos, volume, pitch, life, false);
            sounds.add(sound);
            Minecraft.m_91087_().m_91106_().m_120367_(sound);
            oneShots++;
        }

        private void cancel() {
            if (ambience != null) ambience.fade();
            for (Cue cue : sounds) cue.fade();
        }
    }

    /**
     * Sound whose volume is driven per tick. One-shots use BLOCKS and LINEAR attenuation at the
     * block's x+0.5, y+0.8, z+0.5. Ambience uses PLAYERS and Attenuation.NONE at the origin and
     * starts at volume 0.
     */
    private static final class Cue extends AbstractTickableSoundInstance {
        private final int born = clock;
        private float target;
        private int remaining;
        private boolean fading;

        Cue(SoundEvent event, BlockPos pos, float volume, float pitch, int life, boolean ambience) {
            super(event, ambience ? SoundSource.PLAYERS : SoundSource.BLOCKS, RandomSource.m_216327_());
            f_119575_ = pos.m_123341_() + 0.5;
            f_119576_ = pos.m_123342_() + 0.8;
            f_119577_ = pos.m_123343_() + 0.5;
            f_119574_ = pitch;
            f_119573_ = ambience ? 0.0f : volume;
            target = volume;
            remaining = life;
            f_119578_ = false;
            f_119579_ = 0;
            f_119582_ = ambience;
            f_119580_ = ambience ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
            if (ambience) {
                f_119575_ = 0;
                f_119576_ = 0;
                f_119577_ = 0;
            }
            LIVE_SOUNDS.add(this);
        }

        /**
         * Once fading, m_7788_ ignores target and remaining and only ramps volume down.
         */
        void fade() {
            fading = true;
            target = 0;
            f_119578_ = false;
        }

        void stopImmediately() {
            m_119609_();
            Minecraft.m_91087_().m_91106_().m_120399_(this);
            LIVE_SOUNDS.remove(this);
        }

        @Override public boolean m_7784_() { return true; }

        /**
         * Fading drops volume 0.035 per tick, so 0.42 reaches 0 in 12 ticks. Otherwise volume
         * closes 24% of the gap to target, going from 0 to about 0.10 on the first tick, while
         * remaining counts the life down to a stop.
         */
        @Override public void m_7788_() {
            if (fading) {
                f_119573_ = Math.max(0, f_119573_ - 0.035f);
                if (f_119573_ <= 0) {
                    m_119609_();
                    LIVE_SOUNDS.remove(this);
                }
            } else {
                f_119573_ += (target - f_119573_) * 0.24f;
                if (remaining > 0 && --remaining == 0) {
                    m_119609_();
                    LIVE_SOUNDS.remove(this);
                }
            }
        }
    }
}
