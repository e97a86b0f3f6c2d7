// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb: experience orb that gives its value to the player touching it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int age;
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.f_20570_, level);
        this.m_6034_(x, y, z);
        this.value = value;
    }

    /** Drops the amount as orbs of at most 2477 points each. */
    public static void m_147082_(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            // Each orb here simply takes up to 2477 points, and it never merges into nearby orbs;
            // Minecraft splits the amount into fixed value tiers and merges orbs.
            int part = Math.min(amount, 2477);
            amount -= part;
            level.m_7967_(new ExperienceOrb(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, part));
        }
    }

    @Override
    protected void m_8097_() { }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_20068_()) this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.03D, 0.0D));
        this.m_6478_(MoverType.SELF, this.m_20184_());
        this.m_20256_(this.m_20184_().m_82542_(0.98D, 0.98D, 0.98D));
        if (++this.age >= 6000) this.m_146870_();
    }

    @Override
    public void m_6123_(Player player) {
        // This stub pays out the whole value at once, with no pickup delay, pickup event or
        // Mending repair, unlike Minecraft.
        if (!this.m_9236_().f_46443_ && this.value > 0) {
            player.m_6756_(this.value);
            this.value = 0;
            this.m_146870_();
        }
    }


    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) this.age);
        tag.m_128405_("Value", this.value);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.age = tag.m_128448_("Age");
        this.value = tag.m_128451_("Value");
    }
}
