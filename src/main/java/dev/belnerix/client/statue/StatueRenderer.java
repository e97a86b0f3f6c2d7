/*
 * Draws a statue block entity each frame. It centres and turns the pose by the block's facing,
 * samples light away from the block, derives a glow strength from the level's time value and a
 * camera distance, and hands these to the cached mesh for the statue's kind. While a ritual is
 * under 100 ticks old, it also reports the ritual age to the client effects.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.statue.StatueBlock;
import dev.belnerix.statue.StatueBlockEntity;
import dev.belnerix.statue.StatueKind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;

public final class StatueRenderer implements BlockEntityRenderer<StatueBlockEntity> {
   public StatueRenderer(BlockEntityRendererProvider.Context context) { }

   @Override
   public void m_6922_(
      StatueBlockEntity statue,
      float partialTicks,
      PoseStack pose,
      MultiBufferSource buffers,
      int light,
      int overlay
   ) {
      pose.m_85836_();
      pose.m_85837_(0.5d, 0.0d, 0.5d);
      // Subtracting the facing's angle from 180 turns the model to match the block's facing.
      pose.m_252781_(Axis.f_252436_.m_252977_(
         180.0f - statue.m_58900_().m_61143_(StatueBlock.FACING).m_122435_()
      ));
      // Light comes from a block offset by 3 and by 2 along the facing instead of the statue's own
      // position; without a level the passed-in light is used.
      int sourceLight = statue.m_58904_() == null ? light : LevelRenderer.m_109541_(
         statue.m_58904_(),
         statue.m_58899_().m_6630_(3)
            .m_5484_(statue.m_58900_().m_61143_(StatueBlock.FACING), 2)
      );
      float sun = statue.m_58904_() == null ? 1.0f : (float)Math.cos(
         statue.m_58904_().m_46942_(partialTicks) * Math.PI * 2.0d
      );
      // Example: sun 1 gives 0, sun 0.18 gives 0, and sun -0.57 gives (0.18 + 0.57) / 0.75 = 1;
      // results are clamped to 0..1.
      float emissive = Math.max(0.0f, Math.min(1.0f, (0.18f - sun) / 0.75f));
      var camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
      double distanceSquared = camera.m_82531_(
         statue.m_58899_().m_123341_() + 0.5,
         statue.m_58899_().m_123342_() + 3.325,
         statue.m_58899_().m_123343_() + 0.5
      );
      // For this kind the distance is scaled by the field of view relative to 70 degrees; at 90
      // degrees the factor is about 1.43, so the squared distance roughly doubles.
      if (statue.kind() == StatueKind.HEBE) {
         double fovScale = Math.tan(Math.toRadians(Minecraft.m_91087_()
               .f_91066_.m_231837_().m_231551_() * 0.5d))
               / Math.tan(Math.toRadians(35.0d));
         distanceSquared *= fovScale * fovScale;
      }
      StatueMesh.get(statue.kind()).render(
         pose, buffers, sourceLight, overlay, emissive, distanceSquared
      );
      pose.m_85849_();

      if (statue.lectern != null && statue.m_58904_() != null) {
         float age = statue.m_58904_().m_46467_() - statue.ritualStart + partialTicks;
         // The pose was already restored, so returning early here skips only the effect.
         if (age < 0.0f || age >= 100.0f) return;
         StatueClientEffects.observe(statue, (int)age);
      }
   }

   @Override
   public boolean m_5932_(StatueBlockEntity statue) {
      return false;
   }

   @Override
   public int m_142163_() {
      return 96;
   }

   @Override
   public boolean m_142756_(StatueBlockEntity statue, Vec3 camera) {
      // 9216 is 96 squared, matching the view distance returned above.
      return statue.m_58899_().m_252807_().m_82557_(camera) < 9216.0d;
   }
}
