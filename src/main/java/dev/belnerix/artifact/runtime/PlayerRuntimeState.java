/*
 * Hands out per-player maps through create() and keeps a list of them, so one clear call can drop
 * a player's entries from every map at once. Entries are cleared on logout, on clone for both the
 * old and the new player, on dimension change, on a server-side end-of-tick where m_6084_ is
 * false, and all maps are emptied when the server stops. The maps are weak-keyed, so a player that
 * is no longer referenced elsewhere also falls out.
 */
package dev.belnerix.artifact.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class PlayerRuntimeState {
    private static final List<Map<Player, ?>> STORES = new ArrayList<>();
    private PlayerRuntimeState() {}

    /**
     * The map is registered before it is returned, so every later clear or stop reaches it.
     */
    public static synchronized <V> Map<Player, V> create() {
        Map<Player, V> map = new WeakHashMap<>();
        STORES.add(map);
        return map;
    }

    public static synchronized void clear(Player player) { for (Map<Player, ?> store : STORES) store.remove(player); }

    /**
     * LOWEST priority lets other handlers for the same event read the entries before they are
     * removed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clone(PlayerEvent.Clone event) { clear(event.getOriginal()); clear(event.getEntity()); }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }
    /**
     * Runs only in the END phase and only when the level's f_46443_ flag is false.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) { if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_ && !event.player.m_6084_()) clear(event.player); }
    @SubscribeEvent public static synchronized void stopped(ServerStoppedEvent event) { for (Map<Player, ?> store : STORES) store.clear(); }
}
