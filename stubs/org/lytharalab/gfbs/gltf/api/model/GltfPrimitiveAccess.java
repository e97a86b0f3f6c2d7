// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.model.GltfPrimitiveAccess: reads a primitive's vertex attributes as flat arrays (null when absent).
package org.lytharalab.gfbs.gltf.api.model;

public final class GltfPrimitiveAccess {
    private GltfPrimitiveAccess() {}
    public static float[] positions(GltfPrimitive p) { return p.attributes.get("POSITION"); }
    public static float[] normals(GltfPrimitive p) { return p.attributes.get("NORMAL"); }
    public static float[] texCoords0(GltfPrimitive p) { return p.attributes.get("TEXCOORD_0"); }
    public static float[] texCoords1(GltfPrimitive p) { return p.attributes.get("TEXCOORD_1"); }
    public static float[] colors(GltfPrimitive p) { return p.attributes.get("COLOR_0"); }
    public static float[] weights(GltfPrimitive p) { return p.attributes.get("WEIGHTS_0"); }
    public static int[] joints(GltfPrimitive p) { return p.joints; }
    public static int[] indices(GltfPrimitive p) { return p.indices; }
}
