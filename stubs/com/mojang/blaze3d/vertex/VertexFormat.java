// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat: vertex layout (named elements with byte sizes) and primitive modes.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;

public class VertexFormat {
    public enum Mode {
        LINES(2), LINE_STRIP(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3), QUADS(4);
        public final int f_166946_;
        Mode(int primitiveLength) { this.f_166946_ = primitiveLength; }
    }

    private final String name;
    private final ImmutableList<String> names;
    private final int[] sizes, offsets;
    private final int vertexSize;

    /** elements as alternating attribute name and byte size, e.g. "Position", 12, "Color", 4 */
    VertexFormat(String name, Object... elements) {
        this.name = name;
        ImmutableList.Builder<String> b = ImmutableList.builder();
        sizes = new int[elements.length / 2];
        offsets = new int[sizes.length];
        int off = 0;
        for (int i = 0; i < sizes.length; i++) {
            b.add((String) elements[2 * i]);
            sizes[i] = (Integer) elements[2 * i + 1];
            offsets[i] = off;
            off += sizes[i];
        }
        names = b.build();
        vertexSize = off;
    }

    /** getVertexSize */
    public int m_86020_() { return vertexSize; }
    /** getElementAttributeNames */
    public ImmutableList<String> m_166911_() { return names; }
    /** byte offset of the named element in a vertex, or -1 */
    int offsetOf(String element) { int i = names.indexOf(element); return i < 0 ? -1 : offsets[i]; }

    @Override public String toString() { return "VertexFormat[" + name + ": " + names + "]"; }
}
