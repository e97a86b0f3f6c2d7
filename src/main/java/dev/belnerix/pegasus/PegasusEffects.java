/*
 * Server-side particle and sound effects for a pegasus, each skipped unless its m_9236_ is a
 * ServerLevel. tick chooses ongoing visuals from the pegasus's PegasusState and f_19797_ counter,
 * using a different modulus per effect so they interleave. ring, burst, hit and fade are one-shot
 * helpers for callers to fire on events, and all of them share the static gold, ivory and feather
 * particle options.
 */
package dev.belnerix.pegasus;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PegasusEffects {
   private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1f, .85f, .46f), .65f);
   private static final DustParticleOptions IVORY = new DustParticleOptions(new Vector3f(1f, .98f, .85f), .55f);
   private static final ItemParticleOption FEATHER = new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42402_));

   /**
    * Places count gold particles evenly on a circle .08 above the pegasus's feet; point i sits at
    * angle 2πi/count, so count 18 puts one every 20 degrees. A count of 0 runs no iterations, so
    * the division is never reached.
    */
   public static void ring(PegasusEntity pegasus, double radius, int count) { if (pegasus.m_9236_() instanceof ServerLevel level) { for (int i = 0; i < count; i++) { double a = Math.PI * 2 * i / count; level.m_8767_(GOLD, pegasus.m_20185_() + Math.cos(a) * radius, pegasus.m_20186_() + .08, pegasus.m_20189_() + Math.sin(a) * radius, 1, 0, .025, 0, 0); } } }

   public static void tick(PegasusEntity pegasus) {
      if (!(pegasus.m_9236_() instanceof ServerLevel level)) return;
      PegasusState state = pegasus.state();
      if (state == PegasusState.DASH_CHARGE) {
         // While charging, the ring shrinks with progress: radius 1.8 at charge 0, about 1.13 at
         // charge 40. It is redrawn when f_19797_ is a multiple of 6.
         if (pegasus.f_19797_ % 6 == 0) ring(pegasus, 1.8 - pegasus.charge() / 40.0 * .6667, 18);
         if (pegasus.f_19797_ % 3 == 0) {
            // Three particles 120 degrees apart turn .43 radians per charge point as their radius
            // closes from 1.6 to about .68. A particle count of 0 makes the offset (-x, .1, -z) a
            // direction, so each particle heads back toward the centre and slightly up.
            double a = pegasus.charge() * .43;
            double rad = 1.6 - pegasus.charge() / 40.0 * .9231;
            for (int i = 0; i < 3; i++) {
               double angle = a + Math.PI * 2 * i / 3;
               double x = Math.cos(angle) * rad, z = Math.sin(angle) * rad;
               level.m_8767_(ParticleTypes.f_123810_, pegasus.m_20185_() + x, pegasus.m_20186_() + 1.2, pegasus.m_20189_() + z, 0, -x, .1, -z, .1);
            }
         }
         // A charging pegasus gets none of the effects below.
         return;
      }
      if (state.running() && pegasus.f_19797_ % 2 == 0) {
         level.m_8767_(IVORY, pegasus.m_20185_(), pegasus.m_20186_() + .08, pegasus.m_20189_(), 3, .5, .02, .5, .01);
         if (pegasus.onLiquidSurface() && pegasus.f_19797_ % 6 == 0) ring(pegasus, .65, 10);
      } else if (state.flying() && pegasus.f_19797_ % 3 == 0) {
         // The vector (cos yaw, 0, sin yaw) is scaled to 2.8 and used with both signs, giving one
         // gold mote 2.8 blocks out on each side at height 1.7.
         Vec3 side = new Vec3(Math.cos(pegasus.m_146908_() * Math.PI / 180), 0, Math.sin(pegasus.m_146908_() * Math.PI / 180)).m_82490_(2.8);
         for (int side_sign : new int[] { -1, 1 }) level.m_8767_(GOLD, pegasus.m_20185_() + side.f_82479_ * side_sign, pegasus.m_20186_() + 1.7, pegasus.m_20189_() + side.f_82481_ * side_sign, 1, .07, .04, .07, 0);
      } else if (state == PegasusState.HEROIC_DASH) {
         Vec3 v = pegasus.m_20184_();
         for (int j = 0; j < 10; j++) {
            // The ten points step back along the motion vector by 0 to 0.9 of one tick's travel,
            // raised 1.2, which fills the gap the dash covered since the last tick.
            Vec3 at = pegasus.m_20182_().m_82546_(v.m_82490_(j / 10.0)).m_82520_(0, 1.2, 0);
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_, 2, .10, .10, .10, .015);
            level.m_8767_(GOLD, at.f_82479_, at.f_82480_, at.f_82481_, 3, .22, .22, .22, .02);
         }
      }
      if (!state.fading() && pegasus.f_19797_ % 14 == 0) {
         double a = Math.toRadians(pegasus.m_146908_());
         Vec3 back = new Vec3(-Math.sin(a), 0, Math.cos(a));
         // On multiples of 28 the mote goes .85 along (-sin yaw, 0, cos yaw) at height 1.4; on
         // other multiples of 14 it goes -.75 at height 2.15.
         double offset = pegasus.f_19797_ % 28 == 0 ? .85 : -.75;
         level.m_8767_(IVORY, pegasus.m_20185_() + back.f_82479_ * offset, pegasus.m_20186_() + (offset > 0 ? 1.4 : 2.15), pegasus.m_20189_() + back.f_82481_ * offset, 1, .05, .08, .05, .008);
      }
      if ((state.flying() || state.running()) && pegasus.f_19797_ % 12 == 0) level.m_8767_(FEATHER, pegasus.m_20185_(), pegasus.m_20186_() + 1.6, pegasus.m_20189_(), 1, .4, .2, .4, .015);
   }

   public static void burst(PegasusEntity pegasus) {
      if (!(pegasus.m_9236_() instanceof ServerLevel level)) return;
      Vec3 v = pegasus.m_20154_();
      level.m_8767_(ParticleTypes.f_123747_, pegasus.m_20185_(), pegasus.m_20186_() + 1.2, pegasus.m_20189_(), 1, 0, 0, 0, 0);
      ring(pegasus, 1.7, 28);
      for (int i = 0; i < 32; i++) {
         double a = Math.PI * 2 * i / 32;
         // The radius cycles .18, .25, .32, .39, and every third particle swaps gold for the other
         // type. Each motion adds the look vector times -.30, and a count of 0 with speed .7 turns
         // it into the launch direction.
         double r = .18 + (i % 4) * .07;
         Vec3 motion = new Vec3(Math.cos(a) * r, .04 + Math.sin(a) * r, 0).m_82549_(v.m_82490_(-.30));
         level.m_8767_(i % 3 == 0 ? ParticleTypes.f_123810_ : GOLD, pegasus.m_20185_(), pegasus.m_20186_() + 1.2, pegasus.m_20189_(), 0, motion.f_82479_, motion.f_82480_, motion.f_82481_, .7);
      }
      pegasus.m_5496_(SoundEvents.f_11739_, 1, 1.6f); pegasus.m_5496_(SoundEvents.f_12317_, .9f, .65f);
   }

   public static void hit(PegasusEntity pegasus, LivingEntity target) { if (pegasus.m_9236_() instanceof ServerLevel level) { level.m_8767_(GOLD, target.m_20185_(), target.m_20186_() + target.m_20206_() * .55, target.m_20189_(), 12, .25, .3, .25, .04); level.m_8767_(ParticleTypes.f_123747_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 1, 0, 0, 0, 0); pegasus.m_5496_(SoundEvents.f_144245_, .8f, 1.4f); } }
   /**
    * Ivory spray on every call, plus a feather only when fadeTicks is even.
    */
   public static void fade(PegasusEntity pegasus, int fadeTicks) { if (pegasus.m_9236_() instanceof ServerLevel level) { level.m_8767_(IVORY, pegasus.m_20185_(), pegasus.m_20186_() + 1, pegasus.m_20189_(), 4, .65, .6, .65, .02); if (fadeTicks % 2 == 0) level.m_8767_(FEATHER, pegasus.m_20185_(), pegasus.m_20186_() + 1.5, pegasus.m_20189_(), 1, .5, .6, .5, .02); } }
   private PegasusEffects() {}
}
