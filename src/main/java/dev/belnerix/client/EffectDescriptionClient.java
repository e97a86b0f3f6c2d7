/*
 * Adds descriptions to status-effect tooltips in inventory screens by working out which effect row
 * lies under the mouse. Each frame the pre-render handler clears the captured panel and stores the
 * mouse position, and the panel event then captures the effect panel's layout. The tooltip and
 * post-render handlers use both to find the hovered effect. For a full-width panel the post-render
 * handler draws a tooltip of the effect name plus a m_267641_ line, and the tooltip handler
 * appends the grey description to any tooltip whose first line begins with that name.
 */
package dev.belnerix.client;

import com.mojang.datafixers.util.Either;

import dev.belnerix.effects.EffectDescriptions;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class EffectDescriptionClient {
    private static ScreenEvent.RenderInventoryMobEffects layout;
    private static int mouseX, mouseY;

    @SubscribeEvent public static void before(ScreenEvent.Render.Pre e) {
        layout = null; mouseX = e.getMouseX(); mouseY = e.getMouseY();
    }

    /**
     * Lowest priority with receiveCanceled lets this see the event's final state, including a
     * cancel, which hovered checks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void panel(ScreenEvent.RenderInventoryMobEffects e) {
        layout = e;
    }

    private static MobEffectInstance hovered(Screen screen, int x, int y) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || layout == null || layout.isCanceled() || layout.getScreen() != screen
                || !(screen instanceof EffectRenderingInventoryScreen<?> inventory)) return null;
        // The panel is 32 pixels wide when compact and 120 otherwise.
        int left = layout.getHorizontalOffset(), width = layout.isCompact() ? 32 : 120;
        if (x < left || x >= left + width) return null;
        Collection<MobEffectInstance> active = mc.f_91074_.m_21220_();
        // Rows sit 33 pixels apart, but with more than five effects they squeeze into 132 pixels;
        // seven effects give 132 / 6 = 22.
        int step = active.size() > 5 ? 132 / (active.size() - 1) : 33;
        int top = inventory.getGuiTop();
        List<MobEffectInstance> visible = active.stream()
                .filter(v -> IClientMobEffectExtensions.of(v).isVisibleInInventory(v)).sorted().toList();
        MobEffectInstance result = null;
        for (MobEffectInstance effect : visible) {
            // When the step is under 32 the rows overlap, and the later row wins because result is
            // overwritten.
            if (y >= top && y < top + 32) result = effect;
            top += step;
        }
        return result;
    }

    @SubscribeEvent public static void tooltip(RenderTooltipEvent.GatherComponents e) {
        Minecraft mc = Minecraft.m_91087_();
        if (!e.getItemStack().m_41619_()) return;
        MobEffectInstance effect = hovered(mc.f_91080_, mouseX, mouseY);
        if (effect == null || EffectDescriptions.key(effect) == null || e.getTooltipElements().isEmpty()) return;
        String name = EffectDescriptions.name(effect).getString();
        // The tooltip must begin with the effect's name, so unrelated tooltips over the panel are
        // left alone; a first element that is not text also returns.
        if (e.getTooltipElements().get(0).left()
                .map(t -> !t.getString().startsWith(name)).orElse(true)) return;
        MutableComponent text = EffectDescriptions.description(effect).m_6881_()
                .m_130940_(ChatFormatting.GRAY);
        // The duplicate check keeps the description from being added twice when components are
        // gathered again.
        if (e.getTooltipElements().stream().noneMatch(v -> v.left()
                .map(t -> t.getString().equals(text.getString())).orElse(false))) {
            e.getTooltipElements().add(Either.left(text));
        }
        // The width is capped at 260, or set to 260 when no positive limit exists.
        e.setMaxWidth(e.getMaxWidth() > 0 ? Math.min(260, e.getMaxWidth()) : 260);
    }

    @SubscribeEvent public static void after(ScreenEvent.Render.Post e) {
        if (layout == null || layout.isCompact()) return;
        MobEffectInstance effect = hovered(e.getScreen(), e.getMouseX(), e.getMouseY());
        if (effect == null || EffectDescriptions.key(effect) == null) return;
        e.getGuiGraphics().m_280677_(Minecraft.m_91087_().f_91062_, List.of(EffectDescriptions.name(effect),
                MobEffectUtil.m_267641_(effect, 1)), Optional.empty(), e.getMouseX(), e.getMouseY());
    }

    private EffectDescriptionClient() {}
}
