// Stand-in for Minecraft's net.minecraft.advancements.Advancement: an advancement id, its criteria names and how its completion is announced.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class Advancement {
    private final ResourceLocation id;
    private final List<String> criteria;
    private final Component title;
    private final String frame;

    /** title: the display title when its completion is announced in chat, else null (no display, or announce_to_chat false); frame: task, goal or challenge. */
    public Advancement(ResourceLocation id, List<String> criteria, Component title, String frame) {
        this.id = id;
        this.criteria = List.copyOf(criteria);
        this.title = title;
        this.frame = frame;
    }

    List<String> criteria() { return criteria; }

    public ResourceLocation id() { return id; }

    /** The chat line telling everyone the player completed this advancement, or null when it is not announced. */
    public Component announcement(Player player) {
        if (title == null) return null;
        return Component.m_237110_("chat.type.advancement." + frame, player.m_5446_(), Component.m_237113_("[").m_7220_(title).m_130946_("]"));
    }

    @Override public String toString() { return String.valueOf(id); }
}
