// Stand-in for Minecraft's net.minecraft.world.entity.AgeableMob: mob with baby/adult age.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int f_146733_;   // age

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_6162_() { return this.f_146733_ < 0; }

    /**
     * Unlike Minecraft, no synched baby flag is set here, so clients learn nothing from it.
     */
    public void m_6863_(boolean baby) { this.f_146733_ = baby ? -24000 : 0; }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_6084_() && !this.m_9236_().f_46443_) {
            if (this.f_146733_ < 0) ++this.f_146733_;
            else if (this.f_146733_ > 0) --this.f_146733_;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Age", this.f_146733_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_146733_ = tag.m_128451_("Age");
    }
}
