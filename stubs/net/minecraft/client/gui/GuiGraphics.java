// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: GUI drawing context; real pose stack, colour and scissor state; records strings, fills, blits and items; tooltips go through Forge's tooltip events.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import com.mojang.datafixers.util.Either;
import net.minecraft.client.Minecraft;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.network.chat.FormattedText;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Vector2i;
import org.joml.Vector2ic;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class GuiGraphics {
    /** Recorded GUI primitives (observable). */
    public record Fill(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}
    public record Blit(ResourceLocation texture, int x, int y, int width, int height) {}
    public record Item(ItemStack stack, int x, int y) {}
    public record Text(String text, int x, int y, int color) {}
    public final List<Text> strings = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();
    public final List<Item> items = new ArrayList<>();

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final float[] color = {1f, 1f, 1f, 1f};
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) { this.minecraft = minecraft; this.bufferSource = bufferSource; }

    /** guiWidth, guiHeight */
    public int m_280182_() { return minecraft.m_91268_().m_85445_(); }
    public int m_280206_() { return minecraft.m_91268_().m_85446_(); }
    /** pose, bufferSource, flush */
    public PoseStack m_280168_() { return pose; }
    public MultiBufferSource.BufferSource m_280091_() { return bufferSource; }
    public void m_280262_() { bufferSource.m_109911_(); }
    /** drawManaged */
    public void m_286007_(Runnable draw) { m_280262_(); draw.run(); m_280262_(); }
    /** setColor */
    public void m_280246_(float r, float g, float b, float a) { color[0] = r; color[1] = g; color[2] = b; color[3] = a; }

    /** enableScissor, disableScissor (nested scissors intersect) */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        // The box is only pushed onto the stack; nothing drawn is clipped, whereas Minecraft also
        // applies the scissor rectangle to the render system.
        int[] top = scissors.peek();
        int[] box = top == null ? new int[]{x1, y1, x2, y2} : new int[]{Math.max(x1, top[0]), Math.max(y1, top[1]), Math.min(x2, top[2]), Math.min(y2, top[3])};
        scissors.push(box);
    }
    public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /** fill, fillGradient */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) { m_280024_(x1, y1, x2, y2, color, color); }
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; }
        // Fills are only recorded here; Minecraft also emits a coloured quad into the GUI buffer.
        fills.add(new Fill(x1, y1, x2, y2, colorFrom, colorTo));
    }

    /** blit(texture, x, y, w, h, u, v, uWidth, vHeight, texWidth, texHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {
        // Blits are only recorded; the UV and texture-size arguments are ignored, whereas
        // Minecraft draws the textured quad.
        blits.add(new Blit(texture, x, y, width, height));
    }
    /** blit(texture, x, y, u, v, w, h, texWidth, texHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        m_280411_(texture, x, y, width, height, u, v, width, height, texWidth, texHeight);
    }

    /**
     * Minecraft's setColor sets the shader colour, which tints every channel of everything drawn
     * afterwards; here only the alpha factor is used, and only for drawn strings.
     */
    private int tint(int color) { return this.color[3] == 1f ? color : (color & 0xFFFFFF) | Math.round(((color >>> 24 == 0 ? 255 : color >>> 24)) * this.color[3]) << 24; }

    /** drawString(Font, String, x, y, color, shadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        strings.add(new Text(text, x, y, tint(color)));
        // Minecraft flushes the buffer source after each string drawn outside drawManaged; these
        // draw methods never flush.
        return font.m_271703_(text, x, y, tint(color), shadow, pose.m_85850_().m_252922_(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
    /** drawString(Font, Component, x, y, color, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        strings.add(new Text(text.getString(), x, y, tint(color)));
        return font.m_272077_(text, x, y, tint(color), shadow, pose.m_85850_().m_252922_(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
    /** drawString(Font, Component, x, y, color) with shadow */
    public int m_280430_(Font font, Component text, int x, int y, int color) { return m_280614_(font, text, x, y, color, true); }
    /** drawString(Font, FormattedCharSequence, x, y, color, shadow) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        strings.add(new Text(plain(text), x, y, tint(color)));
        return font.m_272191_(text, x, y, tint(color), shadow, pose.m_85850_().m_252922_(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
    /** drawCenteredString(Font, String|Component, x, y, color) */
    public void m_280137_(Font font, String text, int x, int y, int color) { m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true); }
    public void m_280653_(Font font, Component text, int x, int y, int color) { m_280614_(font, text, x - font.m_92852_(text) / 2, y, color, true); }

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) { renderItem(minecraft.f_91074_, minecraft.f_91073_, stack, x, y, 0); }
    /** renderItem(entity, stack, x, y, seed): a HUD slot's item */
    public void renderItem(LivingEntity entity, ItemStack stack, int x, int y, int seed) { renderItem(entity, entity.m_9236_(), stack, x, y, seed); }
    /** renderItem(entity, level, stack, x, y, seed) (mixin target): records the item */
    private void renderItem(@Nullable LivingEntity entity, @Nullable Level level, ItemStack stack, int x, int y, int seed) { if (!stack.m_41619_()) items.add(new Item(stack.m_41777_(), x, y)); }

    private static String plain(FormattedCharSequence text) {
        StringBuilder b = new StringBuilder();
        text.m_13731_((i, style, cp) -> { b.appendCodePoint(cp); return true; });
        return b.toString();
    }

    /** renderTooltip(Font, lines, image, x, y): a text tooltip (Forge's events see an empty stack); Forge gathers the components (GatherComponents, wrapping), then draws them. */
    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        List<ClientTooltipComponent> components = gatherTooltipComponents(ItemStack.f_41583_, lines, image, x, m_280182_(), m_280206_(), font);
        renderTooltipInternal(ItemStack.f_41583_, font, components, x, y, GuiGraphics::defaultPosition);
    }

    /** Forge's ForgeHooksClient.gatherTooltipComponents: lines (image second) posted as GatherComponents, text wrapped to fit the screen or the event's max width. */
    private static List<ClientTooltipComponent> gatherTooltipComponents(ItemStack stack, List<? extends FormattedText> lines, Optional<TooltipComponent> image, int mouseX, int screenWidth, int screenHeight, Font font) {
        List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
        for (FormattedText line : lines) elements.add(Either.left(line));
        image.ifPresent(c -> elements.add(Math.min(1, elements.size()), Either.right(c)));
        RenderTooltipEvent.GatherComponents event = new RenderTooltipEvent.GatherComponents(stack, screenWidth, screenHeight, elements, -1);
        if (MinecraftForge.EVENT_BUS.post(event)) return List.of();
        int textWidth = 0;
        for (Either<FormattedText, TooltipComponent> e : event.getTooltipElements())
            textWidth = Math.max(textWidth, e.left().map(font::m_92852_).orElse(0));
        // Wrapped only when it fits neither right nor left of the cursor, or is wider than the event's max width.
        int wrap = -1;
        if (mouseX + 12 + textWidth + 4 > screenWidth && mouseX - 16 - textWidth < 4)
            textWidth = wrap = mouseX > screenWidth / 2 ? mouseX - 20 : screenWidth - 16 - mouseX;
        if (event.getMaxWidth() > 0 && textWidth > event.getMaxWidth()) wrap = event.getMaxWidth();
        List<ClientTooltipComponent> out = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> e : event.getTooltipElements()) {
            if (e.left().isPresent()) {
                FormattedText text = e.left().get();
                if (wrap > 0) for (FormattedCharSequence line : font.m_92923_(text, wrap)) out.add(new ClientTextTooltip(line));
                else out.add(new ClientTextTooltip(StringSplitter.sequence(text)));
            }
            // Image components need a registered client factory (RegisterClientTooltipComponentFactoriesEvent), which nothing registers here.
        }
        return out;
    }

    /** DefaultTooltipPositioner: right of and above the cursor, flipped left / moved up to stay on screen. */
    private static Vector2ic defaultPosition(int screenWidth, int screenHeight, int x, int y, int width, int height) {
        int tx = x + 12, ty = y - 12;
        if (tx + width > screenWidth) tx = Math.max(x - 24 - width, 4);
        if (ty + height + 3 > screenHeight) ty = screenHeight - height - 3;
        return new Vector2i(tx, ty);
    }

    /** renderTooltipInternal: RenderTooltipEvent.Pre (cancel to skip), the Color event for the frame, then each component's text and image. */
    private void renderTooltipInternal(ItemStack tooltipStack, Font font, List<ClientTooltipComponent> components, int x, int y, ClientTooltipPositioner positioner) {
        if (components.isEmpty()) return;
        RenderTooltipEvent.Pre pre = new RenderTooltipEvent.Pre(tooltipStack, this, x, y, m_280182_(), m_280206_(), font, components, positioner);
        if (MinecraftForge.EVENT_BUS.post(pre)) return;
        font = pre.getFont();
        int width = 0, height = components.size() == 1 ? -2 : 0;
        for (ClientTooltipComponent c : components) { width = Math.max(width, c.m_142069_(font)); height += c.m_142103_(); }
        Vector2ic at = positioner.m_262814_(m_280182_(), m_280206_(), pre.getX(), pre.getY(), width, height);
        int tx = at.x(), ty = at.y();
        pose.m_85836_();
        RenderTooltipEvent.Color color = ForgeHooksClient.onRenderTooltipColor(tooltipStack, this, tx, ty, font, components);
        TooltipRenderUtil.renderTooltipBackground(this, tx, ty, width, height, 400, color.getBackgroundStart(), color.getBackgroundEnd(), color.getBorderStart(), color.getBorderEnd());
        pose.m_252880_(0f, 0f, 400f);
        int ly = ty;
        for (int i = 0; i < components.size(); i++) {
            ClientTooltipComponent c = components.get(i);
            if (c instanceof ClientTextTooltip text) strings.add(new Text(plain(text.text()), tx, ly, -1));
            c.m_142440_(font, tx, ly, pose.m_85850_().m_252922_(), bufferSource);
            ly += c.m_142103_() + (i == 0 ? 2 : 0);
        }
        ly = ty;
        for (int i = 0; i < components.size(); i++) {
            ClientTooltipComponent c = components.get(i);
            c.m_183452_(font, tx, ly, this);
            ly += c.m_142103_() + (i == 0 ? 2 : 0);
        }
        pose.m_85849_();
    }
}
