/*
 * Checks a player's item stacks for two item ids and reports whether the real item, a replica or
 * neither was found. It also sends a dialogue component to that player.
 */
package dev.belnerix.dialogue;

import java.util.ArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class InventoryDialogue {
    /** 0 no line, 1 replica, 2 real. */
    public static int branch(ServerPlayer player, String real, String replica, boolean armor) {
        // The armor flag picks the source. True reads every index up to the inventory's size;
        // false adds only the two lists f_35974_ and f_35976_.
        ArrayList<ItemStack> stacks = new ArrayList<>();
        if (armor) {
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                stacks.add(player.m_150109_().m_8020_(slot));
            }
        } else {
            stacks.addAll(player.m_150109_().f_35974_);
            stacks.addAll(player.m_150109_().f_35976_);
        }
        int result = 0;
        for (ItemStack stack : stacks) {
            // Empty stacks are skipped, so their registry id never matches real or replica.
            if (stack.m_41619_()) {
                continue;
            }
            String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
            // A real match returns 2 at once and outranks any replica seen earlier. For example,
            // with replica, then real in the stacks, the loop sets 1 and then returns 2.
            if (id.equals(real)) {
                return 2;
            }
            if (id.equals(replica)) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Sends the component built from key to this single player.
     */
    public static void send(ServerPlayer player, String key) {
        player.m_213846_(Component.m_237115_(key));
    }

    private InventoryDialogue() {
    }
}
