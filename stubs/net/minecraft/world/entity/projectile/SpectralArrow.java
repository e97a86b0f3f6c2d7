// Stand-in for Minecraft's net.minecraft.world.entity.projectile.SpectralArrow: arrow that makes its target glow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class SpectralArrow extends AbstractArrow {
    /**
     * This stub neither saves nor loads the duration, whereas Minecraft's class stores it under
     * "Duration".
     */
    private int duration = 200;

    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) {
        super(type, level);
    }

    @Override
    protected ItemStack m_7941_() { return new ItemStack(Items.f_42737_); }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
        target.m_147207_(new MobEffectInstance(MobEffects.f_19619_, this.duration, 0), this.m_19749_());
    }
}
