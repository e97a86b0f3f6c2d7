/*
 * Tracks, per server player, which trial chain they drag, and enforces the drag every player tick:
 * a speed penalty, no flight, gliding or riding, a per-tick movement clamp and a tether to the
 * anchor. start records a Carry and applies the limits. The tick handler rechecks the trial and
 * tether, clamps motion, and periodically syncs and plays sound. release removes the Carry, strips
 * the modifier and notifies the trial, and death, logout, dimension change and login all route
 * through it.
 */
package dev.belnerix.bulls;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Heavy chain-dragging. Server-owned: movement limits, tether distance, and
 *  cleanup on death, logout, dimension change and login. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class ChainCarry {
    /**
     * A fixed modifier ID lets the slowdown be looked up and removed no matter which call added
     * it.
     */
    public static final UUID SLOW = UUID.fromString("877e13dd-8fb9-4d7c-a366-7129fad5a027");
    /**
     * Keyed by player UUID, so each player holds at most one carry.
     */
    private static final Map<UUID, Carry> HELD = new HashMap<>();

    public static final class Carry {
        /**
         * last is the player's position at the previous tick and is the only mutable field; the
         * other vectors are world positions fixed at start.
         */
        public final UUID trial; public final int chain; public final Vec3 center, anchor; public Vec3 last;
        Carry(UUID trial, int chain, Vec3 center, Vec3 anchor, Vec3 last) {
            this.trial = trial; this.chain = chain; this.center = center; this.anchor = anchor; this.last = last; }
    }

    /**
     * Returns false on a client-side level, so only server code sees carries.
     */
    public static boolean holding(Player player) { return !player.m_9236_().f_46443_ && HELD.containsKey(player.m_20148_()); }
    public static Carry get(Player player) { return HELD.get(player.m_20148_()); }

    public static void start(ServerPlayer player, UUID trial, int chain, Vec3 center, Vec3 anchor) {
        // Releasing first lets a player switch chains without the old trial keeping them as its
        // carrier.
        release(player);
        HELD.put(player.m_20148_(), new Carry(trial, chain, center, anchor, player.m_20182_()));
        maintain(player);
        player.m_5661_(Component.m_237115_("message.belnerix.bull.chain"), true);
    }

    private static void maintain(ServerPlayer player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        // MULTIPLY_TOTAL with -0.80 multiplies final speed by 0.2, so 0.1 becomes 0.02. The null
        // check keeps a second copy from being added on each tick.
        if (speed != null && speed.m_22111_(SLOW) == null)
            speed.m_22118_(new AttributeModifier(SLOW, "Heavy Colchian chain", -0.80, AttributeModifier.Operation.MULTIPLY_TOTAL));
        // Turns off flight and resyncs abilities to the client, ends elytra gliding and dismounts
        // the player.
        if (player.m_150110_().f_35935_) { player.m_150110_().f_35935_ = false; player.m_6885_(); }
        if (player.m_21255_()) player.m_36321_();
        if (player.m_20159_()) player.m_8127_();
    }

    public static boolean valid(ServerPlayer player, BullTrials.Trial trial) {
        Carry carry = get(player);
        // The identity test rejects a stale Trial object even when a trial with the same id is
        // registered. 196 is 14 squared: a player 10 east and 9 north gives 181 and passes, while
        // exactly 14 away fails. The height gap must stay under 4.
        return carry != null && carry.trial.equals(trial.id)
            && BullTrials.get(player.m_284548_()).find(trial.id) == trial
            && player.m_6084_() && !player.m_5833_()
            && player.m_20182_().m_82557_(carry.anchor) < 196D
            && Math.abs(player.m_20186_() - carry.anchor.f_82480_) < 4D;
    }

    public static void release(ServerPlayer player) {
        Carry carry = HELD.remove(player.m_20148_());
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        // The modifier is removed even when there was no carry, which is what lets login clear a
        // leftover slowdown.
        if (speed != null) speed.m_22120_(SLOW);
        // Tell the trial that this player no longer carries its chain.
        if (carry != null && player.m_9236_() instanceof ServerLevel sl) {
            BullTrials.Trial trial = BullTrials.get(sl).find(carry.trial);
            if (trial != null) trial.releaseCarrier(player.m_20148_());
        }
        BullNetwork.chain(player, null);
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Carry carry = get(player);
        if (carry == null) {
            AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
            // Without a carry the slowdown is stripped every tick, so it cannot linger.
            if (attr != null) attr.m_22120_(SLOW);
            return;
        }
        BullTrials.Trial trial = BullTrials.get(player.m_284548_()).find(carry.trial);
        if (trial == null || trial.status != BullTrials.Status.ACTIVE || !valid(player, trial)) {
            release(player); return;
        }
        maintain(player);
        Vec3 delta = player.m_20182_().m_82546_(carry.last);
        double horizontal = delta.m_165924_();
        // Horizontal motion is capped at 0.065 blocks per tick and rising at 0.62, while falling
        // is not limited. Moving 0.26 east scales by 0.065/0.26 = 0.25, so the player is
        // teleported to 0.065 east of last.
        if (horizontal > 0.065 || delta.f_82480_ > 0.62 || delta.m_82556_() > 1) {
            double scale = horizontal > 0.065 ? 0.065 / horizontal : 1D;
            Vec3 allowed = carry.last.m_82520_(delta.f_82479_ * scale, Math.min(0.62, delta.f_82480_), delta.f_82481_ * scale);
            player.f_8906_.m_9774_(allowed.f_82479_, allowed.f_82480_, allowed.f_82481_,
                player.m_146908_(), player.m_146909_());
        }
        // Read after any correction, so the next tick measures from where the player was put.
        carry.last = player.m_20182_();
        // On every fifth tick of the player's age, it sends the carry through BullNetwork and
        // plays the drag sound.
        if (player.f_19797_ % 5 == 0) { BullNetwork.chain(player, carry);
            BullSounds.at(player.m_284548_(), player.m_20182_(), "chain_drag", 0.18F, 0.8F); }
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) release(p);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) release(p);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) release(p);
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Carries live only in memory; drop any leftover state and slowdown on login.
        if (event.getEntity() instanceof ServerPlayer p) release(p);
    }
    /**
     * Only the map is cleared here; leftover modifiers are removed by release on the next login.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { HELD.clear(); }
    private ChainCarry() {}
}
