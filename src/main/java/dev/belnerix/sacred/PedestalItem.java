/*
 * Item form of a pedestal block, built with default item properties; on the client it passes the
 * extensions from SacredClientSetup to the consumer, so one class serves any PedestalBlock it is
 * given.
 */
package dev.belnerix.sacred;

import dev.belnerix.client.statue.SacredClientSetup;

import java.util.function.Consumer;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** Block item shared by both Sacred pedestal blocks. */
public final class PedestalItem extends BlockItem {
    public PedestalItem(PedestalBlock block) {
        super(block, new Item.Properties());
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(SacredClientSetup.itemExtensions());
    }
}
