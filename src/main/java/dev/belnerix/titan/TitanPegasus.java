/*
 * Tier-keyed Pegasus tuning values: any tier above 0 gets the larger flight, width, distance and
 * impact figures. Lifetime falls to 0 from tier 2.
 */
package dev.belnerix.titan;

import dev.belnerix.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TitanPegasus {
    public static int lifetime(int t){return t>=2?0:t==1?4800:2400;}
    public static double flightMultiplier(int t){return t>0?2:1.5;}
    public static double heroicWidth(int t){return t>0?8:5;}
    public static double heroicDistance(int t){return t>0?15:12;}
    /**
     * With a=10 and tough=4 at tier 1, the result is 14×0.3 = 4.2.
     */
    public static float impactMagic(int t,double a,double tough){return t>0?(float)Math.max(0,(a+tough)*.3):0;}
    public static boolean bridle(ItemStack s){return s.m_150930_(ModItems.PEGASUS_BRIDLE.get());}
    private TitanPegasus(){}
}
