// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent: a boss bar on the server with the players that see it.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    public ServerBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        super(Mth.m_14062_(), name, color, overlay);
    }

    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    /** addPlayer */
    public void m_6543_(ServerPlayer player) { players.add(player); }
    /** removePlayer */
    public void m_6539_(ServerPlayer player) { players.remove(player); }
    public void m_7706_() { players.clear(); }
    public Collection<ServerPlayer> m_8324_() { return Collections.unmodifiableSet(players); }
    public void m_8321_(boolean visible) { this.visible = visible; }
}
