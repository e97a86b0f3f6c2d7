// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownTrident: thrown trident carrying its item.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's trident, this stub has no loyalty return and no trident-specific hit
 * handling.
 */
public class ThrownTrident extends AbstractArrow {
    private ItemStack tridentItem = new ItemStack(Items.f_42713_);

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    @Override
    protected ItemStack m_7941_() { return this.tridentItem.m_41777_(); }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128425_("Trident", 10)) this.tridentItem = ItemStack.m_41712_(tag.m_128469_("Trident"));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Trident", this.tridentItem.m_41739_(new CompoundTag()));
    }
}
