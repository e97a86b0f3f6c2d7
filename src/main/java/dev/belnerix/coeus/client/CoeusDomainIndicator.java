/*
 * Shows a client-side indicator for an active status entry: a compact icon panel on the HUD, and a
 * wider panel with a tooltip next to container screens that render mob effects. active() decides
 * visibility from the CoeusClient.STATUS entries and the value read from the level into time.
 * Within each frame, before() clears the cached layout event, layout() stores the effect-layout
 * event if one fires, and inventory() uses that event's offset and the player's effect counts to
 * place its panel below the effect column. Both drawing paths share panel(), which draws only the
 * icon when the width is 32 or less.
 */
package dev.belnerix.coeus.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class CoeusDomainIndicator {
    public static final ResourceLocation ICON =
            new ResourceLocation("belnerix", "textures/gui/noeus_abyss.png");
    /**
     * Most recent effect-layout event seen in the current frame. before() resets it to null at the
     * start of each screen render, so inventory() never reuses an event left over from an earlier
     * frame.
     */
    private static ScreenEvent.RenderInventoryMobEffects layout;

    private CoeusDomainIndicator() {
    }

    /**
     * Returns false when the player or level field is null or the player check fails. Otherwise an
     * entry counts only if its Tick lies in [time - 40, time + 5]; at time 1000 that is ticks 960
     * through 1005.
     */
    public static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_()) {
            return false;
        }
        long time = mc.f_91073_.m_46467_();
        // Allows a few ticks of clock skew; entries last updated more than 40 ticks ago are ignored.
        return CoeusClient.STATUS.values().stream()
                .anyMatch(status -> status.data().m_128471_("Active")
                        && time - status.data().m_128454_("Tick") >= -5L
                        && time - status.data().m_128454_("Tick") <= 40L);
    }

    /**
     * Builds three translated lines (title, description, persistence), each with a fixed RGB
     * color. inventory() shows them when the mouse is over the panel.
     */
    public static List<Component> tooltip() {
        return List.of(
                Component.m_237115_("status.belnerix.noeus_abyss")
                        .m_130938_(s -> s.m_178520_(0xD7B8FF).m_131136_(true)),
                Component.m_237115_("status.belnerix.noeus_abyss.description")
                        .m_130938_(s -> s.m_178520_(0xDACDAF)),
                Component.m_237115_("status.belnerix.noeus_abyss.persistence")
                        .m_130938_(s -> s.m_178520_(0xA99ABB)));
    }

    @SubscribeEvent
    public static void before(ScreenEvent.Render.Pre event) {
        layout = null;
    }

    /**
     * Runs at LOWEST priority and also receives canceled events, so the stored event reflects
     * every other handler, including a cancellation that inventory() checks before trusting the
     * offset.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void layout(ScreenEvent.RenderInventoryMobEffects event) {
        layout = event;
    }

    /**
     * The panel is always 32 pixels tall: an outer fill, an inner gradient inset by one pixel, and
     * a 26x26 icon at (3, 3) taken from a 64x64 texture. Text starts at x + 32, so it is drawn
     * only for widths above 32.
     */
    private static void panel(GuiGraphics g, int x, int y, int width) {
        g.m_280509_(x, y, x + width, y + 32, 0xE09A7FB6);
        g.m_280024_(x + 1, y + 1, x + width - 1, y + 31, 0xF02A193D, 0xF00E0A1B);
        g.m_280411_(ICON, x + 3, y + 3, 26, 26, 0.0F, 0.0F, 64, 64, 64, 64);
        if (width <= 32) {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        g.m_280614_(font, Component.m_237115_("status.belnerix.noeus_abyss"),
                x + 32, y + 7, 0xE3C7FF, false);
        g.m_280614_(font,
                Component.m_237115_("status.belnerix.noeus_abyss.kind"),
                x + 32, y + 19, 0xB7A6C7, false);
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing when the indicator is inactive, when the option flag f_92062_ is true, or
        // while f_91080_ holds a value.
        if (!active() || mc.f_91066_.f_92062_ || mc.f_91080_ != null) {
            return;
        }
        // Places the panel 35 pixels in from the right of the width returned by m_85445_, at y 54,
        // icon only; inventory() falls back to this same spot.
        panel(event.getGuiGraphics(), event.getWindow().m_85445_() - 35, 54, 32);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void inventory(ScreenEvent.Render.Post event) {
        if (!active() || !(event.getScreen() instanceof EffectRenderingInventoryScreen<?> screen)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Default position is 2 pixels right of the container's right edge, level with its top.
        int x = screen.getGuiLeft() + screen.getXSize() + 2;
        int y = screen.getGuiTop();
        // The captured layout is used only if it belongs to this exact screen and was not
        // canceled.
        boolean vanilla = layout != null && layout.getScreen() == screen && !layout.isCanceled();
        if (vanilla) {
            x = layout.getHorizontalOffset();
        }
        // Uses the 120-wide text panel only when at least 120 pixels remain before the screen
        // width; otherwise it uses the 32-wide icon form.
        int width = screen.f_96543_ - x >= 120 ? 120 : 32;
        if (vanilla) {
            int total = mc.f_91074_.m_21220_().size();
            int visible = (int) mc.f_91074_.m_21220_().stream()
                    .filter(effect -> IClientMobEffectExtensions.of(effect).isVisibleInInventory(effect))
                    .count();
            // Up to five effects take 33 pixels each; more effects are packed so the whole column
            // spans 132, e.g. 7 effects give 132 / 6 = 22. Spacing uses the total count, while the
            // placement uses the visible count: 3 visible at step 33 gives y + 2 * 33 + 35 = y +
            // 101.
            int step = total > 5 ? 132 / (total - 1) : 33;
            if (visible > 0) {
                y += (visible - 1) * step + 35;
            }
        }
        // If the panel would cross the screen edges minus a 2-pixel margin, it falls back to the
        // compact HUD position.
        if (x + width > screen.f_96543_ - 2 || y + 32 > screen.f_96544_ - 2) {
            x = screen.f_96543_ - 35;
            y = 54;
            width = 32;
        }
        panel(event.getGuiGraphics(), x, y, width);
        // Hit test uses inclusive left and top edges and exclusive right and bottom edges.
        if (event.getMouseX() >= x && event.getMouseX() < x + width
                && event.getMouseY() >= y && event.getMouseY() < y + 32) {
            event.getGuiGraphics().m_280677_(mc.f_91062_, tooltip(), Optional.empty(),
                    event.getMouseX(), event.getMouseY());
        }
    }
}
