// Stand-in for Minecraft's net.minecraft.world.item.TieredItem: an item made of a tool tier.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.maxDamage > 0 ? properties : properties.m_41503_(tier.m_6609_()));
        this.tier = tier;
    }

    @Override public int m_6473_() { return tier.m_6601_(); }
}
