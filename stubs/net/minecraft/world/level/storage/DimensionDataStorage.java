// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: keeps the SavedData of a level by name, loading from and saving to its data folder.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    @Nullable private final File dataFolder;

    public DimensionDataStorage(@Nullable File dataFolder) { this.dataFolder = dataFolder; }

    /** computeIfAbsent: the cached data, else loaded from disk by the loader, else made by the factory. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T data = m_164858_(loader, name);
        if (data != null) return data;
        T made = factory.get();
        m_164855_(name, made);
        return made;
    }
    @Nullable @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            data = readSavedData(loader, name);
            cache.put(name, data);
        }
        return (T) data;
    }
    public void m_164855_(String name, SavedData data) { cache.put(name, data); }

    @Nullable private <T extends SavedData> T readSavedData(Function<CompoundTag, T> loader, String name) {
        File file = dataFile(name);
        if (file == null || !file.exists()) return null;
        try { return loader.apply(NbtIo.m_128937_(file).m_128469_("data")); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
    @Nullable private File dataFile(String name) { return dataFolder == null ? null : new File(dataFolder, name + ".dat"); }

    /** save: writes every dirty entry to its file. */
    public void m_78151_() {
        if (dataFolder == null) return;
        dataFolder.mkdirs();
        cache.forEach((name, data) -> { if (data != null) data.m_77757_(dataFile(name)); });
    }
}
