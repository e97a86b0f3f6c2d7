// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.animation.Interpolation: keyframe interpolation of a sampler.
package org.lytharalab.gfbs.gltf.api.animation;

public enum Interpolation { LINEAR, STEP, CUBICSPLINE }
