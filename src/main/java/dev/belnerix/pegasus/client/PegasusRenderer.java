/*
 * Draws a PegasusEntity each frame from SacredMesh parts, placed in nested pose frames that open
 * with m_85836_ and close with m_85849_. A per-entity Pose, kept by UUID, holds a
 * PegasusMotionPose that is updated once per draw from state, speed and charge. It then supplies
 * the bob, neck, leg, wing and blend values for the rest of that draw. Textured parts go to the
 * PegasusMaterial buffer. Eye, crown, armor and hoof glows, the comet and the halo go to emissive
 * WHITE layers, which replay the neck, head and leg transforms so the glows line up with the
 * textured parts.
 */
package dev.belnerix.pegasus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.client.HebeEmissiveRenderType;
import dev.belnerix.pegasus.PegasusEntity;
import dev.belnerix.pegasus.PegasusState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class PegasusRenderer extends EntityRenderer<PegasusEntity> {
    static final ResourceLocation WHITE = new ResourceLocation("belnerix", "textures/effect/orion/white.png");
    static final ResourceLocation MATERIAL = new ResourceLocation("belnerix", "textures/entity/pegasus/sacred_materials.png");

    private static final class Pose {
        final PegasusMotionPose motion = new PegasusMotionPose();
        long time;
    }
    private final Map<UUID, Pose> animation = new HashMap<>();

    public PegasusRenderer(EntityRendererProvider.Context c) { super(c); f_114477_ = 0.75f; }
    @Override public ResourceLocation m_5478_(PegasusEntity e) { return MATERIAL; }
    @Override public boolean m_5523_(PegasusEntity e, Frustum f, double x, double y, double z) {
        return f.m_113029_(e.m_20191_().m_82377_(3.0, 1.5, 2.0));
    }

    @Override
    public void m_7392_(PegasusEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // a is a continuous clock, the entity's counter plus the partial frame, and it drives
        // every sway, flap and light flow below.
        float a = e.f_19797_ + partial;
        PegasusState s = e.state();
        boolean flight = s.flying() || s == PegasusState.HEROIC_DASH;
        // Wing spread target is 1 in flight or heroic dash and 0 on the ground; while charging it
        // grows from 0.3, so charge 20 of 40 gives 0.3 + 0.7 × 0.5 = 0.65.
        float deploy = flight ? 1 : s == PegasusState.DASH_CHARGE ? 0.3f + 0.7f * e.charge() / 40f : 0;
        Pose pose_ = animation.computeIfAbsent(e.m_20148_(), id -> new Pose());
        long time = System.nanoTime();
        pose_.time = time;
        double speed = Math.hypot(e.m_20185_() - e.f_19854_, e.m_20189_() - e.f_19856_);
        boolean moving = s.running() || s == PegasusState.WALK;
        // Speed is divided by a gait reference, 1.4229 when running and 0.35 when walking, so a
        // walking displacement of 0.35 gives 1.0; other states pass 0.
        pose_.motion.update(a, moving ? speed / (s.running() ? 1.4228999999999998 : 0.35) : 0, s.running(), flight, deploy,
                s == PegasusState.DASH_CHARGE ? e.charge() / 40.0 : 0, s == PegasusState.ASCEND);
        // Fades in over the first 16 units of a: a = 8 gives 0.5, and the 0.03 floor keeps the
        // model faint rather than invisible; fading states then scale it down over 8 units of
        // stateAge, so stateAge 4 halves it.
        float alpha = Math.min(1, Math.max(0.03f, a / 16));
        if (s.fading()) alpha *= Math.max(0.03f, 1 - e.stateAge() / 8f);
        VertexConsumer body = buffers.m_6299_(PegasusMaterial.get());
        // Dashing and charging render at full brightness; otherwise the packed light gets a floor.
        int illumination = s != PegasusState.HEROIC_DASH && s != PegasusState.DASH_CHARGE
                ? LightTexture.m_109885_(Math.max(9, LightTexture.m_109883_(light)), Math.max(10, LightTexture.m_109894_(light)))
                : 15728880;
        pose.m_85836_(); pose.m_252781_(Axis.f_252436_.m_252977_(180 - yaw));
        float run = pose_.motion.intensity();
        Minecraft minecraft = Minecraft.m_91087_();
        // All four checks must hold: a local player exists, it rides e, the camera entity is that
        // player, and the m_90612_ camera check passes.
        boolean firstPerson = minecraft.f_91074_ != null && minecraft.f_91074_.m_20202_() == e && minecraft.m_91288_() == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_();
        // Lower the neck and use the low reins while the rider looks from first person.
        float reinsDrop = firstPerson ? 0.2f : 0;
        pose.m_252880_(0, pose_.motion.bob(a), 0);
        // At the full charge of 40, charging lifts the body by 0.10 and pitches it by 0.1 rad.
        if (s == PegasusState.DASH_CHARGE) {
            pose.m_85837_(0, 0.10 * e.charge() / 40.0, 0);
            pose.m_252781_(Axis.f_252529_.m_252961_(0.1f * e.charge() / 40f));
        }
        pose.m_252781_(Axis.f_252529_.m_252961_(-0.12f * (float) pose_.motion.ascentBlend));
        SacredMesh.BODY.textured(pose, body, illumination, alpha, 0);
        (firstPerson ? SacredMesh.HORSE_REINS_LOW : SacredMesh.HORSE_REINS).textured(pose, body, illumination, alpha, 0);
        SacredMesh.ARMOR.textured(pose, body, illumination, alpha, 0);
        // Translating to (0, 1.65, -0.57), rotating, then translating back makes the neck turn
        // about that pivot instead of the model origin.
        pose.m_85836_();
        pose.m_252880_(0, -reinsDrop, 0);
        pose.m_85837_(0, 1.65, -0.57);
        pose.m_252781_(Axis.f_252529_.m_252961_(pose_.motion.neckPitch(a)));
        pose.m_252781_(Axis.f_252436_.m_252961_(pose_.motion.neckYaw(a)));
        pose.m_85837_(0, -1.65, 0.57);
        SacredMesh.NECK.textured(pose, body, illumination, alpha, 0);
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.sin(a * 0.065) * (0.006f + run * 0.012f)));
        SacredMesh.MANE.textured(pose, body, illumination, alpha, 2);
        pose.m_85849_();
        // The head frame nests inside the neck frame so it follows neck pitch and yaw; the scale
        // is applied about (0, 2.35, -1.03) in the same way.
        pose.m_85836_();
        pose.m_85837_(0, 0.095, -0.012);
        pose.m_85837_(0, 2.35, -1.03);
        pose.m_85841_(0.94f, 0.98f, 0.96f);
        pose.m_85837_(0, -2.35, 1.03);

        SacredMesh.HEAD.textured(pose, body, illumination, alpha, 0);

        pose.m_85849_(); // Head
        pose.m_85849_(); // Neck
        // Side gives x = ±0.285 and rear gives z = ±0.57, and rear = 1 picks HIND; the hoof-glow
        // loop repeats these offsets and angles and must stay identical.
        for (int side : new int[] {-1, 1}) for (int rear : new int[] {-1, 1}) {
            pose.m_85836_();
            pose.m_85837_(side * 0.285, 1.17, rear * 0.57);
            float angle = pose_.motion.leg(side, rear);
            pose.m_252781_(Axis.f_252529_.m_252961_(angle));
            (rear > 0 ? SacredMesh.HIND : SacredMesh.LEG).textured(pose, body, illumination, alpha, 0);
            SacredMesh.HOOF_ARMOR.textured(pose, body, illumination, alpha, 0);
            pose.m_85849_();
        }

        pose.m_85836_();
        pose.m_85837_(0, 1.7, 0.86);
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.sin(a * 0.095) * (0.065f + run * 0.16f)));
        pose.m_252781_(Axis.f_252529_.m_252961_(0.30f * (float) pose_.motion.airBlend));
        SacredMesh.TAIL.textured(pose, body, illumination, alpha, 2);
        pose.m_85849_();

        for (int side : new int[] {-1, 1}) {
            pose.m_85836_();
            pose.m_85837_(side * 0.34, 1.81, -0.38);
            // Scaling x by -1 mirrors one wing into the other, so one set of wing meshes serves
            // both sides.
            pose.m_85841_(side, 1, 1);
            // deployment inverts motion.deploy, so it is 1 when the wing is folded: that gives a
            // fold of -1.45 rad at the root and a twist of 3.0 rad at the outer joint, and both
            // are 0 when the wing is fully spread.
            float deployment = 1 - (float) pose_.motion.deploy;
            float fold = -1.45f * deployment;
            float twist = 3.0f * deployment;
            // Flapping uses 0.38 rad in ASCEND and 0.04 rad in GLIDE, both scaled by motion.deploy
            // so folded wings move only by wingBreath.
            float cycle = s == PegasusState.ASCEND ? (float) Math.sin(a * 0.46) * 0.38f
                    : s == PegasusState.GLIDE ? (float) Math.sin(a * 0.08) * 0.04f : 0;
            pose.m_252781_(Axis.f_252403_.m_252961_(cycle * (float) pose_.motion.deploy + pose_.motion.wingBreath(a, side)));
            SacredMesh.ROOT.textured(pose, body, illumination, alpha, 1);
            SacredMesh.WING_TRIM.textured(pose, body, illumination, alpha, 1);
            pose.m_252781_(Axis.f_252436_.m_252961_(fold));
            SacredMesh.UPPER.textured(pose, body, illumination, alpha, 1);
            feathers(pose, body, illumination, alpha, SacredMesh.SECONDARY, false, false, deployment, fold);
            feathers(pose, body, illumination, alpha, SacredMesh.COVERT_IN, false, true, deployment, fold);
            pose.m_85837_(0.85, 0.045, -0.10);
            pose.m_252781_(Axis.f_252436_.m_252961_(twist));
            SacredMesh.OUTER.textured(pose, body, illumination, alpha, 1);
            feathers(pose, body, illumination, alpha, SacredMesh.PRIMARY, true, false, deployment, fold + twist);
            feathers(pose, body, illumination, alpha, SacredMesh.COVERT_OUT, true, true, deployment, fold + twist);
            pose.m_85849_();
        }
        // Recreate the same neck/head matrix for the emissive eye and crown effects.
        pose.m_85836_();
        pose.m_252880_(0, -reinsDrop, 0);
        pose.m_85837_(0, 1.65, -0.57);
        pose.m_252781_(Axis.f_252529_.m_252961_(pose_.motion.neckPitch(a)));
        pose.m_252781_(Axis.f_252436_.m_252961_(pose_.motion.neckYaw(a)));
        pose.m_85837_(0, -1.65, 0.57);
        pose.m_85837_(0, 0.095, -0.012);
        pose.m_85837_(0, 2.35, -1.03);
        pose.m_85841_(0.94f, 0.98f, 0.96f);
        pose.m_85837_(0, -2.35, 1.03);
        VertexConsumer unlit = buffers.m_6299_(HebeEmissiveRenderType.layer(WHITE));
        SacredMesh.EYE_CORE.draw(pose, unlit, 15728880, alpha * 0.42f);
        SacredMesh.EYE_LIGHT.flow(pose, unlit, a, alpha * 0.11f);
        SacredMesh.CROWN_LIGHT.flow(pose, unlit, a, alpha * 0.24f);
        PegasusEyeLight.render(pose, buffers, a, alpha * 0.30f);
        pose.m_85849_();
        VertexConsumer faintEmissive = buffers.m_6299_(HebeEmissiveRenderType.layer(WHITE));
        SacredMesh.ARMOR_LIGHT.flow(pose, faintEmissive, a, alpha * 0.23f);
        for (int side : new int[] {-1, 1}) for (int rear : new int[] {-1, 1}) {
            pose.m_85836_();
            pose.m_85837_(side * 0.285, 1.17, rear * 0.57);
            float angle = pose_.motion.leg(side, rear);
            pose.m_252781_(Axis.f_252529_.m_252961_(angle));
            // The offset side * 3 + rear * 2 gives -5, -1, 1 and 5, so each hoof glow flows out of
            // step with the others.
            SacredMesh.HOOF_LIGHT.flow(pose, faintEmissive, a + side * 3 + rear * 2, alpha * 0.12f);
            pose.m_85849_();
        }
        if (s == PegasusState.HEROIC_DASH || (s.fading() && e.charge() == 40)) {
            SacredMesh.COMET.draw(pose, faintEmissive, 15728880, alpha * 0.30f);
        }
        pose.m_85836_();
        pose.m_85837_(0, 1.46, -0.99);
        float halo = (s == PegasusState.DASH_CHARGE ? 0.18f : 0.035f)
                + 0.012f * (float) Math.sin(a * 0.09);
        SacredMesh.HALO.draw(pose, faintEmissive, 15728880, alpha * halo);
        pose.m_85849_();
        // Closes the frame opened before the yaw rotation, leaving pose as it was passed in for
        // the superclass call.
        pose.m_85849_();
        super.m_7392_(e, yaw, partial, pose, buffers, light);
        // Eviction runs only above 256 states and then drops those not drawn for 30 seconds of
        // System.nanoTime.
        if (animation.size() > 256) animation.entrySet().removeIf(item -> time - item.getValue().time > 30_000_000_000L);
    }

    /**
     * t spreads feathers from 0 to 1 along the wing, and it sets both offset and splay. The yaw
     * subtracts angle × deployment, which cancels the parent fold when folded, plus atan2(deltaX,
     * length); for the last primary feather, 0.60 and 0.93 give about 0.57 rad.
     */
    private void feathers(PoseStack pose, VertexConsumer body, int light, float alpha, SacredMesh[] flight, boolean primary,
                          boolean covert, float deployment, float angle) {
        for (int i = 0; i < flight.length; i++) {
            float t = i / (float) (flight.length - 1);
            pose.m_85836_();
            pose.m_85837_((primary ? 1.18 : 0.76) * t, covert ? 0.145 : 0.025, -0.06 * t);
            float deltaX = primary ? 0.18f + 0.42f * t : 0.10f;
            float length = covert ? 0.46f : primary ? 1.27f - 0.34f * t : 0.87f;
            pose.m_252781_(Axis.f_252436_.m_252961_(-angle * deployment - (float) Math.atan2(deltaX, length) * deployment));
            pose.m_252781_(Axis.f_252529_.m_252961_((covert ? 0.42f : 0.62f) * deployment));
            pose.m_252781_(Axis.f_252403_.m_252961_(-0.20f * deployment));
            flight[i].textured(pose, body, light, alpha, 1);
            pose.m_85849_();
        }
    }
}
