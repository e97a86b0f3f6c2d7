/*
 * Draws a Coeus cast's animal form from 12 to 90 ticks after the cast starts, using values from
 * the entity's visual tag. render keeps per-entity Motion state that glides between server
 * position samples and eases the facing direction. It then orients the pose, computes a fade alpha
 * and hands off to eagle or goat. eagle draws the CoeusAnimalSurface mesh plus feather quads, and
 * goat draws the mesh alone.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.coeus.CoeusEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class CoeusAnimalVisuals {
    /**
     * Per-entity glide state. from and to are the current position targets, received is when the
     * newest target arrived, and stamp and cast identify that sample.
     */
    private static final class Motion {
        long cast;
        long stamp;
        double received;
        Vec3 from;
        Vec3 to;
        Vec3 forward;

        Motion() {
            cast = Long.MIN_VALUE;
            from = Vec3.f_82478_;
            to = Vec3.f_82478_;
            forward = new Vec3(0, 0, 1);
        }
    }

    /**
     * Weak keys let an entry go once nothing else references its entity. render also removes an
     * entry whenever its animal is hidden.
     */
    private static final Map<CoeusEntity, Motion> MOTION = new WeakHashMap<>();

    static void render(CoeusEntity entity, PoseStack pose, MultiBufferSource buffers,
                       float partial) {
        CompoundTag tag = entity.visual();
        int kind = tag.m_128451_("AnimalKind");
        double now = (double) entity.m_9236_().m_46467_() + partial;
        double age = now - tag.m_128454_("SerpentStart");
        // AnimalKind 0 means no animal. Outside the 12 to 90 window the state is dropped, so a
        // later cast starts fresh.
        if (kind == 0 || age < 12.0 || age >= 90.0) {
            MOTION.remove(entity);
            return;
        }
        Motion motion = MOTION.computeIfAbsent(entity, ignored -> new Motion());
        long stamp = tag.m_128454_("SerpentTick");
        long cast = tag.m_128454_("SerpentStart");
        Vec3 next = new Vec3(tag.m_128459_("AnimalX"), tag.m_128459_("AnimalY"),
                tag.m_128459_("AnimalZ"));
        // A new cast snaps both ends to the new position, so the animal does not glide over from
        // where the last cast ended.
        if (motion.cast != cast) {
            motion.to = next;
            motion.from = next;
            motion.cast = cast;
            motion.stamp = Long.MIN_VALUE;
        }
        // A new sample starts gliding from where the animal currently appears, which avoids a
        // jump. If the previous sample arrived one tick earlier, from becomes the midpoint.
        if (motion.stamp != stamp) {
            motion.from = motion.from.m_165921_(motion.to,
                    Math.min(1, Math.max(0, (now - motion.received) / 2.0)));
            motion.to = next;
            motion.received = now;
            motion.stamp = stamp;
        }
        Vec3 center = motion.from.m_165921_(motion.to,
                Math.min(1, Math.max(0, (now - motion.received) / 2.0)));
        Vec3 velocity = new Vec3(tag.m_128459_("AnimalVX"), tag.m_128459_("AnimalVY"),
                tag.m_128459_("AnimalVZ"));
        // Facing moves a quarter of the way toward the velocity direction each frame. Near-zero
        // velocity leaves it unchanged, so a stopped animal keeps its heading.
        if (velocity.m_82556_() > 0.0001)
            motion.forward =
                    motion.forward.m_165921_(velocity.m_82541_(), 0.25).m_82541_();
        pose.m_85836_();
        pose.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_);
        pose.m_252781_(
                Axis.f_252436_.m_252961_((float) Math.atan2(motion.forward.f_82479_, motion.forward.f_82481_)));
        pose.m_252781_(
                Axis.f_252529_.m_252961_((float) -Math.atan2(motion.forward.f_82480_, motion.forward.m_165924_())));
        // Fades in from age 11 over 7 ticks and out over the last 5, capped at 0.74. Age 12 gives
        // about 0.14, and age 88 gives 0.4.
        float alpha = (float) Math.min(0.74, Math.min((age - 11.0) / 7.0, (90.0 - age) / 5.0));
        if (kind == 1)
            eagle(pose, buffers, age, alpha);
        else
            goat(pose, buffers, age, alpha);
        pose.m_85849_();
    }

    /**
     * Builds one feather from three quads: a top face widened by width at a point 40% along and
     * raised 0.04, an underside 0.04 lower in a fixed color, and a narrow raised ridge. side is
     * horizontal and perpendicular to root-to-tip.
     */
    private static void feather(PoseStack pose, VertexConsumer consumer, Vec3 root, Vec3 tip,
                                double width, int color, float alpha) {
        Vec3 axis = tip.m_82546_(root);
        Vec3 side =
                new Vec3(-axis.f_82481_, 0, axis.f_82479_).m_82541_().m_82490_(width);
        Vec3 mid = root.m_165921_(tip, 0.40).m_82520_(0, 0.04, 0);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        CoeusSerpentVisuals.quad(consumer, matrix, root, mid.m_82549_(side), tip,
                mid.m_82546_(side), color, alpha);
        CoeusSerpentVisuals.quad(consumer, matrix, root,
                mid.m_82546_(side).m_82520_(0, -0.04, 0), tip,
                mid.m_82549_(side).m_82520_(0, -0.04, 0), 0x6E35A4, alpha);
        CoeusSerpentVisuals.quad(consumer, matrix, root.m_82520_(0, 0.012, 0),
                mid.m_82520_(0.012, 0.015, 0), tip, mid.m_82520_(-0.012, 0.015, 0),
                0xC2AAD6, alpha);
    }

    private static void eagle(PoseStack pose, MultiBufferSource buffers, double age,
                              float alpha) {
        // The flap and tuck formulas here equal the ones CoeusAnimalSurface.render uses for the
        // wing vertices.
        CoeusAnimalSurface.draw(false, pose, buffers, age, alpha);
        VertexConsumer consumer = buffers.m_6299_(FxRenderTypes.ENTITY_SCAR);
        double flap = Math.sin((age - 12.0) * 0.37);
        double tuck = Math.min(0.50, Math.max(0, (age - 30.0) / 60.0));
        // Scaling by sign mirrors the feather coordinates for the left wing. Push and pop keep
        // each wing's transforms from reaching the other wing or the tail.
        for (int sign : new int[] {-1, 1}) {
            pose.m_85836_();
            pose.m_85837_(sign * 0.27, 0.18, 0.08);
            pose.m_85841_(sign, 1, 1);
            pose.m_252781_(Axis.f_252403_.m_252961_((float) (flap * 0.38 - tuck)));
            for (int i = 0; i < 8; i++)
                feather(pose, consumer, new Vec3(0.10 + i * 0.120, 0.010, 0.120),
                        new Vec3(0.22 + i * 0.14, -0.04, -0.66 - i * 0.025), 0.13,
                        i % 2 == 0 ? 0xA99BC9 : 0x75478F, alpha);
            pose.m_85837_(0.88, 0, -0.10);
            pose.m_252781_(Axis.f_252436_.m_252961_((float) (-0.15 - tuck * 0.80)));
            pose.m_252781_(Axis.f_252403_.m_252961_((float) (-0.15 + flap * 0.18)));
            for (int i = 0; i < 10; i++)
                feather(pose, consumer, new Vec3(0.12 + i * 0.065, 0.010, 0.070),
                        new Vec3(0.57 + i * 0.105, -0.03, -0.77 + i * 0.065), 0.105,
                        i % 3 == 0 ? 0xC2AAD6 : 0x946DB4, alpha);
            pose.m_85849_();
        }
        // Seven tail feathers fan from x -0.195 to 0.195, with the outer tips 0.08 shorter per
        // step.
        for (int i = -3; i <= 3; i++)
            feather(pose, consumer, new Vec3(i * 0.065, -0.04, -0.57),
                    new Vec3(i * 0.130, -0.08, -1.37 + Math.abs(i) * 0.080), 0.105, 0xA99BC9, alpha);
    }

    private static void goat(PoseStack pose, MultiBufferSource buffers, double age,
                             float alpha) {
        CoeusAnimalSurface.draw(true, pose, buffers, age, alpha);
    }

    private CoeusAnimalVisuals() {
    }
}
