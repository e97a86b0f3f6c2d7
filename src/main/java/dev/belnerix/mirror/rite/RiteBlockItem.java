package dev.belnerix.mirror.rite;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Block item of a rite block, registered under the block's own name.
 */
public final class RiteBlockItem extends BlockItem {
    public RiteBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
