/*
 * Decides what a forge accepts and produces for a chain of mod items. A head crystal paired with
 * one vanilla item becomes a venom bucket. A venom bucket paired with another vanilla item becomes
 * a poison arrow. A poison arrow paired with a feather becomes an unstoppable arrow. Callers
 * should check matches before result, because result looks only at the source stack.
 */
package dev.belnerix.heracles;

import dev.belnerix.ModItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class HeraclesForge {

    /**
     * True only for the poison arrow, the one source that is upgraded rather than converted.
     */
    public static boolean upgrade(ItemStack source) {
        return source.m_150930_(ModItems.HERACLES_POISON_ARROW.get());
    }

    public static boolean input(ItemStack source) {
        return upgrade(source)
                || source.m_150930_(ModItems.IMMORTAL_HEAD_CRYSTAL.get())
                || source.m_150930_(ModItems.FLOWING_HYDRA_VENOM_BUCKET.get());
    }

    /**
     * Accepts any of the three materials, whichever source it will be paired with.
     */
    public static boolean material(ItemStack material) {
        return material.m_150930_(Items.f_42448_)
                || material.m_150930_(Items.f_42412_)
                || material.m_150930_(ModItems.STYMPHALIAN_FEATHER.get());
    }

    /**
     * Each source has exactly one valid material, so a valid source and a valid material can still
     * fail to match.
     */
    public static boolean matches(ItemStack source, ItemStack material) {
        return source.m_150930_(ModItems.IMMORTAL_HEAD_CRYSTAL.get()) && material.m_150930_(Items.f_42448_)
                || source.m_150930_(ModItems.FLOWING_HYDRA_VENOM_BUCKET.get()) && material.m_150930_(Items.f_42412_)
                || HeraclesForge.upgrade(source) && material.m_150930_(ModItems.STYMPHALIAN_FEATHER.get());
    }

    /**
     * Gives the empty stack for any non-input and always a count-one stack otherwise; the material
     * is never consulted here.
     */
    public static ItemStack result(ItemStack source) {
        if (!HeraclesForge.input(source)) {
            return ItemStack.f_41583_;
        }
        // The arrow is tested first, then the crystal; a venom bucket falls through to the last
        // branch and yields the poison arrow.
        return new ItemStack(HeraclesForge.upgrade(source) ? ModItems.UNSTOPPABLE_HERACLES_POISON_ARROW.get()
                : source.m_150930_(ModItems.IMMORTAL_HEAD_CRYSTAL.get()) ? ModItems.FLOWING_HYDRA_VENOM_BUCKET.get()
                : ModItems.HERACLES_POISON_ARROW.get());
    }

    private HeraclesForge() {
    }
}
