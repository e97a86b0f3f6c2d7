// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.model.GltfMaterial: a glTF metallic-roughness material, flattened.
package org.lytharalab.gfbs.gltf.api.model;

public record GltfMaterial(String name, float baseColorRed, float baseColorGreen, float baseColorBlue, float baseColorAlpha,
        GltfTextureInfo baseColorTextureInfo, float emissiveRed, float emissiveGreen, float emissiveBlue, float emissiveStrength,
        GltfTextureInfo emissiveTexture, float metallicFactor, float roughnessFactor, AlphaMode alphaMode, float alphaCutoff,
        boolean doubleSided) {}
