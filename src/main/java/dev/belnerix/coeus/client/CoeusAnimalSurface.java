/*
 * Loads a binary eagle or goat mesh once per kind, checks it, and each frame bends its vertices by
 * age and then emits them as triangles. draw picks the kind, parses the resource into a cached
 * instance or marks the kind failed, then calls render. render fills the posed buffer, and emit
 * streams the faces from that buffer twice. The cache and failure flags are static and shared by
 * every caller until clear resets them.
 */
package dev.belnerix.coeus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import dev.belnerix.client.FxRenderTypes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class CoeusAnimalSurface {
    /**
     * Indexed by kind: 0 for the eagle, 1 for the goat.
     */
    private static final CoeusAnimalSurface[] CACHE = new CoeusAnimalSurface[2];
    /**
     * Set after a load error so that draw stops retrying that kind every frame.
     */
    private static final boolean[] FAILED = new boolean[2];
    private final float[] rest;
    /**
     * Scratch output reused every frame, six values per vertex: the posed position, then color
     * bytes 0 to 255 stored as floats. render must fill it before emit reads it.
     */
    private final float[] posed;
    private final int[] faces;

    private CoeusAnimalSurface(byte[] bytes) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (in.getInt() != 0x434F4534)
            throw new IOException("Invalid Coeus animal mesh");
        int vertices = in.getInt(), triangles = in.getInt();
        // The bytes after the 12-byte header must match the counts exactly, at 36 per vertex and
        // 12 per triangle; 100 vertices and 50 triangles need 3600 + 600 = 4200. The caps keep
        // this sum within int range.
        if (vertices < 1 || vertices > 100_000 || triangles < 1
                || triangles > 200_000 || in.remaining() != vertices * 36 + triangles * 12)
            throw new IOException("Invalid Coeus animal mesh size");
        // Each vertex holds 9 floats: position, normal and color.
        rest = new float[vertices * 9];
        posed = new float[vertices * 6];
        faces = new int[triangles * 3];
        for (int i = 0; i < rest.length; i++) {
            rest[i] = in.getFloat();
            if (!Float.isFinite(rest[i]))
                throw new IOException("Nonfinite vertex");
        }
        for (int i = 0; i < faces.length; i++) {
            faces[i] = in.getInt();
            // Indices are range-checked here, so posed can be indexed from faces at draw time
            // without going out of bounds.
            if (faces[i] < 0 || faces[i] >= vertices)
                throw new IOException("Invalid vertex index");
        }
    }

    static void clear() {
        for (int i = 0; i < 2; i++) {
            CACHE[i] = null;
            FAILED[i] = false;
        }
    }

    static void draw(boolean goat, PoseStack pose, MultiBufferSource buffers, double age,
                     float alpha) {
        int kind = goat ? 1 : 0;
        if (CACHE[kind] == null && !FAILED[kind]) {
            try (InputStream stream = Minecraft.m_91087_().m_91098_().m_215595_(
                    new ResourceLocation("belnerix", "models/fx/coeus/"
                            + (goat ? "goat" : "eagle") + ".mesh"))) {
                CACHE[kind] = new CoeusAnimalSurface(stream.readAllBytes());
            } catch (Exception error) {
                FAILED[kind] = true;
                LogUtils.getLogger().error("COEUS_ANIMAL_SURFACE_FAILED kind={}", kind, error);
            }
        }
        if (CACHE[kind] != null)
            CACHE[kind].render(goat, pose, buffers, age, alpha);
    }

    /**
     * Smoothstep of x, clamped to 0..1. low may exceed high to make a falling ramp; for example,
     * smooth(-0.08, -0.49, -0.285) gives t = 0.5 and returns 0.5.
     */
    private static float smooth(double low, double high, double x) {
        float t = (float) Math.max(0, Math.min(1, (x - low) / (high - low)));
        return t * t * (3 - 2 * t);
    }

    /**
     * Rotates p about an axis parallel to X through the pivot (y, z) by shifting, rotating and
     * shifting back.
     */
    private static void rotateX(Vector3f p, float y, float z, float angle) {
        p.y -= y;
        p.z -= z;
        p.rotateX(angle);
        p.y += y;
        p.z += z;
    }

    private void render(boolean goat, PoseStack pose, MultiBufferSource buffers, double age,
                        float alpha) {
        Vector3f point = new Vector3f();
        Vector3f normal = new Vector3f();
        Vector3f bend = new Vector3f();
        Vector3f bn = new Vector3f();
        // flap swings between -1 and 1 from age 12. tuck ramps from 0 at age 30 to its 0.5 cap at
        // age 60.
        float flap = (float) Math.sin((age - 12.0) * 0.37);
        float tuck = (float) Math.min(0.5, Math.max(0, (age - 30.0) / 60.0));
        int i = 0;
        for (int j = 0; i < rest.length; i += 9, j += 6) {
            float x = rest[i], y = rest[i + 1], z = rest[i + 2];
            point.set(x, y, z);
            normal.set(rest[i + 3], rest[i + 4], rest[i + 5]);
            if (goat) {
                // The vertex's x sign picks the side and its z sign picks the end. Hips sit at x
                // ±0.29 and z ±0.53. Back legs run 2.5 radians ahead in phase, and the sides
                // differ by ±0.2.
                int sign = x < 0 ? -1 : 1;
                int end = z < 0 ? -1 : 1;
                float hipX = sign * 0.290f, hipZ = end * 0.530f;
                double phase = (age - 12.0) * 0.4 + (end < 0 ? 2.5 : 0) + sign * 0.2;
                float upper = (float) Math.sin(phase) * 0.62f;
                float lower = (float) (-0.25 - Math.max(0, Math.cos(phase)) * 0.90);
                // limb is 0 for body vertices, which then stay at rest. It reaches 1 only below y
                // -0.49 and within 0.18 of the hip horizontally.
                float limb = smooth(-0.08, -0.49, y)
                        * (1 - smooth(0.18, 0.37, Math.hypot(x - hipX, z - hipZ)));
                float knee = smooth(-0.48, -0.88, y);
                bend.set(point);
                bn.set(normal);
                // The knee bends first about y -0.67, and then the whole leg swings about y -0.23,
                // so the lower leg follows the upper swing. Normals rotate without a pivot because
                // they are directions.
                rotateX(bend, -0.67f, hipZ, lower * knee);
                bn.rotateX(lower * knee);
                rotateX(bend, -0.23f, hipZ, upper);
                bn.rotateX(upper);
                point.lerp(bend, limb);
                normal.lerp(bn, limb).normalize();
            } else {
                int sign = x < 0 ? -1 : 1;
                // Wing weight is 0 inside |x| 0.19 and 1 beyond 0.65, so the body stays still.
                float wing = smooth(0.19, 0.65, Math.abs(x));
                if (wing > 0) {
                    float elbow = smooth(0.88, 1.46, Math.abs(x));
                    // Moves the vertex into a mirrored shoulder frame at (sign*0.27, 0.18, 0.08),
                    // so both wings bend as a positive-x wing. The offsets and angles match the
                    // feather poses in CoeusAnimalVisuals.eagle, so the mesh and the feathers move
                    // together.
                    bend.set((x - sign * 0.27f) * sign, y - 0.18f, z - 0.08f);
                    bn.set(normal.x * sign, normal.y, normal.z);
                    bend.sub(0.88f, 0, -0.10f)
                            .rotateZ((-0.15f + flap * 0.18f) * elbow)
                            .rotateY((-0.15f - tuck * 0.80f) * elbow).add(0.88f, 0, -0.10f);
                    bn.rotateZ((-0.15f + flap * 0.18f) * elbow).rotateY((-0.15f - tuck * 0.80f) * elbow);
                    bend.rotateZ(flap * 0.38f - tuck);
                    bn.rotateZ(flap * 0.38f - tuck);
                    bend.set(bend.x * sign + sign * 0.27f, bend.y + 0.18f, bend.z + 0.08f);
                    bn.x *= sign;
                    point.lerp(bend, wing);
                    normal.lerp(bn, wing).normalize();
                }
            }
            // Shading runs from 0.76 to 1.0. An upward normal gives 0.76 + 0.24*0.80 = 0.952, and
            // color 1.0 becomes 242.76, which emit truncates to 242.
            float light = 0.76f + 0.24f * Math.max(0,
                    normal.x * 0.240f + normal.y * 0.80f + normal.z * 0.55f);
            posed[j] = point.x;
            posed[j + 1] = point.y;
            posed[j + 2] = point.z;
            for (int k = 0; k < 3; k++)
                posed[j + 3 + k] =
                        Math.min(255, Math.max(0, rest[i + 6 + k] * light * 255));
        }
        // The same posed buffer goes out twice: first at full opacity into the depth type, then
        // into the surface type with the fading alpha.
        emit(pose, buffers.m_6299_(FxRenderTypes.COEUS_SPELL_DEPTH), 1);
        emit(pose, buffers.m_6299_(FxRenderTypes.COEUS_SPELL_SURFACE), alpha);
    }

    private void emit(PoseStack pose, VertexConsumer out, float alpha) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        int opacity = Math.min(255, Math.max(0, (int) (alpha * 255)));
        for (int i = 0; i < faces.length; i += 3) {
            // Triangles go out as quads whose last corner repeats the third vertex.
            for (int corner = 0; corner < 4; corner++) {
                // Corner 3 is clamped to index 2, so the triangle a,b,c is sent as a,b,c,c.
                int j = faces[i + Math.min(corner, 2)] * 6;
                out.m_252986_(matrix, posed[j], posed[j + 1], posed[j + 2])
                        .m_6122_((int) posed[j + 3], (int) posed[j + 4],
                                (int) posed[j + 5], opacity).m_5752_();
            }
        }
    }
}
