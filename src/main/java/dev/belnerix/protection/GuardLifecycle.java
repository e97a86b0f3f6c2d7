/*
 * Marks, per thread, which entity a lifecycle operation is working on, so that removal checks can
 * tell permitted removals from others. untrack, run and move each save the previous marker, set
 * the entity, run the action and restore the old marker, so scopes may nest. Each scope is entered
 * only when its gate (GuardAccess.hook or GuardBoundary.move) passes, and otherwise the action is
 * not run at all. removed records genuine removal reasons, rejoined clears them, and forgedRemoval
 * compares incoming reasons against them.
 */
package dev.belnerix.protection;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

public final class GuardLifecycle {
  /**
   * Holds the removal reason that removed() accepted for an entity. forgedRemoval treats an
   * incoming reason equal to it as genuine.
   */
  private static final IdentityLedger<Entity, Entity.RemovalReason> REMOVED =
      new IdentityLedger<>();
  /**
   * Set by run. allowed() compares against it to let unload, logout, respawn and dimension changes
   * remove a protected entity.
   */
  private static final ThreadLocal<Entity> TARGET = new ThreadLocal<>();
  private static final ThreadLocal<Entity> UNTRACK = new ThreadLocal<>();
  private static final ThreadLocal<Entity> MOVING = new ThreadLocal<>();

  public static void untrack(Entity entity, Runnable action) {
    // Without the hook the action is skipped, so the untrack never happens.
    if (!GuardAccess.hook(
        PersistentEntitySectionManager.class, "guard$untrack")) return;
    Entity old = UNTRACK.get();
    UNTRACK.set(entity);
    try {
      action.run();
    } finally {
      // Restoring rather than clearing keeps an outer scope for another entity intact. remove() is
      // used so that no value is left behind on the thread.
      if (old == null) UNTRACK.remove();
      else UNTRACK.set(old);
    }
  }

  public static <T> T run(Entity entity, Supplier<T> action) {
    // Any one of the five hooks is enough to enter the scope.
    boolean valid = GuardAccess.hook(
        PersistentEntitySectionManager.class, "guard$unload")
        || GuardAccess.hook(PlayerList.class, "guard$logout")
        || GuardAccess.hook(PlayerList.class, "guard$respawn")
        || GuardAccess.hook(Entity.class, "guard$dimension")
        || GuardAccess.hook(ServerPlayer.class, "guard$dimension");
    // The action is skipped and the caller gets null, whatever T is.
    if (!valid) return null;
    Entity old = TARGET.get();
    TARGET.set(entity);
    try {
      return action.get();
    } finally {
      if (old == null) TARGET.remove();
      else TARGET.set(old);
    }
  }

  public static void move(Entity entity, Runnable action) {
    if (!GuardBoundary.move(entity)) return;
    Entity old = MOVING.get();
    MOVING.set(entity);
    try {
      action.run();
    } finally {
      if (old == null) MOVING.remove();
      else MOVING.set(old);
    }
  }

  static void rejoined(Entity entity) {
    REMOVED.remove(entity);
  }

  public static void removed(Entity entity, Entity.RemovalReason reason) {
    // The reason is recorded and the world lease dropped only when the hook passes and the guard
    // does not block this removal.
    if (GuardAccess.hook(Entity.class, "guard$removed")
        && !SharedGuard.blockRemoval(entity, reason)) {
      REMOVED.put(entity, reason);
      GuardWorld.release(entity);
    }
  }

  public static boolean forgedRemoval(Entity entity, Entity.RemovalReason reason) {
    // For example, if DISCARDED was recorded and KILLED arrives, the reasons differ, so the call
    // returns true when blockRemoval also objects. A null reason always gives false.
    return reason != null && SharedGuard.protects(entity)
        && REMOVED.get(entity) != reason
        && SharedGuard.blockRemoval(entity, reason);
  }

  static boolean allowed(Entity entity) {
    return TARGET.get() == entity;
  }

  /**
   * Non-living protected entities are blocked outright. Living ones are blocked only while
   * blockDeath holds. Either way the entity is let go inside an untrack or run scope for itself.
   */
  public static boolean blockIndexRemoval(Entity entity) {
    return SharedGuard.protects(entity)
        && UNTRACK.get() != entity
        && !allowed(entity)
        && (!(entity instanceof LivingEntity l)
            || SharedGuard.blockDeath(l));
  }

  /** Section moves issued by the entity manager itself stay allowed. */
  public static boolean blockSectionRemoval(Entity entity) {
    // Inside this entity's move scope, or when index removal is not blocked, the section removal
    // goes ahead.
    if (MOVING.get() == entity || !blockIndexRemoval(entity)) return false;
    // Checks only the top 10 frames. A frame matches when its class is nested in
    // PersistentEntitySectionManager and the method is onMove or m_142044_. Top-level classes have
    // no enclosing class, so they never match.
    return !StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(span ->
        span.limit(10).anyMatch(f ->
            f.getDeclaringClass().getEnclosingClass()
                    == PersistentEntitySectionManager.class
                && (f.getMethodName().equals("onMove")
                    || f.getMethodName().equals("m_142044_"))));
  }

  private GuardLifecycle() {}
}
