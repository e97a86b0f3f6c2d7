// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: things with a serialized string name.
package net.minecraft.util;

public interface StringRepresentable {
    /** getSerializedName */
    String m_7912_();
}
