// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns: per-item use cooldowns of a player, counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private record Cooldown(int start, int end) {}

    private final Map<Item, Cooldown> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean m_41519_(Item item) { return m_41521_(item, 0.0F) > 0.0F; }

    public float m_41521_(Item item, float partialTick) {
        Cooldown c = cooldowns.get(item);
        if (c == null) return 0.0F;
        float total = c.end - c.start;
        float left = c.end - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void m_41518_() {
        tickCount++;
        cooldowns.values().removeIf(c -> c.end <= tickCount);
    }

    public void m_41524_(Item item, int ticks) {
        // Zero or negative lengths are ignored here; Minecraft's ItemCooldowns stores any length
        // given.
        if (ticks > 0) cooldowns.put(item, new Cooldown(tickCount, tickCount + ticks));
    }

    public void m_41527_(Item item) { cooldowns.remove(item); }
}
