// Stand-in for Forge's net.minecraftforge.client.event.ScreenEvent: screens opening and being drawn, and the inventory's effect list.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fewer hooks than Forge's ScreenEvent: Opening has no setNewScreen, so a listener can only cancel
 * it, and the inventory effect event drops availableSpace, which Forge keeps for
 * getAvailableSpace.
 */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    /** A screen is about to open (the new one may be replaced; cancel to keep the current one). */
    @Cancelable
    public static class Opening extends ScreenEvent {
        private final Screen newScreen;

        public Opening(Screen currentScreen, Screen screen) {
            super(currentScreen);
            this.newScreen = screen;
        }

        public Screen getNewScreen() { return newScreen; }
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;
        private final int mouseX, mouseY;
        /**
         * Stored without a getter here; Forge's Render exposes it through getPartialTick.
         */
        private final float partialTick;

        protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.guiGraphics = guiGraphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.partialTick = partialTick;
        }

        public GuiGraphics getGuiGraphics() { return guiGraphics; }

        public int getMouseX() { return mouseX; }

        public int getMouseY() { return mouseY; }

        @Cancelable
        public static class Pre extends Render {
            public Pre(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) { super(screen, guiGraphics, mouseX, mouseY, partialTick); }
        }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) { super(screen, guiGraphics, mouseX, mouseY, partialTick); }
        }
    }

    /** The effect list beside an inventory screen is about to be drawn (cancel to hide it). */
    @Cancelable
    public static class RenderInventoryMobEffects extends ScreenEvent {
        private final boolean compact;
        private final int horizontalOffset;

        public RenderInventoryMobEffects(EffectRenderingInventoryScreen<?> screen, int availableSpace, boolean compact, int horizontalOffset) {
            super(screen);
            this.compact = compact;
            this.horizontalOffset = horizontalOffset;
        }

        @Override public EffectRenderingInventoryScreen<?> getScreen() { return (EffectRenderingInventoryScreen<?>) super.getScreen(); }

        public boolean isCompact() { return compact; }

        public int getHorizontalOffset() { return horizontalOffset; }
    }
}
