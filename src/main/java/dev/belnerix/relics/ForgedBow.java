package dev.belnerix.relics;

import dev.belnerix.ArtemisBowItem;
import dev.belnerix.forge.DivineForgeProgress;

import net.minecraft.world.item.ItemStack;

public final class ForgedBow {
    public static final String KEY = "belnerix:moon_string_forged";
    public static final String SHOTS = "belnerix:moon_string_shots";

    /**
     * "Fake" means an Artemis bow that is not awakened.
     */
    public static boolean isFake(ItemStack stack) {
        return stack.m_41720_() instanceof ArtemisBowItem b && !b.isAwakened();
    }
    public static boolean isForged(ItemStack stack) { return isFake(stack) && DivineForgeProgress.level(stack) > 0; }

    /** Upgrades an unawakened Artemis bow through the divine forge; anything else yields an empty stack. */
    public static ItemStack forge(ItemStack input) { return isFake(input) ? DivineForgeProgress.upgraded(input) : ItemStack.f_41583_; }

    /** Full-draw shots counted in the current cycle of three; the shot after two completed ones is a true shot. */
    public static int completedShots(ItemStack bow) { return isForged(bow) ? Math.floorMod(bow.m_41783_().m_128451_(SHOTS), 3) : 0; }
    /**
     * Two completed draws mean the next full draw is the true shot.
     */
    public static boolean nextIsTrueShot(ItemStack bow) { return isForged(bow) && completedShots(bow) == 2; }
    /**
     * An unfinished draw is never a true shot.
     */
    public static boolean nextIsTrueShot(ItemStack bow, boolean finished) { return finished && nextIsTrueShot(bow); }
    public static void fired(ItemStack bow) { fired(bow, true); }
    /**
     * Only finished draws on a forged bow advance the cycle. A stored 2 is written back as 0,
     * which closes the cycle on the true shot.
     */
    public static void fired(ItemStack bow, boolean finished) { if (finished && isForged(bow)) bow.m_41784_().m_128405_(SHOTS, (completedShots(bow) + 1) % 3); }

    private ForgedBow() {}
}
