// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.model.PrimitiveMode: glTF primitive topology.
package org.lytharalab.gfbs.gltf.api.model;

public enum PrimitiveMode { POINTS, LINES, LINE_LOOP, LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN }
