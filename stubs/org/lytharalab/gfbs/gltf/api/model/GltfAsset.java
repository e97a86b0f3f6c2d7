// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.model.GltfAsset: a loaded glTF model.
package org.lytharalab.gfbs.gltf.api.model;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import org.lytharalab.gfbs.gltf.api.animation.AnimationClip;

public record GltfAsset(ResourceLocation id, List<int[]> scenes, List<GltfNode> nodes, List<GltfMesh> meshes,
        List<GltfMaterial> materials, List<GltfTexture> textures, List<GltfSkin> skins, List<AnimationClip> animations,
        List<String> extensionsUsed, List<String> extensionsRequired, int defaultScene) {
    public Optional<AnimationClip> animation(String name) {
        for (AnimationClip clip : animations) if (clip.name().equals(name)) return Optional.of(clip);
        return Optional.empty();
    }
    public List<String> animationNames() { return animations.stream().map(AnimationClip::name).toList(); }
}
