/*
 * Lists the oracle item kinds, each with an id string and a display width, and maps a stack back
 * to its kind through the OracleItem it holds.
 */
package dev.belnerix.sacred;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/** The oracle item kinds with their ids and display widths. */
public enum OracleType {
    FRAGMENT("oracle_fragment", 0.42F),
    ORACLE("oracle", 0.56F),
    NAMELESS("nameless_oracle", 0.54F);

    public final String id;
    public final float displayWidth;

    OracleType(String id, float displayWidth) {
        this.id = id;
        this.displayWidth = displayWidth;
    }

    @Nullable
    public static OracleType of(ItemStack stack) {
        // Returns null for an empty stack or for any item that is not an OracleItem.
        return !stack.m_41619_() && stack.m_41720_() instanceof OracleItem item ? item.type : null;
    }
}
