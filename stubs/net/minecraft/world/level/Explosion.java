// Stand-in for Minecraft's net.minecraft.world.level.Explosion: an explosion: damages and pushes entities, then breaks blocks in its radius.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final Map<Player, Vec3> hitPlayers = new HashMap<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire; this.blockInteraction = interaction;
    }

    /** explode: collects the blocks in range and hurts and pushes the entities in range. */
    public void explode() {
        int r = (int) Math.ceil(radius);
        BlockPos centre = BlockPos.m_274561_(x, y, z);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            BlockPos p = centre.m_7918_(dx, dy, dz);
            BlockState s = level.m_8055_(p);
            // Blocks are chosen only by the sphere and their resistance, with no rays cast, unlike
            // the game, whose rays lose strength through each block they pass.
            if (!s.m_60795_() && s.m_60734_().m_7325_() < radius * 4.0F) toBlow.add(p);
        }
        double reach = radius * 2.0D;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        Vec3 centreVec = new Vec3(x, y, z);
        List<Entity> hit = level.m_45933_(source, box);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, hit));
        for (Entity e : hit) {
            double dist = Math.sqrt(e.m_20238_(centreVec)) / reach;
            if (dist > 1.0D) continue;
            Vec3 away = new Vec3(e.m_20185_() - x, e.m_20188_() - y, e.m_20189_() - z);
            double len = away.m_82553_();
            if (len == 0.0D) continue;
            double impact = 1.0D - dist;
            // There is no exposure factor here, unlike the game, which scales the impact by how
            // much of the entity the centre can see.
            e.m_6469_(level.m_269111_().m_269093_(this), (float) ((impact * impact + impact) / 2.0D * 7.0D * reach + 1.0D));
            Vec3 push = away.m_82490_(impact / len);
            e.m_20256_(e.m_20184_().m_82549_(push));
            if (e instanceof Player p && !p.m_5833_()) hitPlayers.put(p, push);
        }
    }

    /** finalizeExplosion: breaks the collected blocks unless the interaction keeps them. */
    public void m_46075_(boolean particles) {
        if (blockInteraction == BlockInteraction.KEEP) return;
        for (BlockPos p : toBlow) {
            if (blockInteraction == BlockInteraction.DESTROY) level.m_46961_(p, true);
            else level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    public Map<Player, Vec3> m_46078_() { return hitPlayers; }
    public List<BlockPos> m_46081_() { return toBlow; }
    @Nullable public Entity m_252906_() { return source; }
    public Vec3 getPosition() { return new Vec3(x, y, z); }
    public float radius() { return radius; }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY }
}
