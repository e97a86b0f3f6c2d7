// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownPotion: thrown potion that splashes its effects on the living entities around where it lands, the thrower their source.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    public ThrownPotion(Level level, LivingEntity thrower) {
        super(EntityType.f_20486_, thrower, level);
    }

    @Override
    protected Item m_7881_() { return Items.f_42736_; }

    @Override
    protected float m_7139_() { return 0.05F; }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (this.m_9236_().f_46443_) return;
        ItemStack stack = this.m_7846_();
        LivingEntity struck = hit instanceof EntityHitResult e && e.m_82443_() instanceof LivingEntity l ? l : null;
        // Only the Potion tag is read; custom effects stored on the stack are ignored, unlike
        // Minecraft.
        Potion potion = Potion.m_43489_(stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_("Potion"));
        // within four blocks, the effect lasts less the farther from the splash; the one struck gets it whole
        for (LivingEntity living : this.m_9236_().m_45976_(LivingEntity.class, this.m_20191_().m_82377_(4.0D, 2.0D, 4.0D))) {
            double distance = this.m_20280_(living);
            if (distance >= 16.0D) continue;
            double share = living == struck ? 1.0D : 1.0D - Math.sqrt(distance) / 4.0D;
            for (MobEffectInstance effect : potion.m_43488_()) {
                int duration = (int) (share * effect.m_19557_() + 0.5D);
                // Instant effects such as healing are defined with a 1-tick duration, so they
                // never pass this check, unlike Minecraft, which applies them at once scaled by
                // distance.
                if (duration > 20) living.m_147207_(new MobEffectInstance(effect.m_19544_(), duration, effect.m_19564_()), this.m_19749_());
            }
        }
        this.m_146870_();
    }
}
