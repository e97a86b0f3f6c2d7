// Stand-in for Forge's net.minecraftforge.client.event.RegisterItemDecorationsEvent: registers extra item-slot decorations (drawn over item icons).
package net.minecraftforge.client.event;

import java.util.List;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.client.IItemDecorator;
import net.minecraftforge.eventbus.api.Event;

/**
 * Forge's event also implements IModBusEvent; this stub extends only Event.
 */
public class RegisterItemDecorationsEvent extends Event {
    private final Map<Item, List<IItemDecorator>> decorators;

    public RegisterItemDecorationsEvent(Map<Item, List<IItemDecorator>> decorators) { this.decorators = decorators; }

    public void register(ItemLike itemLike, IItemDecorator decorator) {
        decorators.computeIfAbsent(itemLike.m_5456_(), i -> new java.util.ArrayList<>()).add(decorator);
    }
}
