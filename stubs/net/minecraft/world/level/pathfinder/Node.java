// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Node: one block position along a path.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Node {
    public final int f_77271_, f_77272_, f_77273_;
    public Node(int x, int y, int z) { this.f_77271_ = x; this.f_77272_ = y; this.f_77273_ = z; }
    public BlockPos m_77288_() { return new BlockPos(f_77271_, f_77272_, f_77273_); }
    public boolean equals(Object o) { return o instanceof Node n && n.f_77271_ == f_77271_ && n.f_77272_ == f_77272_ && n.f_77273_ == f_77273_; }
    /**
     * Lacks the sign bits for negative x and z that Minecraft's hash adds.
     */
    public int hashCode() { return f_77272_ & 255 | (f_77271_ & 32767) << 8 | (f_77273_ & 32767) << 24; }
    public String toString() { return "Node{x=" + f_77271_ + ", y=" + f_77272_ + ", z=" + f_77273_ + "}"; }
}
