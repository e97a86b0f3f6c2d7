/*
 * Keeps, for each server level, a lease on every guarded living entity, recording its last good
 * position, level callback and invisibility, and counting repairs. Each level tick it re-registers
 * protected players and drops entries that left the level or lost protection. When an entity looks
 * detached from the level, it restores the entity from its lease and re-registers it with the
 * manager, chunk tracking, navigation and the tick list. At END it refreshes the lease and
 * broadcasts the entity's state. Maps are cleared on level unload and server stop.
 */
package dev.belnerix.protection;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class GuardWorld {
  /**
   * Keyed by reference, so equals overrides on levels or entities play no part.
   */
  private static final Map<ServerLevel, IdentityHashMap<LivingEntity, Lease>> WORLDS =
      new IdentityHashMap<>();

  /** Last known good world state of a guarded entity, used to restore it. */
  private static final class Lease {
    Vec3 position;
    EntityInLevelCallback callback;
    boolean invisible;
    long repairs;

    Lease(LivingEntity entity) {
      remember(entity);
    }

    void remember(LivingEntity entity) {
      this.position = entity.m_20182_();
      this.callback = ((GuardEntityAccess) entity).oe$callback();
      this.invisible = entity.m_20145_();
    }
  }

  static void joined(LivingEntity entity) {
    if (!(entity.m_9236_() instanceof ServerLevel level)
        || !SharedGuard.protects(entity)) return;
    // putIfAbsent keeps an existing lease, so calling this again never overwrites remembered
    // state.
    WORLDS.computeIfAbsent(level, ignored -> new IdentityHashMap<>())
        .putIfAbsent(entity, new Lease(entity));
  }

  static void release(Entity entity) {
    if (entity.m_9236_() instanceof ServerLevel level) {
      IdentityHashMap<LivingEntity, Lease> world = WORLDS.get(level);
      if (world != null) world.remove(entity);
    }
  }

  @SubscribeEvent
  public static void unload(LevelEvent.Unload event) {
    if (event.getLevel() instanceof ServerLevel level)
      WORLDS.remove(level);
  }

  @SubscribeEvent
  public static void stop(ServerStoppingEvent event) {
    WORLDS.keySet().removeIf(level -> level.m_7654_() == event.getServer());
  }

  @SubscribeEvent
  public static void tick(TickEvent.LevelTickEvent event) {
    if (!(event.level instanceof ServerLevel level)
        || level.m_7654_().m_129918_()) return;
    for (ServerPlayer player : level.m_6907_())
      if (SharedGuard.protects(player)) joined(player);
    IdentityHashMap<LivingEntity, Lease> world = WORLDS.get(level);
    if (world == null) return;

    // Iterates a copy, so entries can be removed inside the loop.
    for (Map.Entry<LivingEntity, Lease> item : new ArrayList<>(world.entrySet())) {
      LivingEntity entity = item.getKey();
      Lease lease = item.getValue();
      // An entity that changed level, lost protection or is no longer death-blocked leaves the
      // ledger. A final inactive packet goes out only if it is still in this level.
      if (entity.m_9236_() != level
          || !SharedGuard.protects(entity) || !SharedGuard.blockDeath(entity)) {
        if (entity.m_9236_() == level)
          GuardNetwork.send(entity, false);
        world.remove(entity);
        continue;
      }

      GuardLife.repair(entity);
      GuardEntityAccess access = (GuardEntityAccess) entity;
      GuardWorldAccess wa = (GuardWorldAccess) level;
      GuardManagerAccess manager =
          (GuardManagerAccess) wa.oe$manager();
      // Detached means the callback was swapped, the manager finds it inconsistent, it is not
      // added to the world, or it should be visible but the tracker has lost it.
      boolean corrupt = access.oe$callback() != lease.callback
          || !manager.oe$consistent(entity)
          || !entity.isAddedToWorld()
          || (manager.oe$visibility(entity).m_157694_()
              && !((GuardTrackingAccess) level.m_7726_().f_8325_).oe$tracks(entity));
      if (corrupt) {
        // Removal is cleared and the saved callback restored before position, invisibility, caps
        // and the added flag, and only then does the manager repair the entry.
        access.oe$clearRemoval();
        access.oe$callback(lease.callback);
        entity.m_146884_(lease.position);
        entity.m_6842_(lease.invisible);
        entity.reviveCaps();
        access.oe$added(true);
        manager.oe$repair(entity);
        lease.repairs++;
        // Visible entities are also re-registered with the chunk source's tracking, and mobs
        // rejoin the navigation set.
        if (manager.oe$visibility(entity).m_157694_()) {
          level.m_7726_().m_8443_(entity);
          level.m_7726_().m_8463_(entity);
          if (entity instanceof Mob mob) wa.oe$navigators().add(mob);
        }
      }
      if (manager.oe$visibility(entity).m_157691_()
          && !wa.oe$ticks().m_156914_(entity))
        wa.oe$ticks().m_156908_(entity);
      // The lease is refreshed only at END, so a corrupted mid-tick state is never remembered.
      // Sends go out on any repair or when m_46467_() is a multiple of 5, for example at 100 but
      // not at 101.
      if (event.phase == TickEvent.Phase.END) {
        lease.remember(entity);
        if (corrupt || level.m_46467_() % 5L == 0L)
          GuardNetwork.send(entity, true);
      }
    }
  }

  public static long repairs(LivingEntity entity) {
    // Gives 0 outside a server level or when the entity has no lease.
    if (!(entity.m_9236_() instanceof ServerLevel level)) return 0L;
    IdentityHashMap<LivingEntity, Lease> world = WORLDS.get(level);
    Lease lease = world == null ? null : world.get(entity);
    return lease == null ? 0L : lease.repairs;
  }

  private GuardWorld() {}
}
