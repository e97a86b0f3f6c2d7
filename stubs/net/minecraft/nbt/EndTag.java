// Stand-in for Minecraft's net.minecraft.nbt.EndTag: the end marker / empty tag.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();
    private EndTag() {}
    public void m_6434_(DataOutput out) {}
    public byte m_7060_() { return TAG_END; }
    public EndTag m_6426_() { return this; }
    @Override public String toString() { return "END"; }
}
