// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.model.AlphaMode: glTF material alpha mode.
package org.lytharalab.gfbs.gltf.api.model;

public enum AlphaMode { OPAQUE, MASK, BLEND }
