/*
 * Links four material items to the oracle pages they restore, allows reclamation only when the
 * player's progression has granted that page, and gives a page hint for a held stack. The
 * conversion tick is tied to the reading timing, three ticks after the response point of a reading
 * with a fixed reveal length.
 */
package dev.belnerix.oracle;

import dev.belnerix.sacred.SacredRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Maps reclamation materials to the oracle pages they restore. */
public final class OracleReclamation {
    public static final int REVEAL_TICKS = 40;
    /**
     * With REVEAL_TICKS 40, responseAt gives 100, so conversion happens at tick 103.
     */
    public static final int CONVERT_AT = OracleReadingTiming.responseAt(REVEAL_TICKS) + 3;

    /**
     * The first matching check wins; any other material returns null.
     */
    public static ResourceLocation page(ItemStack material) {
        if (material.m_150930_(Items.f_42545_)) return OracleEntries.GODS_EYE;
        if (material.m_150930_(Items.f_42064_)) return OracleEntries.STONE_OATH;
        if (material.m_150930_(Items.f_220224_)) return OracleEntries.MORTAL_SHADOW;
        if (material.m_150930_(Items.f_42146_)) return OracleEntries.UNQUENCHED_FLAME;
        return null;
    }

    /**
     * False for a null oracle or when the level flag is set; GODS_EYE uses the first-grant check,
     * every other page the per-oracle story grant.
     */
    public static boolean allowed(Player player, ResourceLocation oracle) {
        if (oracle == null || player.m_9236_().f_46443_) return false;
        return oracle.equals(OracleEntries.GODS_EYE)
                ? OracleProgression.firstGranted(player)
                : OracleProgression.storyGranted(player, oracle);
    }

    /**
     * An oracle fragment with no entry still hints gods_eye; an entry whose page is not one of the
     * four reclamation pages gives null, otherwise the string comes from the entry's id.
     */
    public static String hint(ItemStack stack) {
        OracleEntry entry = OracleEntries.get(stack);
        if (entry == null && stack.m_150930_(SacredRegistry.ORACLE_FRAGMENT)) return "gods_eye";
        if (entry == null) return null;
        ResourceLocation id = entry.oracleId();
        return id.equals(OracleEntries.GODS_EYE) || id.equals(OracleEntries.STONE_OATH)
                || id.equals(OracleEntries.MORTAL_SHADOW) || id.equals(OracleEntries.UNQUENCHED_FLAME)
                ? id.m_135815_() : null;
    }
    private OracleReclamation() {}
}
