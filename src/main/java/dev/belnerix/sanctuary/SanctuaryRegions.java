/*
 * Keeps an in-memory map from player UUID to a battle binding and a map from region id to a
 * landmark placement hook. join binds a player only while they stand in the Sanctuary inside that
 * region's plan from SanctuaryWorldData. context and tick re-check those conditions and drop the
 * binding once they fail. end releases every player tied to one encounter. placeLandmark needs
 * both a plan and a registered hook for the key, and hands the hook a seed computed by the plan.
 */
package dev.belnerix.sanctuary;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Tracks players' battle contexts inside Sanctuary regions and landmark placement hooks. */
public final class SanctuaryRegions {
  /** Player-scoped region plus the encounter the player joined there. */
  public record BattleContext(ResourceLocation region, UUID encounter,
      Set<ResourceLocation> rules) {
    /**
     * The compact constructor replaces rules with an unmodifiable copy; Set.copyOf throws on a
     * null set or null elements.
     */
    public BattleContext { rules = Set.copyOf(rules); }
  }

  public record PlacementContext(ServerLevel level,
      dev.belnerix.sanctuary.SanctuaryWorldData.RegionPlan plan, long seed) {}

  @FunctionalInterface
  public interface LandmarkHook { boolean place(PlacementContext context); }

  private static final Map<UUID, BattleContext> PLAYERS = new HashMap<>();
  private static final Map<ResourceLocation, LandmarkHook> HOOKS = new HashMap<>();

  private SanctuaryRegions() {}

  /** Returns the player's context while they stay inside its region; clears it otherwise. */
  public static Optional<BattleContext> context(ServerPlayer player) {
    var context = PLAYERS.get(player.m_20148_());
    if (context == null) return Optional.empty();
    // A missing plan counts as leaving the region, so removing a region plan ends every binding to
    // it on the next check.
    var plan = SanctuaryWorldData.get(player.f_8924_).regions().get(context.region());
    if (!player.m_9236_().m_46472_().equals(SanctuaryKeys.LEVEL)
        || plan == null || !plan.contains(player.m_20183_())) {
      clear(player.m_20148_());
      return Optional.empty();
    }
    return Optional.of(context);
  }

  /** Binds the player to an encounter if they stand inside the region; server thread only. */
  public static boolean join(ServerPlayer player, ResourceLocation region, UUID encounter) {
    // The maps are plain HashMaps, so writes are restricted to the server thread here.
    if (!player.f_8924_.m_18695_())
      throw new IllegalStateException("Server thread required");
    var plan = SanctuaryWorldData.get(player.f_8924_).regions().get(region);
    if (!player.m_9236_().m_46472_().equals(SanctuaryKeys.LEVEL)
        || plan == null || !plan.contains(player.m_20183_())) return false;
    // A new join replaces any earlier binding for the player, and the rules set is always empty in
    // this path.
    PLAYERS.put(player.m_20148_(), new BattleContext(region, encounter, Set.of()));
    return true;
  }

  public static void clear(UUID player) { PLAYERS.remove(player); }

  public static void end(UUID encounter) {
    // Removing through the values view edits the map itself, dropping every player bound to that
    // encounter.
    PLAYERS.values().removeIf(context -> context.encounter().equals(encounter));
  }

  public static void clearAll() { PLAYERS.clear(); }
  public static int activePlayers() { return PLAYERS.size(); }

  public static void tick(ServerPlayer player) {
    // Only bound players pay for the lookup; context is called for its side effect of clearing a
    // binding that is no longer valid.
    if (PLAYERS.containsKey(player.m_20148_())) context(player);
  }

  /** Registers a landmark hook; each region id may be registered only once. */
  public static void registerLandmark(ResourceLocation key, LandmarkHook hook) {
    // putIfAbsent keeps the first hook, and any second registration for the same key throws.
    if (HOOKS.putIfAbsent(key, hook) != null)
      throw new IllegalStateException("Duplicate landmark hook: " + key);
  }

  public static boolean placeLandmark(ServerLevel level, ResourceLocation key) {
    // Returns false off the server thread or outside the Sanctuary; otherwise the result is the
    // hook's own return value.
    if (!level.m_7654_().m_18695_() || !level.m_46472_().equals(SanctuaryKeys.LEVEL))
      return false;
    var plan = SanctuaryWorldData.get(level.m_7654_()).regions().get(key);
    var hook = HOOKS.get(key);
    return plan != null && hook != null && hook.place(
        new PlacementContext(level, plan, plan.placementSeed(level.m_7328_())));
  }
}
