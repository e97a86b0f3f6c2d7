// Stand-in for Forge's net.minecraftforge.client.event.RenderTooltipEvent: tooltip gathering, pre-draw (cancelable) and colour events.
package net.minecraftforge.client.event;

import com.mojang.datafixers.util.Either;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderTooltipEvent extends Event {
    protected final ItemStack itemStack;
    protected final GuiGraphics graphics;
    protected int x, y;
    protected Font font;
    protected final List<ClientTooltipComponent> components;

    protected RenderTooltipEvent(ItemStack itemStack, GuiGraphics graphics, int x, int y, Font font, List<ClientTooltipComponent> components) {
        this.itemStack = itemStack;
        this.graphics = graphics;
        this.x = x;
        this.y = y;
        this.font = font;
        this.components = components;
    }

    public ItemStack getItemStack() { return itemStack; }

    public GuiGraphics getGraphics() { return graphics; }

    public List<ClientTooltipComponent> getComponents() { return components; }

    public int getX() { return x; }

    public int getY() { return y; }

    public Font getFont() { return font; }

    /** The tooltip's lines (text or components) before they become client components; editable, with a wrap width. */
    @Cancelable
    public static class GatherComponents extends Event {
        private final ItemStack itemStack;
        private final int screenWidth;
        private final List<Either<FormattedText, TooltipComponent>> tooltipElements;
        private int maxWidth;

        /**
         * screenHeight is dropped in this stub, which has no getScreenHeight; Forge stores it and
         * returns it.
         */
        public GatherComponents(ItemStack itemStack, int screenWidth, int screenHeight, List<Either<FormattedText, TooltipComponent>> tooltipElements, int maxWidth) {
            this.itemStack = itemStack;
            this.screenWidth = screenWidth;
            this.tooltipElements = tooltipElements;
            this.maxWidth = maxWidth;
        }

        public ItemStack getItemStack() { return itemStack; }

        public int getScreenWidth() { return screenWidth; }

        public List<Either<FormattedText, TooltipComponent>> getTooltipElements() { return tooltipElements; }

        public int getMaxWidth() { return maxWidth; }

        public void setMaxWidth(int maxWidth) { this.maxWidth = maxWidth; }
    }

    /** Before a tooltip is drawn (cancel to draw it yourself). */
    @Cancelable
    public static class Pre extends RenderTooltipEvent {
        private final int screenWidth, screenHeight;
        private final ClientTooltipPositioner positioner;

        /**
         * Forge's Pre also has setX, setY and setFont to move the tooltip or change its font; this
         * stub keeps those fields but offers no way to change them.
         */
        public Pre(ItemStack stack, GuiGraphics graphics, int x, int y, int screenWidth, int screenHeight, Font font, List<ClientTooltipComponent> components, ClientTooltipPositioner positioner) {
            super(stack, graphics, x, y, font, components);
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.positioner = positioner;
        }

        public int getScreenWidth() { return screenWidth; }

        public int getScreenHeight() { return screenHeight; }

        public ClientTooltipPositioner getTooltipPositioner() { return positioner; }
    }

    /** The tooltip's background and border gradient colours (ARGB), editable. */
    public static class Color extends RenderTooltipEvent {
        private int backgroundStart, backgroundEnd, borderStart, borderEnd;

        /**
         * Forge's Color also remembers the colours passed here and returns them from its
         * getOriginal getters; this stub keeps only the editable copies.
         */
        public Color(ItemStack stack, GuiGraphics graphics, int x, int y, Font font, int background, int borderStart, int borderEnd, List<ClientTooltipComponent> components) {
            super(stack, graphics, x, y, font, components);
            this.backgroundStart = this.backgroundEnd = background;
            this.borderStart = borderStart;
            this.borderEnd = borderEnd;
        }

        public int getBackgroundStart() { return backgroundStart; }

        public int getBackgroundEnd() { return backgroundEnd; }

        public int getBorderStart() { return borderStart; }

        public int getBorderEnd() { return borderEnd; }

        public void setBackgroundStart(int value) { backgroundStart = value; }

        public void setBackgroundEnd(int value) { backgroundEnd = value; }

        public void setBorderStart(int value) { borderStart = value; }

        public void setBorderEnd(int value) { borderEnd = value; }
    }
}
