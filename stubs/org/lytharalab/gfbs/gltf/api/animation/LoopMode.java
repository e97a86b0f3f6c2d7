// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.animation.LoopMode: whether a clip stops or repeats.
package org.lytharalab.gfbs.gltf.api.animation;

public enum LoopMode { ONCE, LOOP }
