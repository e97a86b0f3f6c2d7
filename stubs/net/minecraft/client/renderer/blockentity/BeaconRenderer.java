// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BeaconRenderer: the beacon beam; its static beam helper emits the beam's quads.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class BeaconRenderer implements BlockEntityRenderer<BeaconBlockEntity> {
    /** BEAM_LOCATION */
    public static final ResourceLocation f_112102_ = new ResourceLocation("textures/entity/beacon_beam.png");

    public BeaconRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Empty, whereas Minecraft's renderer draws each beam section of the beacon with the static
     * helper.
     */
    @Override public void m_6922_(BeaconBlockEntity beacon, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {}

    /** renderBeaconBeam: an inner spinning beam and a translucent glow, each four quads */
    public static void m_112184_(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture, float partialTick, float textureScale, long gameTime, int yOffset, int height, float[] colors, float beamRadius, float glowRadius) {
        int top = yOffset + height;
        pose.m_85836_();
        pose.m_85837_(0.5, 0.0, 0.5);
        float time = Math.floorMod(gameTime, 40) + partialTick;
        // Minecraft keeps only the fractional part and reverses the scroll for negative heights;
        // here the whole value is used, so time 10 gives -1 where Minecraft gives 0.
        float vOffset = -time * 0.2f - (float) Math.floor(-time * 0.1f);
        pose.m_85836_();
        pose.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(time * 2.25f - 45f)));
        float v1 = -1f + vOffset, v0 = height * textureScale * (0.5f / beamRadius) + v1;
        box(pose, buffers.m_6299_(RenderType.m_110460_(texture, false)), colors, 1f, yOffset, top, beamRadius, v0, v1);
        pose.m_85849_();
        v0 = height * textureScale + v1;
        box(pose, buffers.m_6299_(RenderType.m_110460_(texture, true)), colors, 0.125f, yOffset, top, glowRadius, v0, v1);
        pose.m_85849_();
    }

    private static void box(PoseStack pose, VertexConsumer out, float[] c, float alpha, int y0, int y1, float r, float v0, float v1) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        float[][] sides = {{-r, -r, r, -r}, {r, -r, r, r}, {r, r, -r, r}, {-r, r, -r, -r}};
        for (float[] s : sides) {
            vertex(m, n, out, c, alpha, y1, s[0], s[1], 1f, v1);
            vertex(m, n, out, c, alpha, y0, s[0], s[1], 1f, v0);
            vertex(m, n, out, c, alpha, y0, s[2], s[3], 0f, v0);
            vertex(m, n, out, c, alpha, y1, s[2], s[3], 0f, v1);
        }
    }
    private static void vertex(Matrix4f m, Matrix3f n, VertexConsumer out, float[] c, float alpha, int y, float x, float z, float u, float v) {
        out.m_252986_(m, x, y, z).m_85950_(c[0], c[1], c[2], alpha).m_7421_(u, v).m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_)
           .m_85969_(0xF000F0).m_252939_(n, 0f, 1f, 0f).m_5752_();
    }
}
