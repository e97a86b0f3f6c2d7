// Stand-in for FML's net.minecraftforge.fml.ModContainer: one loaded mod (id, version, its mod bus, its configs).
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public class ModContainer {
    /** What FML reads from mods.toml for a mod (only the version is asked for). */
    public record ModInfo(String modId, String version) {
        public String getModId() { return modId; }
        public String getVersion() { return version; }
    }

    private final ModInfo info;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private Object mod;

    public ModContainer(String modId, String version) {
        this.info = new ModInfo(modId, version);
        this.eventBus = new EventBus(modId);
    }

    public String getModId() { return info.modId(); }

    public ModInfo getModInfo() { return info; }

    public IEventBus getEventBus() { return eventBus; }

    public void setMod(Object instance) { mod = instance; }

    public void addConfig(ModConfig config) { configs.add(config); }

    public List<ModConfig> getConfigs() { return configs; }
}
