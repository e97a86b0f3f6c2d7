/*
 * Draws a relic for one item display context. In the GUI context it emits a single flat textured
 * quad. Every other context picks a mesh variant and a radiance or plain material, then emits
 * every mesh vertex. If the consumer is a BufferBuilder that reports the expected format and quad
 * mode, vertices are transformed on the CPU and written in one bulk upload; otherwise they go
 * through the consumer's call chain one at a time. Horn forms get an extra HornRadiance glow pass
 * after the mesh on either path. The bulk path reuses one static direct buffer across calls.
 */
package dev.belnerix.client.relicmodel;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.belnerix.twins.render.mixin.TwinsBufferAccess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RelicModelRenderer {
    /**
     * Surface textures are indexed by Form ordinal. GROWTH and HARVEST share the horns texture,
     * IMITATION and DIVINE share growth, and HERMES_IMPERVIOUS reuses hermes. HERMES, for example,
     * resolves to textures/relic/hermes_surface.png; Locale.ROOT keeps the lowercasing independent
     * of the user's locale.
     */
    private static final ResourceLocation[] SURFACES = Arrays.stream(RelicMeshes.Form.values()).map(form ->
            new ResourceLocation("belnerix", "textures/relic/" + switch (form) {
                case GROWTH, HARVEST -> "horns";
                case IMITATION, DIVINE -> "growth";
                case HERMES_IMPERVIOUS -> "hermes";
                default -> form.name().toLowerCase(Locale.ROOT);
            } + "_surface.png")).toArray(ResourceLocation[]::new);
    /**
     * Icon textures are indexed by Form ordinal in the same way, for example DISCORD maps to
     * inventory_unified/stone_of_discord.png; icon uses this table only for forms that are not
     * horns.
     */
    private static final ResourceLocation[] ICONS = Arrays.stream(RelicMeshes.Form.values()).map(form ->
            new ResourceLocation("belnerix", "textures/item/inventory_unified/" + switch (form) {
                case HERMES -> "hermes_winged_boots";
                case HERMES_IMPERVIOUS -> "impervious_hermes_winged_boots";
                case DISCORD -> "stone_of_discord";
                default -> form.name().toLowerCase(Locale.ROOT);
            } + ".png")).toArray(ResourceLocation[]::new);
    /**
     * Direct byte buffer in native order with an int view over it, shared by all calls to bulk; it
     * is reallocated only when a mesh needs more bytes than it holds, so it never shrinks.
     */
    private static ByteBuffer upload;
    private static IntBuffer packed;

    public static void draw(RelicMeshes.Form form, ItemDisplayContext context, PoseStack pose,
                            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Renders at tier 0.
        draw(form, context, pose, buffers, packedLight, packedOverlay, 0);
    }

    public static void draw(RelicMeshes.Form form, ItemDisplayContext context, PoseStack pose,
                            MultiBufferSource buffers, int packedLight, int packedOverlay, int tier) {
        if (context == ItemDisplayContext.GUI) {
            icon(form, pose, buffers, packedOverlay, tier);
            return;
        }
        // Passed to RelicMeshes.get, together with tier, to choose which mesh variant is drawn; it
        // is true for ground and fixed contexts.
        boolean compact = context == ItemDisplayContext.GUI
                || context == ItemDisplayContext.GROUND
                || context == ItemDisplayContext.FIXED;
        RelicMeshes.Mesh mesh = RelicMeshes.get(form, compact, tier);
        boolean drawHorn = HornRadiance.horn(form);
        // Decides whether the overlay of each vertex carries height-phase bits; horn forms follow
        // HornRadiance.ready, all others RelicRadiance.applies.
        boolean divine = drawHorn ? HornRadiance.ready() : RelicRadiance.applies(form);
        VertexConsumer out = buffers.m_6299_(drawHorn
                ? HornRadiance.material(SURFACES[form.ordinal()], form, tier)
                : RelicRadiance.material(SURFACES[form.ordinal()], form, tier));
        pose.m_85836_();
        // Mesh coordinates are offset by half a unit on each axis, between pose.m_85836_ and the
        // pose.m_85849_ call made on each exit path.
        pose.m_85837_(0.5D, 0.5D, 0.5D);
        PoseStack.Pose entry = pose.m_85850_();
        Matrix3f normals = normalMatrix(entry);
        int light = context == ItemDisplayContext.GUI ? 15728880 : packedLight;
        // Each vertex is 12 floats: position 0-2, normal 3-5, color 6-8, uv 9-10, and at 11 a
        // value subtracted from 255 to give alpha, so 0 becomes alpha 1.0 and 255 becomes 0.
        float[] vertices = mesh.vertices();
        // Fast path: write pre-transformed vertices straight into a compatible entity buffer
        if (out instanceof BufferBuilder builder && builder.m_85732_()
                && ((TwinsBufferAccess) builder).twins$format() == DefaultVertexFormat.f_85812_
                && ((TwinsBufferAccess) builder).twins$mode() == VertexFormat.Mode.QUADS) {
            // The builder already holds the expected format and quad mode, so pre-transformed
            // bytes can be appended without per-vertex calls.
            bulk(mesh, entry, builder, light, packedOverlay, divine);
            if (drawHorn) HornRadiance.glow(mesh, entry, buffers, SURFACES[form.ordinal()], form, tier,
                    packedOverlay);
            pose.m_85849_();
            return;
        }
        int[] phases = divine ? RelicRadiance.phases(mesh) : null;
        // The overlay mask ~0xfff0 clears bits 4 to 15 before the phase is ORed in; for example,
        // overlay 0x00A0000F with phase 0x7FF0 becomes 0x00A07FFF.
        for (int index = 0; index < vertices.length; index += 12) {
            out.m_252986_(entry.m_252922_(), vertices[index], vertices[index + 1], vertices[index + 2])
                    .m_85950_(vertices[index + 6], vertices[index + 7], vertices[index + 8],
                            (255.0F - vertices[index + 11]) / 255.0F)
                    .m_7421_(vertices[index + 9], vertices[index + 10])
                    .m_86008_(divine ? (packedOverlay & ~0xfff0) | phases[index / 12]
                            : packedOverlay)
                    .m_85969_(light)
                    .m_252939_(normals, vertices[index + 3], vertices[index + 4], vertices[index + 5])
                    .m_5752_();
        }
        if (drawHorn) HornRadiance.glow(mesh, entry, buffers, SURFACES[form.ordinal()], form, tier,
                packedOverlay);
        pose.m_85849_();
    }

    /**
     * Takes the inverse transpose of the pose's 3x3 part and multiplies it by the cube root of the
     * absolute determinant, so under a uniform scale s (determinant s cubed) the result is the
     * identity and normals keep their length. A non-finite or near-zero determinant returns the
     * identity instead of inverting.
     */
    public static Matrix3f normalMatrix(PoseStack.Pose pose) {
        Matrix3f matrix = new Matrix3f(pose.m_252922_());
        float volume = Math.abs(matrix.determinant());
        if (!Float.isFinite(volume) || volume < 1.0e-18F) {
            return new Matrix3f();
        }
        return matrix.invert().transpose().scale((float) Math.cbrt(volume));
    }

    private static void bulk(RelicMeshes.Mesh mesh, PoseStack.Pose pose, BufferBuilder builder,
                             int packedLight, int packedOverlay, boolean divine) {
        // 36 bytes per vertex: position, color, uv, overlay, light, packed normal
        int bytes = mesh.quads() * 4 * 36;
        if (upload == null || upload.capacity() < bytes) {
            upload = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
            packed = upload.asIntBuffer();
        }
        // Only the int view is rewound here; the byte buffer's position and limit are set
        // separately before upload.
        packed.clear();
        Matrix4f matrix4 = pose.m_252922_();
        Matrix3f normalMat = normalMatrix(pose);
        float[] vertices = mesh.vertices();
        int[] colors = mesh.colors();
        int[] phases = divine ? RelicRadiance.phases(mesh) : null;
        for (int index = 0, c = 0; index < vertices.length; index += 12, c++) {
            float x = vertices[index], y = vertices[index + 1], z = vertices[index + 2];
            // The position is transformed by the full affine pose matrix with w taken as 1 and no
            // divide, matching what the consumer path applies.
            packed.put(Float.floatToRawIntBits(matrix4.m00() * x + matrix4.m10() * y + matrix4.m20() * z + matrix4.m30()));
            packed.put(Float.floatToRawIntBits(matrix4.m01() * x + matrix4.m11() * y + matrix4.m21() * z + matrix4.m31()));
            packed.put(Float.floatToRawIntBits(matrix4.m02() * x + matrix4.m12() * y + matrix4.m22() * z + matrix4.m32()));
            packed.put(colors[c]).put(Float.floatToRawIntBits(vertices[index + 9]))
                    .put(Float.floatToRawIntBits(vertices[index + 10]))
                    .put(divine ? (packedOverlay & ~0xfff0) | phases[c] : packedOverlay)
                    .put(packedLight);
            float nx = normalMat.m00() * vertices[index + 3] + normalMat.m10() * vertices[index + 4]
                    + normalMat.m20() * vertices[index + 5];
            float ny = normalMat.m01() * vertices[index + 3] + normalMat.m11() * vertices[index + 4]
                    + normalMat.m21() * vertices[index + 5];
            float nz = normalMat.m02() * vertices[index + 3] + normalMat.m12() * vertices[index + 4]
                    + normalMat.m22() * vertices[index + 5];
            // A zero-length normal is left as zero instead of being divided.
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length > 0.0F) {
                nx /= length;
                ny /= length;
                nz /= length;
            }
            // Each component is scaled to a signed byte and masked, so -1 becomes 0x81 and 1
            // becomes 0x7F; x, y and z fill the low three bytes and the top byte stays zero.
            packed.put((int) (nx * 127.0F) & 0xff
                    | ((int) (ny * 127.0F) & 0xff) << 8
                    | ((int) (nz * 127.0F) & 0xff) << 16);
        }
        // Position 0 and limit bytes make putBulkData read exactly this mesh, even when the buffer
        // is larger from an earlier mesh.
        upload.position(0);
        upload.limit(bytes);
        builder.putBulkData(upload);
    }

    private static void icon(RelicMeshes.Form form, PoseStack pose, MultiBufferSource buffers,
                             int packedOverlay, int tier) {
        // Horn forms pick a per-tier icon with tier clamped to 0 to 4, so tier 7 loads
        // _tier_4.png; other forms use the ICONS table.
        ResourceLocation texture = HornRadiance.horn(form)
                ? new ResourceLocation("belnerix", "textures/item/inventory_unified/"
                + form.name().toLowerCase(Locale.ROOT) + "_tier_"
                + Math.max(0, Math.min(4, tier)) + ".png")
                : ICONS[form.ordinal()];
        // Some resolved paths are swapped for other icons: growth at tier 0, or plain growth,
        // draws cornucopia.png, and harvest at tier 0 draws harvest.png.
        if (texture.m_135815_().equals("textures/item/inventory_unified/growth_tier_0.png")
                || texture.m_135815_().equals("textures/item/inventory_unified/growth.png")) {
            texture = new ResourceLocation("belnerix",
                    "textures/item/inventory_unified/cornucopia.png");
        } else if (texture.m_135815_().equals("textures/item/inventory_unified/harvest_tier_0.png")) {
            texture = new ResourceLocation("belnerix",
                    "textures/item/inventory_unified/harvest.png");
        }
        VertexConsumer out = buffers.m_6299_(HornRadiance.horn(form)
                ? HornRadiance.material(texture, form, tier)
                : RelicRadiance.material(texture, form, tier));
        PoseStack.Pose entry = pose.m_85850_();
        // One unit quad at z 0.5 facing +z, in vertex order top-left, bottom-left, bottom-right,
        // top-right; v is 0 at the top edge, so the image is not drawn upside down.
        out.m_252986_(entry.m_252922_(), 0, 1, 0.5F).m_85950_(1, 1, 1, 1).m_7421_(0, 0)
                .m_86008_(packedOverlay).m_85969_(15728880).m_252939_(entry.m_252943_(), 0, 0, 1)
                .m_5752_();
        out.m_252986_(entry.m_252922_(), 0, 0, 0.5F).m_85950_(1, 1, 1, 1).m_7421_(0, 1)
                .m_86008_(packedOverlay).m_85969_(15728880).m_252939_(entry.m_252943_(), 0, 0, 1)
                .m_5752_();
        out.m_252986_(entry.m_252922_(), 1, 0, 0.5F).m_85950_(1, 1, 1, 1).m_7421_(1, 1)
                .m_86008_(packedOverlay).m_85969_(15728880).m_252939_(entry.m_252943_(), 0, 0, 1)
                .m_5752_();
        out.m_252986_(entry.m_252922_(), 1, 1, 0.5F).m_85950_(1, 1, 1, 1).m_7421_(1, 0)
                .m_86008_(packedOverlay).m_85969_(15728880).m_252939_(entry.m_252943_(), 0, 0, 1)
                .m_5752_();
    }

    private RelicModelRenderer() {
    }
}
