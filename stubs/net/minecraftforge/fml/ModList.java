// Stand-in for FML's net.minecraftforge.fml.ModList: the loaded mods, by id (filled by the host from mods.toml).
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    /** Host hook: adds a loaded mod. */
    public synchronized void add(ModContainer container) { mods.put(container.getModId(), container); }

    public synchronized boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
}
