// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud: lingering cloud with an owner and a lifetime.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private int duration = 600;
    private UUID ownerUUID;
    private LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() { }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike Minecraft, wait time, radius and effects are ignored, and the cloud just discards
        // itself after duration ticks.
        if (!this.m_9236_().f_46443_ && this.f_19797_ >= this.duration) this.m_146870_();
    }


    public LivingEntity m_19749_() {
        if (this.owner == null && this.ownerUUID != null && this.m_9236_() instanceof ServerLevel server && server.m_8791_(this.ownerUUID) instanceof LivingEntity living) this.owner = living;
        return this.owner;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.duration = tag.m_128451_("Duration");
        if (tag.m_128403_("Owner")) this.ownerUUID = tag.m_128342_("Owner");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Duration", this.duration);
        if (this.ownerUUID != null) tag.m_128362_("Owner", this.ownerUUID);
    }
}
