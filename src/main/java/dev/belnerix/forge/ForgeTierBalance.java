/*
 * Holds per-stage balance numbers; each formula clamps the level to 0..3 through tier, so higher
 * levels act like 3 and negatives like 0.
 */
package dev.belnerix.forge;

public final class ForgeTierBalance {
    private ForgeTierBalance(){}
    public static int tier(int level){return Math.max(0,Math.min(DivineForgeProgress.MAX_LEVEL,level));}

    public static int spearDamage(int level){return 8+2*tier(level);}
    public static float penetration(int level){return level<=0?0.2F:0.2F+0.2F*tier(level);}
    public static float spearChance(int level){return 0.2F+0.1F*tier(level);}
    public static float spearCritical(int level){return 1.3F+0.2F*tier(level);}
    public static float sweepFraction(int level){return 0.005F*tier(level);}

    public static double armorBoost(int level){return 0.2+0.1*tier(level);}
    public static int strength(int level){return tier(level);}
    /**
     * Levels 0 or below get no cap; level 1 gives 4, rising to 8 at level 3.
     */
    public static int shatterCap(int level){return level<=0?0:2+2*tier(level);}

    public static int bowBonus(int level){return 5+tier(level);}
    public static float bowChance(int level){return 0.2F+0.1F*tier(level);}
    public static float bowCritical(int level){return 1.5F+0.1F*tier(level);}

    public static int foodTicks(int level){return switch(tier(level)){case 1->2400;case 2->3600;case 3->6000;default->0;};}
    /**
     * Cooldown shrinks with tier, from 12000 unforged to 6000 at level 3.
     */
    public static int cooldown(int level){return switch(tier(level)){case 1->9600;case 2->7200;case 3->6000;default->12000;};}
    /**
     * Level 0 or below gives 0.25; level 2 gives 0.3 + 0.1 * 2 = 0.5.
     */
    public static float revival(int level){return level<=0?0.25F:0.3F+0.1F*tier(level);}
    public static int blessings(int level){return tier(level)==3?2:1;}
}
