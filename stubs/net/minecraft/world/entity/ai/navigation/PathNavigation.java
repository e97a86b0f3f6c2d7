// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: path following of a mob (straight-line paths, no search).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob f_26494_;   // mob
    protected final Level f_26495_; // level
    protected Path f_26496_;        // path
    protected double f_26497_;      // speedModifier
    protected boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public void m_26517_(double speed) { f_26497_ = speed; }
    public void m_7008_(boolean canFloat) { this.canFloat = canFloat; }
    public Path m_26570_() { return f_26496_; }
    public boolean m_26571_() { return f_26496_ == null || f_26496_.m_77392_(); }
    public void m_26573_() { f_26496_ = null; }

    public Path m_7864_(BlockPos pos, int accuracy) {
        // Always one node at the goal, with accuracy ignored; Minecraft searches for a route and
        // may return null.
        return new Path(List.of(new Node(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())), pos, true);
    }

    public Path m_26524_(double x, double y, double z, int accuracy) { return m_7864_(BlockPos.m_274561_(x, y, z), accuracy); }
    public Path m_6570_(Entity entity, int accuracy) { return m_7864_(entity.m_20183_(), accuracy); }

    public boolean m_26519_(double x, double y, double z, double speed) { return m_26536_(m_26524_(x, y, z, 1), speed); }
    public boolean m_5624_(Entity entity, double speed) { return m_26536_(m_6570_(entity, 1), speed); }

    public boolean m_26536_(Path path, double speed) {
        if (path == null) {
            f_26496_ = null;
            return false;
        }
        f_26496_ = path;
        f_26497_ = speed;
        return !path.m_77392_();
    }

    /** Steps along the path: the next node is reached within about half a block, then the mob is steered to the following one. */
    public void m_7638_() {
        // There is no stuck detection or corner cutting here, unlike Minecraft.
        if (m_26571_()) return;
        Vec3 next = f_26496_.m_77380_(f_26494_);
        double dx = next.f_82479_ - f_26494_.m_20185_(), dz = next.f_82481_ - f_26494_.m_20189_();
        double reach = Math.max(0.5D, f_26494_.m_20205_() * 0.75D);
        if (dx * dx + dz * dz < reach * reach && Math.abs(next.f_82480_ - f_26494_.m_20186_()) < 1.5D) {
            f_26496_.m_77374_();
            if (m_26571_()) return;
            next = f_26496_.m_77380_(f_26494_);
        }
        f_26494_.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, f_26497_);
    }
}
