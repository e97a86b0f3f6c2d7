/*
 * Renders the dragon through GeckoLib and, while a beam pose is active, fires the beam. m_7392_
 * samples one DragonBeamPose frame before the model draws. renderRecursively then forces that
 * frame onto each matching bone. After drawing, the beam start is taken from the tracked mouth
 * bone when it agrees with the frame, and the beam is raycast 48 blocks against blocks. The latest
 * mouth, direction, end, error measurements and entity id are kept in static fields.
 */
package dev.belnerix.dragon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.dragon.ColchianDragon;
import dev.belnerix.dragon.DragonBeamPose;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class DragonRenderer extends GeoEntityRenderer<ColchianDragon> {
    public static Vec3 lastMouth = Vec3.f_82478_;
    public static Vec3 lastDirection = Vec3.f_82478_;
    public static Vec3 lastEnd = Vec3.f_82478_;
    public static double lastSocketError;
    public static double lastHeadError;
    public static int lastEntity;
    public static long beamFrames;

    /**
     * Set at the start of m_7392_ and read by renderRecursively during the same call. It is null
     * whenever no beam pose is active.
     */
    private DragonBeamPose.Frame renderFrame;

    public DragonRenderer(EntityRendererProvider.Context context) {
        super(context, new DragonModel());
        this.f_114477_ = 1.3F;
    }

    @Override
    public boolean m_5523_(ColchianDragon dragon, Frustum frustum, double x, double y, double z) {
        // The box is inflated by 48 horizontally to match the beam's maximum reach, so the beam
        // can stay visible when the body is out of view.
        return frustum.m_113029_(dragon.m_20191_().m_82377_(48, 18, 48));
    }

    @Override
    protected float getDeathMaxRotation(ColchianDragon dragon) {
        // A zero death rotation means the dragon does not tip over when it dies.
        return 0;
    }

    @Override
    public void renderRecursively(PoseStack pose, ColchianDragon dragon, GeoBone bone, RenderType type,
            MultiBufferSource buffers, VertexConsumer vertices, boolean reRender, float partial, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // Re-applies the frame sampled for this render to each matching bone just before that bone
        // is drawn.
        if (renderFrame != null && DragonBeamPose.active(dragon)) {
            if (bone.getName().equals("body_core")) bone.setPosY(0);
            for (int i = 0; i < DragonBeamPose.BONES.length; i++) {
                if (bone.getName().equals(DragonBeamPose.BONES[i])) {
                    bone.setRotX(renderFrame.pitch()[i]);
                    bone.setRotY(i == 0 ? renderFrame.yaw() : 0);
                    bone.setRotZ(0);
                    break;
                }
            }
        }
        super.renderRecursively(pose, dragon, bone, type, buffers, vertices, reRender, partial, light, overlay, red, green,
                blue, alpha);
    }

    @Override
    public void m_7392_(ColchianDragon dragon, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        renderFrame = DragonBeamPose.active(dragon) ? DragonBeamPose.sample(dragon, partial) : null;
        super.m_7392_(dragon, yaw, partial, pose, buffers, light);
        if (!DragonBeamPose.active(dragon)) return;
        Vec3 from = renderFrame.mouth();
        var socket = getGeoModel().getBone("socket_mouth");
        if (socket.isPresent()) {
            Vector3d v = socket.get().getLocalPosition();
            Vec3 actual = dragon.m_20318_(partial).m_82520_(v.x, v.y, v.z);
            lastSocketError = actual.m_82554_(from);
            // The tracked socket position replaces the sampled mouth only when the two are within
            // 3 blocks. A larger gap leaves the frame's mouth in use.
            if (lastSocketError < 3) from = actual;
        }
        Vec3 direction = renderFrame.direction();
        var nozzle = getGeoModel().getBone("fx_venom");
        if (nozzle.isPresent() && socket.isPresent()) {
            var a = nozzle.get().getLocalPosition();
            var b = socket.get().getLocalPosition();
            Vec3 forward = new Vec3(a.x - b.x, a.y - b.y, a.z - b.z).m_82541_();
            // Gives the angle in degrees between the head's nozzle-to-socket vector and the beam
            // direction. The dot product is clamped so acos stays defined despite rounding.
            lastHeadError = Math.toDegrees(Math.acos(Mth.m_14008_(forward.m_82526_(direction), -1, 1)));
        }
        Vec3 end = from.m_82549_(direction.m_82490_(48.0));
        // The ray hits block colliders and ignores fluids and the dragon itself. A hit shortens
        // the beam to the impact point.
        var clip = dragon.m_9236_().m_45547_(new ClipContext(from, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dragon));
        if (clip.m_6662_() != HitResult.Type.MISS) end = clip.m_82450_();
        lastMouth = from;
        lastDirection = direction;
        lastEnd = end;
        lastEntity = dragon.m_19879_();
        beamFrames++;
        DragonBeamEffects.draw(dragon, partial, from, end, direction, pose, buffers);
    }
}
