/*
 * Builds a server-side snapshot of the relic items a player carries, as a bitmask plus a seal
 * intensity and a core level, and sends it to that player and everyone tracking them. A player
 * tick every 5 ticks, plus login, dimension change and respawn, calls refresh, which sends only
 * when the snapshot differs from the copy kept in SENT. A start-tracking event sends the current
 * snapshot straight to the new viewer. pulse sends a one-off seal or marrow effect, throttled per
 * kind through LAST_PULSE, and refreshes first. init registers both message types and has to run
 * before anything is sent on the channel.
 */
package dev.belnerix.relicappearance;

import dev.belnerix.ModItems;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.network.ModNetwork;
import dev.belnerix.orionextras.MoonEyeCooldowns;
import dev.belnerix.relicappearance.client.AppearanceClient;
import dev.belnerix.relics.RelicAuthority;
import dev.belnerix.relics.RelicItems;
import dev.belnerix.sacred.SacredRegistry;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

/** Replicated inventory-derived appearance flags, resent to trackers whenever the snapshot changes. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class RelicAppearance {
    /**
     * Single-bit flags OR-ed into State.flags. The low eight bits mark carried items, while
     * MOON_READY and BOUND are derived states; all ten fit the 1023 mask applied on read.
     */
    public static final int FLEECE = 1, HALO = 2, SEAL = 4, CORE = 8, MOON = 16, RING = 32,
            BONE = 64, MARROW = 128, MOON_READY = 256, BOUND = 512;
    private static final SimpleChannel CHANNEL = ModNetwork.channel("relic_appearance", "2");
    /**
     * Last State sent to each player, which refresh uses to skip unchanged resends. Keys are weak,
     * and the events below also remove entries explicitly.
     */
    private static final Map<ServerPlayer, State> SENT = new WeakHashMap<>();
    /**
     * Per player, the game time of the last seal pulse (index 0) and the last marrow pulse (index
     * 1). Long.MIN_VALUE means none has been sent yet.
     */
    private static final Map<ServerPlayer, long[]> LAST_PULSE = new WeakHashMap<>();
    /**
     * Running totals of State packets (start-tracking sends included) and Pulse packets; they are
     * only ever incremented.
     */
    public static long sentPackets, sentPulses;

    /**
     * war is the seal intensity from 0 to 255, and core is the highest brazen core level carried.
     */
    public record State(UUID owner, int flags, int war, int core) {
        public boolean has(int flag) { return (flags & flag) != 0; }
        /**
         * Only the eight item bits count, so bits 256 and 512 alone would not make a state
         * non-empty.
         */
        public boolean empty() { return (flags & 0xff) == 0; }
        /**
         * Fields are read in the order write emits them. flags is masked to the ten defined bits
         * and core is capped at 5, so a decoded state never carries undefined flags or a larger
         * level.
         */
        static State read(FriendlyByteBuf buf) { return new State(buf.m_130259_(), buf.readUnsignedShort() & 1023,
                buf.readUnsignedByte(), Math.min(5, buf.readUnsignedByte())); }
        void write(FriendlyByteBuf buf) { buf.m_130077_(owner); buf.writeShort(flags); buf.writeByte(war); buf.writeByte(core); }
    }
    /**
     * kind is SEAL (4) or MARROW (128), and both fit the single byte it is written as.
     */
    public record Pulse(UUID owner, int kind) {
        static Pulse read(FriendlyByteBuf buf) { return new Pulse(buf.m_130259_(), buf.readUnsignedByte()); }
        void write(FriendlyByteBuf buf) { buf.m_130077_(owner); buf.writeByte(kind); }
    }

    public static void init() {
        // Ids 0 and 1 tell State and Pulse apart on the shared channel. Both handlers run on the
        // main thread, call AppearanceClient only on the client distribution, and mark the packet
        // handled in either case.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(State::write).decoder(State::read)
                .consumerMainThread((msg, ctx) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> AppearanceClient.receive(msg)); ctx.get().setPacketHandled(true); })
                .add();
        CHANNEL.messageBuilder(Pulse.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Pulse::write).decoder(Pulse::read)
                .consumerMainThread((msg, ctx) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> AppearanceClient.receive(msg)); ctx.get().setPacketHandled(true); })
                .add();
    }

    /** Sends a one-off seal or marrow effect to the player and trackers, at most once per 3 ticks per kind. */
    public static void pulse(ServerPlayer p, int kind) {
        // Only seal and marrow have pulse effects; any other kind, or a player failing either of
        // the two entity checks, is ignored.
        if ((kind != SEAL && kind != MARROW) || !p.m_6084_() || p.m_5833_()) return;
        State state = snapshot(p);
        if (!state.has(kind)) return;
        long now = p.m_284548_().m_46467_();
        int slot = kind == SEAL ? 0 : 1;
        // Both slots start unset, so the first pulse of each kind always goes out.
        long[] last = LAST_PULSE.computeIfAbsent(p, ignored -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE});
        // A pulse is sent when none was recorded, when the clock is behind the stored time, or
        // when at least 3 ticks have passed. For example, after a pulse at tick 100, calls at 101
        // and 102 are dropped and one at 103 is sent.
        if (last[slot] == Long.MIN_VALUE || now < last[slot] || now - last[slot] >= 3L) {
            last[slot] = now;
            // refresh is queued before the Pulse so receivers already hold a state with this
            // kind's flag; the client shows no pulse for a kind its stored state lacks.
            refresh(p); sentPulses++;
            ModNetwork.trackingAndSelf(CHANNEL, p, new Pulse(p.m_20148_(), kind));
        }
    }

    /**
     * Each call computes a fresh State without caching. When either entity check fails, the
     * inventory is skipped, leaving flags, war and core at zero.
     */
    public static State snapshot(ServerPlayer p) {
        int flags = 0, core = 0, sealTitan = 0;
        if (p.m_6084_() && !p.m_5833_())
            // slots 0-35 are the main inventory; the 37th pass reads the offhand slot 40
            for (int slot = 0; slot < 37; slot++) {
                ItemStack stack = p.m_150109_().m_8020_(slot == 36 ? 40 : slot);
                if (stack.m_41619_()) continue;
                // Each stack matches at most one item, but flags from different stacks accumulate.
                // For seals and cores, the highest level across all matching stacks wins.
                if (stack.m_150930_(ModItems.GOLDEN_FLEECE.get())) flags |= FLEECE;
                else if (stack.m_150930_(SacredRegistry.OMPHALOS)) flags |= HALO;
                else if (stack.m_150930_(RelicItems.SEAL)) {
                    flags |= SEAL;
                    sealTitan = Math.max(sealTitan, TitanForgeLevel.level(stack)); }
                else if (stack.m_150930_(BrazenModule.CORE.get())) { flags |= CORE; core = Math.max(core, CoreData.level(stack)); }
                else if (stack.m_150930_(ModItems.MOON_CHASING_EYE.get())) flags |= MOON;
                else if (stack.m_150930_(RelicItems.FATE_RING)) flags |= RING;
                else if (stack.m_150930_(ModItems.LERNAEAN_MARROW.get())) flags |= MARROW;
            }
        // The stack cap is 4 at titan level 1, 5 at level 2 and 8 otherwise. At level 0 with 2
        // active stacks, 1 + round(254 × 0.25) = 1 + 64 = 65; reaching or passing the cap gives
        // 255.
        int war = 0;
        if ((flags & (SEAL | RING)) != 0) {
            // The authority state is fetched once, and only when a seal or ring is carried,
            // because both the intensity and BOUND read it.
            RelicAuthority.State authority = RelicAuthority.state(p);
            // 0 means no active seal; 1..255 scales seal stacks against the titan-level cap
            if ((flags & SEAL) != 0 && authority.sealUntil > RelicAuthority.now(p))
                war = 1 + Math.round(254f * Math.min(1f, authority.sealStacks / (float)
                        (sealTitan == 2 ? 5 : sealTitan == 1 ? 4 : 8)));
            if ((flags & RING) != 0 && authority.bound != null) flags |= BOUND; }
        // MOON_READY is set only with the moon eye carried and a remaining cooldown of exactly 0.
        if ((flags & MOON) != 0 && MoonEyeCooldowns.get(p.f_8924_)
                .remaining(p.f_8924_, p.m_20148_()) == 0L) flags |= MOON_READY;
        return new State(p.m_20148_(), flags, war, core);
    }

    /**
     * Record equality compares all four fields. After an entry is removed, get returns null, so
     * the next call always sends.
     */
    public static void refresh(ServerPlayer p) {
        State state = snapshot(p);
        if (!state.equals(SENT.get(p))) { SENT.put(p, state); sentPackets++; ModNetwork.trackingAndSelf(CHANNEL, p, state); }
    }
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) {
        // Polling every 5th tick at the END phase also picks up time-driven changes such as seal
        // expiry or the moon cooldown ending.
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p && (p.f_19797_ % 5) == 0) refresh(p);
    }
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking e) {
        // The new viewer gets the snapshot directly; SENT is left unchanged because the owner's
        // other receivers already hold it.
        if (e.getEntity() instanceof ServerPlayer viewer && e.getTarget() instanceof ServerPlayer owner) { sentPackets++; ModNetwork.toPlayer(CHANNEL, viewer, snapshot(owner)); }
    }
    /**
     * Dropping the SENT entry forces refresh to resend an unchanged state, since the client clears
     * its copies when its level changes. The dimension and respawn handlers below do the same.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) { SENT.remove(p); LAST_PULSE.remove(p); refresh(p); } }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) { SENT.remove(p); LAST_PULSE.remove(p); refresh(p); } }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) { if (e.getEntity() instanceof ServerPlayer p) { SENT.remove(p); LAST_PULSE.remove(p); refresh(p); } }
    /**
     * Logout only forgets the player; nothing is sent.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { SENT.remove(e.getEntity()); LAST_PULSE.remove(e.getEntity()); }
    /**
     * Both maps are cleared so no entries carry over to a later server in the same process.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { SENT.clear(); LAST_PULSE.clear(); }

    private RelicAppearance() {}
}
