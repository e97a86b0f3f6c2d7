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

    /** Host (the boss-event packet's add and update operations): adds the server's bar, or takes its name, progress and colour. */
    public void show(net.minecraft.server.level.ServerBossEvent from) {
        LerpingBossEvent shown = events.get(from.m_18860_());
        if (shown == null) {
            boolean[] flags = from.flags();
            events.put(from.m_18860_(), new LerpingBossEvent(from.m_18860_(), from.m_18861_(), from.m_142717_(), from.m_18862_(), from.overlay(), flags[0], flags[1], flags[2]));
            return;
        }
        if (!shown.m_18861_().equals(from.m_18861_())) shown.m_6456_(from.m_18861_());
        if (shown.target() != from.m_142717_()) shown.m_142711_(from.m_142717_());
        shown.m_6451_(from.m_18862_());
    }
    /** Host (the remove operation): keeps only the bars with these ids. */
    public void retain(java.util.Set<UUID> ids) { events.keySet().retainAll(ids); }
}
