// Stand-in for Forge's net.minecraftforge.client.ForgeHooksClient: client-side hooks posting Forge's client events (here the tooltip colours).
package net.minecraftforge.client;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeHooksClient {
    /** Vanilla tooltip colours: dark purple background, purple border gradient. */
    private static final int BACKGROUND = 0xF0100010, BORDER_START = 0x505000FF, BORDER_END = 0x5028007F;

    public static RenderTooltipEvent.Color onRenderTooltipColor(ItemStack stack, GuiGraphics graphics, int x, int y, Font font, List<ClientTooltipComponent> components) {
        RenderTooltipEvent.Color event = new RenderTooltipEvent.Color(stack, graphics, x, y, font, BACKGROUND, BORDER_START, BORDER_END, components);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }
}
