// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: byte quota while reading NBT.
package net.minecraft.nbt;

public class NbtAccounter {
    /** UNLIMITED */
    public static final NbtAccounter f_128917_ = new NbtAccounter(0L) { @Override public void m_6800_(long bytes) {} };
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) { this.quota = quota; }

    /** accountBytes */
    public void m_6800_(long bytes) {
        usage += bytes;
        if (usage > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }
}
