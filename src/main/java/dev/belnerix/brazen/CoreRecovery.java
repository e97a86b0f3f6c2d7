package dev.belnerix.brazen;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Passes actual health gains of core carriers to the core system; gains made while one is being
 * settled are deferred to the end of the player tick.
 */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class CoreRecovery {
    private record Pending(ItemStack core, double health) {}
    private static final Map<ServerPlayer, ArrayDeque<Pending>> PENDING = new WeakHashMap<>();
    /**
     * Per thread. While set, new gains are queued instead of re-entering the core system.
     */
    private static final ThreadLocal<Boolean> SETTLING = ThreadLocal.withInitial(() -> false);

    public static double actualGain(double before, double after, double maxHealth) {
        if (!Double.isFinite(before) || !Double.isFinite(after) || !Double.isFinite(maxHealth) || maxHealth <= 0) return 0;
        // Both values are clamped to 0..maxHealth. Going from 18 to 25 with a maximum of 20 gains
        // 2. Any non-finite input gives 0.
        return Math.max(0.0D, Math.min(maxHealth, Math.max(0.0D, after)) - Math.min(maxHealth, Math.max(0.0D, before)));
    }

    /** Takes the health before and after a change; only the actual gain counts. */
    public static void restored(ServerPlayer player, float before, float after) {
        // Ignored while f_19797_ is not positive, without an inventory, or when the player is
        // dead.
        if (player.f_19797_ <= 0 || player.m_150109_() == null || !player.m_6084_()) return;
        double gained = actualGain(before, after, player.m_21233_()); if (gained <= 0) return;
        // The counters grow even when the gain is later deferred or skipped.
        ItemStack core = CoreInventory.active(player); if (core.m_41619_()) return; recoveries += 1; restoredHealth += gained;
        if (SETTLING.get()) PENDING.computeIfAbsent(player, ignored -> new ArrayDeque<>()).addLast(new Pending(core, gained));
        else apply(player, new Pending(core, gained));
    }

    private static void apply(ServerPlayer player, Pending pending) {
        // Skip the gain if the active core is no longer the same stack.
        if (!player.m_6084_() || CoreInventory.active(player) != pending.core) return;
        SETTLING.set(true);
        try { BrazenCoreSystem.recovered(player, pending.core, pending.health); }
        finally { SETTLING.remove(); }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // The batch is removed before draining. Gains queued during the drain go into a new deque
        // and are handled at the next tick's end.
        ArrayDeque<Pending> batch = PENDING.remove(player); if (batch == null) return; while (!batch.isEmpty()) apply(player, batch.removeFirst());
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) PENDING.remove(player);
    }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        // Both the old and the new player's queues are dropped, so no deferred gain survives a
        // clone.
        if (event.getOriginal() instanceof ServerPlayer old) PENDING.remove(old); if (event.getEntity() instanceof ServerPlayer player) PENDING.remove(player);
    }

    /** Number of recorded recoveries and the health they restored. */
    public static long recoveries; public static double restoredHealth;
    private CoreRecovery() {}
}
