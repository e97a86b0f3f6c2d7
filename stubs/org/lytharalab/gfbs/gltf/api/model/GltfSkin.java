// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.model.GltfSkin: joints and inverse bind matrices (16 floats per joint, column-major).
package org.lytharalab.gfbs.gltf.api.model;

public record GltfSkin(String name, int[] joints, float[] inverseBindMatrices, int skeleton) {}
