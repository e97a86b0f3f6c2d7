// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.LayerDefinition: a mesh plus texture size; bakes to a ModelPart tree.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int texWidth, texHeight;

    private LayerDefinition(MeshDefinition mesh, int texWidth, int texHeight) { this.mesh = mesh; this.texWidth = texWidth; this.texHeight = texHeight; }
    /** create */
    public static LayerDefinition m_171565_(MeshDefinition mesh, int texWidth, int texHeight) { return new LayerDefinition(mesh, texWidth, texHeight); }
    /** bakeRoot */
    public ModelPart m_171564_() { return mesh.m_171576_().m_171583_(texWidth, texHeight); }
}
