/*
 * Tracks bronze prisons in the overworld and spawns the two twin entities for each prison once
 * every chunk its bounds touch is present. Chunk loads feed placed(), which pushes notices onto a
 * static concurrent queue. Each overworld tick drains up to 128 notices into per-world saved data
 * keyed by the packed origin. Every 20 game ticks, ready() retries up to four pending sites.
 * Static caches of the spawn position and stronghold chunks per RandomState are filled at level
 * load or tick and cleared when the server stops.
 */
package dev.belnerix.bronze;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.alo.AloModule;
import dev.belnerix.twins.TwinsEncounter;
import dev.belnerix.twins.TwinsWorldData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Places twin prisoners only after every chunk under the prison is ready. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class BronzeEncounters extends SavedData {

  /**
   * Stored site tags keyed by packed origin; spawn flags and Complete are written into these same
   * tags, and insertion order fixes the save order.
   */
  private final Map<Long, CompoundTag> sites = new LinkedHashMap<>();
  /**
   * Origins not yet complete, retried in FIFO order; a site that cannot finish goes back to the
   * tail.
   */
  private final ArrayDeque<Long> pending = new ArrayDeque<>();

  private record Notice(ServerLevel level, BronzeSite site) {}

  /**
   * Drained only by tick; each notice keeps its level, and a notice for a different level object
   * is polled and dropped.
   */
  private static final Queue<Notice> NOTICES = new ConcurrentLinkedQueue<>();
  private static final Map<RandomState, BlockPos> SPAWNS = new ConcurrentHashMap<>();
  private static final Map<RandomState, List<ChunkPos>> RINGS = new ConcurrentHashMap<>();

  /** True when a stronghold lies within 12 chunks of the given chunk on both axes. */
  public static boolean nearStronghold(RandomState state, int chunkX, int chunkZ) {
    // Scans the cached ring chunks; with no cached entry for this state the list is empty and the
    // result is false. A stronghold at chunk (40, -8) matches (52, 4), since both differences are
    // 12.
    for (ChunkPos stronghold : RINGS.getOrDefault(state, List.of())) {
      if (Math.abs(stronghold.f_45578_ - chunkX) <= 12
          && Math.abs(stronghold.f_45579_ - chunkZ) <= 12) return true;
    }
    return false;
  }

  public static BlockPos spawn(RandomState state) {
    // Null until the overworld for this RandomState has loaded or ticked.
    return SPAWNS.get(state);
  }

  /** Only overworld prisons are queued. */
  public static void placed(ServerLevel level, BronzeSite site) {
    if (level.m_46472_().equals(Level.f_46428_)) NOTICES.add(new Notice(level, site));
  }

  public static BronzeEncounters get(ServerLevel level) {
    return level.m_8895_().m_164861_(BronzeEncounters::load, BronzeEncounters::new,
        "belnerix_bronze_prisons");
  }

  public static BronzeEncounters load(CompoundTag data) {
    BronzeEncounters state = new BronzeEncounters();
    // Type 10 selects compound entries; each tag is kept as read, so its spawn flags survive a
    // reload, and incomplete origins go back on the pending queue.
    for (Tag tag : data.m_128437_("Sites", 10)) {
      CompoundTag site = (CompoundTag) tag;
      long origin = site.m_128454_("Origin");
      state.sites.put(origin, site);
      if (!site.m_128471_("Complete")) state.pending.add(origin);
    }
    return state;
  }

  @Override
  public CompoundTag m_7176_(CompoundTag data) {
    ListTag sites = new ListTag();
    this.sites.values().forEach(site -> sites.add(site.m_6426_()));
    data.m_128365_("Sites", sites);
    return data;
  }

  public void register(BronzeSite site) {
    // The packed origin is the identity, so a prison reported again, as happens on each load of a
    // chunk holding its start, is ignored.
    long origin = site.origin().m_121878_();
    if (sites.containsKey(origin)) return;
    sites.put(origin, site.save());
    pending.add(origin);
    m_77762_();
  }

  @SubscribeEvent
  public static void loadLevel(LevelEvent.Load event) {
    if (event.getLevel() instanceof ServerLevel level
        && level.m_46472_().equals(Level.f_46428_)) {
      SPAWNS.put(level.m_7726_().m_214994_(), level.m_220360_());
      // Cache the stronghold ring positions for nearStronghold.
      StructureSet set = level.m_9598_().m_175515_(Registries.f_256998_)
          .m_7745_(new ResourceLocation("minecraft", "strongholds"));
      // Only a concentric-rings placement yields positions; otherwise RINGS gets no entry and
      // nearStronghold stays false.
      if (set != null && set.f_210004_() instanceof ConcentricRingsStructurePlacement ring) {
        List<ChunkPos> positions = level.m_7726_().m_255415_().m_255182_(ring);
        if (positions != null) RINGS.put(level.m_7726_().m_214994_(), List.copyOf(positions));
      }
    }
  }

  /** Queues prisons found in structure starts of loaded chunks. */
  @SubscribeEvent
  public static void loadChunk(ChunkEvent.Load event) {
    if (!(event.getLevel() instanceof ServerLevel level)) return;
    for (StructureStart start : event.getChunk().m_6633_().values()) {
      // Invalid starts are skipped, and the break queues at most one notice per start even when
      // several pieces are BronzePiece.
      if (!start.m_73603_()) continue;
      for (StructurePiece piece : start.m_73602_()) {
        if (piece instanceof BronzePiece bronze) {
          placed(level, bronze.site);
          break;
        }
      }
    }
  }

  @SubscribeEvent
  public static void tick(TickEvent.LevelTickEvent event) {
    if (event.phase != TickEvent.Phase.END
        || !(event.level instanceof ServerLevel level)
        || !level.m_46472_().equals(Level.f_46428_)) return;
    SPAWNS.put(level.m_7726_().m_214994_(), level.m_220360_());

    // The cap of 128 spreads a burst of chunk-load notices over several ticks.
    for (int processed = 0; processed < 128; ++processed) {
      Notice found = NOTICES.poll();
      if (found == null) break;
      if (found.level() == level) get(level).register(found.site());
    }
    if (level.m_46467_() % 20L == 0) get(level).ready(level);
  }

  private void ready(ServerLevel level) {
    // With 10 pending, four origins are taken from the head, and each either completes or returns
    // to the tail.
    int attempts = Math.min(4, pending.size());
    for (int i = 0; i < attempts; ++i) {
      long origin = pending.removeFirst();
      CompoundTag stored = sites.get(origin);
      BronzeSite site = BronzeSite.load(stored);

      BoundingBox box = site.bounds();
      boolean whole = true;
      // Block bounds shifted right by 4 give chunk coordinates; x from -20 to 40 covers chunks -2
      // through 2. Any null chunk lookup marks the site as not whole.
      for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; ++cx) {
        for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; ++cz) {
          if (level.m_7726_().m_7131_(cx, cz) == null) whole = false;
        }
      }
      if (!whole) {
        pending.addLast(origin);
        continue;
      }

      // false handles the Alo twin and true the Ade twin; separate flags mean a half-spawned pair
      // retries only the missing side.
      for (boolean ade : new boolean[] { false, true }) {
        String key = ade ? "AdeSpawned" : "AloSpawned";
        if (stored.m_128471_(key)) continue;

        // This name-based UUID is the same on every attempt and after restarts, so an AloEntity
        // already under this id only sets the flag.
        UUID id = UUID.nameUUIDFromBytes(("belnerix:bronze:" + origin + ":" + ade)
            .getBytes(StandardCharsets.UTF_8));
        if (level.m_8791_(id) instanceof AloEntity) {
          stored.m_128379_(key, true);
          m_77762_();
          continue;
        }

        AloEntity twin = (AloEntity) (ade ? AloModule.ADE : AloModule.ALO).get().m_20615_(level);
        // A failed creation leaves the flag unset, so this side is retried on a later pass.
        if (twin == null) continue;
        BlockPos seat = site.seat(ade);
        twin.m_20084_(id);

        // Shared encounter record for the pair, created once per prison.
        TwinsWorldData twins = TwinsWorldData.get(level.m_7654_());
        // The pair id depends only on the origin, and the record lists the same per-side ids built
        // above, so it matches both twins even if written before either spawns.
        UUID encounterId = UUID.nameUUIDFromBytes(("belnerix:bronze-pair:" + origin)
            .getBytes(StandardCharsets.UTF_8));
        if (!twins.encounters.containsKey(encounterId)) {
          CompoundTag encounter = new CompoundTag();
          encounter.m_128362_("id", encounterId);
          encounter.m_128359_("dimension", level.m_46472_().m_135782_().toString());
          encounter.m_128359_("state", "DUAL");
          for (boolean second : new boolean[] { false, true }) {
            encounter.m_128362_(second ? "ade" : "alo", UUID.nameUUIDFromBytes(
                ("belnerix:bronze:" + origin + ":" + second).getBytes(StandardCharsets.UTF_8)));
          }
          twins.encounters.put(encounterId, new TwinsEncounter(encounter));
          twins.m_77762_();
        }
        twin.encounterId = encounterId;
        twin.bronze.bind(site);

        // The flag is set only when the block below the seat passes m_280296_ and both m_45786_
        // and m_7967_ return true; otherwise the site is requeued.
        if (level.m_8055_(seat.m_7495_()).m_280296_()
            && level.m_45786_(twin) && level.m_7967_(twin)) {
          twin.combat.encounter();
          stored.m_128379_(key, true);
          m_77762_();
        }
      }
      // Complete is set only once both sides are flagged; completed origins leave the pending
      // queue for good.
      if (stored.m_128471_("AloSpawned") && stored.m_128471_("AdeSpawned")) {
        stored.m_128379_("Complete", true);
        m_77762_();
      } else {
        pending.addLast(origin);
      }
    }
  }

  @SubscribeEvent
  public static void stop(ServerStoppedEvent event) {
    // Clears the static caches so a later server start in the same process begins empty.
    NOTICES.clear();
    SPAWNS.clear();
    RINGS.clear();
  }
}
