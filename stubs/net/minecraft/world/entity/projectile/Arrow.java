// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Arrow: the plain arrow (potion tipping not modelled).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, double x, double y, double z) {
        super(EntityType.f_20548_, x, y, z, level);
    }

    public Arrow(Level level, LivingEntity shooter) {
        super(EntityType.f_20548_, shooter, level);
    }

    /**
     * This stub always gives a plain arrow, whereas Minecraft's gives a tipped arrow when effects
     * are set.
     */
    @Override
    protected ItemStack m_7941_() { return new ItemStack(Items.f_42412_); }
}
