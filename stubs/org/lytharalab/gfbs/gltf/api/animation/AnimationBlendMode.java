// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.animation.AnimationBlendMode: how a layer combines with the layers under it.
package org.lytharalab.gfbs.gltf.api.animation;

public enum AnimationBlendMode { OVERRIDE }
