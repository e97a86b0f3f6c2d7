/*
 * Draws one hit-rift effect as quads placed relative to the camera. render converts real age to
 * effect age through the debug settings and builds one basis from the facing and seed. It then
 * walks DRAW_ORDER, samples each layer's sprites from HitRiftShape and writes four corners per
 * visible sprite into that layer's render type. It returns the vertex count and records peak alpha
 * per layer in a static array shared by all calls.
 */
package dev.belnerix.client.vfx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.FxRenderTypes;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HitRiftRenderer {
    // Layers are drawn in this fixed order, each as its own batch.
    private static final int[] DRAW_ORDER = {
        HitRiftShape.RING, HitRiftShape.RIFT, HitRiftShape.EDGE_GLOW, HitRiftShape.SHARDS, HitRiftShape.FLASH };
    /**
     * Only ever raised, never reset, so each entry holds the highest alpha sampled for that layer
     * across all render calls.
     */
    private static final float[] peakAlpha = new float[HitRiftShape.PARTS];

    public static float peakAlpha(int layer) { return peakAlpha[layer]; }
    public static int render(MultiBufferSource.BufferSource buffers, Matrix4f pose, Vec3 contact,
                             Vec3 facing, Vec3 camera, float age, int seed, boolean critical) {
        // Uses NORMAL: every layer drawn, time unscaled.
        return render(buffers, pose, contact, facing, camera, age, seed, critical, HitRiftDebug.NORMAL);
    }

    public static int render(MultiBufferSource.BufferSource buffers, Matrix4f pose, Vec3 contact,
                             Vec3 facing, Vec3 camera, float realAge, int seed, boolean critical,
                             HitRiftDebug.Settings debug) {
        float age = debug.age(realAge); int vertices = 0;
        Quaternionf basis = HitRiftShape.orientation(facing, seed);
        for (int layer : DRAW_ORDER) {
            if (!debug.allows(layer)) continue;
            RenderType type = FxRenderTypes.HIT_SPRITES[layer];
            VertexConsumer out = buffers.m_6299_(type);
            // SHARDS draws 4 to 8 sprites depending on the seed; every other layer draws one.
            int count = layer == HitRiftShape.SHARDS ? HitRiftShape.shards(seed) : 1;
            for (int index = 0; index < count; index++) {
                HitRiftShape.Sprite sprite = HitRiftShape.sample(layer, index, age, seed, critical);
                // The peak is recorded before the visibility check, so sprites skipped for zero
                // size still count.
                peakAlpha[layer] = Math.max(peakAlpha[layer], sprite.alpha());
                if (sprite.alpha() <= 0.0F || sprite.halfX() <= 0.0F || sprite.halfY() <= 0.0F) continue;
                Vec3 local = sprite.offset(); Vector3f rotated = basis.transform(new Vector3f((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_));
                // The rotated offset is added to the contact and the camera position is taken away
                // before the pose matrix is applied.
                Vec3 center = contact.m_82520_(rotated.x(), rotated.y(), rotated.z()).m_82546_(camera);
                Quaternionf rotation = new Quaternionf(basis).rotateXYZ(sprite.tiltX(), sprite.tiltY(), sprite.spin());
                // The corners run around the quad in order, with v = 1 on the -halfY edge.
                corner(out, pose, center, rotation, -sprite.halfX(), -sprite.halfY(), 0, 1, sprite.alpha());
                corner(out, pose, center, rotation, sprite.halfX(), -sprite.halfY(), 1, 1, sprite.alpha());
                corner(out, pose, center, rotation, sprite.halfX(), sprite.halfY(), 1, 0, sprite.alpha());
                corner(out, pose, center, rotation, -sprite.halfX(), sprite.halfY(), 0, 0, sprite.alpha());
                vertices += 4;
            }
            buffers.m_109912_(type);
        }
        return vertices;
    }

    private static void corner(VertexConsumer out, Matrix4f pose, Vec3 center, Quaternionf rotation,
                               float x, float y, float u, float v, float alpha) {
        // Each corner lies in the sprite's own z = 0 plane and is rotated before being added to
        // the centre.
        Vector3f local = rotation.transform(new Vector3f(x, y, 0));
        out.m_252986_(pose, (float) center.f_82479_ + local.x, (float) center.f_82480_ + local.y, (float) center.f_82481_ + local.z)
            .m_7421_(u, v).m_85950_(1f, 1f, 1f, alpha).m_5752_();
    }

    private HitRiftRenderer() {}
}
