/*
 * Freezes the damage value of stacks that a player has equipped while the player's Hebe level is
 * at least 2. STATES ties each stack to its owner and the lowest damage seen so far. observe()
 * binds the main-hand stack and the stacks from m_6168_(). blocks(), read() and tag() reject or
 * rewrite any higher damage back to the recorded value. Equal or lower values, such as repairs,
 * are accepted and become the new baseline. state() rebinds a stack to any online player who still
 * has it equipped once the old owner no longer does.
 */
package dev.belnerix.titan;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TitanDurability {
    private static final class State {
        /**
         * A cleared reference makes equipped() fail, so the state is rebound to another player or
         * dropped.
         */
        final WeakReference<Player> owner;
        int damage;
        State(Player player, int damage) { owner = new WeakReference<>(player); this.damage = damage; }
    }

    /**
     * Weak keys let entries for discarded stacks go away; the synchronized wrapper serializes
     * individual map calls.
     */
    private static final Map<ItemStack, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A missing tag reads as 0, and negative values clamp to 0.
     */
    private static int raw(ItemStack stack) { return stack.m_41783_() == null ? 0 : Math.max(0, stack.m_41783_().m_128451_("Damage")); }

    private static boolean equipped(Player player, ItemStack stack) {
        if (player == null || !player.m_6084_() || player.m_5833_() || TitanHebe.level(player) < 2) return false;
        // Matching is by identity, so an equal copy of the stack does not count as equipped.
        if (player.m_21205_() == stack) return true;
        for (ItemStack worn : player.m_6168_()) if (worn == stack) return true;
        return false;
    }

    public static void observe(Player player) {
        if (player.m_9236_().f_46443_) return;
        for (ItemStack stack : player.m_6168_()) bind(player, stack);
        bind(player, player.m_21205_());
    }

    private static void bind(Player player, ItemStack stack) {
        if (stack.m_41619_() || !equipped(player, stack)) return;
        State old = STATES.get(stack);
        if (old != null && old.owner.get() == player) {
            // Example: recorded 5 and raw 8 writes 5 back into the tag; raw 3 lowers the baseline
            // to 3.
            if (raw(stack) > old.damage) {
                if (stack.m_41783_() != null) stack.m_41783_().m_128405_("Damage", old.damage);
            } else old.damage = raw(stack);
        } else STATES.put(stack, new State(player, raw(stack)));
    }

    private static State state(ItemStack stack) {
        State old = STATES.get(stack);
        if (old != null && equipped(old.owner.get(), stack)) return old;
        STATES.remove(stack);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The first online player found holding this exact stack becomes its owner.
        if (server != null) for (ServerPlayer player : server.m_6846_().m_11314_()) if (equipped(player, stack)) {
            bind(player, stack);
            return STATES.get(stack);
        }
        return null;
    }

    public static boolean blocks(ItemStack stack, int proposed) {
        State st = state(stack);
        if (st == null) return false;
        // Returning true rejects the change. Example: baseline 4 blocks a proposed 6, while a
        // proposed 2 passes and becomes the baseline.
        if (proposed > st.damage) return true;
        st.damage = Math.max(0, proposed);
        return false;
    }

    public static int read(ItemStack stack, int value) {
        State st = state(stack);
        if (st == null) return value;
        if (value > st.damage) {
            // The stored tag is also corrected, so the NBT agrees with the value returned.
            if (stack.m_41783_() != null) stack.m_41783_().m_128405_("Damage", st.damage);
            return st.damage;
        }
        st.damage = Math.max(0, value);
        return value;
    }

    public static CompoundTag tag(ItemStack stack, CompoundTag tag) {
        State st = state(stack);
        if (st == null || tag == null) return tag;
        if (tag.m_128451_("Damage") > st.damage) {
            // The tag is edited as a copy, so the caller's original compound keeps its value.
            tag = tag.m_6426_();
            tag.m_128405_("Damage", st.damage);
        } else st.damage = Math.max(0, tag.m_128451_("Damage"));
        return tag;
    }

    /**
     * Binding here records the stack's current damage as a side effect of the check.
     */
    public static boolean protects(Player player, ItemStack stack) {
        if (!equipped(player, stack)) return false;
        bind(player, stack);
        return true;
    }

    private TitanDurability() {}
}
