// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: GUI drawing context; real pose stack, colour and scissor state; records fills, blits, items and (via Font) strings.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** Recorded GUI primitives (observable). */
    public record Fill(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}
    public record Blit(ResourceLocation texture, int x, int y, int width, int height) {}
    public record Item(ItemStack stack, int x, int y) {}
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
        fills.add(new Fill(x1, y1, x2, y2, colorFrom, colorTo));
    }

    /** blit(texture, x, y, w, h, u, v, uWidth, vHeight, texWidth, texHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {
        blits.add(new Blit(texture, x, y, width, height));
    }
    /** blit(texture, x, y, u, v, w, h, texWidth, texHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        m_280411_(texture, x, y, width, height, u, v, width, height, texWidth, texHeight);
    }

    private int tint(int color) { return this.color[3] == 1f ? color : (color & 0xFFFFFF) | Math.round(((color >>> 24 == 0 ? 255 : color >>> 24)) * this.color[3]) << 24; }

    /** drawString(Font, String, x, y, color, shadow) */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        return font.m_271703_(text, x, y, tint(color), shadow, pose.m_85850_().m_252922_(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
    /** drawString(Font, Component, x, y, color, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return font.m_272077_(text, x, y, tint(color), shadow, pose.m_85850_().m_252922_(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
    /** drawString(Font, Component, x, y, color) with shadow */
    public int m_280430_(Font font, Component text, int x, int y, int color) { return m_280614_(font, text, x, y, color, true); }
    /** drawString(Font, FormattedCharSequence, x, y, color, shadow) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return font.m_272191_(text, x, y, tint(color), shadow, pose.m_85850_().m_252922_(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
    /** drawCenteredString(Font, String|Component, x, y, color) */
    public void m_280137_(Font font, String text, int x, int y, int color) { m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true); }
    public void m_280653_(Font font, Component text, int x, int y, int color) { m_280614_(font, text, x - font.m_92852_(text) / 2, y, color, true); }

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) { if (!stack.m_41619_()) items.add(new Item(stack.m_41777_(), x, y)); }

    /** renderTooltip(Font, lines, image, x, y): lines drawn as text at the tooltip position */
    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        if (lines.isEmpty()) return;
        int width = 0;
        for (Component line : lines) width = Math.max(width, font.m_92852_(line));
        int tx = x + 12, ty = y - 12;
        if (tx + width > m_280182_()) tx = Math.max(4, x - 16 - width);
        pose.m_85836_();
        pose.m_252880_(0f, 0f, 400f);
        for (Component line : lines) { m_280614_(font, line, tx, ty, 0xFFFFFFFF, true); ty += 10; }
        pose.m_85849_();
    }
}
