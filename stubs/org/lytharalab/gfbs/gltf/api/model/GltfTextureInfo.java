// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.model.GltfTextureInfo: a material's texture reference.
package org.lytharalab.gfbs.gltf.api.model;

public record GltfTextureInfo(int texture, int texCoord, float offsetU, float offsetV, float scaleU, float scaleV, float rotation) {}
