/*
 * Loads the hydra's skeleton from a bundled JSON file once, when the class initializes, and builds
 * per-node bind matrices, their inverses and per-bone axes from it. Each node's local translation,
 * rotation and scale are composed up its parent chain into a model-space bind matrix, memoised so
 * that every node is built once whatever order the parents appear in. HEADS, LEGS and TAIL list
 * node indices for the limbs, and MOUTHS holds seven points read from the same file. toWorld and
 * toModel convert points between model space and world space using the same 5x scale and -0.45 z
 * offset that the renderer applies.
 */
package dev.belnerix.hydra;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HydraRig {

    /**
     * Count of entries read from the "nodes" array; the JSON must hold at least this many or
     * initialization fails.
     */
    private static final int NODES = 71;

    /**
     * Matches the renderer's uniform scale of 5.
     */
    private static final float MODEL_UNITS_PER_BLOCK = 5F;

    /**
     * Offset in model units, applied to z before scaling, matching the renderer's translate after
     * its scale.
     */
    private static final double MODEL_Z_OFFSET = -0.45D;

    /**
     * Seven rows of node indices; the fourth row has four entries and the others five.
     */
    public static final int[][] HEADS =
            {
                    { 41, 40, 39, 38, 37 },
                    { 46, 45, 44, 43, 42 },
                    { 24, 23, 22, 21, 20 },

                    { 3, 2, 1, 0 },

                    { 7, 6, 5, 4 },
                    { 12, 11, 10, 9, 8 },
                    { 17, 16, 15, 14, 13 }
            };

    public static final int[][] LEGS =
            {
                    { 29, 28, 27, 26, 25 },
                    { 34, 33, 32, 31, 30 },
                    { 53, 52, 51, 50, 49 },
                    { 58, 57, 56, 55, 54 }
            };

    public static final int[] TAIL =
            {
                    66, 65, 64, 63,
                    62, 61, 60, 59
            };

    /**
     * A negative parent marks a root node whose bind matrix is its local transform alone.
     */
    static final int[] PARENT = new int[NODES];

    static final Vector3f[] TRANSLATION =
            new Vector3f[NODES];

    static final Vector3f[] SCALE =
            new Vector3f[NODES];

    static final Quaternionf[] ROTATION =
            new Quaternionf[NODES];

    static final Matrix4f[] BIND =
            new Matrix4f[NODES];

    static final Matrix4f[] INVERSE =
            new Matrix4f[NODES];

    /**
     * Seven entries, one per row of HEADS in count.
     */
    static final Vector3f[] MOUTHS =
            new Vector3f[7];

    static final Vector3f[][] AXES =
            new Vector3f[NODES][3];

    static {

        try (
                InputStream in =
                        HydraRig.class
                                .getResourceAsStream(
                                        "/assets/belnerix/hydra/rig.json"
                                )
        ) {

            // A missing resource is turned into an IOException so that the catch below reports it
            // like any parse error.
            if (in == null) {
                throw new IOException(
                        "Missing Hydra bind calibration"
                );
            }

            JsonObject root =
                    JsonParser.parseReader(
                            new InputStreamReader(
                                    in,
                                    StandardCharsets.UTF_8
                            )
                    ).getAsJsonObject();

            JsonArray nodes =
                    root.getAsJsonArray("nodes");

            for (int i = 0; i < NODES; i++) {

                JsonObject n =
                        nodes.get(i)
                                .getAsJsonObject();

                PARENT[i] =
                        n.get("parent")
                                .getAsInt();

                TRANSLATION[i] =
                        vec(
                                n.getAsJsonArray("t")
                        );

                SCALE[i] =
                        vec(
                                n.getAsJsonArray("s")
                        );

                JsonArray q =
                        n.getAsJsonArray("r");

                // Components are read in x, y, z, w order, which is the Quaternionf constructor
                // order.
                ROTATION[i] =
                        new Quaternionf(
                                q.get(0).getAsFloat(),
                                q.get(1).getAsFloat(),
                                q.get(2).getAsFloat(),
                                q.get(3).getAsFloat()
                        );
            }

            // Every node is bound after all local transforms are read, since bind may recurse into
            // a parent with a higher index.
            for (int i = 0; i < NODES; i++) {
                bind(i);
            }

            for (int i = 0; i < NODES; i++) {

                // The copy keeps BIND intact, because invert() changes the matrix it is called on.
                INVERSE[i] =
                        new Matrix4f(BIND[i])
                                .invert();

                // Model-space axes expressed in each bone's bind frame
                Quaternionf q =
                        BIND[i]
                                .getUnnormalizedRotation(
                                        new Quaternionf()
                                )
                                .normalize()
                                .conjugate();

                AXES[i][0] =
                        q.transform(
                                new Vector3f(
                                        1.0F,
                                        0.0F,
                                        0.0F
                                )
                        );

                AXES[i][1] =
                        q.transform(
                                new Vector3f(
                                        0.0F,
                                        1.0F,
                                        0.0F
                                )
                        );

                AXES[i][2] =
                        q.transform(
                                new Vector3f(
                                        0.0F,
                                        0.0F,
                                        1.0F
                                )
                        );
            }

            JsonArray mouth =
                    root.getAsJsonArray("mouths");

            for (int i = 0; i < 7; i++) {
                MOUTHS[i] =
                        vec(
                                mouth.get(i)
                                        .getAsJsonArray()
                        );
            }

        } catch (Exception e) {
            // Any failure leaves the class unusable, since a failed static initializer prevents
            // later use of HydraRig.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Reads only the first three elements as x, y, z; a shorter array throws and fails
     * initialization.
     */
    private static Vector3f vec(
            JsonArray values
    ) {

        return new Vector3f(
                values.get(0)
                        .getAsFloat(),

                values.get(1)
                        .getAsFloat(),

                values.get(2)
                        .getAsFloat()
        );
    }

    // Memoised model-space bind matrix, composed up the parent chain
    private static Matrix4f bind(int i) {

        if (BIND[i] != null) {
            return BIND[i];
        }

        Matrix4f m =
                new Matrix4f()
                        .translationRotateScale(
                                TRANSLATION[i],
                                ROTATION[i],
                                SCALE[i]
                        );

        // Parent bind on the left, local transform on the right, so a point is placed in its
        // parent's frame first and then carried up the chain.
        return BIND[i] =
                PARENT[i] < 0

                        ? m

                        : new Matrix4f(
                        bind(PARENT[i])
                )
                        .mul(m);
    }

    /**
     * Scales by 5 after adding the z offset, then applies m_82524_ with the negated yaw in radians
     * and adds position; a model point (0, 0, 0) becomes (0, 0, -2.25) before turning.
     */
    public static Vec3 toWorld(
            Vector3f model,
            Vec3 position,
            float yaw
    ) {

        return new Vec3(
                model.x * MODEL_UNITS_PER_BLOCK,
                model.y * MODEL_UNITS_PER_BLOCK,
                (model.z + MODEL_Z_OFFSET)
                        * MODEL_UNITS_PER_BLOCK
        )
                .m_82524_(
                        (float)
                                -Math.toRadians(yaw)
                )
                .m_82549_(position);
    }

    /**
     * Undoes toWorld step by step in reverse: subtracts position, applies m_82524_ with +yaw,
     * divides by 5, then removes the z offset, so (0, 0, -2.25) relative to position returns to z
     * = 0.
     */
    public static Vector3f toModel(
            Vec3 world,
            Vec3 position,
            float yaw
    ) {

        Vec3 p =
                world.m_82546_(position)
                        .m_82524_(
                                (float)
                                        Math.toRadians(yaw)
                        )
                        .m_82490_(
                                1F / MODEL_UNITS_PER_BLOCK
                        );

        return new Vector3f(
                (float) p.f_82479_,

                (float) p.f_82480_,

                (float)
                        (p.f_82481_ -
                                MODEL_Z_OFFSET)
        );
    }

    private HydraRig() {
    }
}
