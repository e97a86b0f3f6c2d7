/*
 * Spawn egg item for a supplied mob type, with both colour layers set to white.
 */
package dev.belnerix.alo;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;

public final class TwinSpawnEgg extends ForgeSpawnEggItem {
    public TwinSpawnEgg(Supplier<? extends EntityType<? extends Mob>> type) { super(type, 0xFFFFFF, 0xFFFFFF, new Item.Properties()); }
    /**
     * Returns white for every layer, matching the constructor's colours.
     */
    @Override public int m_43211_(int layer) { return 0xFFFFFF; }
}
