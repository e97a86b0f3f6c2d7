/*
 * Saves a player from a lethal hit by teleporting them to a safe spot. rescue checks eligible,
 * then calls destination. destination tries the bound respawn point, then a spot near world spawn
 * from HebeRespawnInvoker, then a ring search around the border-clamped world spawn, and finally
 * builds an emergency pad. safe and hazardous decide whether a point can hold a standing player.
 * BUSY blocks a second rescue of the same player while one runs, and rescues counts completed
 * ones.
 */
package dev.belnerix.hermes;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.combat.mixin.HebeRespawnInvoker;
import dev.belnerix.protection.SharedGuard;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HermesReturn {
  /**
   * kind names the search stage that produced the point.
   */
  public static record Destination(ServerLevel level, Vec3 point, float angle, String kind) {}
  private static final Set<UUID> BUSY = new HashSet<>();
  public static long rescues;

  private HermesReturn() {}

  private static boolean hazardous(ServerLevel level, BlockPos pos) {
    BlockState state = level.m_8055_(pos);
    // Hazardous when the fluid state is non-empty or the block is any of those listed.
    return !state.m_60819_().m_76178_() || state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)
        || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50683_)
        || state.m_60713_(Blocks.f_50684_) || state.m_60713_(Blocks.f_152499_) || state.m_60713_(Blocks.f_50685_)
        || state.m_60713_(Blocks.f_50070_) || state.m_60713_(Blocks.f_50257_);
  }

  private static boolean safe(ServerPlayer player, ServerLevel level, Vec3 point) {
    BlockPos feet = BlockPos.m_274446_(point);
    // Rejects feet at or below the floor, feet within two blocks of the top, or a spot outside the
    // border.
    if (feet.m_123342_() <= level.m_141937_() || feet.m_123342_() + 2 >= level.m_151558_()
        || !level.m_6857_().m_61937_(feet)) return false;
    level.m_46745_(feet);
    AABB box = player.m_6972_(Pose.STANDING).m_20393_(point);
    // The standing-pose box placed at the point must pass both level checks before hazards are
    // scanned.
    if (!level.m_45756_(player, box) || level.m_46855_(box)) return false;
    // The scan starts 0.1 below the box, so the block under the feet is checked along with those
    // the body fills.
    for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_ - 0.1D, box.f_82290_),
        BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) if (hazardous(level, pos)) return false;
    BlockPos ground = feet.m_7495_();
    // The ground block needs a non-empty collision shape.
    return !level.m_8055_(ground).m_60812_(level, ground).m_83281_();
  }

  public static Destination destination(ServerPlayer player) {
    ServerLevel level = player.f_8924_.m_129880_(player.m_8963_());
    BlockPos home = player.m_8961_();
    if (level != null && home != null) {
      Optional<Vec3> spawn = Player.m_36130_(level, home, player.m_8962_(),
          player.m_8964_(), true);
      // The bound point is used only if it also passes safe.
      if (spawn.isPresent() && safe(player, level, spawn.get())) {
        return new Destination(level, spawn.get(), player.m_8962_(), "bound");
      }
    }
    ServerLevel world = player.f_8924_.m_129783_();
    BlockPos vanilla = HebeRespawnInvoker.hebe$find(world, world.m_220360_().m_123341_(),
        world.m_220360_().m_123343_());
    if (vanilla != null && safe(player, world, Vec3.m_82539_(vanilla))) {
      return new Destination(world, Vec3.m_82539_(vanilla), world.m_220361_(), "world");
    }
    // Search outward from the world spawn, kept inside the world border.
    WorldBorder border = world.m_6857_();
    BlockPos shared = world.m_220360_();
    // Clamps the start column one block inside the border bounds, or uses m_6347_/m_6345_ when
    // m_61959_ is below 4; x 100 against an upper bound of 50 becomes 100.5 clamped to 49.
    shared = new BlockPos((int) Math.floor(border.m_61959_() < 4.0D ? border.m_6347_()
        : Mth.m_14008_(shared.m_123341_() + 0.5D, border.m_61955_() + 1.0D, border.m_61957_() - 1.0D)),
        shared.m_123342_(), (int) Math.floor(border.m_61959_() < 4.0D ? border.m_6345_()
        : Mth.m_14008_(shared.m_123343_() + 0.5D, border.m_61956_() + 1.0D, border.m_61958_() - 1.0D)));
    for (int radius = 0; radius <= 32; radius++) {
      for (int x = -radius; x <= radius; x++) {
        for (int z = -radius; z <= radius; z++) {
          // Skips inner cells so each radius visits only its square ring: 1 cell at radius 0, then
          // 8·radius, e.g. 16 at radius 2.
          if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
          BlockPos column = shared.m_7918_(x, 0, z);
          // Tries heights near the spawn level first, then the heightmap top of the column.
          for (int dy : new int[] {0, 1, 2, -1, -2, 3}) {
            Vec3 candidate = Vec3.m_82539_(column.m_6630_(dy));
            if (safe(player, world, candidate))
              return new Destination(world, candidate, world.m_220361_(), "near-world");
          }
          Vec3 top = Vec3.m_82539_(world.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column));
          if (safe(player, world, top))
            return new Destination(world, top, world.m_220361_(), "surface");
        }
      }
    }
    // Nothing safe found: build a small platform with headroom above the spawn.
    int y = Math.max(world.m_141937_() + 4,
        Math.min(world.m_151558_() - 4, Math.max(80, shared.m_123342_() + 3)));
    BlockPos pad = new BlockPos(shared.m_123341_(), y, shared.m_123343_());
    // Lays a 3x3 floor under the pad and sets the three layers above it for headroom, overwriting
    // what was there.
    for (int x = -1; x <= 1; x++)
      for (int z = -1; z <= 1; z++) {
        world.m_46597_(pad.m_7918_(x, -1, z), Blocks.f_50470_.m_49966_());
        for (int dy = 0; dy < 3; dy++) world.m_46597_(pad.m_7918_(x, dy, z), Blocks.f_50016_.m_49966_());
      }
    return new Destination(world, Vec3.m_82539_(pad), world.m_220361_(), "emergency-pad");
  }

  public static boolean eligible(ServerPlayer player, DamageSource source, float amount) {
    if (!ArtifactAbilityRegistry.allowed(player, player.m_6844_(EquipmentSlot.FEET), "hermes.return")) return false;
    // Only a finite, positive hit at least as large as current health qualifies; admins, abnormal
    // hits and one damage type are excluded.
    return HermesPowers.equipped(player) && !player.m_7500_() && !player.m_5833_()
        && !player.m_213877_() && Float.isFinite(amount) && amount > 0.0F && amount >= player.m_21223_()
        && !source.m_276093_(DamageTypes.f_286979_) && !SharedGuard.admin(player)
        && !SharedGuard.abnormal(player, amount);
  }

  public static boolean rescue(ServerPlayer player, DamageSource source, float amount) {
    // BUSY.add fails while a rescue for this UUID is under way, so a hit during the teleport
    // cannot nest a rescue; finally always frees the slot.
    if (!eligible(player, source, amount) || !BUSY.add(player.m_20148_())) return false;
    try {
      Destination destination = destination(player);
      ServerLevel old = player.m_284548_();
      double oldX = player.m_20185_(), oldY = player.m_20186_(), oldZ = player.m_20189_();
      player.m_8127_();
      player.m_5810_();
      // Health is kept at no less than 1 before moving.
      player.m_21153_(Math.max(1.0F, player.m_21223_()));
      player.f_20919_ = 0;
      player.m_8999_(destination.level, destination.point.f_82479_, destination.point.f_82480_, destination.point.f_82481_,
          destination.angle, 0.0F);
      // Ending in another level or more than 1 away by m_82557_ counts as failure, and no arrival
      // effects run.
      if (player.m_284548_() != destination.level
          || player.m_20182_().m_82557_(destination.point) > 1.0D) return false;
      player.m_20256_(Vec3.f_82478_);
      player.f_19789_ = 0.0F;
      player.m_20095_();
      // Clears any safe descent and refreshes the boots at the destination.
      HermesPowers.arrived(player);
      rescues++;
      // Particles mark both the departure and arrival points.
      old.m_8767_(ParticleTypes.f_123810_, oldX, oldY + 0.18D, oldZ, 10, 0.30D, 0.06D, 0.30D, 0.015D);
      old.m_8767_(ParticleTypes.f_123796_, oldX, oldY + 0.12D, oldZ, 6, 0.25D, 0.08D, 0.25D, 0.025D);
      destination.level.m_8767_(ParticleTypes.f_123810_, destination.point.f_82479_, destination.point.f_82480_ + 0.20D,
          destination.point.f_82481_, 12, 0.35D, 0.10D, 0.35D, 0.014D);
      destination.level.m_8767_(ParticleTypes.f_123796_, destination.point.f_82479_, destination.point.f_82480_ + 0.12D,
          destination.point.f_82481_, 8, 0.35D, 0.06D, 0.35D, 0.020D);
      destination.level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS,
          0.7F, 1.6F);
      player.m_5661_(Component.m_237115_("message.belnerix.hermes.return"), true);
      return true;
    } finally {
      BUSY.remove(player.m_20148_());
    }
  }
}
