/*
 * Runs the guardian-dragon trial for each court site stored in CourtData. The server tick spawns
 * the dragon once a qualifying player is near, keeps it at home and respawns it after it has been
 * missing for a while. Damage events add players to the site's party, and the dragon's death marks
 * the site defeated. reset and combatReset clear this state. A dragon counts only while its court
 * id and trialAttempt token match the site's dragon and guardianAttempt, and dragons that fail
 * this check are refused when they join a level. Each change to a site is followed by m_77762_ on
 * the level's CourtData.
 */
package dev.belnerix.dragon;

import dev.belnerix.colchis.court.CourtController;
import dev.belnerix.colchis.court.CourtData;
import dev.belnerix.protection.SharedGuard;

import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class DragonTrial {
  private DragonTrial() {}

  /**
   * True only when the site is defeated, the defeated dragon is recorded and the player was in the
   * party that won.
   */
  public static boolean resolved(ServerLevel l, CourtData.Site s, ServerPlayer p) {
    return s.guardianDefeated && s.defeatedDragon != null && s.guardianParty.contains(p.m_20148_());
  }

  private static CourtData.Site site(ColchianDragon d) {
    // Null when the dragon has no court, and also when CourtData has no site under that court id.
    return d.court == null ? null : CourtData.get((ServerLevel) d.m_9236_()).sites.get(d.court);
  }

  public static boolean valid(ColchianDragon d, CourtData.Site s) {
    // A dragon from an earlier attempt fails here once reset or combatReset has replaced the
    // site's dragon or token.
    return s != null && d.m_20148_().equals(s.dragon) && d.trialAttempt != null && d.trialAttempt.equals(s.guardianAttempt);
  }

  public static void damage(ColchianDragon d, DamageSource source) {
    CourtData.Site s = site(d);
    if (!valid(d, s) || !(source.m_7639_() instanceof ServerPlayer p)
        || p.m_7500_() || p.m_5833_() || !CourtController.personal(p, s)
        || !d.contains(p.m_20182_())) return;
    // Set.add returns false for a player already in the party, so the data is marked only on a
    // player's first qualifying hit.
    if (s.guardianParty.add(p.m_20148_())) CourtData.get((ServerLevel) d.m_9236_()).m_77762_();
  }

  @SubscribeEvent
  public static void death(LivingDeathEvent e) {
    if (!(e.getEntity() instanceof ColchianDragon d) || d.m_9236_().f_46443_ || SharedGuard.admin(d)
        || e.getSource().m_276093_(DamageTypes.f_286979_)) return;
    CourtData.Site s = site(d);
    // Nothing is credited for an empty party or for a site that is already defeated.
    if (!valid(d, s) || s.guardianDefeated || s.guardianParty.isEmpty()) return;
    // Every participant must still be alive and inside the arena
    for (UUID id : s.guardianParty) {
      ServerPlayer participant = d.m_20194_().m_6846_().m_11259_(id);
      // A single member that the player list cannot find, or that is in another level or outside
      // the arena, cancels the whole credit for this death.
      if (participant == null || !participant.m_6084_() || participant.m_9236_() != d.m_9236_()
          || !d.contains(participant.m_20182_())) return;
    }
    // These two fields together are what resolved() checks, along with party membership.
    s.guardianDefeated = true;
    s.defeatedDragon = d.m_20148_();
    CourtData.get((ServerLevel) d.m_9236_()).m_77762_();
    for (UUID id : s.guardianParty) {
      ServerPlayer p = d.m_20194_().m_6846_().m_11259_(id);
      if (p != null) p.m_5661_(Component.m_237115_("message.belnerix.dragon.defeated"), false);
    }
  }

  public static void reset(ServerLevel l, CourtData.Site s) {
    if (s.dragon != null && l.m_8791_(s.dragon) instanceof ColchianDragon d) {
      // The live dragon's combat is reset before SharedGuard removes it. Every trial field is then
      // cleared, so the tick can spawn a fresh dragon with a new token.
      d.getCombat().reset();
      SharedGuard.administratorKill(d);
    }
    s.defeatedDragon = null;
    s.guardianAttempt = null;
    s.dragon = null;
    s.guardianDefeated = false;
    s.guardianParty.clear();
    s.dragonMissing = 0L;
    CourtData.get(l).m_77762_();
  }

  /**
   * Starts a new attempt for the same dragon: the party is emptied and dragon and site get the
   * same new token, so valid() still holds. It does nothing once the site is defeated.
   */
  public static void combatReset(ColchianDragon d) {
    CourtData.Site s = site(d);
    if (!valid(d, s) || s.guardianDefeated) return;
    s.guardianParty.clear();
    s.guardianAttempt = UUID.randomUUID();
    d.trialAttempt = s.guardianAttempt;
    CourtData.get((ServerLevel) d.m_9236_()).m_77762_();
  }

  // Tests the point against the arena box in the site's unrotated local frame
  public static boolean contains(ColchianDragon d, Vec3 p) {
    CourtData.Site s = site(d);
    if (s == null) return false;
    Rotation inverse = switch (s.rotation) {
      case NONE -> Rotation.NONE;
      case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
      case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
      // Only CLOCKWISE_180 reaches the default, and it is its own inverse.
      default -> Rotation.CLOCKWISE_180;
    };
    BlockPos at = BlockPos.m_274446_(p).m_121996_(s.origin).m_7954_(inverse);
    // Inclusive local bounds are x -31..31, y 23..60 and z -78..-22. With rotation NONE and origin
    // (100,64,100), the point (110,90,60) gives local (10,26,-40), which is inside.
    return at.m_123341_() >= -31 && at.m_123341_() <= 31 && at.m_123343_() >= -78 && at.m_123343_() <= -22 && at.m_123342_() >= 23 && at.m_123342_() <= 60;
  }

  public static void claimed(ServerPlayer p) {
    Advancement advancement = p.f_8924_.m_129889_().m_136041_(DragonModule.id("colchis_golden_fleece"));
    // Awards the "taken" criterion of the golden fleece advancement, and does nothing if that
    // advancement is not loaded.
    if (advancement != null) p.m_8960_().m_135988_(advancement, "taken");
  }

  @SubscribeEvent
  public static void join(EntityJoinLevelEvent e) {
    // Keeps a court dragon from joining a server level when it is no longer the site's current
    // dragon or attempt.
    if (!e.getLevel().f_46443_ && e.getEntity() instanceof ColchianDragon d && d.court != null && !valid(d, site(d))) e.setCanceled(true);
  }

  @SubscribeEvent
  public static void tick(TickEvent.ServerTickEvent e) {
    // Runs once every 20 server ticks, at the end phase.
    if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 20 != 0) return;
    for (ServerLevel l : e.getServer().m_129785_()) for (CourtData.Site s : CourtData.get(l).sites.values()) {
      if (s.claimed || s.guardianDefeated || !CourtController.secondValid(l, s)) continue;
      BlockPos spawn = s.at("sleepless_dragon");
      // The spawn block must be loaded and its chunk ticking before anything is decided.
      if (!l.m_46805_(spawn) || !l.m_143319_(new ChunkPos(spawn).m_45588_())) continue;
      if (s.dragon != null) {
        if (l.m_8791_(s.dragon) instanceof ColchianDragon d) {
          // When the dragon is found it is sent home if it left its grounding area, and its
          // position is recorded for the missing check.
          if (!d.grounding.inside(d.m_20182_())) d.resetAtHome();
          s.dragonPos = d.m_20183_();
          s.dragonMissing = 0L;
          CourtData.get(l).m_77762_();
          continue;
        }
        // If the last known position is not loaded, the dragon may just be unloaded, so nothing
        // happens.
        if (s.dragonPos == null || !l.m_46805_(s.dragonPos) || !l.m_143319_(new ChunkPos(s.dragonPos).m_45588_())) continue;
        // The dragon's last chunk is loaded but the dragon is gone; respawn after a grace period
        if (s.dragonMissing == 0L) {
          s.dragonMissing = l.m_46467_();
          continue;
        }
        // Example: first noticed missing at game time 1000; the pass at 1200 gives a difference of
        // 200, which is not below 200, so the code falls through to respawn.
        if (l.m_46467_() - s.dragonMissing < 200L) continue;
      }
      ServerPlayer entrant = l.m_6907_().stream()
          .filter(p -> p.m_6084_() && !p.m_7500_() && !p.m_5833_() && CourtController.personal(p, s) && p.m_20182_().m_82557_(spawn.m_252807_()) < 1156D)
          .findFirst()
          .orElse(null);
      if (entrant == null) continue;
      Vec3 at = null;
      // Offsets grow from r 0 to 4, and heights go from spawn y up 5. The first point whose block
      // below passes m_280296_ and that leaves a 2 by 2 by 2 box clear wins. The break only ends
      // the y loop; the at == null conditions stop the outer loops.
      for (int r = 0; r <= 4 && at == null; r++) for (int dx = -r; dx <= r && at == null; dx++) for (int dz = -r; dz <= r && at == null; dz++) for (int y = spawn.m_123342_(); y <= spawn.m_123342_() + 5; y++) {
        Vec3 point = new Vec3(spawn.m_123341_() + dx + .5, y, spawn.m_123343_() + dz + .5);
        if (l.m_8055_(BlockPos.m_274446_(point).m_7495_()).m_280296_()
            && l.m_45772_(new AABB(point.f_82479_ - 1, point.f_82480_, point.f_82481_ - 1, point.f_82479_ + 1, point.f_82480_ + 2, point.f_82481_ + 1))) {
          at = point;
          break;
        }
      }
      if (at == null) continue;
      ColchianDragon d = DragonModule.DRAGON.get().m_20615_(l);
      if (d == null) continue;
      // Site and dragon are given the new id, a fresh token and an empty party before the dragon
      // is added to the level.
      s.dragon = d.m_20148_();
      s.guardianAttempt = UUID.randomUUID();
      s.guardianParty.clear();
      s.dragonMissing = 0L;
      s.dragonPos = BlockPos.m_274446_(at);
      d.court = s.id;
      d.trialAttempt = s.guardianAttempt;
      d.home = at;
      // The yaw comes from the site's rotation applied to NORTH.
      d.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, s.rotation.m_55954_(Direction.NORTH).m_122435_(), 0F);
      d.change(DragonAction.CHASE);
      d.m_6710_(entrant);
      d.resetHeading();
      CourtData.get(l).m_77762_();
      // When adding fails, the dragon id is cleared so a later pass tries to spawn again.
      if (!l.m_7967_(d)) s.dragon = null;
    }
  }
}
