/*
 * Draws wavy, forking beams for network cues of kind 1 or 2 at the after-particles stage, in world
 * space offset by the camera position. A cue shows for duration ticks from born, fading in over 2
 * ticks and out over the last 5. It is skipped beyond 128 blocks, and the loop stops after 64 cues
 * in range. Each beam is 20 segments displaced by sines that vanish at both ends, with three small
 * side forks. The glow buffer is requested only on the first drawn beam and is flushed, with the
 * pose undone, in the finally block.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.coeus.CoeusNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class CoeusQuestionVisuals {
    private CoeusQuestionVisuals() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || CoeusClient.CUES.isEmpty()) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        VertexConsumer glow = null;
        int count = 0;
        try {
            for (CoeusNetwork.Cue cue : CoeusClient.CUES) {
                if (cue.kind() != 1 && cue.kind() != 2) {
                    continue;
                }
                double age = (double) mc.f_91073_.m_46467_() + event.getPartialTick() - cue.born();
                // 16_384 is 128 squared, compared against the squared distance.
                if (age < 0 || age > cue.duration() || camera.m_82557_(cue.from()) > 16_384) {
                    continue;
                }
                // Only cues in range increment the counter, so the 65th such cue ends the loop.
                // Cues rejected by the length check below still count.
                if (++count > 64) {
                    break;
                }
                Vec3 delta = cue.to().m_82546_(cue.from());
                double length = delta.m_82553_();
                if (length < 0.01 || length > 160) {
                    continue;
                }
                if (glow == null) {
                    glow = buffers.m_6299_(FxRenderTypes.ENTITY_GLOW);
                }
                Vec3 direction = delta.m_82490_(1 / length);
                // Crosses with X instead of Y when the direction is nearly vertical, so the cross
                // product doesn't approach zero.
                Vec3 side = direction.m_82537_(Math.abs(direction.f_82480_) > 0.9
                        ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
                Vec3 up = direction.m_82537_(side).m_82541_();
                // With duration 20, age 1 gives 0.5 and age 17 gives 0.6.
                float alpha = (float) (Math.min(1, age / 2) * Math.min(1, (cue.duration() - age) / 5));
                // Low 8 bits of the owner UUID times 0.07 give 0 to 17.85, so cues with the same
                // owner share the same wobble.
                double seed = (cue.owner().getLeastSignificantBits() & 255) * 0.07;
                Vec3 last = cue.from();
                int segments = 20;
                for (int i = 1; i <= segments; i++) {
                    double t = (double) i / segments;
                    // The sin(tπ) envelope is zero at t = 0 and t = 1, so the beam starts and ends
                    // exactly at from and to.
                    Vec3 next = cue.from().m_82549_(delta.m_82490_(t))
                            .m_82549_(side.m_82490_(Math.sin(t * 17 + seed) * Math.sin(t * Math.PI) * 0.12))
                            .m_82549_(up.m_82490_(Math.sin(t * 23 + seed) * Math.sin(t * Math.PI) * 0.07));
                    CoeusGeometry.line(glow, matrix, last, next, camera, 0.045, 0x8250D4, alpha * 0.65f);
                    CoeusGeometry.line(glow, matrix, last, next, camera, 0.012, 0xE3CFFF, alpha);
                    // Forks sit at the quarter points, with the middle one bent to the opposite
                    // side. Forward reach is min(0.7, 12% of length); a 4-block beam gives 0.48.
                    if (i == 5 || i == 10 || i == 15) {
                        double sign = i == 10 ? -1 : 1;
                        Vec3 fork = next.m_82549_(direction.m_82490_(Math.min(0.7, length * 0.12)))
                                .m_82549_(side.m_82490_(0.34 * sign)).m_82549_(up.m_82490_(0.23));
                        CoeusGeometry.line(glow, matrix, next, fork, camera, 0.018, 0xB492ED, alpha * 0.75f);
                        CoeusGeometry.line(glow, matrix, fork,
                                fork.m_82549_(direction.m_82490_(0.30)).m_82549_(up.m_82490_(-0.15)),
                                camera, 0.009, 0xE3CFFF, alpha * 0.65f);
                    }
                    last = next;
                }
            }
        } finally {
            // Runs even if drawing throws. The buffer is flushed only if it was opened.
            pose.m_85849_();
            if (glow != null) {
                buffers.m_109912_(FxRenderTypes.ENTITY_GLOW);
            }
        }
    }
}
