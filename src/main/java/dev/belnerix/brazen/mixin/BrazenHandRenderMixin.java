/*
 * For the core item held in a first-person hand, draws the player's arm for that side before the
 * held item is drawn. It injects at the start of ItemInHandRenderer's renderItem and calls the
 * renderer's own renderPlayerArm through an invoker. The display transform picks the side, and any
 * other transform leaves rendering unchanged. The pose offsets sit between paired stack calls
 * wrapped in try/finally.
 */
package dev.belnerix.brazen.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.brazen.BrazenModule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the player's arm under the core when it is held in first person. */
@Mixin(ItemInHandRenderer.class)
public abstract class BrazenHandRenderMixin {

  /**
   * Mixin supplies this body at load time, forwarding every argument to the target's
   * renderPlayerArm.
   */
  @Invoker("renderPlayerArm")
  protected abstract void brazen$arm(PoseStack pose, MultiBufferSource buffers, int light,
      float equipProgress, float swingProgress, HumanoidArm arm);

  /**
   * The callback is never cancelled, so the original method still draws the item after the arm.
   */
  @Inject(method = "renderItem", at = @At("HEAD"))
  private void brazen$holdingArm(LivingEntity entity, ItemStack item,
      ItemDisplayContext transform, boolean left, PoseStack pose, MultiBufferSource buffers,
      int light, CallbackInfo ci) {
    // Only for the local, visible player holding the core.
    if (entity != Minecraft.m_91087_().f_91074_ || entity.m_20145_()
        || !item.m_150930_(BrazenModule.CORE.get())) return;
    // FIRST_PERSON_RIGHT_HAND gives RIGHT and FIRST_PERSON_LEFT_HAND gives LEFT; third-person, GUI
    // and any other transform give null and return below.
    HumanoidArm side = switch (transform) {
      case FIRST_PERSON_RIGHT_HAND -> HumanoidArm.RIGHT;
      case FIRST_PERSON_LEFT_HAND -> HumanoidArm.LEFT;
      default -> {
        yield null;
      }
    };
    if (side == null) return;

    // The x arguments are -0.56 and 0.04 for the right arm and 0.56 and -0.04 for the left, so
    // placement mirrors across sides while y and z match.
    float sign = side == HumanoidArm.RIGHT ? 1F : -1F;
    pose.m_85836_();
    // Because of the finally, the call that pairs with the one above runs even if drawing the arm
    // throws.
    try {
      pose.m_85837_(-sign * 0.56, 0.52, 0.72);
      pose.m_85837_(sign * 0.04, -0.14, 0.06);
      // Arm at rest: no equip or swing progress.
      brazen$arm(pose, buffers, light, 0, 0, side);
    } finally {
      pose.m_85849_();
    }
  }
}
