/*
 * Before the client's own player's first-person cornucopia is drawn, also draws that player's arm
 * so its cuff sits at a grip point on the item. The item's display transform for the hand is
 * replayed into a new pose stack to place the grip point and an outward direction. The arm model
 * is then reset and its lowest cube face is found. The caller's stack is moved from that grip
 * point back through the arm part's own transform, so the arm renders aligned with the item.
 */
package dev.belnerix.thyrsus.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.ModItems;
import dev.belnerix.cornucopia.CornucopiaData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value={ItemInHandRenderer.class})
public abstract class CornucopiaHandMixin {
   @Inject(method={"renderItem"}, at={@At(value="HEAD")})
   private void cornucopia$grip(LivingEntity living, ItemStack stack, ItemDisplayContext context, boolean sourceLeft, PoseStack local, MultiBufferSource source, int light, CallbackInfo ci) {
      Minecraft mc = Minecraft.m_91087_();
      // Only the client's own player holding the cornucopia qualifies; other entities, other
      // stacks, or a true m_20145_ leave rendering unchanged.
      if (living != mc.f_91074_ || living.m_20145_() || !stack.m_150930_(ModItems.CORNUCOPIA.get())) {
         return;
      }
      // Only the two first-person hand contexts map to an arm; third-person, GUI and other
      // contexts give null and exit.
      HumanoidArm arm = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND ? HumanoidArm.RIGHT : (context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND ? HumanoidArm.LEFT : null);
      if (arm == null) {
         return;
      }
      PoseStack poseStack = new PoseStack();
      // Replays the item's display transform for this context into a fresh stack, flipped for the
      // left hand, so the grip point can be located without touching the caller's stack.
      mc.m_91291_().m_174264_(stack, mc.f_91073_, mc.f_91074_, 0).m_7442_().m_269404_(context).m_111763_(arm == HumanoidArm.LEFT, poseStack);
      boolean opened = CornucopiaData.harvest(stack);
      // The grip point and outward direction depend on CornucopiaData.harvest, so the arm follows
      // whichever shape the item currently has.
      Vector3f pos = poseStack.m_85850_().m_252922_().transformPosition(opened ? new Vector3f(-0.0311274f, -0.2776799f, 0.0952436f) : new Vector3f(-0.0092221f, -0.2900325f, 0.0903686f));
      Vector3f outward = poseStack.m_85850_().m_252943_().transform(opened ? new Vector3f(0.4057509f, -0.52937f, 0.7450729f) : new Vector3f(0.3840621f, -0.5412795f, 0.7480059f)).normalize();
      PlayerRenderer renderer = (PlayerRenderer)mc.m_91290_().m_114382_(mc.f_91074_);
      PlayerModel<AbstractClientPlayer> handModel = renderer.m_7200_();
      // Clears these model fields and reruns m_6973_ with zero arguments so the arm part's pose
      // comes from this neutral call, not from the model's last use.
      handModel.f_102608_ = 0.0f;
      handModel.f_102817_ = false;
      handModel.f_102818_ = 0.0f;
      handModel.m_6973_(mc.f_91074_, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
      ModelPart arm2 = arm == HumanoidArm.RIGHT ? handModel.f_102811_ : handModel.f_102812_;
      // This is the angle passed as the X rotation in rotationZYX below.
      arm2.f_104203_ = 0.0f;
      // Find the lowest cube face of the arm (largest Y) and its horizontal centre.
      float[] cuff = new float[]{0.0f, Float.NEGATIVE_INFINITY, 0.0f};
      // Each cube is visited with a throwaway stack. For example, a cube spanning x from -3 to 1
      // gives cuff[0] = -1.
      arm2.m_171309_(new PoseStack(), (pose, path, index, cube) -> {
         if (cube.f_104339_ > cuff[1]) {
            cuff[0] = (cube.f_104335_ + cube.f_104338_) * 0.5f;
            cuff[1] = cube.f_104339_;
            cuff[2] = (cube.f_104337_ + cube.f_104340_) * 0.5f;
         }
      });
      // No cubes leaves Y at negative infinity, so there is no cuff to place.
      if (!Float.isFinite(cuff[1])) {
         return;
      }
      boolean sleeve = mc.f_91074_.m_36170_(arm == HumanoidArm.RIGHT ? PlayerModelPart.RIGHT_SLEEVE : PlayerModelPart.LEFT_SLEEVE);
      // A visible sleeve lowers the cuff by a quarter model unit, and /16 converts to block units:
      // Y 10 with a sleeve gives 10.25 / 16 = 0.640625.
      float cuffY = (cuff[1] + (sleeve ? 0.25f : 0.0f)) / 16.0f;
      float handScale = 0.72f;
      float modelScale = 16.0f;
      // Push and pop bracket the changes in try/finally, so the caller's stack is restored even if
      // arm rendering throws; renderItem continues after this head hook.
      local.m_85836_();
      try {
         local.m_252880_(pos.x, pos.y, pos.z);
         // Turns the arm's +Y axis, which points toward the cuff, onto the reverse of outward.
         local.m_252781_(new Quaternionf().rotationTo(0.0f, 1.0f, 0.0f, -outward.x, -outward.y, -outward.z));
         local.m_85841_(handScale, handScale, handScale);
         // Places the cuff centre on the grip point; Y is already in block units, while X and Z
         // still need /16.
         local.m_252880_(-cuff[0] / modelScale, -cuffY, -cuff[2] / modelScale);
         // Undo the arm part's own scale, rotation and pivot so the cuff lands on the grip point.
         local.m_85841_(1.0f / arm2.f_233553_, 1.0f / arm2.f_233554_, 1.0f / arm2.f_233555_);
         local.m_252781_(new Quaternionf().rotationZYX(arm2.f_104205_, arm2.f_104204_, arm2.f_104203_).conjugate());
         local.m_252880_(-arm2.f_104200_ / modelScale, -arm2.f_104201_ / modelScale, -arm2.f_104202_ / modelScale);
         if (arm == HumanoidArm.RIGHT) {
            renderer.m_117770_(local, source, light, mc.f_91074_);
         } else {
            renderer.m_117813_(local, source, light, mc.f_91074_);
         }
      }
      finally {
         local.m_85849_();
      }
   }
}
