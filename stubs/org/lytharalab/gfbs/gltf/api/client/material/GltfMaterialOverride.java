// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.client.material.GltfMaterialOverride: per-primitive material changes, resolved onto a base material.
package org.lytharalab.gfbs.gltf.api.client.material;

import org.lytharalab.gfbs.gltf.api.model.AlphaMode;
import org.lytharalab.gfbs.gltf.api.model.GltfMaterial;
import org.lytharalab.gfbs.gltf.api.model.GltfTextureInfo;

public final class GltfMaterialOverride {
    private final float[] baseColor, emissive;
    private final Float emissiveStrength, metallic, roughness;
    private final GltfTextureInfo baseColorTexture, emissiveTexture;
    private final AlphaMode alphaMode;

    private GltfMaterialOverride(Builder b) {
        baseColor = b.baseColor; emissive = b.emissive; emissiveStrength = b.emissiveStrength;
        metallic = b.metallic; roughness = b.roughness; baseColorTexture = b.baseColorTexture; emissiveTexture = b.emissiveTexture; alphaMode = b.alphaMode;
    }
    public static Builder builder() { return new Builder(); }

    /** The base material with every set field replaced. */
    public GltfMaterial resolve(GltfMaterial m) {
        return new GltfMaterial(m.name(),
                baseColor != null ? baseColor[0] : m.baseColorRed(), baseColor != null ? baseColor[1] : m.baseColorGreen(),
                baseColor != null ? baseColor[2] : m.baseColorBlue(), baseColor != null ? baseColor[3] : m.baseColorAlpha(),
                baseColorTexture != null ? baseColorTexture : m.baseColorTextureInfo(),
                emissive != null ? emissive[0] : m.emissiveRed(), emissive != null ? emissive[1] : m.emissiveGreen(),
                emissive != null ? emissive[2] : m.emissiveBlue(), emissiveStrength != null ? emissiveStrength : m.emissiveStrength(),
                emissiveTexture != null ? emissiveTexture : m.emissiveTexture(), metallic != null ? metallic : m.metallicFactor(),
                roughness != null ? roughness : m.roughnessFactor(),
                alphaMode != null ? alphaMode : m.alphaMode(), m.alphaCutoff(), m.doubleSided());
    }

    public static final class Builder {
        private float[] baseColor, emissive;
        private Float emissiveStrength, metallic, roughness;
        private GltfTextureInfo baseColorTexture, emissiveTexture;
        private AlphaMode alphaMode;
        public Builder baseColor(float r, float g, float b, float a) { baseColor = new float[] {r, g, b, a}; return this; }
        public Builder baseColorTexture(GltfTextureInfo texture) { baseColorTexture = texture; return this; }
        public Builder emissive(float r, float g, float b) { emissive = new float[] {r, g, b}; return this; }
        public Builder emissiveStrength(float strength) { emissiveStrength = strength; return this; }
        public Builder emissiveTexture(GltfTextureInfo texture) { emissiveTexture = texture; return this; }
        public Builder metallicFactor(float v) { metallic = v; return this; }
        public Builder roughnessFactor(float v) { roughness = v; return this; }
        public Builder alphaMode(AlphaMode mode) { alphaMode = mode; return this; }
        public GltfMaterialOverride build() { return new GltfMaterialOverride(this); }
    }
}
