/*
 * Works out whether each managed boss is in combat and pushes that flag to clients. On every
 * living tick of a managed PathfinderMob, engaged is computed and stored in LAST, and a State
 * packet goes out on change or every 40 ticks. tracking sends the current state to a player who
 * starts tracking the boss. init must register the packet before any send, and the client handler
 * passes each packet to BossHudCombatState.
 */
package dev.belnerix.bosshud;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosshud.client.BossHudCombatState;
import dev.belnerix.bulls.BronzeBull;
import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.dragon.ColchianDragon;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.mirror.rite.RiteSite;
import dev.belnerix.mirror.rite.UnbrokenSelf;
import dev.belnerix.orion.OrionCombat;
import dev.belnerix.orion.OrionEntity;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class BossHudVisibility {
    /**
     * Both predicates accept only protocol version "1", so the two sides must agree on it.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("belnerix", "boss_hud_visibility"),
        () -> "1", version -> "1".equals(version), version -> "1".equals(version));
    /**
     * Last engaged value per boss; weak keys let dropped mobs fall out, and the map is cleared
     * when the server stops.
     */
    private static final Map<PathfinderMob, Boolean> LAST = new WeakHashMap<>();

    /**
     * bar is nullable and travels behind a presence flag, since bar returns null for types without
     * a bar id.
     */
    public record State(ResourceLocation dimension, UUID entity, UUID bar, boolean engaged) {
        /**
         * Fields are read in write's order; Java evaluates arguments left to right, so the bar
         * presence flag is read before engaged.
         */
        static State read(FriendlyByteBuf b) {
            return new State(b.m_130281_(), b.m_130259_(),
                             b.readBoolean() ? b.m_130259_() : null, b.readBoolean());
        }
        void write(FriendlyByteBuf b) {
            b.m_130085_(dimension);
            b.m_130077_(entity);
            b.writeBoolean(bar != null);
            if (bar != null) b.m_130077_(bar);
            b.writeBoolean(engaged);
        }
    }

    public static void init() {
        // Registered as message 0, server to client; the handler runs on the main thread, and the
        // nested supplier keeps BossHudCombatState untouched unless on the client dist.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(State::write).decoder(State::read).consumerMainThread((m, c) -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> BossHudCombatState.receive(m));
                c.get().setPacketHandled(true);
            }).add();
    }

    /**
     * Boss types whose state is sent each tick and when a player starts tracking them.
     */
    private static boolean managed(LivingEntity e) {
        return e instanceof CoeusEntity || e instanceof KyknosFighter || e instanceof AloEntity
            || e instanceof HydraEntity || e instanceof OrionEntity || e instanceof BronzeBull
            || e instanceof UnbrokenSelf;
    }

    /**
     * True for a current target that passes the m_6084_ check and shares the boss's level; failing
     * that, BossCore's lastTarget id is looked up in the server level and must pass the same
     * check.
     */
    private static boolean target(PathfinderMob e) {
        LivingEntity t = e.m_5448_();
        if (t != null && t.m_6084_() && t.m_9236_() == e.m_9236_()) return true;
        UUID id = BossCore.of(e).lastTarget;
        return id != null && e.m_9236_() instanceof ServerLevel l
            && l.m_8791_(id) instanceof LivingEntity remembered && remembered.m_6084_();
    }

    /**
     * Each type has its own rule, and a boss failing the opening check is never engaged. Orion
     * counts when not protected and either its finale is active or it is in COMBAT with a target,
     * since && binds tighter than ||.
     */
    public static boolean engaged(LivingEntity e) {
        if (!e.m_6084_() || e.m_213877_()) return false;
        if (e instanceof CoeusEntity c) return c.combat.active();
        if (e instanceof ColchianDragon d) return switch (d.action()) {
            case IDLE, ALERT, UNCOIL, RESET, DEATH -> false;
            default -> true; };
        if (e instanceof KyknosFighter k) return !k.royal.protectedNow() && target(k);
        if (e instanceof AloEntity a) return a.combat.enabled && !a.bronze.protectedNow() && target(a);
        if (e instanceof HydraEntity h) return target(h);
        if (e instanceof OrionEntity o) return !o.encounter.protectedNow()
            && (o.finale.active() || o.combat.state == OrionCombat.State.COMBAT && target(o));
        // Bronze bulls: BOUND and REMOVED never count, IDLE counts only with a target, and every
        // other state counts without one.
        if (e instanceof BronzeBull b) return switch (b.state()) {
            case BOUND, REMOVED -> false;
            case IDLE -> target(b);
            default -> true; };
        if (e instanceof UnbrokenSelf s) {
            RiteSite rite = s.rite();
            return rite != null && rite.state == RiteSite.State.COMBAT_ACTIVE;
        }
        return false;
    }

    /**
     * Bar id for the packet; BronzeBull takes it from its bar field, and unlisted types such as
     * KyknosFighter give null.
     */
    private static UUID bar(PathfinderMob e) {
        if (e instanceof CoeusEntity c) return c.hudBossId();
        if (e instanceof AloEntity a) return a.hudBossId();
        if (e instanceof HydraEntity h) return h.hudBossId();
        if (e instanceof OrionEntity o) return o.hudBossId();
        if (e instanceof BronzeBull b) return b.bar.m_18860_();
        if (e instanceof UnbrokenSelf s) return s.hudBossId();
        return null;
    }

    private static State packet(PathfinderMob e) {
        return new State(e.m_9236_().m_46472_().m_135782_(), e.m_20148_(), bar(e), engaged(e));
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof PathfinderMob e) || e.m_9236_().f_46443_
                || !managed(e)) return;
        boolean engaged = engaged(e);
        // put returns the previous value, so null marks the first tick this boss is seen and
        // forces a send.
        Boolean old = LAST.put(e, engaged);
        // Send on change, and resend every 40 ticks to keep clients in sync
        if (old == null || old != engaged || e.f_19797_ % 40 == 0) {
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> e), packet(e));
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer p
                && event.getTarget() instanceof PathfinderMob e && managed(e)) {
            // Sends straight to the new watcher so it need not wait for a change or the next
            // 40-tick resend.
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), packet(e));
        }
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { LAST.clear(); }
    private BossHudVisibility() {}
}
