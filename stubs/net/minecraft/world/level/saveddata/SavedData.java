// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: named per-level data saved to NBT, with a dirty flag.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;
    public abstract CompoundTag m_7176_(CompoundTag tag);
    public void m_77762_() { m_77760_(true); }
    public void m_77760_(boolean dirty) { this.dirty = dirty; }
    /** save(File): writes {"data": ..., "DataVersion"} with NBT I/O when dirty. */
    public void m_77757_(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", 3465);
        try { NbtIo.m_128944_(root, file); } catch (IOException e) { throw new UncheckedIOException(e); }
        m_77760_(false);
    }
}
