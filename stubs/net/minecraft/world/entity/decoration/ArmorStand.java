// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: armor stand (marker flag).
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public boolean m_31677_() { return marker; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (marker) tag.m_128379_("Marker", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        marker = tag.m_128471_("Marker");
    }
}
