// Stand-in for Minecraft's net.minecraft.world.item.ArrowItem: ammunition that creates an arrow entity.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public class ArrowItem extends Item {
    public ArrowItem(Item.Properties properties) { super(properties); }

    public AbstractArrow m_6394_(Level level, ItemStack ammo, LivingEntity shooter) {
        return new Arrow(level, shooter);
    }

    /** Forge hook: whether shooting consumes no arrow (infinity on the bow). */
    public boolean isInfinite(ItemStack ammo, ItemStack bow, Player player) {
        int infinity = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44843_(
                net.minecraft.world.item.enchantment.Enchantments.f_44952_, bow);
        return infinity > 0 && this.getClass() == ArrowItem.class;
    }
}
