/*
 * Keeps a bounded set of oracle pedestals near the camera and draws their idle effect each frame,
 * optionally paired with a Photon particle handle. observe() registers or refreshes an entry and
 * stamps it with the current frame. beginFrame() advances that frame counter at AFTER_SKY and
 * captures the frustum. render() drops entries not stamped this frame, gives Photon handles to the
 * nearest ones and draws geometry for each survivor. tick() prunes entries that went out of range
 * or stopped qualifying, and bind() resets all static state whenever the client level changes.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.client.oracle.OracleReadingPresentation;
import dev.belnerix.client.vfx.PhotonVfxBackend;
import dev.belnerix.effects.WeaponVfxConfig;
import dev.belnerix.sacred.OracleType;
import dev.belnerix.sacred.PedestalBlock;
import dev.belnerix.sacred.PedestalBlockEntity;
import dev.belnerix.sacred.SacredRegistry;
import dev.belnerix.vfx.VfxBudget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Bounded client lifecycle for altar-displayed gold and shadow idle effects. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OracleIdleController {
  /**
   * Insertion-ordered map from pedestal position to its tracked entry; its size is capped by
   * VfxBudget.ORACLE_IDLE.active() in observe().
   */
  private static final Map<BlockPos, Entry> ACTIVE = new LinkedHashMap<>();

  private static ClientLevel world;
  private static Frustum frustum;
  private static PhotonVfxBackend backend;
  private static boolean initialized;
  /**
   * Set when a Photon start returns null; this disables Photon for every entry until reload()
   * resets it.
   */
  private static boolean failed;
  /**
   * When null, the config flag decides whether Photon is used; tests can force it either way.
   */
  private static Boolean photonOverride;
  /**
   * Advanced once per client tick while m_91104_() is false, so phase() holds still during those
   * ticks.
   */
  private static long ticks;
  private static long frame;
  private static long starts;
  private static long stops;
  /**
   * The vertex and draw counts are reset by beginFrame() and accumulated by render() within one
   * frame.
   */
  private static int vertices;
  private static int draws;
  private static int failures;

  private static final class Entry {
    final PedestalBlockEntity entity;
    final OracleType type;
    long seen;
    PhotonVfxBackend.OracleIdleHandle handle;

    Entry(PedestalBlockEntity entity, OracleType type) {
      this.entity = entity;
      this.type = type;
      // Starting at the current frame lets an entry created by observe() survive the seen check in
      // render() on that same frame.
      this.seen = frame;
    }
  }

  /**
   * A level change, including to null, clears every entry and counter before the new level is
   * stored.
   */
  private static void bind() {
    ClientLevel next = Minecraft.m_91087_().f_91073_;
    if (next != world) {
      clear();
      world = next;
    }
  }

  /**
   * Requires a live, loaded, still-registered pedestal in the bound level whose block state is
   * active, with no reading presentation at that position; only ORACLE and NAMELESS displays
   * qualify.
   */
  private static boolean eligible(PedestalBlockEntity entity) {
    if (world == null
        || entity == null
        || entity.m_58901_()
        || entity.m_58904_() != world
        || !world.m_46805_(entity.m_58899_())
        || world.m_7702_(entity.m_58899_()) != entity
        || !entity.m_58900_().m_60713_(SacredRegistry.ORACLE_OFFERING_PEDESTAL)
        || !entity.m_58900_().m_61143_(PedestalBlock.ACTIVE)
        || OracleReadingPresentation.at(entity.m_58899_()) != null) return false;
    OracleType displayed = OracleType.of(entity.getDisplayedOracle());
    return displayed == OracleType.ORACLE || displayed == OracleType.NAMELESS;
  }

  /** Shared phase is derived from the tick counter, the partial tick and the world position. */
  public static double phase(BlockPos pos, float partial) {
    bind();
    // The offset floorMod(pos, 160) stays in 0..159 even for negative packed positions, which
    // keeps neighbouring altars out of step. For example, ticks 40, partial 0.5 and offset 17 give
    // 57.5.
    return ticks + partial + Math.floorMod(pos.m_121878_(), 160);
  }

  public static AABB bounds(BlockPos pos) {
    // The box reaches 0.28 past each horizontal block face and 2.25 blocks up, so the raised item
    // stays inside it for culling.
    return new AABB(pos.m_123341_() - 0.28, pos.m_123342_(), pos.m_123343_() - 0.28,
        pos.m_123341_() + 1.28, pos.m_123342_() + 2.25, pos.m_123343_() + 1.28);
  }

  public static boolean visible(PedestalBlockEntity entity, Vec3 camera, double range) {
    bind();
    // Squared distances are compared to avoid a square root. A null frustum, before the first
    // AFTER_SKY stage or after clear(), counts as visible.
    return entity.m_58899_().m_252807_().m_82557_(camera) <= range * range
        && (frustum == null || frustum.m_113029_(bounds(entity.m_58899_())));
  }

  public static void observe(PedestalBlockEntity entity) {
    bind();
    if (!eligible(entity)) return;
    Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
    if (!visible(entity, camera, 32.0)) return;
    BlockPos pos = entity.m_58899_();
    OracleType type = OracleType.of(entity.getDisplayedOracle());
    Entry entry = ACTIVE.get(pos);
    // A different block entity object or displayed type at the same position replaces the old
    // entry, closing its handle first.
    if (entry != null && (entry.entity != entity || entry.type != type)) {
      retire(entry);
      ACTIVE.remove(pos);
      entry = null;
    }
    if (entry == null) {
      // When the budget is full, the farthest entry is evicted only if it is farther than the
      // newcomer. For example, squared distances 400 versus 100 evict, while 100 versus 400 skips
      // the new pedestal.
      if (ACTIVE.size() >= VfxBudget.ORACLE_IDLE.active()) {
        Entry far = ACTIVE.values().stream()
            .max(Comparator.comparingDouble(e -> e.entity.m_58899_().m_252807_().m_82557_(camera)))
            .orElse(null);
        if (far == null
            || far.entity.m_58899_().m_252807_().m_82557_(camera)
                <= pos.m_252807_().m_82557_(camera)) return;
        retire(far);
        ACTIVE.remove(far.entity.m_58899_());
      }
      entry = new Entry(entity, type);
      ACTIVE.put(pos.m_7949_(), entry);
    }
    entry.seen = frame;
  }

  private static boolean usePhoton() {
    // Photon needs no prior failure, the override or config to be on, and particle settings at
    // ALL.
    return !failed
        && (photonOverride != null ? photonOverride : WeaponVfxConfig.PHOTON_ENABLED.get())
        && Minecraft.m_91087_().f_91066_.m_231929_().m_231551_() == ParticleStatus.ALL;
  }

  /**
   * Closing only the handle keeps the entry in the map, so it falls back to native geometry unless
   * the caller also removes it.
   */
  private static void retire(Entry entry) {
    if (entry.handle != null) {
      entry.handle.close();
      entry.handle = null;
      stops++;
    }
  }

  private static Vec3 anchor(Entry entry, float partial) {
    BlockPos p = entry.entity.m_58899_();
    // The yaw comes from the pedestal's facing and matches the rotation in render(); the anchor
    // sits 0.06 blocks back from the block centre along that yaw.
    double yaw = Math.toRadians(180.0F
        - entry.entity.m_58900_().m_61143_(PedestalBlock.FACING).m_122435_());
    return new Vec3(p.m_123341_() + 0.5 + Math.sin(yaw) * -0.06,
        p.m_123342_() + OracleIdlePose.height(entry.type, phase(p, partial)),
        p.m_123343_() + 0.5 + Math.cos(yaw) * -0.06);
  }

  public static void clear() {
    ACTIVE.values().forEach(OracleIdleController::retire);
    ACTIVE.clear();
    // The starts, stops and failures totals are not reset here, so they accumulate across levels.
    if (backend != null) backend.clearOracleIdle();
    world = null;
    frustum = null;
    ticks = 0;
    frame = 0;
    draws = 0;
    vertices = 0;
  }

  public static void reload() {
    clear();
    if (backend != null) backend.reload();
    backend = null;
    // Clearing the failed flag and the initialized flag lets the next render() create a fresh
    // backend.
    failed = false;
    initialized = false;
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    clear();
  }

  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    bind();
    if (world == null) return;
    Minecraft mc = Minecraft.m_91087_();
    if (!mc.m_91104_()) ticks++;
    for (Iterator<Entry> it = ACTIVE.values().iterator(); it.hasNext(); ) {
      Entry entry = it.next();
      if (!eligible(entry.entity)
          || OracleType.of(entry.entity.getDisplayedOracle()) != entry.type
          || entry.entity.m_58899_().m_252807_()
              .m_82557_(mc.f_91063_.m_109153_().m_90583_()) > 32 * 32.0) {
        retire(entry);
        it.remove();
      } else if (!usePhoton()) retire(entry);
    }
  }

  @SubscribeEvent
  public static void beginFrame(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
    bind();
    frustum = event.getFrustum();
    frame++;
    draws = 0;
    vertices = 0;
  }

  public static void render(RenderLevelStageEvent event) {
    bind();
    if (world == null) return;
    Minecraft mc = Minecraft.m_91087_();
    Vec3 camera = event.getCamera().m_90583_();
    for (Iterator<Entry> it = ACTIVE.values().iterator(); it.hasNext(); ) {
      Entry e = it.next();
      // Entries that observe() did not refresh this frame are dropped, so render() has to run
      // after the frame's observe() calls.
      if (e.seen != frame || !eligible(e.entity) || OracleType.of(e.entity.getDisplayedOracle()) != e.type) {
        retire(e);
        it.remove();
      }
    }

    ArrayList<Entry> visible = new ArrayList<>(ACTIVE.values());
    visible.sort(Comparator.comparingDouble(e -> e.entity.m_58899_().m_252807_().m_82557_(camera)));
    MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
    PoseStack pose = event.getPoseStack();
    Set<Entry> photonVisible = Collections.newSetFromMap(new IdentityHashMap<>());
    if (usePhoton()) {
      for (Entry entry : visible) {
        // Photon slots go nearest-first, up to the target budget, and only within 16 blocks (a
        // squared distance of 256).
        if (photonVisible.size() >= VfxBudget.ORACLE_IDLE.targets()) break;
        if (entry.entity.m_58899_().m_252807_().m_82557_(camera) <= 256.0) {
          photonVisible.add(entry);
        }
      }
    }
    for (Entry entry : visible) {
      if (!photonVisible.contains(entry)) retire(entry);
    }
    for (Entry entry : visible) {
      BlockPos p = entry.entity.m_58899_();
      double distance = p.m_252807_().m_82557_(camera);
      // Squared distances of up to 100 (10 blocks) give LOD 0 and up to 484 (22 blocks) give LOD
      // 1; anything farther gives LOD 2.
      int lod = distance <= 100.0 ? 0 : distance <= 484.0 ? 1 : 2;
      boolean wants = usePhoton() && photonVisible.contains(entry);
      if (wants) {
        // The backend is created once. If create() returns null, initialized stays true, so there
        // is no retry until reload().
        if (!initialized) {
          initialized = true;
          backend = PhotonVfxBackend.create();
        }
        // A dead handle is closed so a new one can start in the same pass.
        if (entry.handle != null && !entry.handle.alive()) retire(entry);
        if (entry.handle == null && backend != null) {
          ResourceLocation id =
              SacredRegistry.id(entry.type == OracleType.ORACLE
                  ? "oracle/gold_idle"
                  : "oracle/nameless_idle");
          entry.handle = backend.startOracleIdle(id, anchor(entry, event.getPartialTick()));
          if (entry.handle != null) starts++;
          else {
            failures++;
            failed = true;
          }
        }
        if (entry.handle != null) entry.handle.updateAnchor(anchor(entry, event.getPartialTick()));
      } else retire(entry);
      // The 1800-vertex headroom stops drawing before the budget overflows. Because the list is
      // sorted nearest-first, the farthest entries are the ones skipped.
      if (vertices > VfxBudget.ORACLE_IDLE.vertices() - 1800) {
        retire(entry);
        continue;
      }

      double phase = phase(p, event.getPartialTick());
      pose.m_85836_();
      try {
        pose.m_85837_(p.m_123341_() + 0.5 - camera.f_82479_, p.m_123342_() - camera.f_82480_,
            p.m_123343_() + 0.5 - camera.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F
            - entry.entity.m_58900_().m_61143_(PedestalBlock.FACING).m_122435_()));
        // The altar transform is copied before the item pose is applied, so the geometry gets both
        // the fixed altar frame and the moving item frame.
        Matrix4f altarMatrix = new Matrix4f(pose.m_85850_().m_252922_());
        OracleIdlePose.applyItem(pose, entry.type, phase);
        vertices += OracleIdleGeometry.render(
            buffers,
            altarMatrix,
            pose.m_85850_().m_252922_(),
            entry.type,
            phase,
            lod,
            entry.handle != null);
        draws++;
      } finally {
        pose.m_85849_();
      }
    }
    // The two effect render types are flushed once after every entry is drawn.
    buffers.m_109912_(FxRenderTypes.SHADE);
    buffers.m_109912_(FxRenderTypes.GLOW);
  }

  public static void setPhotonEnabledForTest(Boolean enabled) {
    photonOverride = enabled;
    // Closing the handles makes the next render() restart them under the new setting.
    ACTIVE.values().forEach(OracleIdleController::retire);
  }

  public static int activeCount() {
    return ACTIVE.size();
  }

  public static int photonCount() {
    return (int) ACTIVE.values().stream()
        .filter(e -> e.handle != null && e.handle.alive())
        .count();
  }

  public static int nativeCount() {
    // Counts tracked entries without a live handle, which rely on geometry alone.
    return activeCount() - photonCount();
  }

  public static int particleCount() {
    return ACTIVE.values().stream()
        .filter(e -> e.handle != null)
        .mapToInt(e -> e.handle.particleCount())
        .sum();
  }

  public static long starts() {
    return starts;
  }

  public static long stops() {
    return stops;
  }

  public static int renderedVertices() {
    return vertices;
  }

  public static int renderedCount() {
    return draws;
  }

  public static int failureCount() {
    return failures;
  }

  public static OracleType currentType(BlockPos pos) {
    Entry e = ACTIVE.get(pos);
    return e == null ? null : e.type;
  }

  public static Vec3 anchor(BlockPos pos, float partial) {
    Entry e = ACTIVE.get(pos);
    // An untracked position yields the zero vector.
    return e == null ? Vec3.f_82478_ : anchor(e, partial);
  }

  public static long photonDrawFrames() {
    return ACTIVE.values().stream()
        .filter(e -> e.handle != null)
        .mapToLong(e -> e.handle.sampledFrames())
        .sum();
  }

  private OracleIdleController() {}
}
