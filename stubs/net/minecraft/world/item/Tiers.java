// Stand-in for Minecraft's net.minecraft.world.item.Tiers: the vanilla tool tiers.
package net.minecraft.world.item;

/**
 * Minecraft's tiers also carry a mining level, a mining speed and a repair ingredient, which these
 * leave out.
 */
public enum Tiers implements Tier {
    WOOD(59, 0.0F, 15), STONE(131, 1.0F, 5), IRON(250, 2.0F, 14), DIAMOND(1561, 3.0F, 10), GOLD(32, 0.0F, 22), NETHERITE(2031, 4.0F, 15);

    private final int uses, enchantability;
    private final float damage;

    Tiers(int uses, float damage, int enchantability) {
        this.uses = uses; this.damage = damage; this.enchantability = enchantability;
    }

    public int m_6609_() { return uses; }
    public float m_6631_() { return damage; }
    public int m_6601_() { return enchantability; }
}
