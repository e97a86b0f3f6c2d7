// Stand-in for Minecraft's net.minecraft.world.item.TridentItem: the trident weapon kind.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) { super(properties); }
}
