/*
 * Runs the powers of the Hermes boots on the server. Flight is granted in daytime, or at any time
 * at Titan level 2 or above. Stealth comes after a quiet spell, a capped safe descent follows when
 * flight is taken away mid-air, and a copper-fan bit opens for a short window. Each player tick
 * calls refresh, which grants or withdraws flight, updates the stealth and fan bits and then
 * applies descend. Runtime bookkeeping lives in a State per player in STATES. Anything that must
 * outlast a relog is mirrored into persistent data under the four string keys, and the three bits
 * are kept in the byte reached through HermesStateAccess.
 */
package dev.belnerix.hermes;

import dev.belnerix.ModItems;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.combat.GuardianStealth;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class HermesPowers {
  /**
   * Bit masks OR-ed into the HermesStateAccess byte, so a byte of 5 has NIGHT_STEALTH and
   * COPPER_FAN set but not SAFE_DESCENT.
   */
  public static final int NIGHT_STEALTH = 1;
  public static final int SAFE_DESCENT = 2;
  public static final int COPPER_FAN = 4;
  private static final String OWNED = "belnerix:hermes_flight_owned";
  private static final String WAS_FLYING = "belnerix:hermes_was_flying";
  private static final String DESCENT = "belnerix:hermes_descent";
  private static final String COMBAT = "belnerix:hermes_last_combat";
  /**
   * When the player has this attribute above zero, refresh treats flight as granted elsewhere and
   * leaves the abilities alone.
   */
  private static final ResourceLocation FOREIGN_FLIGHT = new ResourceLocation("attributeslib", "creative_flight");
  /**
   * quietSince is the game time of the last combat; eligible and wasFlying hold the previous
   * refresh's results; owns means these boots granted the current a.f_35936_; suppressed blocks
   * re-granting until eligibility drops and comes back.
   */
  private static final class State {
    long quietSince; boolean eligible; boolean owns; boolean suppressed; boolean wasFlying;
    State(long now) { this.quietSince = now; }
  }
  /**
   * Weak keys let entries go with unreferenced players, and logout, clone and server stop also
   * remove them directly.
   */
  private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
  private HermesPowers() {}
  public static int titan(Player player) { return TitanForgeLevel.level(player.m_6844_(EquipmentSlot.FEET)); }
  public static boolean penalizedFlight(Player player) { return flying(player) && titan(player) < 2; }
  public static boolean equipped(Player player) { return player.m_6844_(EquipmentSlot.FEET).m_41720_() instanceof HermesBootsItem; }
  public static boolean impervious(Player player) { return player.m_6844_(EquipmentSlot.FEET).m_150930_(ModItems.IMPERVIOUS_HERMES_WINGED_BOOTS.get()); }
  public static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }
  /**
   * Takes overworld day time modulo 24000 and counts the first 12000 as day, so 30000 maps to 6000
   * (day) and 37000 maps to 13000 (night).
   */
  public static boolean day(ServerPlayer player) { return Math.floorMod(player.f_8924_.m_129783_().m_46468_(), 24000L) < 12000L; }
  public static boolean flying(Player player) { return equipped(player) && player.m_150110_().f_35935_ && player.m_6084_() && !player.m_5833_(); }
  public static boolean flag(Player p, int flag) { return (((HermesStateAccess) p).hermes$state() & flag) != 0; }
  public static boolean hidden(Player p) { return p.m_6084_() && !p.m_5833_() && equipped(p) && flag(p, NIGHT_STEALTH); }
  private static void flag(ServerPlayer p, int flag, boolean set) {
    HermesStateAccess access = (HermesStateAccess) p;
    // Writes only on change; an old byte of 3 with flag 2 cleared gives 1.
    byte old = access.hermes$state(); byte next = (byte) (set ? old | flag : old & ~flag);
    if (next != old) access.hermes$state(next);
  }
  /**
   * Creates the State lazily, seeding owns and wasFlying from persistent data and raising
   * SAFE_DESCENT again if a descent was stored, so a player who comes back mid-descent keeps the
   * fall cap.
   */
  private static State state(ServerPlayer player) { return STATES.computeIfAbsent(player, p -> { State s = new State(now(p)); s.owns = p.getPersistentData().m_128471_(OWNED); s.wasFlying = p.getPersistentData().m_128471_(WAS_FLYING); if (p.getPersistentData().m_128471_(DESCENT)) flag(p, SAFE_DESCENT, true); return s; }); }
  private static void stealth(ServerPlayer player, boolean allowed) {
    // Returning when the bit already matches makes the particles and GuardianStealth calls fire
    // once per change rather than every tick.
    if (flag(player, NIGHT_STEALTH) == allowed) return;
    if (allowed) {
      if (!GuardianStealth.hidden(player)) { player.m_284548_().m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_()+0.18, player.m_20189_(), 5, 0.24,0.04,0.24, 0.03); }
      flag(player, NIGHT_STEALTH, true); GuardianStealth.activatedNearby(player);
    } else { flag(player, NIGHT_STEALTH, false); GuardianStealth.hermesDeactivated(player); if (player.m_6084_() && !GuardianStealth.hidden(player)) player.m_284548_().m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_()+0.16, player.m_20189_(), 4, 0.25,0.05,0.25, 0.012); }
  }
  /**
   * Restarts the quiet timer, stores it for login and drops stealth at once.
   */
  public static void combat(ServerPlayer player) { State state = state(player); state.quietSince = now(player); player.getPersistentData().m_128356_(COMBAT, state.quietSince); stealth(player, false); }
  public static void attacked(ServerPlayer player, DamageSource source) {
    // Worked out before combat() because combat clears NIGHT_STEALTH, after which hidden() would
    // be false; hits whose direct source is a HermesCopperFeather never release.
    boolean release = hidden(player) && impervious(player) && (titan(player) >= 2 || !day(player)) && !(source.m_7640_() instanceof HermesCopperFeather);
    combat(player); if (release) { flag(player, COPPER_FAN, true); ImperviousHermes.release(player); }
  }
  public static void refresh(ServerPlayer player) {
    State state = state(player); long now = now(player); boolean alive = player.m_6084_() && !player.m_5833_(); Abilities a = player.m_150110_();
    boolean eligible = alive && equipped(player) && ArtifactAbilityRegistry.allowed(player, player.m_6844_(EquipmentSlot.FEET), "hermes.flight") && (titan(player) >= 2 || day(player)) && !player.m_7500_();
    // Posted on every refresh so listeners can deny flight or mark it as another source's before
    // the decision below.
    HermesFlightEvent event = new HermesFlightEvent(player);
    MinecraftForge.EVENT_BUS.post(event);
    Attribute foreignFlight = ForgeRegistries.ATTRIBUTES.getValue(FOREIGN_FLIGHT);
    if (foreignFlight != null && player.m_21051_(foreignFlight) != null && player.m_21133_(foreignFlight) > 0.0D) event.retainOtherSource();
    // A new move into eligibility lifts any earlier suppression.
    if (!state.eligible && eligible) state.suppressed = false;
    // If these boots own flight but a.f_35936_ has gone false while still eligible, something else
    // withdrew it: ownership ends, re-granting is suppressed, and a player who was flying and is
    // off the ground stops flying and starts a safe descent.
    if (state.owns && !a.f_35936_ && state.eligible) { state.suppressed = true; state.owns = false; player.getPersistentData().m_128473_(OWNED); if (state.wasFlying && !player.m_20096_()) { a.f_35935_ = false; flag(player, SAFE_DESCENT, true); player.getPersistentData().m_128379_(DESCENT, true); player.m_6885_(); } }
    // Three-way choice: when flight belongs elsewhere, only ownership and descent are dropped.
    // When ineligible, denied or suppressed, the abilities are cleared only if these boots own
    // them, with safe descent if the player was airborne. Otherwise a.f_35936_ is granted and
    // owned, but only when it was false, so permission from another source is never claimed.
    if (player.m_7500_() || player.m_5833_() || event.otherSource()) { state.owns = false; player.getPersistentData().m_128473_(OWNED); clearDescent(player); }
    else if (!eligible || event.denied() || state.suppressed) { if (state.owns) { boolean airborne = a.f_35935_ || state.wasFlying; a.f_35936_ = false; a.f_35935_ = false; state.owns = false; player.getPersistentData().m_128473_(OWNED); player.m_6885_(); if (airborne && alive && !player.m_20096_()) { flag(player, SAFE_DESCENT, true); player.getPersistentData().m_128379_(DESCENT, true); } } }
    else if (!a.f_35936_) { a.f_35936_ = true; state.owns = true; player.getPersistentData().m_128379_(OWNED, true); player.m_6885_(); }
    state.eligible = eligible; state.wasFlying = a.f_35935_;
    // The fan bit survives only while alive, in the impervious boots and within 8 ticks of the
    // stored release time; a release at 100 is cleared at tick 109.
    if (!alive || !impervious(player) || now - player.getPersistentData().m_128454_("belnerix:hermes_copper_release") > 8) flag(player, COPPER_FAN, false);
    // Stored so state() can restore wasFlying after a relog.
    if (state.owns && a.f_35935_) player.getPersistentData().m_128379_(WAS_FLYING, true); else player.getPersistentData().m_128473_(WAS_FLYING);
    // Pulls quietSince back when the clock reads earlier, so the quiet check cannot stall.
    if (now < state.quietSince) state.quietSince = now;
    // Quiet means more than 100 ticks since combat: combat at 1000 is quiet from 1101.
    boolean quiet = now - state.quietSince > 100;
    // At Titan level 2 or above stealth needs only not flying; below that it needs night.
    stealth(player, alive && equipped(player) && ArtifactAbilityRegistry.allowed(player, player.m_6844_(EquipmentSlot.FEET), "hermes.stealth") && (titan(player) >= 2 ? !a.f_35935_ : !day(player)) && quiet);
    descend(player);
    // Trail every tenth tick in daytime flight, with the second particle only while moving.
    if (alive && equipped(player) && a.f_35935_ && day(player) && player.f_19797_ % 10 == 0) {
      player.m_284548_().m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_()+0.12, player.m_20189_(), 1, 0.25, 0.02, 0.25, 0.003);
      if (player.m_20184_().m_82556_() > 0.01) player.m_284548_().m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_()+0.08, player.m_20189_(), 1, 0.22, 0.01, 0.22, 0.002);
    }
  }
  public static void clearDescent(ServerPlayer player) { flag(player, SAFE_DESCENT, false); player.getPersistentData().m_128473_(DESCENT); }
  // Caps the fall speed while the safe-descent flag is set; clears it once the player lands or is otherwise supported.
  public static void descend(Player player) {
    if (!flag(player, SAFE_DESCENT)) return;
    // Any support or other movement mode ends the descent; only the server copy clears the stored
    // key.
    if (!player.m_6084_() || player.m_20096_() || player.m_20072_() || player.m_6147_() || player.m_20159_() || player.m_150110_().f_35935_ || player.m_21255_()) { if (player instanceof ServerPlayer server) clearDescent(server); return; }
    // Keeps vertical speed between -0.08 and 0, so -0.5 becomes -0.08 and 0.3 becomes 0, and
    // resets f_19789_ each call.
    Vec3 delta = player.m_20184_(); player.m_20334_(delta.f_82479_, Math.min(0.0, Math.max(-0.08, delta.f_82480_)), delta.f_82481_); player.f_19789_ = 0.0F;
  }
  /**
   * Clearing wasFlying before refresh stops a stale value from starting a new descent at the
   * destination.
   */
  public static void arrived(ServerPlayer player) { clearDescent(player); player.f_19789_ = 0F; State state = state(player); state.wasFlying = false; refresh(player); }
  @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) { if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) refresh(player); }
  /**
   * Zeroes the fall distance for a descending player and ends the descent on landing.
   */
  @SubscribeEvent public static void fall(LivingFallEvent event) { if (event.getEntity() instanceof Player player && flag(player, SAFE_DESCENT)) { event.setDistance(0); if (player instanceof ServerPlayer server) clearDescent(server); } }
  /**
   * Clamps the saved combat time to [now-101, now]: with now 5000, 4950 stays, anything older
   * becomes 4899 and is already quiet, and a later value becomes 5000.
   */
  @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) { State state = state(player); if (player.getPersistentData().m_128441_(COMBAT)) { long saved = player.getPersistentData().m_128454_(COMBAT); state.quietSince = Math.max(now(player) - 101, Math.min(now(player), saved)); } refresh(player); } }
  @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) refresh(player); }
  /**
   * Drops stealth first so GuardianStealth is told before the entry goes.
   */
  @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) { stealth(player, false); STATES.remove(player); } }
  /**
   * The replacement loses the ownership, descent and was-flying keys so none carry over, and
   * state() starts fresh for it.
   */
  @SubscribeEvent public static void clone(PlayerEvent.Clone event) { if (event.getOriginal() instanceof ServerPlayer original) { GuardianStealth.deactivated(original); STATES.remove(original); } if (event.getEntity() instanceof ServerPlayer replacement) { replacement.getPersistentData().m_128473_(OWNED); replacement.getPersistentData().m_128473_(DESCENT); replacement.getPersistentData().m_128473_(WAS_FLYING); } }
  @SubscribeEvent public static void stopped(ServerStoppedEvent event) { STATES.clear(); }
}
