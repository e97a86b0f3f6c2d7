/*
 * Tracks, on the server, what a carried marrow relic does when its holder takes damage. In the
 * normal form, wounded sums health loss over a 120-tick sliding window; reaching 20% of max health
 * starts 160 ticks of regeneration, which tick pays out as a 5% max-health heal every 20 ticks. In
 * the corrupt form, losses accumulate with no window, and the same threshold tries to infect
 * hostile mobs within 8 blocks. When TitanMarrow reports a positive tier, both paths defer to it
 * and the local state is dropped. State is kept per player in a weak map and rebuilt whenever the
 * carried item's corrupt flag changes.
 */
package dev.belnerix.hydra;

import dev.belnerix.ModItems;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.fleece.FleeceHealing;
import dev.belnerix.relicappearance.RelicAppearance;
import dev.belnerix.titan.TitanMarrow;
import dev.belnerix.twins.TwinsRelicDamage;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class HydraRelics {
    /**
     * wounds and sum serve the normal window, corruption serves the corrupt form, regeneration
     * counts the ticks left, and beat counts the ticks toward the next heal.
     */
    private static final class State {
        final ArrayDeque<Wound> wounds = new ArrayDeque<>();
        float sum;
        float corruption;
        boolean corrupt;
        int regeneration;
        int beat;
    }

    private record Wound(long tick, float amount) {}

    /**
     * Keyed weakly, so entries for discarded player objects can be collected; logout and clone
     * also remove them explicitly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    public static long regenerationTriggers;
    public static long corruptionTriggers;
    public static long temporaryInfections;
    public static long healingPulses;

    /**
     * Search order is the TitanMarrow item when its tier is positive, then main hand, off hand,
     * and finally the first match in the main inventory list; returns the empty stack when nothing
     * is found.
     */
    public static ItemStack carried(ServerPlayer player) {
        if (TitanMarrow.tier(player) > 0) return TitanMarrow.item(player);
        if (player.m_21205_().m_150930_(ModItems.LERNAEAN_MARROW.get())) return player.m_21205_();
        if (player.m_21206_().m_150930_(ModItems.LERNAEAN_MARROW.get())) return player.m_21206_();
        for (ItemStack stack : player.m_150109_().f_35974_) if (stack.m_150930_(ModItems.LERNAEAN_MARROW.get())) return stack;
        return ItemStack.f_41583_;
    }

    private static State state(ServerPlayer player) {
        ItemStack item = carried(player);
        // When no relic is found or any of the three player checks fails, all state, TitanMarrow's
        // included, is cleared and null is returned.
        if (item.m_41619_() || !player.m_6084_() || player.m_5833_() || player.m_7500_()) {
            clear(player);
            return null;
        }
        boolean corrupt = HydraMarrowItem.corrupt(item);
        State state = STATES.get(player);
        // Switching between the corrupt and normal item discards any progress built so far.
        if (state == null || state.corrupt != corrupt) {
            state = new State();
            state.corrupt = corrupt;
            STATES.put(player, state);
        }
        return state;
    }

    private static void expire(State state, long now) {
        // Wounds are in tick order, so only the front can expire. A wound at tick 100 is removed
        // once now reaches 220.
        while (!state.wounds.isEmpty() && now - state.wounds.peekFirst().tick >= 120L) {
            state.sum -= state.wounds.removeFirst().amount;
        }
        // Flooring at zero absorbs float drift left over from the repeated subtraction.
        state.sum = Math.max(0.0F, state.sum);
    }

    public static void wounded(ServerPlayer player, float actualLoss) {
        // Ignores NaN, infinite, zero and negative losses.
        if (!Float.isFinite(actualLoss) || actualLoss <= 0.0F) return;
        if (!ArtifactAbilityRegistry.allowed(player, carried(player), HydraMarrowItem.corrupt(carried(player)) ? "marrow.infection" : "marrow.regeneration")) return;
        if (TitanMarrow.tier(player) > 0) {
            TitanMarrow.wounded(player, actualLoss);
            return;
        }
        State state = state(player);
        if (state == null) return;
        float required = player.m_21233_() * 0.2F;
        // For max health 20 the threshold is 4; the negated comparison also rejects a NaN
        // threshold.
        if (!(required > 0.0F)) return;
        if (state.corrupt) {
            state.corruption += actualLoss;
            // The epsilon lets a sum that falls just short through float rounding still trigger;
            // any surplus over the threshold is discarded.
            if (state.corruption + 1.0e-5F >= required) {
                state.corruption = 0.0F;
                corruptionTriggers++;
                RelicAppearance.pulse(player, 128);
                // The 8-block box inflation is narrowed by the squared-distance test (64) to a
                // sphere of radius 8, and then by the hostility check.
                for (Mob mob : player.m_284548_().m_6443_(Mob.class, player.m_20191_().m_82400_(8.0D),
                        living -> player.m_20280_(living) <= 64.0D && TwinsRelicDamage.hostile(player, living))) {
                    if (LernaeanMarsh.infectTemporary(mob)) {
                        temporaryInfections++;
                        MarshDisplay.reconcile(mob);
                    }
                }
                player.m_5661_(Component.m_237115_("message.belnerix.hydra.corrupt_proc"), true);
            }
        } else {
            long now = player.m_284548_().m_46467_();
            expire(state, now);
            // Losses in the same tick are merged, so the deque holds at most one entry per tick.
            if (!state.wounds.isEmpty() && state.wounds.peekLast().tick == now) state.wounds.addLast(new Wound(now, state.wounds.removeLast().amount + actualLoss));
            else state.wounds.addLast(new Wound(now, actualLoss));
            state.sum += actualLoss;
            // A trigger empties the window and restarts the full 160 ticks, even if regeneration
            // is already running; resetting beat puts the first heal 20 ticks later.
            if (state.sum + 1.0e-5F >= required) {
                state.sum = 0.0F;
                state.wounds.clear();
                state.regeneration = 160;
                state.beat = 0;
                regenerationTriggers++;
                RelicAppearance.pulse(player, 128);
                player.m_5661_(Component.m_237115_("message.belnerix.hydra.undying_proc"), true);
            }
        }
    }

    public static int regenerationRemaining(ServerPlayer player) {
        // Reads the map without creating or validating state, and returns 0 for untracked players.
        State state = STATES.get(player);
        return state == null ? 0 : state.regeneration;
    }

    public static void clear(ServerPlayer player) {
        STATES.remove(player);
        TitanMarrow.clear(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!ArtifactAbilityRegistry.allowed(player, carried(player), HydraMarrowItem.corrupt(carried(player)) ? "marrow.infection" : "marrow.regeneration")) return;
        // On the Titan path only the local state is dropped; otherwise TitanMarrow's state is
        // cleared every tick.
        if (TitanMarrow.tier(player) > 0) {
            STATES.remove(player);
            TitanMarrow.tick(player);
            return;
        }
        TitanMarrow.clear(player);
        State state = state(player);
        if (state == null) return;
        // Expiring every tick lets the window drain even when no new damage arrives.
        expire(state, player.m_284548_().m_46467_());
        if (state.regeneration <= 0) return;
        state.regeneration--;
        // Over 160 ticks, beat reaches 20 eight times, the last on the tick regeneration hits
        // zero, for 8 heals totalling 40% of max health.
        if (++state.beat < 20) return;
        state.beat = 0;
        FleeceHealing.forced(player, player.m_21233_() * 0.05F);
        healingPulses++;
        RelicAppearance.pulse(player, 128);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes only the local entry; TitanMarrow state is left alone here.
        if (event.getEntity() instanceof ServerPlayer p) STATES.remove(p);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Both the old and the new player entity are cleared, so the copied player starts with no
        // progress.
        if (event.getOriginal() instanceof ServerPlayer original) clear(original);
        if (event.getEntity() instanceof ServerPlayer copy) clear(copy);
    }

    private HydraRelics() {}
}
