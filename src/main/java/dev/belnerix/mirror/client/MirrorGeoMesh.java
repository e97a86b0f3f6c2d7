/*
 * Captures a GeckoLib entity model as a flat list of posed quads through reflection, without a
 * compile-time dependency on GeckoLib. load finds the renderer's model, walks every visible bone
 * and cube through GeckoLib's own matrix helpers, and records each quad already transformed into
 * model space. The constructor then measures the bounding box. render scales that box to a
 * requested height, stands it on its floor centred on x and z, and emits the quads with a fixed
 * colour and the given light and alpha. Meshes are not changed after construction.
 */
package dev.belnerix.mirror.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

final class MirrorGeoMesh {
    /**
     * Each array holds four vertices of eight floats each: position x, y, z, then texture u, v,
     * then normal x, y, z.
     */
    private final List<float[]> faces;
    /**
     * Bounding-box centre on x and z, lowest y, and vertical extent. render uses these to size and
     * place the mesh.
     */
    private final float centerX, floor, centerZ, height;

    private MirrorGeoMesh(List<float[]> faces) {
        this.faces = List.copyOf(faces);
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX, maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (float[] face : faces) for (int i = 0; i < face.length; i += 8) {
            minX = Math.min(minX, face[i]); maxX = Math.max(maxX, face[i]);
            minY = Math.min(minY, face[i + 1]); maxY = Math.max(maxY, face[i + 1]);
            minZ = Math.min(minZ, face[i + 2]); maxZ = Math.max(maxZ, face[i + 2]);
        }
        centerX = (minX + maxX) * 0.5F; centerZ = (minZ + maxZ) * 0.5F; floor = minY; height = maxY - minY;
        // With no vertices the extent is negative infinity, and a flat mesh has near-zero height.
        // Rejecting both keeps render's division by height meaningful.
        if (!Float.isFinite(height) || height < 0.001F) throw new IllegalArgumentException("Empty Gecko mirror geometry");
    }

    /**
     * Returns null when the renderer has no getGeoModel method, when the preview entity or
     * renderer is not of GeckoLib's types, or when no quads were found. Reflective failures after
     * the first lookup are rethrown as IllegalStateException, and Reader's size and shape checks
     * throw IllegalArgumentException.
     */
    static MirrorGeoMesh load(EntityRenderer<?> renderer, LivingEntity preview) {
        final Method modelGetter;
        try {
            modelGetter = renderer.getClass().getMethod("getGeoModel");
        } catch (NoSuchMethodException ignored) {
            return null; // Not a GeckoLib renderer.
        }
        try {
            Object model = modelGetter.invoke(renderer);
            // GeckoLib classes are resolved through the model's own class loader, without
            // initialising them.
            ClassLoader loader = model.getClass().getClassLoader();
            Class<?> animatable = Class.forName("software.bernie.geckolib.core.animatable.GeoAnimatable", false, loader);
            Class<?> geoRenderer = Class.forName("software.bernie.geckolib.renderer.GeoRenderer", false, loader);
            if (!animatable.isInstance(preview) || !geoRenderer.isInstance(renderer)) return null;
            ResourceLocation resource = (ResourceLocation)model.getClass().getMethod("getModelResource", animatable, geoRenderer).invoke(model, preview, renderer);
            Object baked = model.getClass().getMethod("getBakedModel", ResourceLocation.class).invoke(model, resource);
            List<?> roots = (List<?>)baked.getClass().getMethod("topLevelBones").invoke(baked);
            Reader reader = new Reader(loader);
            ArrayList<float[]> faces = new ArrayList<>();
            // Starts from a fresh pose so the captured positions are relative to the model root
            // and not to any render call.
            PoseStack pose = new PoseStack();
            for (Object root : roots) reader.bone(root, pose, faces, 0);
            return faces.isEmpty() ? null : new MirrorGeoMesh(faces);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Optional GeckoLib mirror mesh unavailable", ex);
        }
    }

    void render(float targetHeight, PoseStack pose, VertexConsumer buffer, int light, float alpha) {
        pose.m_85836_();
        try {
            // Uniform scale to reach the target height, clamped to 0.01..64. A mesh 2 units tall
            // drawn at target 1 scales by 0.5.
            float scale = Mth.m_14036_(targetHeight / height, 0.01F, 64F);
            pose.m_85841_(scale, scale, scale);
            // This shift is applied in the mesh's own unscaled coordinates, so the floor lands at
            // y 0 and the box centre sits on the x and z axes.
            pose.m_252880_(-centerX, -floor, -centerZ);
            PoseStack.Pose transform = pose.m_85850_();
            // Each vertex goes out with its position and normal run through the current pose, its
            // stored texture coordinates, one fixed colour with the given alpha, and the given
            // light.
            for (float[] face : faces) for (int i = 0; i < face.length; i += 8)
                buffer.m_252986_(transform.m_252922_(), face[i], face[i + 1], face[i + 2]).m_85950_(0.72F, 0.68F, 0.92F, alpha)
                        .m_7421_(face[i + 3], face[i + 4]).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                        .m_252939_(transform.m_252943_(), face[i + 5], face[i + 6], face[i + 7]).m_5752_();
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Holds the GeckoLib methods looked up once per load, so the recursive walk does not repeat
     * the lookups for every bone.
     */
    private static final class Reader {
        final Method prepBone, hidden, hiddenChildren, children, cubes, toPivot, rotateCube, fromPivot;
        final Method quads, vertices, normal, position, texU, texV;

        Reader(ClassLoader loader) throws ReflectiveOperationException {
            Class<?> coreBone = Class.forName("software.bernie.geckolib.core.animatable.model.CoreGeoBone", false, loader);
            Class<?> bone = Class.forName("software.bernie.geckolib.cache.object.GeoBone", false, loader);
            Class<?> cube = Class.forName("software.bernie.geckolib.cache.object.GeoCube", false, loader);
            Class<?> quad = Class.forName("software.bernie.geckolib.cache.object.GeoQuad", false, loader);
            Class<?> vertex = Class.forName("software.bernie.geckolib.cache.object.GeoVertex", false, loader);
            Class<?> utils = Class.forName("software.bernie.geckolib.util.RenderUtils", false, loader);
            prepBone = utils.getMethod("prepMatrixForBone", PoseStack.class, coreBone);
            hidden = bone.getMethod("isHidden");
            hiddenChildren = bone.getMethod("isHidingChildren");
            children = bone.getMethod("getChildBones");
            cubes = bone.getMethod("getCubes");
            toPivot = utils.getMethod("translateToPivotPoint", PoseStack.class, cube);
            rotateCube = utils.getMethod("rotateMatrixAroundCube", PoseStack.class, cube);
            fromPivot = utils.getMethod("translateAwayFromPivotPoint", PoseStack.class, cube);
            quads = cube.getMethod("quads"); vertices = quad.getMethod("vertices"); normal = quad.getMethod("normal");
            position = vertex.getMethod("position"); texU = vertex.getMethod("texU"); texV = vertex.getMethod("texV");
        }

        /**
         * Depth-first walk. Each bone's transform stays on the pose while its cubes and then its
         * children are read. Each cube's pivot rotation goes on a nested level that is dropped
         * before the next cube.
         */
        void bone(Object bone, PoseStack pose, List<float[]> result, int depth) throws ReflectiveOperationException {
            // Caps recursion at 128 levels and output at 32768 faces. The repeated check inside
            // the quad loop stops growth partway through a bone.
            if (depth > 128 || result.size() > 32768) throw new IllegalArgumentException("Gecko mirror mesh limit");
            pose.m_85836_();
            try {
                prepBone.invoke(null, pose, bone);
                // A hidden bone adds no cubes, but its children are still visited unless the bone
                // also reports hiding its children.
                if (!(boolean)hidden.invoke(bone)) for (Object cube : (List<?>)cubes.invoke(bone)) {
                    pose.m_85836_();
                    try {
                        toPivot.invoke(null, pose, cube); rotateCube.invoke(null, pose, cube); fromPivot.invoke(null, pose, cube);
                        for (Object quad : (Object[])quads.invoke(cube)) {
                            if (quad == null) continue;
                            Object[] points = (Object[])vertices.invoke(quad);
                            if (points.length != 4) throw new IllegalArgumentException("Non-quad Gecko mirror mesh");
                            // The stored normal is copied before transforming, so GeckoLib's own
                            // vector is left unchanged. It is renormalised after the normal matrix
                            // is applied.
                            Vector3f n = pose.m_85850_().m_252943_().transform(new Vector3f((Vector3f)normal.invoke(quad))).normalize();
                            float[] face = new float[32];
                            for (int i = 0; i < 4; i++) {
                                Vector3f p = pose.m_85850_().m_252922_().transformPosition(new Vector3f((Vector3f)position.invoke(points[i])));
                                int j = i * 8; face[j] = p.x; face[j + 1] = p.y; face[j + 2] = p.z;
                                face[j + 3] = ((Number)texU.invoke(points[i])).floatValue();
                                face[j + 4] = ((Number)texV.invoke(points[i])).floatValue();
                                face[j + 5] = n.x; face[j + 6] = n.y; face[j + 7] = n.z;
                                // Any NaN or infinite component aborts the whole load instead of
                                // emitting a broken vertex.
                                for (int k = j; k < j + 8; k++) if (!Float.isFinite(face[k])) throw new IllegalArgumentException("Non-finite Gecko mirror mesh");
                            }
                            result.add(face);
                            if (result.size() > 32768) throw new IllegalArgumentException("Gecko mirror mesh limit");
                        }
                    } finally {
                        pose.m_85849_();
                    }
                }
                if (!(boolean)hiddenChildren.invoke(bone)) for (Object child : (List<?>)children.invoke(bone)) bone(child, pose, result, depth + 1);
            } finally {
                pose.m_85849_();
            }
        }
    }
}
