// Stand-in for Minecraft's net.minecraft.world.item.AxeItem: the axe tool kind.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float damage, float speed, Item.Properties properties) {
        super(damage, speed, tier, properties);
    }
}
