// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.model.GltfMesh: a named list of primitives.
package org.lytharalab.gfbs.gltf.api.model;

import java.util.List;

public record GltfMesh(String name, List<GltfPrimitive> primitives) {}
