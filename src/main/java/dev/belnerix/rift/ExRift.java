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

/**
 * Keeps at most one rift per server. A new confirmed hit replaces the current rift.
 */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class ExRift {
    /**
     * Weak keys, so a server that is no longer referenced does not keep its rift alive.
     */
    private static final Map<MinecraftServer, Fracture> ACTIVE = new WeakHashMap<>();
    /**
     * Rises on every creation and every close, so each broadcast state has a fresh id. It resets
     * to 0 when the server stops.
     */
    private static long sequence;
    // Set while the rift's carrier strikes, so those hits do not open a new rift.
    private static final ThreadLocal<Boolean> CONTACT = ThreadLocal.withInitial(() -> false);
    public static long created; public static long replaced; public static long contactAttempts; public static long pulls;

    private static final class Fracture {
        final long id, born; final ServerLevel level; final UUID owner;
        final Vec3 center, normal; final float width, height; final double radius, force;
        final int life, seed; final SwordWaveEntity carrier;
        final Set<UUID> touched = new HashSet<>(); final RiftOutline outline = new RiftOutline();

        Fracture(ServerPlayer p, Vec3 point, Vec3 direction, SwordWaveCombat.Snapshot snapshot, UUID initial) {
            // Age is measured on the overworld clock, the same clock tick() uses, whatever the
            // rift's dimension.
            id = ++sequence; level = p.serverLevel(); born = clock(p.server); owner = p.getUUID();
            center = point; normal = RiftShape.normal(direction); width = RiftConfig.WIDTH.get().floatValue();
            height = RiftConfig.HEIGHT.get().floatValue(); radius = RiftConfig.RADIUS.get();
            force = RiftConfig.PULL.get(); life = RiftConfig.LIFE.get(); seed = level.random.nextInt();
            carrier = new SwordWaveEntity(ModEntities.SWORD_WAVE.get(), level); carrier.initialize(p, snapshot);
            // The hit that opened the rift counts as touched, so contact does not strike that
            // target again.
            carrier.setPos(point); touched.add(initial);
        }
        RiftNetwork.State state(long now) {
            return new RiftNetwork.State(id, level.dimension().location(), center, normal, width, height,
                (int) Math.max(0, now - born), life, seed);
        }
    }

    private static long clock(MinecraftServer s) { return s.overworld().getGameTime(); }
    public static boolean contactInProgress() { return CONTACT.get(); }

    public static void confirmed(LivingEntity target, ImaginationDamageSource source, float critical) {
        // Hits dealt by a rift's own carrier never open another rift.
        if (CONTACT.get() || !source.verifiedWeapon() || !(source.getEntity() instanceof ServerPlayer p) || !p.isAlive()
            || p.isSpectator() || p.level() != target.level()) return;
        var snapshot = SwordWaveCombat.riftSnapshot(p, source, critical); if (snapshot == null) return;
        var point = source.getDirectEntity() instanceof SwordWaveEntity wave ? wave.contactPoint()
            : SwordWaveCombat.meleeContactPoint(target, source);
        // No rift opens at a non-finite point or in an unloaded block.
        if (!Double.isFinite(point.lengthSqr()) || !p.serverLevel().isLoaded(BlockPos.containing(point))) return;
        var previous = ACTIVE.remove(p.server);
        // The old carrier is discarded before the replacement is stored.
        if (previous != null) { previous.carrier.discard(); replaced++; }
        var r = new Fracture(p, point, source.direction(), snapshot, target.getUUID());
        ACTIVE.put(p.server, r); created++; RiftNetwork.all(p.server, r.state(clock(p.server)));
    }

    public static RiftNetwork.State state(MinecraftServer s) {
        // With no rift, the empty state carries the current sequence.
        var r = ACTIVE.get(s); return r == null ? RiftNetwork.State.empty(sequence) : r.state(clock(s));
    }
    public static int active(MinecraftServer s) { return ACTIVE.containsKey(s) ? 1 : 0; }
    private static void close(MinecraftServer s) {
        var r = ACTIVE.remove(s);
        // Closing bumps the sequence, so the empty state follows the last active one.
        if (r != null) { r.carrier.discard(); RiftNetwork.all(s, RiftNetwork.State.empty(++sequence)); }
    }

    private static boolean eligible(ServerPlayer owner, LivingEntity target) {
        if (target == owner || target.isRemoved() || !target.isAlive() || target.isSpectator()
            || target.getRootVehicle() == owner.getRootVehicle() || owner.isAlliedTo(target)) return false;
        if (target instanceof TamableAnimal pet && owner.getUUID().equals(pet.getOwnerUUID())) return false;
        return !(target instanceof Player p) || (!p.isCreative() && owner.canHarmPlayer(p) && owner.server.isPvpAllowed());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var server = event.getServer(); var r = ACTIVE.get(server); if (r == null) return;
        long now = clock(server); int age = (int) (now - r.born);
        var owner = server.getPlayerList().getPlayer(r.owner);
        // Closes when the lifetime ends, when the owner is gone, dead, spectating or in another
        // level, or when the center is unloaded.
        if (age >= r.life || owner == null || !owner.isAlive() || owner.isSpectator() || owner.level() != r.level
            || !r.level.isLoaded(BlockPos.containing(r.center))) { close(server); return; }
        // Rebroadcast every 10 ticks, including tick 0.
        if (age % 10 == 0) RiftNetwork.all(server, r.state(now));
        // The first 8 ticks only open the rift: no pull or contact.
        if (age < 8) return;
        if (!r.level.isPositionEntityTicking(BlockPos.containing(r.center))) {
            close(server); return;
        }
        // The last 16 ticks only close the rift: no pull or contact.
        if (age >= r.life - 16) return;
        r.outline.update(age * 0.05F, r.seed);
        List<LivingEntity> candidates = r.level.getEntitiesOfClass(LivingEntity.class,
            AABB.ofSize(r.center, r.radius * 2.0D, r.radius * 2.0D, r.radius * 2.0D), e -> eligible(owner, e));
        // Nearest first, so the cap of 96 keeps the closest entities.
        candidates.sort(Comparator.comparingDouble(e -> e.getBoundingBox().getCenter().distanceToSqr(r.center)));
        int count = 0;
        for (var target : candidates) {
            // Stop once a strike has closed or replaced this rift.
            if (++count > 96 || ACTIVE.get(server) != r) break;
            if (!r.level.isPositionEntityTicking(target.blockPosition())) continue;
            var mid = target.getBoundingBox().getCenter(); var delta = r.center.subtract(mid); double distance = delta.length();
            // Pull and contact need a clear line to the center through block colliders. Fluids are
            // ignored.
            if (distance > r.radius || r.level.clip(new ClipContext(mid, r.center, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, target)).getType() != HitResult.Type.MISS) continue;
            // hostile() only accepts a Mob, so the cast holds.
            if (RiftAttraction.hostile(owner, target) && !ExProtectionRules.hasSharedProtection(target)
                && RiftAttraction.pull((Mob) target, delta, distance, r.radius, r.force)) pulls++;
            // Each entity is struck at most once per rift, and at most 256 entities in total.
            if (r.touched.size() >= 256 || r.touched.contains(target.getUUID())
                || !RiftShape.contact(r.center, r.normal, r.width, r.height, target.getBoundingBox(), r.outline)) continue;
            r.touched.add(target.getUUID()); contactAttempts++; CONTACT.set(true);
            // The flag is cleared even if the strike throws.
            try { r.carrier.strikeContact(target, r.center); } finally { CONTACT.remove(); }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            var r = ACTIVE.get(p.server); if (r != null && r.owner.equals(p.getUUID())) close(p.server);
        }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) { var r = ACTIVE.get(p.server); if (r != null && r.owner.equals(p.getUUID())) close(p.server); }
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) RiftNetwork.send(p, state(p.server));
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            var r = ACTIVE.get(p.server);
            if (r != null && r.owner.equals(p.getUUID())) close(p.server);
            else RiftNetwork.send(p, state(p.server));
        }
    }
    @SubscribeEvent public static void unload(LevelEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel level) {
            var r = ACTIVE.get(level.getServer());
            if (r != null && r.level == level) close(level.getServer());
        }
    }
    @SubscribeEvent public static void chunkUnload(ChunkEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel l) {
            var r = ACTIVE.get(l.getServer()); ChunkPos p = e.getChunk().getPos();
            // Chunk of the center via floor then >> 4, so x = -0.5 lies in chunk -1.
            if (r != null && r.level == l && p.x == (int) Math.floor(r.center.x) >> 4
                && p.z == (int) Math.floor(r.center.z) >> 4) close(l.getServer());
        }
    }
    /**
     * Also resets the id sequence for the next server start.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { ACTIVE.remove(e.getServer()); CONTACT.remove(); sequence = 0; }

    private ExRift() {}
}
