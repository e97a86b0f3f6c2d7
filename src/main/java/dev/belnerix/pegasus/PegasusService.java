/*
 * Manages each player's single summoned pegasus on the server, using PegasusLedger as the record
 * of which entity belongs to the player, in which dimension, and how long the cooldown runs.
 * summon checks permission, cooldown and space, then spawns, records and mounts the pegasus and
 * opens a fall-damage grace window. Event handlers protect the rider, cancel falls inside that
 * window, and vanish the pegasus on death, logout or dimension change. Two static maps are shared
 * across the handlers: SAFE holds grace deadlines and MISSING counts ticks in which the recorded
 * pegasus was not found. The end-phase player tick keeps both in step and pushes status packets.
 */
package dev.belnerix.pegasus;

import dev.belnerix.ModItems;
import dev.belnerix.advancement.Milestones;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.pegasus.trial.PeireneTrials;
import dev.belnerix.titan.TitanForgeLevel;
import dev.belnerix.titan.TitanPegasus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class PegasusService {
    /**
     * Maps a player UUID to the m_46467_() time of the m_129783_() level until which falls are
     * cancelled. An entry is dropped on the first cancelled fall, on expiry, on landing and on
     * logout.
     */
    private static final Map<UUID, Long> SAFE = new HashMap<>();
    /**
     * Maps a player UUID to consecutive end-phase ticks in which the ledger names a pegasus but
     * active returns null. It is cleared whenever the pegasus is found, on summon, login and
     * logout.
     */
    private static final Map<UUID, Integer> MISSING = new HashMap<>();

    /**
     * Returns null unless the ledger entry names an entity. The fast path accepts the player's
     * current m_20202_() if its UUID, owner and dimension string all match the entry. Otherwise it
     * looks the UUID up in the first level whose key string equals entry.dimension, and returns
     * null if that entity is removed or owned by someone else.
     */
    public static PegasusEntity active(ServerPlayer p) {
        PegasusLedger.Entry entry = PegasusLedger.get(p.f_8924_).entry(p.m_20148_());
        if (entry.entity == null) return null;
        if (p.m_20202_() instanceof PegasusEntity h && !h.m_213877_()
                && entry.entity.equals(h.m_20148_()) && p.m_20148_().equals(h.m_21805_())
                && entry.dimension.equals(h.m_9236_().m_46472_().m_135782_().toString()))
            return h;
        for (ServerLevel level : p.f_8924_.m_129785_())
            if (level.m_46472_().m_135782_().toString().equals(entry.dimension))
                return level.m_8791_(entry.entity) instanceof PegasusEntity horse
                        && !horse.m_213877_() && p.m_20148_().equals(horse.m_21805_())
                        ? horse : null;
        return null;
    }

    /**
     * Uses the player's m_21205_() stack as the bridle.
     */
    public static boolean summon(ServerPlayer p) {
        return summon(p, p.m_21205_());
    }

    /**
     * Checks run in a fixed order: ability permission, Peirene protection, an existing ledger
     * entity, cooldown, player state, then travel for tier two and above. The method returns true
     * only after the pegasus is spawned, recorded and mounted.
     */
    public static boolean summon(ServerPlayer player, ItemStack bridle) {
        if (!ArtifactAbilityRegistry.allowed(player, bridle, "pegasus.summon"))
            return false;
        // Tier is 0 for any stack that TitanPegasus.bridle rejects, whatever its forge level, so
        // only titan bridles can skip the cooldown.
        int tier = TitanPegasus.bridle(bridle) ? TitanForgeLevel.level(bridle) : 0;
        if (PeireneTrials.protectedPlayer(player)) {
            player.m_5661_(Component.m_237115_(
                    "message.belnerix.peirene.already"), true);
            return false;
        }
        PegasusLedger ledger = PegasusLedger.get(player.f_8924_);
        PegasusLedger.Entry entry = ledger.entry(player.m_20148_());
        if (entry.entity != null) {
            player.m_5661_(Component.m_237115_("message.belnerix.pegasus.already"), true);
            return false;
        }
        // Below tier two the ledger cooldown blocks a new summon.
        if (tier < 2 && ledger.remaining(player) > 0) {
            // Sends a status packet so the client learns the remaining cooldown that blocked the
            // summon.
            PegasusNetwork.status(player);
            return false;
        }
        if (!player.m_6084_() || player.m_5833_() || player.m_20159_()) return false;
        if (tier >= 2 && !PegasusTravel.travel(player)) return false;
        PegasusEntity h = PegasusModule.PEGASUS.get().m_20615_(player.m_284548_());
        if (h == null) return false;
        Vec3 spawn = player.m_20182_();
        boolean placed = false;
        // The pegasus and the rider's box above it must both be clear and inside the world border.
        for (Vec3 offset : List.of(Vec3.f_82478_, new Vec3(1.6, 0, 0), new Vec3(-1.6, 0, 0),
                new Vec3(0, 0, 1.6), new Vec3(0, 0, -1.6), new Vec3(0, 1, 0))) {
            Vec3 candidate = player.m_20182_().m_82549_(offset);
            h.m_7678_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_, player.m_146908_(), 0f);
            // The rider box is the player's box shifted so it sits 1.48 above the candidate. For
            // the first offset, the box stays in place horizontally and is raised by 1.48.
            var riderBox = player.m_20191_().m_82386_(candidate.f_82479_ - player.m_20185_(),
                    candidate.f_82480_ + 1.48 - player.m_20186_(), candidate.f_82481_ - player.m_20189_());
            if (player.m_9236_().m_6857_().m_61935_(h.m_20191_())
                    && player.m_9236_().m_45756_(h, h.m_20191_())
                    && player.m_9236_().m_45756_(player, riderBox)) {
                spawn = candidate; placed = true; break;
            }
        }
        if (!placed) {
            player.m_5661_(Component.m_237115_("message.belnerix.pegasus.space"), true);
            return false;
        }
        h.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, player.m_146908_(), 0f);
        h.titan(tier);
        h.bind(player);
        h.m_20256_(Vec3.f_82478_);
        // If the level refuses the entity, nothing has yet been written to the ledger.
        if (!player.m_284548_().m_7967_(h)) return false;
        // Clearing MISSING prevents a count left from the previous pegasus from ending the new
        // entry within 40 ticks.
        ledger.summoned(player, h); MISSING.remove(player.m_20148_());
        if (!player.m_7998_(h, true)) { h.vanish(PegasusState.RECALL); return false; }
        Milestones.record(player, "pegasus");
        // Zeroing velocity and fall distance, then opening the grace window, keeps the mounting
        // step from causing fall damage.
        player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0F; fallGrace(player);
        PegasusNetwork.status(player);
        return true;
    }

    /**
     * Only living players get the window, which lasts 600 ticks: at game time 1000 falls are
     * cancelled until 1600. Fall distance is reset either way.
     */
    public static void fallGrace(ServerPlayer p) {
        if (p.m_6084_()) SAFE.put(p.m_20148_(), p.f_8924_.m_129783_().m_46467_() + 600L);
        p.f_19789_ = 0F;
    }

    /**
     * Tries 34 spots in order: the rider's own position, 1.5 above the pegasus, then eight points
     * on a circle of radius 1.5 and eight of radius 2.4, each at the pegasus's height and one
     * block higher. It returns the first spot where the rider's moved box is inside the border and
     * passes m_45756_. If none passes, it returns the rider's position unchanged.
     */
    public static Vec3 safeDismount(PegasusEntity h, LivingEntity p) {
        Vec3 origin = p.m_20182_();
        List<Vec3> candidates = new ArrayList<>();
        candidates.add(origin);
        candidates.add(h.m_20182_().m_82520_(0, 1.5, 0));
        for (double r : new double[]{1.5, 2.4})
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4D;
                Vec3 c = h.m_20182_().m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
                candidates.add(c); candidates.add(c.m_82520_(0, 1, 0));
            }
        for (Vec3 c : candidates) {
            AABB box = p.m_20191_().m_82383_(c.m_82546_(p.m_20182_()));
            if (p.m_9236_().m_6857_().m_61935_(box) && p.m_9236_().m_45756_(p, box)) return c;
        }
        return origin;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // Damage to a server player is cancelled whenever the amount is positive and
        // PegasusBond.playerAttack returns false for the source.
        if (event.getEntity() instanceof ServerPlayer p && event.getAmount() > 0
                && !PegasusBond.playerAttack(p, event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void knockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            PegasusEntity h = active(p);
            // Knockback is cancelled only when the player's active pegasus passes m_20363_(p) and
            // reports runningProtection.
            if (h != null && h.m_20363_(p) && h.runningProtection())
                event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void effects(MobEffectEvent.Applicable event) {
        // Denies every mob effect on any PegasusEntity, whoever owns it.
        if (event.getEntity() instanceof PegasusEntity) event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer p
                && SAFE.getOrDefault(p.m_20148_(), 0L) > p.f_8924_.m_129783_().m_46467_()) {
            event.setCanceled(true); p.f_19789_ = 0F; SAFE.remove(p.m_20148_());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Runs once per tick, at the end phase, and only for server-side players.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        PegasusEntity h = active(p);
        PegasusLedger ledger = PegasusLedger.get(p.f_8924_);
        PegasusLedger.Entry entry = ledger.entry(p.m_20148_());
        // A held tier-two bridle clears the item cooldown.
        boolean secondTier = TitanForgeLevel.level(p.m_21205_()) >= 2
                && p.m_21205_().m_150930_(ModItems.PEGASUS_BRIDLE.get())
                || TitanForgeLevel.level(p.m_21206_()) >= 2
                && p.m_21206_().m_150930_(ModItems.PEGASUS_BRIDLE.get());
        if (secondTier && p.m_36335_().m_41519_(ModItems.PEGASUS_BRIDLE.get()))
            p.m_36335_().m_41527_(ModItems.PEGASUS_BRIDLE.get());
        if (h != null) {
            MISSING.remove(p.m_20148_());
            // A dead rider, or a pegasus left in another level, makes the pegasus despawn instead
            // of syncing.
            if (p.m_6084_() && p.m_9236_() == h.m_9236_()) {
                h.syncPool(p);
                if (h.m_20363_(p)) p.f_19789_ = 0F;
            } else h.vanish(PegasusState.DESPAWN);
        } else if (entry.entity != null) {
            int missing = MISSING.merge(p.m_20148_(), 1, Integer::sum);
            // A count of 41 consecutive misses triggers the check below, so a pegasus that is
            // briefly not found does not lose its entry.
            if (missing > 40) {
                // The recorded pegasus has not been found for over 40 ticks; close its ledger entry.
                ledger.ended(p.m_20148_(), entry.entity, p.f_8924_);
                MISSING.remove(p.m_20148_());
            }
        }
        long now = p.f_8924_.m_129783_().m_46467_();
        Long safe = SAFE.get(p.m_20148_());
        if (safe != null) {
            // The fall distance stays zero only while the window is open and none of m_20096_,
            // m_20069_ or m_21255_ holds. Otherwise the grace entry is dropped.
            if (safe > now && !p.m_20096_() && !p.m_20069_() && !p.m_21255_()) p.f_19789_ = 0F;
            else SAFE.remove(p.m_20148_());
        }
        // Every 20 ticks of f_19797_, status is pushed only to players with an active pegasus, a
        // running cooldown or a bridle in the inventory.
        if (p.f_19797_ % 20 == 0 && (h != null || ledger.remaining(p) > 0
                || p.m_150109_().m_18947_(ModItems.PEGASUS_BRIDLE.get()) > 0))
            PegasusNetwork.status(p);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            PegasusEntity h = active(p);
            if (h != null) h.vanish(PegasusState.DESPAWN);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            PegasusEntity h = active(p);
            // Logging out recalls the pegasus and drops both map entries, so nothing stale remains
            // for the next login.
            if (h != null) h.vanish(PegasusState.RECALL);
            SAFE.remove(p.m_20148_()); MISSING.remove(p.m_20148_());
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            MISSING.remove(p.m_20148_());
            PegasusNetwork.status(p);
            int ticks = PegasusLedger.get(p.f_8924_).remaining(p);
            // Reapplies the ledger's remaining ticks as the bridle's item cooldown so the
            // client-side cooldown matches the ledger. For example, 240 remaining ticks give a
            // 240-tick item cooldown.
            if (ticks > 0) p.m_36335_().m_41524_(ModItems.PEGASUS_BRIDLE.get(), ticks);
        }
    }

    @SubscribeEvent
    public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            PegasusEntity h = active(p);
            // Changing dimension recalls the pegasus rather than carrying it along.
            if (h != null) h.vanish(PegasusState.RECALL);
            PegasusNetwork.status(p);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            int ticks = PegasusLedger.get(p.f_8924_).remaining(p);
            // The ledger's remaining ticks are reapplied after respawn, in the same way as on
            // login.
            if (ticks > 0) p.m_36335_().m_41524_(ModItems.PEGASUS_BRIDLE.get(), ticks);
            PegasusNetwork.status(p);
        }
    }

    private PegasusService() {
    }
}
