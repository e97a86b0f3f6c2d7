/*
 * Draws relic ornaments on players as an extra player-render layer, and adds first-person hooks
 * for the hand and for a drawn bow. Each entry point reads the player's state from
 * AppearanceClient and stops when it is null, when it is empty or when the player fails visible.
 * Otherwise it starts the shared AppearanceBatch, draws into it and submits it to the real
 * buffers. The third-person path draws the torso ornaments and then both arms through arm. It
 * renders worn items straight to the output only after the batch is submitted. Static counters
 * accumulate draw counts, time and vertex totals across every layer instance.
 */
package dev.belnerix.relicappearance.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belnerix.relicappearance.RelicAppearance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class AppearanceLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * These counters are shared by every instance and are never reset here; draws and renderNanos
     * grow once per third-person call that gets past the distance checks.
     */
    public static long draws;
    public static long firstHandDraws;
    public static long firstBowDraws;
    public static long renderNanos;
    /**
     * Both values come from the growth of OrnamentGeometry.vertices during one third-person call;
     * maxVertices keeps the largest delta seen so far.
     */
    public static int maxVertices;
    public static int lastVertices;

    public AppearanceLayer(final PlayerRenderer parent) {
        super(parent);
    }

    /**
     * All three player checks must hold, and all three entry points use this same gate.
     */
    private static boolean visible(final AbstractClientPlayer player) {
        return player.m_6084_() && !player.m_20145_() && !player.m_5833_();
    }

    /**
     * Takes the larger of the two 4-bit fields at bits 4 and 20 and maps it linearly from 0.46 up
     * to 1.0. For example, fields 6 and 3 give max 6, and 0.46 + 0.54 * 6 / 15 = 0.676.
     */
    private static double light(final int packedLight) {
        return 0.46 + 0.54 * Math.max(packedLight >> 4 & 0xF, packedLight >> 20 & 0xF) / 15.0;
    }

    /**
     * Needs flag 256, a true m_6117_(), and a used stack whose animation is UseAnim.BOW.
     */
    private static boolean bow(final AbstractClientPlayer player, final RelicAppearance.State state) {
        return state.has(256)
                && player.m_6117_()
                && player.m_21211_().m_41780_() == UseAnim.BOW;
    }

    /**
     * Compares two booleans. It is true for a right main arm using MAIN_HAND, and also for a left
     * main arm using the other hand.
     */
    private static boolean bowRight(final AbstractClientPlayer player) {
        return (player.m_5737_() == HumanoidArm.RIGHT)
                == (player.m_7655_() == InteractionHand.MAIN_HAND);
    }

    @Override
    public void m_6494_(
            final PoseStack pose,
            final MultiBufferSource buffers,
            final int packedLight,
            final AbstractClientPlayer player,
            final float limbSwing,
            final float limbSwingAmount,
            final float partialTick,
            final float ageInTicks,
            final float netHeadYaw,
            final float headPitch
    ) {
        final var state = AppearanceClient.state(player);
        if (state == null || state.empty() || !visible(player)) {
            return;
        }
        final var minecraft = Minecraft.m_91087_();
        // The squared distance is compared against squared thresholds, so no square root is taken.
        final double cameraDistanceSq = minecraft.f_91063_.m_109153_().m_90583_()
                .m_82557_(player.m_20182_());
        // When f_91080_ is set, both distance cutoffs are skipped and close is forced to true.
        final boolean preview = minecraft.f_91080_ != null;
        final boolean close = preview || cameraDistanceSq < 24.0 * 24.0;
        if (!preview && cameraDistanceSq > 64.0 * 64.0) {
            return;
        }
        final MultiBufferSource output = buffers;
        final double time = player.f_19797_ + partialTick;
        final double sky = light(packedLight);
        // The offset is 0 when the chest-slot stack's m_41619_() is true, and 0.065 otherwise. It
        // pushes the fleece and marrow outward.
        final double lift = player.m_6844_(EquipmentSlot.CHEST).m_41619_() ? 0.0 : 0.065;
        final PlayerModel<AbstractClientPlayer> model = m_117386_();
        final AppearanceBatch batch = AppearanceBatch.INSTANCE;
        // begin must run before anything draws into the batch; the batch is submitted once,
        // further down.
        batch.begin();
        final MultiBufferSource active = batch;
        // Timing starts here, so renderNanos also includes the worn-item rendering after the
        // submit.
        final long started = System.nanoTime();
        final long vertexMark = OrnamentGeometry.vertices;

        // This torso scope, closed further down, applies f_102810_'s transform so the halo, fleece
        // and marrow follow the body.
        pose.m_85836_();
        model.f_102810_.m_104299_(pose);
        if (state.has(2)) {
            RelicOrnaments.halo(pose, active, time, close);
        }
        // The fleece is skipped while m_21255_() is true.
        if (state.has(1) && !player.m_21255_()) {
            pose.m_85836_();
            // With lift 0.065 the scale is 1.13 on X and 1.52 on Z, and the fleece shifts down by
            // 0.065. With lift 0 nothing changes.
            pose.m_85841_((float) (1.0 + lift * 2.0), 1.0F, (float) (1.0 + lift * 8.0));
            pose.m_85837_(0.0, -lift, 0.0);
            // Limb swing is clamped to 1 so that the fleece's gait bulge stays bounded.
            RelicOrnaments.fleece(pose, active, time, Math.min(1.0F, limbSwingAmount), sky, close);
            pose.m_85849_();
        }
        if (state.has(128)) {
            RelicOrnaments.marrow(pose, active, lift, sky);
            RelicPulseVisuals.chest(
                    pose, active, lift,
                    AppearanceClient.pulse(player, 128, partialTick)
            );
        }
        pose.m_85849_();

        // Both arms pass firstPerson false, so either arm can show the bow moon when bowRight
        // matches it.
        arm(player, model.f_102811_, pose, active, state, true, false, time, sky, close);
        arm(player, model.f_102812_, pose, active, state, false, false, time, sky, close);

        // The batch is submitted before the worn items, which write directly to output with the
        // real packedLight rather than through the batch.
        batch.submit(output);
        // Worn items use a tighter cutoff of 32 units, unless the preview flag is set.
        if (state.has(8)
                && (preview || cameraDistanceSq < 32.0 * 32.0)) {
            pose.m_85836_();
            model.f_102810_.m_104299_(pose);
            WornRelicItems.render(player, state, pose, output, packedLight, lift, time, limbSwingAmount);
            pose.m_85849_();
        }
        ++draws;
        // The vertex delta for this call is narrowed to int before it updates the running maximum.
        lastVertices = (int) (OrnamentGeometry.vertices - vertexMark);
        maxVertices = Math.max(maxVertices, lastVertices);
        renderNanos += System.nanoTime() - started;
    }

    private static void arm(
            final AbstractClientPlayer player,
            final ModelPart arm,
            final PoseStack pose,
            final MultiBufferSource buffers,
            final RelicAppearance.State state,
            final boolean rightArm,
            final boolean firstPerson,
            final double time,
            final double sky,
            final boolean close
    ) {
        // The bow moon needs third person, an active bow, and this arm being the side bowRight
        // picks.
        final boolean displayingBow = !firstPerson && bow(player, state) && bowRight(player) == rightArm;
        // The arm is skipped unless flag 4, flag 128, flag 32 on the left arm, or the bow moon
        // gives it something to draw.
        if (!state.has(4)
                && !state.has(128)
                && !(state.has(32) && !rightArm)
                && !displayingBow) {
            return;
        }
        final boolean slim = player.m_108564_().equals("slim");
        // Right arms use side -1. A wide right arm is centred at -4/64 = -0.0625, and a slim left
        // arm at +2/64.
        final double side = rightArm ? -1 : 1;
        final double center = side * (slim ? 2.0 : 4.0) / 64.0;
        final double halfX = slim ? 6.0 / 64.0 : 8.0 / 64.0;
        final double frontHalf = halfX + 0.018;
        final double frontDepth = 0.143;
        // A thin plate is used in first person or when the chest-slot stack's m_41619_() is true;
        // otherwise the plate is thicker so it clears the chest layer.
        final double plate = firstPerson || player.m_6844_(EquipmentSlot.CHEST).m_41619_()
                ? 0.018
                : 0.066;
        // For a wide arm with the thick plate, layerHalf and layerDepth are both 0.125 + 0.066 =
        // 0.191.
        final double layerHalf = halfX + plate;
        final double layerDepth = 8.0 / 64.0 + plate;
        pose.m_85836_();
        arm.m_104299_(pose);
        // There are two shells: the outer layer box draws only flag 128's part, and the tighter
        // front box draws only flag 4's part.
        RelicOrnaments.arms(pose, buffers, center, layerHalf, layerDepth,
                false, state.has(128), rightArm, sky);
        RelicOrnaments.arms(pose, buffers, center, frontHalf, frontDepth,
                state.has(4), false, rightArm, sky);
        final float partial = Minecraft.m_91087_().m_91296_();
        RelicPulseVisuals.arm(pose, buffers, center, layerHalf, layerDepth, rightArm, 0.0,
                AppearanceClient.pulse(player, 128, partial));
        // The front-box intensity is 0 when war is 0, and otherwise 0.12 + 0.46 * war / 255, plus
        // 0.65 times pulse 4, capped at 1. For example, war 128 with no pulse gives about 0.351.
        RelicPulseVisuals.arm(pose, buffers, center, frontHalf, frontDepth, rightArm,
                Math.min(1.0, (state.war() == 0 ? 0.0 : 0.12 + 0.46 * state.war() / 255.0)
                        + AppearanceClient.pulse(player, 4, partial) * 0.65),
                0.0);
        // The wrist piece appears only on the left arm; flag 512 sets its variant.
        if (state.has(32) && !rightArm) {
            RelicOrnaments.wrist(pose, buffers, center, frontHalf, frontDepth,
                    state.has(512), time, sky);
        }
        if (displayingBow) {
            // The charge is m_21252_() / 20, capped at 1, so 10 gives 0.5.
            RelicOrnaments.moon(pose, buffers, center, time,
                    Math.min(1.0F, player.m_21252_() / 20.0F), close);
        }
        pose.m_85849_();
    }

    /**
     * Draws the first-person arm. It picks the side by reference equality with the model's
     * f_102811_ part. Because firstPerson is true, the bow moon is skipped and the thin plate is
     * used, and close is always true.
     */
    public static void hand(
            final AbstractClientPlayer player,
            final PlayerModel<AbstractClientPlayer> model,
            final ModelPart arm,
            final PoseStack pose,
            final MultiBufferSource buffers,
            final int packedLight
    ) {
        final var state = AppearanceClient.state(player);
        if (state == null || state.empty() || !visible(player)) {
            return;
        }
        final AppearanceBatch batch = AppearanceBatch.INSTANCE;
        batch.begin();
        arm(player, arm, pose, batch, state, arm == model.f_102811_, true,
                player.f_19797_ + Minecraft.m_91087_().m_91296_(),
                light(packedLight),
                true);
        batch.submit(buffers);
        ++firstHandDraws;
    }

    /**
     * Draws the first-person bow moon only for the local player and only in one of the two
     * first-person hand contexts.
     */
    public static void firstBow(
            final LivingEntity entity,
            final ItemStack stack,
            final ItemDisplayContext displayContext,
            final PoseStack pose,
            final MultiBufferSource buffers
    ) {
        final var local = Minecraft.m_91087_().f_91074_;
        if (entity != local
                || local == null
                || !visible(local)) {
            return;
        }
        final var state = AppearanceClient.state(local);
        final boolean right = displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        final boolean left = displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        // The stack being rendered must match the item of the used stack, and its hand context
        // must be the side that bowRight selects.
        if (state == null
                || !bow(local, state)
                || !(right || left)
                || bowRight(local) != right
                || !stack.m_150930_(local.m_21211_().m_41720_())) {
            return;
        }
        final AppearanceBatch batch = AppearanceBatch.INSTANCE;
        batch.begin();
        pose.m_85836_();
        // A fixed offset with centre 0 places the moon relative to the held item's pose, not
        // relative to an arm.
        pose.m_85837_(0.0, -0.55, 0.20);
        RelicOrnaments.moon(pose, batch, 0.0, local.f_19797_ + Minecraft.m_91087_().m_91296_(),
                Math.min(1.0F, local.m_21252_() / 20.0F), true);
        pose.m_85849_();
        batch.submit(buffers);
        ++firstBowDraws;
    }

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void layers(final EntityRenderersEvent.AddLayers event) {
            // Adds one layer per skin renderer that the event reports; null renderers are skipped,
            // and each non-null one is cast to PlayerRenderer.
            for (final String skin : event.getSkins()) {
                final PlayerRenderer renderer = (PlayerRenderer) event.getPlayerSkin(skin);
                if (renderer != null) {
                    renderer.m_115326_(new AppearanceLayer(renderer));
                }
            }
        }
    }
}
