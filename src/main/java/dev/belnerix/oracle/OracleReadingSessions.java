/*
 * Runs timed oracle readings at pedestals, with at most one session per player kept in ACTIVE
 * under the player's UUID. start checks the request and opens a session, sends the client a start
 * packet and shows a visual at the pedestal; the client answers through response. The server tick
 * closes each session once it completes, becomes invalid or passes 1200 ticks, recording the
 * reading and possibly the first decode. Reclaim sessions read a page from the pedestal, transmute
 * the displayed item at CONVERT_AT and finish without any client acknowledgement.
 */
package dev.belnerix.oracle;

import dev.belnerix.sacred.PedestalBlockEntity;
import dev.belnerix.sacred.PedestalResonance;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkWatchEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class OracleReadingSessions {
    /**
     * stored is the exact item instance the pedestal displayed at start and original is a copy of
     * it, so valid can catch both a swapped item and a changed one.
     */
    public static final class Session {
        public final UUID token = UUID.randomUUID();
        public final ServerPlayer player;
        public final ServerLevel level;
        public final BlockPos position;
        public final OracleEntry entry;
        public final long startTick, expectedCompletionTick;
        private final PedestalBlockEntity altar;
        private ItemStack stored, original;
        public final boolean reclaim;
        private boolean acknowledged, converted;
        private Session(ServerPlayer p, PedestalBlockEntity be, OracleEntry entry, boolean reclaim) {
            player = p; level = p.m_284548_(); position = be.m_58899_().m_7949_();
            altar = be; this.entry = entry; this.reclaim = reclaim;
            stored = be.getDisplayedOracle(); original = stored.m_41777_(); startTick = now(p);
            // A reclaim uses the OracleReclamation timing for 40, matching the 40 sent to the
            // client; a normal reading uses the entry's own completion ticks.
            expectedCompletionTick = startTick + (reclaim ? OracleReadingTiming.completeAt(40)
                    : entry.completionTicks());
        }
    }

    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    private static long now(ServerPlayer p) { return p.m_20194_().m_129783_().m_46467_(); }
    public static Session current(ServerPlayer p) { return ACTIVE.get(p.m_20148_()); }

    /**
     * Another player's session at the same altar blocks this start when either of the two is a
     * reclaim; two normal readings may share an altar.
     */
    public static boolean start(ServerPlayer player, PedestalBlockEntity altar) {
        ResourceLocation recovered = OracleReclamation.page(altar.getDisplayedOracle());
        boolean reclaim = recovered != null;
        OracleEntry entry = reclaim ? OracleEntries.get(recovered) : OracleEntries.get(altar.getDisplayedOracle());
        if (entry == null || player instanceof FakePlayer || altar.m_58904_() != player.m_284548_()
                || (reclaim && !OracleReclamation.allowed(player, recovered))
                || (!reclaim && !OracleProgression.canRead(player, entry))) return false;
        for (Session other : ACTIVE.values())
            if (other.altar == altar && (reclaim || other.reclaim) && other.player != player) return false;
        Session candidate = new Session(player, altar, entry, reclaim);
        if (!valid(candidate)) return false;
        Session old = current(player);
        // A still-valid session at the same altar is kept and true returned without restarting;
        // the candidate built above is discarded.
        if (old != null && old.altar == altar && valid(old)) return true;
        // Any other session of this player is ended, with its end packet and visual stop, before
        // the new one is stored.
        cancel(player);
        ACTIVE.put(player.m_20148_(), candidate);
        OracleNetwork.send(player, new OracleNetwork.Start(candidate.token, entry.oracleId(),
                candidate.level.m_46472_().m_135782_(), candidate.position,
                reclaim ? 40 : entry.revealTicks(), reclaim));
        OracleNetwork.visual(candidate.level, candidate.position, visual(candidate, true));
        return true;
    }

    /**
     * Every condition is checked again on each tick, including that the pedestal still shows the
     * same item instance, that the item still matches the snapshot, that the player may still read
     * or reclaim, and that the resonance is complete.
     */
    private static boolean valid(Session s) {
        return s.player.m_6084_() && !s.player.m_213877_() && !s.player.m_5833_()
                && s.player.m_284548_() == s.level
                && s.player.m_20238_(s.position.m_252807_()) <= 36.0D
                && s.level.m_46805_(s.position) && !s.altar.m_58901_()
                && s.level.m_7702_(s.position) == s.altar
                && s.altar.getDisplayedOracle() == s.stored
                && ItemStack.m_150942_(s.stored, s.original)
                && (!s.reclaim || OracleReclamation.allowed(s.player, s.entry.oracleId()))
                && (s.reclaim || OracleProgression.canRead(s.player, s.entry))
                && PedestalResonance.complete(s.level, s.position, null);
    }

    /**
     * Replies with a stale token are ignored. A false reply cancels the session, and reclaim
     * sessions ignore replies. A normal session is acknowledged only when the reply comes at or
     * after expectedCompletionTick while valid, so an early reply is dropped and, unless another
     * follows, the session times out.
     */
    public static void response(ServerPlayer player, UUID token, boolean finished) {
        Session s = current(player); if (s == null || s.player != player || !s.token.equals(token)) return;
        if (!finished) { cancel(player); return; }
        if (s.reclaim) return;
        if (now(player) >= s.expectedCompletionTick && valid(s)) s.acknowledged = true;
    }

    public static void cancel(ServerPlayer player) {
        Session s = ACTIVE.remove(player.m_20148_()); if (s == null) return;
        OracleNetwork.send(player, new OracleNetwork.End(s.token, false, false));
        stopVisual(s);
    }

    /**
     * Only sessions on the same level and Y as the change and within 2 on X and Z are checked
     * again, with leaving passed on to PedestalResonance.
     */
    public static void structureChanged(ServerLevel level, BlockPos changed, ChunkPos leaving) {
        if (ACTIVE.isEmpty()) return;
        for (Session s : List.copyOf(ACTIVE.values())) {
            if (s.level != level || s.position.m_123342_() != changed.m_123342_()
                    || Math.abs(s.position.m_123341_() - changed.m_123341_()) > 2
                    || Math.abs(s.position.m_123343_() - changed.m_123343_()) > 2) continue;
            if (!PedestalResonance.complete(level, s.position, leaving)) cancel(s.player);
        }
    }

    /**
     * Elapsed time is clamped at zero.
     */
    private static OracleNetwork.Visual visual(Session s, boolean active) {
        return new OracleNetwork.Visual(s.token, s.level.m_46472_().m_135782_(), s.position,
                (int) Math.max(0L, now(s.player) - s.startTick),
                s.reclaim ? 40 : s.entry.revealTicks(), active);
    }

    private static void stopVisual(Session s) { OracleNetwork.visual(s.level, s.position, visual(s, false)); }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        Iterator<Session> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Session s = iterator.next(); long time = now(s.player); boolean valid = valid(s);
            // Conversion happens once; on success the snapshot is reset to the new displayed item
            // so valid keeps passing, and on failure the session ends incomplete on this tick.
            if (valid && s.reclaim && !s.converted && time >= s.startTick + OracleReclamation.CONVERT_AT) {
                s.converted = s.altar.transmute(s.stored, OracleEntries.stack(s.entry.oracleId()));
                if (s.converted) { s.stored = s.altar.getDisplayedOracle(); s.original = s.stored.m_41777_(); }
                else valid = false;
            }
            boolean complete = valid && (s.reclaim ? s.converted : s.acknowledged)
                    && time >= s.expectedCompletionTick;
            // Sessions stay open until completed, invalidated or timed out.
            if (valid && time <= s.startTick + 1200L && !complete) continue;
            iterator.remove();
            // recordReading runs before decoded, so the GODS_EYE reading flag is stored before the
            // first decode happens.
            if (complete && !s.reclaim) OracleProgression.recordReading(s.player, s.entry);
            boolean first = complete && !s.reclaim
                    && s.entry.completionAction().orElse(null) == OracleEntry.CompletionAction.OPEN_FAITH
                    && OracleProgression.decoded(s.player, s.entry);
            OracleNetwork.send(s.player, new OracleNetwork.End(s.token, complete, first));
            stopVisual(s);
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) cancel(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) cancel(p); }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) cancel(p); }
    /**
     * A player who starts watching the chunk of an active session is sent that session's current
     * visual.
     */
    @SubscribeEvent public static void watch(ChunkWatchEvent.Watch e) {
        for (Session s : ACTIVE.values())
            if (s.level == e.getLevel() && new ChunkPos(s.position).equals(e.getPos()))
                OracleNetwork.send(e.getPlayer(), visual(s, true));
    }
    /**
     * Sessions are dropped without sending end packets or stopping visuals.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { ACTIVE.clear(); }
    private OracleReadingSessions() {}
}
