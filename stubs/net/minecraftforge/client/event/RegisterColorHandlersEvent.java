// Stand-in for Forge's net.minecraftforge.client.event.RegisterColorHandlersEvent: registers tint colour handlers for items.
package net.minecraftforge.client.event;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

/**
 * Forge's event also implements IModBusEvent; this stub extends only Event.
 */
public abstract class RegisterColorHandlersEvent extends Event {
    public static class Item extends RegisterColorHandlersEvent {
        private final ItemColors itemColors;

        public Item(ItemColors itemColors) { this.itemColors = itemColors; }

        public void register(ItemColor itemColor, ItemLike... items) { itemColors.m_92689_(itemColor, items); }
    }
}
