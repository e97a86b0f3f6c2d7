// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay: the client's boss bars by id.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class BossHealthOverlay {
    private final Minecraft minecraft;
    /** The boss bars shown, by id (the host adds/removes them as the server's boss events change). */
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public BossHealthOverlay(Minecraft minecraft) { this.minecraft = minecraft; }
    /** render: each bar (182 wide, centred) unless Forge's BossEventProgress cancels it */
    public void m_280652_(GuiGraphics graphics) {
        if (events.isEmpty()) return;
        int width = graphics.m_280182_(), y = 12;
        for (LerpingBossEvent event : events.values()) {
            int x = width / 2 - 91;
            var progress = new CustomizeGuiOverlayEvent.BossEventProgress(minecraft.m_91268_(), graphics, minecraft.m_91296_(), event, x, y, 10 + minecraft.f_91062_.f_92710_);
            if (!MinecraftForge.EVENT_BUS.post(progress)) {
                graphics.m_280509_(x, y, x + 182, y + 5, 0xFF303030);
                graphics.m_280509_(x, y, x + (int) (event.m_142717_() * 183f), y + 5, 0xFF000000 | COLORS[event.m_18862_().ordinal()]);
                Component name = event.m_18861_();
                graphics.m_280614_(minecraft.f_91062_, name, width / 2 - minecraft.f_91062_.m_92852_(name) / 2, y - 9, 0xFFFFFF, true);
            }
            y += progress.getIncrement();
            if (y >= graphics.m_280206_() / 3) break;
        }
    }
    /** bar colours by BossBarColor: pink, blue, red, green, yellow, purple, white */
    private static final int[] COLORS = {0xEC00B8, 0x00B7EC, 0xEC3100, 0x1DEC00, 0xE8EC00, 0x7B00EC, 0xECECEC};

    /** Host: shows or updates a boss bar. */
    public void show(LerpingBossEvent event) { events.put(event.m_18860_(), event); }
    /** Host: removes a boss bar. */
    public void hide(UUID id) { events.remove(id); }
}
