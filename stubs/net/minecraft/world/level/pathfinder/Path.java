// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: a list of nodes an entity walks along, with its progress.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private int nextNodeIndex;
    private final BlockPos target;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) { this.nodes = nodes; this.target = target; this.reached = reached; }

    public void m_77374_() { nextNodeIndex++; }
    public boolean m_77392_() { return nextNodeIndex >= nodes.size(); }
    @Nullable public Node m_77395_() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public Node m_77375_(int i) { return nodes.get(i); }
    public int m_77398_() { return nodes.size(); }
    public int m_77399_() { return nextNodeIndex; }
    public Node m_77401_() { return nodes.get(nextNodeIndex); }
    public boolean m_77403_() { return reached; }
    public BlockPos m_77406_() { return target; }
    /** getEntityPosAtNode: the node's centre for an entity of that width. */
    public Vec3 m_77382_(Entity entity, int i) {
        Node n = nodes.get(i);
        double off = (int) (entity.m_20205_() + 1.0F) * 0.5D;
        return new Vec3(n.f_77271_ + off, n.f_77272_, n.f_77273_ + off);
    }
    public Vec3 m_77380_(Entity entity) { return m_77382_(entity, nextNodeIndex); }
    public String toString() { return "Path(length=" + nodes.size() + ")"; }
}
