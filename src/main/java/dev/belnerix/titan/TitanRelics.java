/*
 * Picks the highest-forge-level stack of an item from f_35974_ and then m_21206_, and reports its
 * level.
 */
package dev.belnerix.titan;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TitanRelics {
    /**
     * Ties keep the first stack found, and m_21206_ wins only with a strictly higher level. With
     * no match, the empty stack is returned.
     */
    public static ItemStack active(Player p,Item i){ItemStack b=ItemStack.f_41583_;for(ItemStack s:p.m_150109_().f_35974_)if(s.m_150930_(i)&&(b.m_41619_()||TitanForgeLevel.level(s)>TitanForgeLevel.level(b)))b=s;ItemStack o=p.m_21206_();if(o.m_150930_(i)&&(b.m_41619_()||TitanForgeLevel.level(o)>TitanForgeLevel.level(b)))b=o;return b;}
    public static int level(Player p,Item i){return TitanForgeLevel.level(active(p,i));}
    private TitanRelics(){}
}
