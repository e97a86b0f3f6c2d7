/*
 * Keeps client-side visual state for the Artemis bow and draws its release and impact bursts in
 * the world. Charge packets feed charge(), which tracks each player's synced draw so that ready()
 * and progress() can gate the full-draw look. sample() records where the drawn bow tip sits each
 * frame, so release() can start its burst there. release() and impact() pass through accept() for
 * deduplication and range checks, then add() queues a Burst that render() draws each frame with
 * camera-relative geometry. tick() must run every client tick, because it is the only place the
 * maps and the burst queue expire.
 */
package dev.belnerix.client.vfx.artemis;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.ArtemisBowItem;
import dev.belnerix.client.FxGeometry;
import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.client.vfx.WeaponVfxManager;
import dev.belnerix.effects.ArtemisArrowSync;
import dev.belnerix.effects.BowVisualSync;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side charge state and burst renderer for the Artemis bow. */
public final class BowVfx {
  /**
   * Latest charge packet per entity id, with the whole client tick it arrived on; entries older
   * than 15 ticks are pruned by tick() and ignored by ready().
   */
  private static final Map<Integer, State> charges = new HashMap<>();
  /**
   * Dedup keys from accept(), kept in insertion order so the oldest is evicted first once more
   * than 128 are held.
   */
  private static final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();
  /**
   * World-space bow tip per entity id from sample(), at most 32 players, each kept for about 3
   * ticks.
   */
  private static final Map<Integer, Anchor> anchors = new HashMap<>();
  private static final Map<Integer, Double> releases = new HashMap<>();
  private static final Map<Integer, Double> readied = new HashMap<>();
  /**
   * Bursts ordered oldest first and capped at 24; add() drops from the front.
   */
  private static final ArrayDeque<Burst> bursts = new ArrayDeque<>();
  /**
   * Running counts that only grow here; clear() does not reset them, while vertices is reset at
   * the start of every render() call and peakVertices keeps the largest frame.
   */
  public static int readyTransitions; public static int released; public static int entityHits; public static int blockHits;
  public static int vertices; public static int peakVertices; public static int firstPersonSamples; public static int worldSamples;
  private static boolean sdk() { return ModList.get().isLoaded("photon"); }
  /**
   * Tick clock plus the partial tick, so fades move smoothly between ticks; every double timestamp
   * here uses it, while charges and seen use the whole-tick clock.
   */
  public static double now() { return WeaponVfxManager.tickClock() + Minecraft.m_91087_().m_91296_(); }
  public static void clear() { charges.clear(); seen.clear(); anchors.clear(); releases.clear(); readied.clear(); bursts.clear(); if (sdk()) BowPhoton.clear(); }
  public static void reload() { clear(); if (sdk()) BowPhoton.reload(); }
  /**
   * Lifetimes are in ticks: a burst born at 100.0 is removed once now() passes 109.0, beyond its
   * longest 7-tick fade in render().
   */
  public static void tick() { long t = WeaponVfxManager.tickClock(); charges.values().removeIf(s -> t - s.received > 15); anchors.values().removeIf(a -> now() - a.time > 3); releases.values().removeIf(v -> now() - v > 4); readied.values().removeIf(v -> now() - v > 5); bursts.removeIf(b -> now() - b.born > 9); seen.values().removeIf(v -> t - v > 60); if (sdk()) BowPhoton.tick(); }
  public static int active() { return bursts.size(); } public static int chargeCount() { return charges.size(); }

  public static void charge(BowVisualSync.Charge m) {
    Minecraft mc = Minecraft.m_91087_();
    // Drops the packet unless the id resolves to a living entity with the packet's UUID, so a
    // reused entity id cannot take over another player's charge.
    if (!(mc.f_91073_ != null && mc.f_91073_.m_6815_(m.player()) instanceof LivingEntity owner) || !owner.m_20148_().equals(m.uuid())) return;
    State old = charges.get(m.player());
    // A lower session number belongs to an earlier draw and must not overwrite the current one.
    if (old != null && m.session() < old.packet.session()) return;
    // For the local player, an active packet is ignored unless the player is actually using an
    // Artemis bow and the packet's draw time is at most 5 ticks ahead of the local use time.
    if (m.active() && owner == mc.f_91074_ && (!owner.m_6117_() || !(owner.m_21211_().m_41720_() instanceof ArtemisBowItem) || m.used() > owner.m_21252_() + 5)) return;
    if (!m.active()) { charges.remove(m.player()); return; }
    // New players are refused once 32 are tracked, but players already tracked can still update.
    if (charges.size() >= 32 && !charges.containsKey(m.player())) return;
    charges.put(m.player(), new State(m, WeaponVfxManager.tickClock()));
    // Fires once per draw, on the first packet past 40 ticks: either the session is new, or the
    // previous packet in it was still at 40 or below.
    if (m.awakened() && m.used() > 40 && (old == null || old.packet.session() != m.session() || old.packet.used() <= 40)) {
      readyTransitions++; readied.put(m.player(), now());
      // 144 is 12 squared, so the cue plays only within 12 blocks of the camera.
      if (owner.m_20238_(mc.f_91063_.m_109153_().m_90583_()) < 144) mc.f_91073_.m_7785_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), SoundEvents.f_144243_, SoundSource.PLAYERS, .18f, 1.32f, false);
    }
  }

  public static boolean ready(LivingEntity owner, ItemStack stack) {
    // Local checks come first: a live owner using this exact stack (by identity), an awakened bow,
    // and more than 40 ticks of use, computed as use duration minus remaining ticks.
    if (owner == null || !owner.m_6084_() || !owner.m_6117_() || owner.m_21211_() != stack || !(stack.m_41720_() instanceof ArtemisBowItem b) || !b.isAwakened() || stack.m_41779_() - owner.m_21212_() <= 40) return false;
    State s = charges.get(owner.m_19879_());
    // The synced charge must also agree, be at most 15 ticks old, and carry the same bow id as the
    // stack's tag, so a stale packet or one for another bow cannot light the ready state.
    return s != null && s.packet.active() && s.packet.awakened() && s.packet.used() > 40 && WeaponVfxManager.tickClock() - s.received <= 15 && stack.m_41782_() && stack.m_41783_().m_128403_("belnerix:ArtemisBowId") && s.packet.bow().equals(stack.m_41783_().m_128342_("belnerix:ArtemisBowId"));
  }
  /** Draw progress; stays below 1 until the synced charge confirms the ready state. */
  public static float progress(LivingEntity owner, ItemStack stack, float partial) { if (owner == null || !owner.m_6117_() || owner.m_21211_() != stack) return 0; if (ready(owner, stack)) return 1f; return Math.min(.975f, (stack.m_41779_() - owner.m_21212_() + partial) / 41f); }
  /**
   * Linear fade from 1 to 0 over 4 ticks after the ready transition, so 2 ticks later it gives
   * 0.5; releaseLight does the same over 3 ticks.
   */
  public static float readyLight(LivingEntity owner) { Double at = owner == null ? null : readied.get(owner.m_19879_()); return at == null ? 0 : (float) Math.max(0, 1 - (now() - at) / 4); }
  public static float releaseLight(LivingEntity owner) { Double at = owner == null ? null : releases.get(owner.m_19879_()); return at == null ? 0 : (float) Math.max(0, 1 - (now() - at) / 3); }

  public static void sample(LivingEntity owner, ItemStack stack, PoseStack pose, boolean hand, boolean world, Matrix4f inverse, Vec3 camera) {
    if (owner == null || !(hand || world) || !owner.m_6117_() || owner.m_21211_() != stack) return;
    // Pull fraction, clamped to 1, against the bow's own charge length; the cast requires the
    // stack to hold an ArtemisBowItem.
    float pull = Math.min(1, (float) (stack.m_41779_() - owner.m_21212_()) / ((ArtemisBowItem) stack.m_41720_()).chargeTicks());
    // Three flex steps: a pull of .7 gives .68, so the tip x below is .643 + .68 * .52 ≈ .997.
    float flex = pull >= .9 ? 1 : pull >= .65 ? .68f : .25f;
    // Draw tip in item-local units; first-person samples are rotated by the camera, world samples use the given camera position.
    Vector3f v = new Vector3f(.643f + flex * .52f, .5f, .5f);
    // Applies the current pose and then the given inverse to move the tip out of item space;
    // non-finite results are dropped before they can become an anchor.
    new Matrix4f(inverse).mul(pose.m_85850_().m_252922_()).transformPosition(v); if (!v.isFinite()) return;
    // First-person tips are also rotated by the camera rotation and offset from the live camera
    // position, which replaces the camera argument.
    if (hand) { Minecraft.m_91087_().f_91063_.m_109153_().m_253121_().transform(v); camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_(); firstPersonSamples++; } else worldSamples++;
    if (anchors.size() < 32 || anchors.containsKey(owner.m_19879_())) anchors.put(owner.m_19879_(), new Anchor(new Vec3(v.x, v.y, v.z).m_82549_(camera), now()));
  }
  /**
   * Accepts only styles 1 to 4, finite points within 48 blocks of the camera (2304 is 48 squared),
   * and keys not seen in the last 60 ticks, so the first report of a key wins.
   */
  private static boolean accept(String key, Vec3 point, int style) { Minecraft mc=Minecraft.m_91087_(); if (mc.f_91073_ == null || style < 1 || style > 4 || !Double.isFinite(point.m_82556_()) || point.m_82557_(mc.f_91063_.m_109153_().m_90583_()) > 2304) return false; if (seen.put(key, WeaponVfxManager.tickClock()) != null) return false; while (seen.size() > 128) seen.remove(seen.keySet().iterator().next()); return true; }
  /**
   * Prefers a sampled bow tip under 3 ticks old and within 3 blocks (9 squared distance) of the
   * reported point. If the chosen point lies within 1.2 blocks of the camera, the burst moves 1.2
   * blocks ahead of the reported point along the shot direction so it does not fill the view.
   */
  public static void release(BowVisualSync.Release m) { if (!accept("r" + m.uuid(), m.point(), m.style())) return; released++; releases.put(m.player(), now()); Anchor a=anchors.get(m.player()); Vec3 point = a != null && now() - a.time < 3 && a.point.m_82557_(m.point()) < 9 ? a.point : m.point(); if (point.m_82557_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) < 1.44) point = m.point().m_82549_(m.direction().m_82490_(1.2)); add(point, m.direction(), m.style(), false, false); }
  /**
   * The key includes target and tick, so one arrow can report several distinct hits while repeats
   * of the same hit are dropped.
   */
  public static void impact(ArtemisArrowSync.Impact m) { if (!accept("h" + m.uuid() + ":" + m.target() + ":" + m.tick(), m.point(), m.style())) return; if (m.entityHit()) entityHits++; else blockHits++; add(m.point(), m.direction(), m.style(), true, m.entityHit()); }
  /**
   * BowPhoton.burst's result is stored so render() can skip the star for bursts that path already
   * drew.
   */
  private static void add(Vec3 point, Vec3 direction, int style, boolean hit, boolean entity) { if (!Double.isFinite(direction.m_82556_())) return; while (bursts.size() >= 24) bursts.removeFirst(); boolean photon=sdk() && BowPhoton.burst(point,direction,style,hit,entity); bursts.add(new Burst(point,direction.m_82541_(),style,hit,entity,now(),photon)); }

  public static void render(RenderLevelStageEvent e) {
    vertices=0; Minecraft mc=Minecraft.m_91087_(); if (mc.f_91073_==null) return; MultiBufferSource.BufferSource buffers=mc.m_91269_().m_110104_(); VertexConsumer out=buffers.m_6299_(FxRenderTypes.GLOW); Vec3 cam=e.getCamera().m_90583_(); float quality=WeaponVfxManager.quality();
    for (Burst b:bursts) {
      // Hits fade over 7 ticks and releases over 3.5. A burst is skipped once faded, once the
      // frame has passed 3000 vertices, or when a 5-block box around it is outside the frustum.
      double age=now()-b.born, life=b.hit?7:3.5; float fade=(float)Math.max(0,1-age/life); if (fade<=0 || vertices>3000 || !e.getFrustum().m_113029_(AABB.m_165882_(b.point,5,5,5))) continue;
      // Positions are made camera-relative to match the pose matrix, and style sets power from .28
      // up to 1.
      boolean high=b.style==4, mid=b.style==3, penetration=b.hit && b.entity && high; float power=high?1:mid?.65f:b.style==2?.46f:.28f; Vec3 p=b.point.m_82546_(cam), d=b.direction;
      // Top-style entity hits get an outer and an inner spindle that shorten with age; at age 2
      // the length is 2.5 * (1 - 2/5) = 1.5 blocks.
      if (penetration && age < 4) { double length=2.5*(1-age/5); vertices += MoonGeometry.spindle(out,e.getPoseStack().m_85850_().m_252922_(),p.m_82546_(d.m_82490_(.85)),p.m_82549_(d.m_82490_(length)),.16*fade,0xFFF0CB,fade*.2f); vertices += MoonGeometry.spindle(out,e.getPoseStack().m_85850_().m_252922_(),p.m_82546_(d.m_82490_(.6)),p.m_82549_(d.m_82490_(length-.15)),.065*fade,0xFFFCF1,fade*.95f); }
      if (!b.hit && high && age < 2.5) { vertices += MoonGeometry.spindle(out,e.getPoseStack().m_85850_().m_252922_(),p.m_82546_(d.m_82490_(.25)),p.m_82549_(d.m_82490_(1.45)),.06*fade,0xFFF5DD,fade*.55f); }
      // The star is drawn for bursts BowPhoton did not draw, and also for hits younger than 2.5
      // ticks.
      if (!b.photon || (b.hit && age < 2.5)) { Vec3 right=new Vec3(e.getCamera().m_252775_()), up=new Vec3(e.getCamera().m_253028_()); FxGeometry.star(out,e.getPoseStack().m_85850_().m_252922_(),p,right,up,(b.hit?.4:.16)*power*fade,0xFFF5DD,fade*.8f); vertices+=8; }
      // Streaks are spaced 2.399 radians apart around the direction so they never line up. For a
      // vertical direction the cross product vanishes, so the x axis is used instead, and the loop
      // stops at 3072 vertices.
      if (!b.hit || penetration) { Vec3 side=d.m_82537_(new Vec3(0,1,0)).m_82541_(); if (side.m_82556_()<.1) side=new Vec3(1,0,0); Vec3 up=d.m_82537_(side); int count=quality<.5?2:high?6:3; for (int i=0;i<count&&vertices<3072;i++) { double angle=i*2.399; Vec3 radial=side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle))); Vec3 start=p.m_82549_(radial.m_82490_((.025+age*.025)*power)).m_82549_(d.m_82490_(age*.12)); Vec3 end=start.m_82549_(d.m_82490_((.18+power*.42)*fade)); FxGeometry.line(out,e.getPoseStack().m_85850_().m_252922_(),start,end,Vec3.f_82478_,.018*power,0xFFE2A3,fade*fade*.7f); vertices+=4; } }
    }
    // Flushes the glow batch once after all bursts are emitted.
    buffers.m_109912_(FxRenderTypes.GLOW); peakVertices=Math.max(peakVertices,vertices);
  }

  private record State(BowVisualSync.Charge packet, long received) {} private record Burst(Vec3 point, Vec3 direction, int style, boolean hit, boolean entity, double born, boolean photon) {} private record Anchor(Vec3 point, double time) {} private BowVfx() {}
}
