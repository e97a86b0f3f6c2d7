/*
 * Keeps at most one space rift per server, opened at the contact point when a verified weapon hit
 * is confirmed through confirmed. Each server tick, tick ages the rift, pulls eligible hostile
 * mobs toward its center, and sends a sword-wave carrier entity to strike each entity that touches
 * its shape once. State is sent to clients through RiftNetwork when a rift opens, every 10 ticks
 * while it lives, and when it closes. Expiry, the owner dying, logging out or changing dimension,
 * and the level or center chunk unloading all close it. The sequence counter gives each open and
 * each close a fresh id.
 */
package dev.belnerix.rift;

import dev.belnerix.ModEntities;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.ImaginationDamageSource;
import dev.belnerix.combat.SwordWaveCombat;
import dev.belnerix.entity.SwordWaveEntity;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class ExRift {
    /**
     * One rift per server; opening a new one replaces the old. Weak keys let a stopped server's
     * entry be collected.
     */
    private static final Map<MinecraftServer, Fracture> ACTIVE = new WeakHashMap<>();
    /**
     * Rises on every open and close, so every state sent out, empty ones included, carries a new
     * id; reset to 0 when the server stops.
     */
    private static long sequence;
    // Set while the rift's carrier strikes, so those hits do not open a new rift.
    private static final ThreadLocal<Boolean> CONTACT = ThreadLocal.withInitial(() -> false);
    /**
     * Running totals, only ever incremented in this class: rifts opened, rifts replaced, contact
     * strikes tried, and successful pulls.
     */
    public static long created; public static long replaced; public static long contactAttempts; public static long pulls;

    /**
     * Settings are read from RiftConfig once, when the rift is built, so config changes apply only
     * to later rifts.
     */
    private static final class Fracture {
        final long id, born; final ServerLevel level; final UUID owner;
        final Vec3 center, normal; final float width, height; final double radius, force;
        final int life, seed; final SwordWaveEntity carrier;
        /**
         * touched holds entities already struck, seeded with the target whose hit opened the rift
         * so it is not struck again; outline is refreshed each active tick and used in contact
         * tests.
         */
        final Set<UUID> touched = new HashSet<>(); final RiftOutline outline = new RiftOutline();

        Fracture(ServerPlayer p, Vec3 point, Vec3 direction, SwordWaveCombat.Snapshot snapshot, UUID initial) {
            id = ++sequence; level = p.m_284548_(); born = clock(p.f_8924_); owner = p.m_20148_();
            center = point; normal = RiftShape.normal(direction); width = RiftConfig.WIDTH.get().floatValue();
            height = RiftConfig.HEIGHT.get().floatValue(); radius = RiftConfig.RADIUS.get();
            force = RiftConfig.PULL.get(); life = RiftConfig.LIFE.get(); seed = level.f_46441_.m_188502_();
            carrier = new SwordWaveEntity(ModEntities.SWORD_WAVE.get(), level); carrier.initialize(p, snapshot);
            carrier.m_146884_(point); touched.add(initial);
        }
        /**
         * Age is clamped at 0 in case the clock reads earlier than born.
         */
        RiftNetwork.State state(long now) {
            return new RiftNetwork.State(id, level.m_46472_().m_135782_(), center, normal, width, height,
                (int) Math.max(0, now - born), life, seed);
        }
    }

    private static long clock(MinecraftServer s) { return s.m_129783_().m_46467_(); }
    public static boolean contactInProgress() { return CONTACT.get(); }

    public static void confirmed(LivingEntity target, ImaginationDamageSource source, float critical) {
        // Leaves if the hit came from the carrier, if the weapon is not verified, or if the
        // attacker is not a server player in the target's level passing the two state checks.
        if (CONTACT.get() || !source.verifiedWeapon() || !(source.m_7639_() instanceof ServerPlayer p) || !p.m_6084_()
            || p.m_5833_() || p.m_9236_() != target.m_9236_()) return;
        var snapshot = SwordWaveCombat.riftSnapshot(p, source, critical); if (snapshot == null) return;
        var point = source.m_7640_() instanceof SwordWaveEntity wave ? wave.contactPoint()
            : SwordWaveCombat.meleeContactPoint(target, source);
        // The contact point must have a finite squared length and lie at a block position the
        // level accepts; otherwise no rift opens.
        if (!Double.isFinite(point.m_82556_()) || !p.m_284548_().m_46749_(BlockPos.m_274446_(point))) return;
        var previous = ACTIVE.remove(p.f_8924_);
        // The old carrier is discarded before its replacement is built, so no two carriers stay
        // live.
        if (previous != null) { previous.carrier.m_146870_(); replaced++; }
        var r = new Fracture(p, point, source.direction(), snapshot, target.m_20148_());
        // The new rift is sent to every player at once rather than waiting for the 10-tick
        // refresh.
        ACTIVE.put(p.f_8924_, r); created++; RiftNetwork.all(p.f_8924_, r.state(clock(p.f_8924_)));
    }

    public static RiftNetwork.State state(MinecraftServer s) {
        // With no rift, sends an empty state carrying the current sequence, so clients do not
        // mistake it for a new close.
        var r = ACTIVE.get(s); return r == null ? RiftNetwork.State.empty(sequence) : r.state(clock(s));
    }
    public static int active(MinecraftServer s) { return ACTIVE.containsKey(s) ? 1 : 0; }
    private static void close(MinecraftServer s) {
        var r = ACTIVE.remove(s);
        // The pre-incremented id marks this close as a new event for clients.
        if (r != null) { r.carrier.m_146870_(); RiftNetwork.all(s, RiftNetwork.State.empty(++sequence)); }
    }

    /**
     * Excludes the owner, removed or dead entities, those failing the m_5833_ check, anything
     * sharing the owner's root vehicle, the owner's allies and its tamed pets. Other players pass
     * only when all three further checks on them, the owner and the server hold.
     */
    private static boolean eligible(ServerPlayer owner, LivingEntity target) {
        if (target == owner || target.m_213877_() || !target.m_6084_() || target.m_5833_()
            || target.m_20201_() == owner.m_20201_() || owner.m_7307_(target)) return false;
        if (target instanceof TamableAnimal pet && owner.m_20148_().equals(pet.m_21805_())) return false;
        return !(target instanceof Player p) || (!p.m_7500_() && owner.m_7099_(p) && owner.f_8924_.m_129799_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Acts once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        var server = event.getServer(); var r = ACTIVE.get(server); if (r == null) return;
        long now = clock(server); int age = (int) (now - r.born);
        var owner = server.m_6846_().m_11259_(r.owner);
        // Closes on expiry, or when the owner is gone, dead, failing the m_5833_ check, in another
        // level, or when the center position fails the level's check.
        if (age >= r.life || owner == null || !owner.m_6084_() || owner.m_5833_() || owner.m_9236_() != r.level
            || !r.level.m_46749_(BlockPos.m_274446_(r.center))) { close(server); return; }
        // Refreshes clients on ages 0, 10, 20 and so on.
        if (age % 10 == 0) RiftNetwork.all(server, r.state(now));
        // The first 8 ticks are the opening phase: nothing is pulled or struck.
        if (age < 8) return;
        if (!r.level.m_143340_(BlockPos.m_274446_(r.center))) {
            close(server); return;
        }
        // The last 16 ticks are the closing phase. With life 120, pulling and striking run from
        // age 8 to 103.
        if (age >= r.life - 16) return;
        r.outline.update(age * 0.05F, r.seed);
        // The search box is 2 * radius on each side, i.e. radius each way from the center; the
        // spherical distance check below trims its corners.
        List<LivingEntity> candidates = r.level.m_6443_(LivingEntity.class,
            AABB.m_165882_(r.center, r.radius * 2.0D, r.radius * 2.0D, r.radius * 2.0D), e -> eligible(owner, e));
        // Nearest first, so when the 96 cap below is hit, the closest targets are the ones
        // handled.
        candidates.sort(Comparator.comparingDouble(e -> e.m_20191_().m_82399_().m_82557_(r.center)));
        int count = 0;
        for (var target : candidates) {
            // Stops after 96 candidates, or if this rift has been closed or replaced during an
            // earlier strike in this loop.
            if (++count > 96 || ACTIVE.get(server) != r) break;
            if (!r.level.m_143340_(target.m_20183_())) continue;
            var mid = target.m_20191_().m_82399_(); var delta = r.center.m_82546_(mid); double distance = delta.m_82553_();
            // Skips targets beyond the radius and those whose ray from box center to rift center
            // hits a block collider.
            if (distance > r.radius || r.level.m_45547_(new ClipContext(mid, r.center, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, target)).m_6662_() != HitResult.Type.MISS) continue;
            // Only hostile mobs without shared protection are pulled; hostile already requires a
            // Mob, so the cast holds.
            if (RiftAttraction.hostile(owner, target) && !ExProtectionRules.hasSharedProtection(target)
                && RiftAttraction.pull((Mob) target, delta, distance, r.radius, r.force)) pulls++;
            // Each entity is struck at most once per rift, and at most 256 entities are ever
            // recorded; contact is tested against the current outline.
            if (r.touched.size() >= 256 || r.touched.contains(target.m_20148_())
                || !RiftShape.contact(r.center, r.normal, r.width, r.height, target.m_20191_(), r.outline)) continue;
            r.touched.add(target.m_20148_()); contactAttempts++; CONTACT.set(true);
            // CONTACT is set during the strike so confirmed ignores the hit it causes, and it is
            // cleared even if the strike throws.
            try { r.carrier.strikeContact(target, r.center); } finally { CONTACT.remove(); }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Only the owner's death closes the rift; other players dying leave it open.
            var r = ACTIVE.get(p.f_8924_); if (r != null && r.owner.equals(p.m_20148_())) close(p.f_8924_);
        }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) { var r = ACTIVE.get(p.f_8924_); if (r != null && r.owner.equals(p.m_20148_())) close(p.f_8924_); }
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // A player joining gets the current state right away instead of waiting for the next
        // broadcast.
        if (e.getEntity() instanceof ServerPlayer p) RiftNetwork.send(p, state(p.f_8924_));
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            var r = ACTIVE.get(p.f_8924_);
            // The owner leaving closes the rift, which also sends the empty state to everyone; any
            // other player changing dimension just gets the current state resent.
            if (r != null && r.owner.equals(p.m_20148_())) close(p.f_8924_);
            else RiftNetwork.send(p, state(p.f_8924_));
        }
    }
    @SubscribeEvent public static void unload(LevelEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel level) {
            var r = ACTIVE.get(level.m_7654_());
            // Closes only if the unloading level is the rift's own level.
            if (r != null && r.level == level) close(level.m_7654_());
        }
    }
    @SubscribeEvent public static void chunkUnload(ChunkEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel l) {
            var r = ACTIVE.get(l.m_7654_()); ChunkPos p = e.getChunk().m_7697_();
            // Compares chunk coordinates with the floored center shifted right by 4. For example,
            // x = -0.5 floors to -1 and falls in chunk -1.
            if (r != null && r.level == l && p.f_45578_ == (int) Math.floor(r.center.f_82479_) >> 4
                && p.f_45579_ == (int) Math.floor(r.center.f_82481_) >> 4) close(l.m_7654_());
        }
    }
    /**
     * Drops this server's rift without discarding its carrier or broadcasting, then clears CONTACT
     * and restarts ids at 0.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { ACTIVE.remove(e.getServer()); CONTACT.remove(); sequence = 0; }

    private ExRift() {}
}
