// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.model.GltfTexture: an embedded image and its sampler.
package org.lytharalab.gfbs.gltf.api.model;

import java.nio.ByteBuffer;

public record GltfTexture(String name, String mimeType, ByteBuffer data, int magFilter, int minFilter, int wrapS, int wrapT) {}
