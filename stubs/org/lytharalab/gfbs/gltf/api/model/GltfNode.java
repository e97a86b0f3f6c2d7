// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.model.GltfNode: one node of the scene graph (rest TRS, mesh, skin, hierarchy).
package org.lytharalab.gfbs.gltf.api.model;

public record GltfNode(String name, int parent, int[] children, int[] meshes, int skin,
        float[] translation, float[] rotation, float[] scale) {}
