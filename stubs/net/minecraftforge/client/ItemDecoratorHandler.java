// Stand-in for Forge's net.minecraftforge.client.ItemDecoratorHandler: the decorators registered for an item, drawn over its slot icon.
package net.minecraftforge.client;

import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Forge's class, whose init takes no argument and posts RegisterItemDecorationsEvent
 * itself, this stub's init stores the map it is given.
 */
public final class ItemDecoratorHandler {
    private static Map<Item, List<IItemDecorator>> decorators = Map.of();
    private final List<IItemDecorator> itemDecorators;

    private ItemDecoratorHandler(List<IItemDecorator> itemDecorators) { this.itemDecorators = itemDecorators; }

    /** init: the decorators RegisterItemDecorationsEvent collected */
    public static void init(Map<Item, List<IItemDecorator>> registered) { decorators = registered; }

    public static ItemDecoratorHandler of(ItemStack stack) { return new ItemDecoratorHandler(decorators.getOrDefault(stack.m_41720_(), List.of())); }

    public void render(GuiGraphics guiGraphics, Font font, ItemStack stack, int xOffset, int yOffset) {
        // Unlike Forge, this stub does not reset the render state around the decorators, and it
        // ignores each decorator's return value.
        for (IItemDecorator decorator : itemDecorators) decorator.render(guiGraphics, font, stack, xOffset, yOffset);
    }
}
