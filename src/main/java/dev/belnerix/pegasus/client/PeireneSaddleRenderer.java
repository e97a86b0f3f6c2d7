/*
 * Draws the saddle as an item through PeireneArt.saddle, using one lazily created instance built
 * from two renderer objects of the client. In GUI slots the model is turned by a fixed rotation,
 * then scaled and centred with values that frame() computes once from the saddle's vertex data.
 * Other display contexts use fixed tilts and scales instead. GUI_ROTATION is declared before
 * GUI_FRAME, so it is already set when frame() reads it during static initialisation.
 */
package dev.belnerix.pegasus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PeireneSaddleRenderer extends BlockEntityWithoutLevelRenderer {
    private static PeireneSaddleRenderer instance;

    public static PeireneSaddleRenderer instance() {
        // The first call creates the renderer; every later call returns that same object.
        if (instance == null) instance = new PeireneSaddleRenderer();
        return instance;
    }

    private PeireneSaddleRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext mode, PoseStack pose,
                             MultiBufferSource buffer, int light, int overlay) {
        pose.m_85836_();
        // Moves the origin to the centre of the unit item box; both branches transform about this
        // point.
        pose.m_85837_(0.5, 0.5, 0.5);
        if (mode == ItemDisplayContext.GUI) {
            // Vertices are rotated first, then shifted by the negated centre, then scaled. The
            // midpoint of the rotated saddle's bounds therefore lands on the box centre, and the
            // wider of its x and y spans fills 0.86 of the box.
            pose.m_85841_(GUI_FRAME[0], GUI_FRAME[0], GUI_FRAME[0]);
            pose.m_252880_(-GUI_FRAME[1], -GUI_FRAME[2], -GUI_FRAME[3]);
            pose.m_252781_(GUI_ROTATION);
        } else {
            pose.m_252781_(Axis.f_252529_.m_252977_(12f));
            // Contexts where m_269069_ is true get 198 degrees, a half turn beyond the 18 used
            // otherwise, and also the slightly smaller 0.69 scale.
            pose.m_252781_(Axis.f_252436_.m_252977_(mode.m_269069_() ? 198f : 18f));
            float scale = mode.m_269069_() ? 0.69f : 0.72f;
            pose.m_85841_(scale, scale, scale);
            pose.m_85837_(0, 0.10, 0);
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // GUI draws use the fixed packed light 15728880 in place of the given light. The time is
        // the level's game time, or 0 while the client's f_91073_ is null.
        PeireneArt.saddle(pose, buffer, mode == ItemDisplayContext.GUI ? 15728880 : light,
                minecraft.f_91073_ == null ? 0 : minecraft.f_91073_.m_46467_());
        pose.m_85849_();
    }

    private static final Quaternionf GUI_ROTATION = new Quaternionf()
            .rotationX((float) Math.toRadians(24.0))
            .rotateY((float) Math.toRadians(212.0));
    private static final float[] GUI_FRAME = frame();

    /** Scale and centre (x, y, z) that fit the rotated saddle into the GUI slot. */
    private static float[] frame() {
        float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        float[] data = PeireneArt.saddleData();
        // Each vertex takes 9 floats, and only the first three, its position, are rotated and
        // measured.
        for (int i = 0; i < data.length; i += 9) {
            Vector3f point = new Vector3f(data[i], data[i + 1], data[i + 2]).rotate(GUI_ROTATION);
            float[] v = {point.x, point.y, point.z};
            for (int j = 0; j < 3; j++) {
                min[j] = Math.min(min[j], v[j]);
                max[j] = Math.max(max[j], v[j]);
            }
        }
        // Returns scale, then centre x, y and z. The scale is 0.86 over the larger of the x and y
        // spans, so spans of 2.0 and 1.5 give 0.43; z only affects the centre.
        return new float[]{0.86f / Math.max(max[0] - min[0], max[1] - min[1]),
                (max[0] + min[0]) / 2f, (max[1] + min[1]) / 2f, (max[2] + min[2]) / 2f};
    }
}
