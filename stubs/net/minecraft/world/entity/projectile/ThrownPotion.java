// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownPotion: thrown potion (discarded on impact).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item m_7881_() { return Items.f_42736_; }

    @Override
    protected float m_7139_() { return 0.05F; }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (!this.m_9236_().f_46443_) this.m_146870_();
    }
}
