// Stand-in for Minecraft's net.minecraft.world.entity.ai.sensing.Sensing: per-tick cache of what a mob can see.
package net.minecraft.world.entity.ai.sensing;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;
    private final IntOpenHashSet seen = new IntOpenHashSet();
    private final IntOpenHashSet unseen = new IntOpenHashSet();

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public void m_26789_() {
        seen.clear();
        unseen.clear();
    }

    public boolean m_148306_(Entity entity) {
        int id = entity.m_19879_();
        if (seen.contains(id)) return true;
        if (unseen.contains(id)) return false;
        boolean visible = mob.m_142582_(entity);
        (visible ? seen : unseen).add(id);
        return visible;
    }
}
