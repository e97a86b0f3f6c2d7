// Stand-in for Minecraft's net.minecraft.advancements.CriteriaTriggers: the advancement triggers the mod fires.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class CriteriaTriggers {
    /** Records item-consumed events per player (no advancement data ships with the mod). */
    public static final class ConsumeItemTrigger {
        public final List<String> fired = new ArrayList<>();

        public void m_23682_(ServerPlayer player, ItemStack stack) {
            fired.add(player.m_20148_() + " " + stack.m_41720_());
        }
    }

    public static final ConsumeItemTrigger f_10592_ = new ConsumeItemTrigger();
}
