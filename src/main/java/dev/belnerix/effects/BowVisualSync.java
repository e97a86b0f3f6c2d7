/*
 * Streams bow charge progress and arrow releases from the server to clients for visual effects, as
 * message ids 22 and 23 on the WeaponFxNetwork channel. A server player-tick handler compares each
 * player's current use of an ArtemisBowItem against a remembered State. It sends a Charge when a
 * draw session begins or ends, when readiness changes, at full charge and on every fifth tick.
 * release builds a Release from a fired arrow. On the client, packets go on the main thread to
 * consumers installed through bind.
 */
package dev.belnerix.effects;

import dev.belnerix.ArtemisBowItem;
import dev.belnerix.combat.BowCombatEvents;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class BowVisualSync {
    /**
     * Style codes returned by style; 0 means the shot tag's Version is not 1.
     */
    public static final int FALSE = 1;
    public static final int NORMAL = 2;
    public static final int FORGED_TRUE = 3;
    public static final int TRUE = 4;
    /**
     * Weak keys let a player's state go once the player object is unreachable; only the tick
     * handler reads or writes this map.
     */
    private static final Map<Player, State> states = new WeakHashMap<>();
    private static Consumer<Charge> chargeReceiver;
    private static Consumer<Release> releaseReceiver;

    /**
     * Awakened with TrueShot gives TRUE and awakened without it gives NORMAL; unawakened gives
     * FORGED_TRUE only when both TrueShot and Forged are set, and FALSE otherwise.
     */
    public static int style(CompoundTag shot) {
        if (shot.m_128451_("Version") != 1) return 0;
        return shot.m_128471_("Awakened")
            ? shot.m_128471_("TrueShot") ? TRUE : NORMAL
            : shot.m_128471_("TrueShot") && shot.m_128471_("Forged") ? FORGED_TRUE : FALSE;
    }

    public static void init() {
        SimpleChannel network = WeaponFxNetwork.channel();
        network.registerMessage(22, Charge.class, Charge::encode, Charge::decode, BowVisualSync::charge,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        network.registerMessage(23, Release.class, Release::encode, Release::decode, BowVisualSync::release,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void bind(Consumer<Charge> charge, Consumer<Release> release) {
        chargeReceiver = charge;
        releaseReceiver = release;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase and only for server players, so clients never send.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        boolean active = player.m_6084_() && player.m_6117_() && player.m_21211_().m_41720_() instanceof ArtemisBowItem;
        State known = states.get(player);
        if (!active) {
            // A stop is sent once, as an inactive Charge with used 0 and threshold 41, carrying
            // the last bow identity and session so clients can match it to the draw it ends.
            if (known != null && known.active) {
                known.active = false;
                send(player, new Charge(player.m_19879_(), player.m_20148_(), known.bow, known.session, 0, 41, false, false));
            }
            return;
        }
        ItemStack stack = player.m_21211_();
        ArtemisBowItem bow = (ArtemisBowItem) stack.m_41720_();
        int used = stack.m_41779_() - player.m_21212_();
        UUID identity = BowCombatEvents.bowIdentity(stack);
        if (known == null) {
            known = new State();
            states.put(player, known);
        }
        // A new session starts when the player was not active last tick, switched to a bow with
        // another identity, or used fell below last tick's value.
        boolean begin = !known.active || !identity.equals(known.bow) || used < known.used;
        if (begin) known.session++;
        int threshold = ArtemisBowItem.trueShotTicks(stack);
        boolean ready = bow.isAwakened() && used >= threshold;
        // Sending is throttled: beyond a new session or a readiness change, a packet goes out only
        // when used equals chargeTicks or is a multiple of 5, so used 10 sends while 11 through 14
        // do not.
        if (begin || ready != known.ready || used == bow.chargeTicks() || used % 5 == 0) {
            send(player, new Charge(player.m_19879_(), player.m_20148_(), identity, known.session, used, threshold, true, bow.isAwakened()));
        }
        // State is updated after sending so the comparisons above always see the previous tick's
        // values.
        known.active = true;
        known.used = used;
        known.ready = ready;
        known.bow = identity;
    }

    private static void send(ServerPlayer p, Object value) {
        // Goes to the player and to everyone tracking that player.
        WeaponFxNetwork.channel().send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), value);
    }

    public static void release(AbstractArrow arrow, Player player) {
        if (!(player instanceof ServerPlayer p)) return;
        send(p, new Release(arrow.m_19879_(), arrow.m_20148_(), player.m_19879_(), arrow.m_20182_(),
            arrow.m_20184_().m_82541_(), ((ArrowVfxDataAccess) arrow).belnerix$moonStyle()));
    }

    private static void charge(Charge value, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // The consumer runs inside enqueueWork; if none is bound yet, the packet is marked handled
        // and dropped.
        ctx.enqueueWork(() -> {
            if (chargeReceiver != null) chargeReceiver.accept(value);
        });
        ctx.setPacketHandled(true);
    }

    private static void release(Release value, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            if (releaseReceiver != null) releaseReceiver.accept(value);
        });
        ctx.setPacketHandled(true);
    }

    private static void v(FriendlyByteBuf b, Vec3 v) { b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_); }
    private static Vec3 v(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }

    /**
     * Last values sent for one player; session increases with each new draw so clients can tell
     * one draw from the next.
     */
    private static final class State { int used; int session; UUID bow; boolean active; boolean ready; }
    private BowVisualSync() {}

    public record Charge(int player, UUID uuid, UUID bow, int session, int used, int threshold, boolean active, boolean awakened) {
        static void encode(Charge v, FriendlyByteBuf b) {
            b.writeInt(v.player); b.m_130077_(v.uuid); b.m_130077_(v.bow); b.m_130130_(v.session);
            b.m_130130_(v.used); b.m_130130_(v.threshold); b.writeBoolean(v.active); b.writeBoolean(v.awakened);
        }
        static Charge decode(FriendlyByteBuf b) {
            // Fields are read in the order encode wrote them, and threshold is raised to at least
            // 1 on read.
            return new Charge(b.readInt(), b.m_130259_(), b.m_130259_(), b.m_130242_(), b.m_130242_(), Math.max(1, b.m_130242_()), b.readBoolean(), b.readBoolean());
        }
    }

    public record Release(int id, UUID uuid, int player, Vec3 point, Vec3 direction, int style) {
        /**
         * Point and direction go as three doubles each; style is one byte read back unsigned, so
         * only values 0 to 255 survive intact.
         */
        static void encode(Release v, FriendlyByteBuf b) { b.writeInt(v.id); b.m_130077_(v.uuid); b.writeInt(v.player); BowVisualSync.v(b, v.point); BowVisualSync.v(b, v.direction); b.writeByte(v.style); }
        static Release decode(FriendlyByteBuf b) { return new Release(b.readInt(), b.m_130259_(), b.readInt(), BowVisualSync.v(b), BowVisualSync.v(b), b.readUnsignedByte()); }
    }
}
