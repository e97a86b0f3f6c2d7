// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeDeformation: grow/shrink of a cube's box.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    /** NONE */
    public static final CubeDeformation f_171458_ = new CubeDeformation(0f);
    final float growX, growY, growZ;

    public CubeDeformation(float grow) { this(grow, grow, grow); }
    public CubeDeformation(float x, float y, float z) { growX = x; growY = y; growZ = z; }
    /** extend */
    public CubeDeformation m_171469_(float more) { return new CubeDeformation(growX + more, growY + more, growZ + more); }
}
