// Stand-in for modlauncher's cpw.mods.modlauncher.Launcher: the running launcher and its launch plugins.
package cpw.mods.modlauncher;

import java.util.Map;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

public class Launcher {
    public static Launcher INSTANCE;
    private final LaunchPluginHandler launchPlugins;

    /** Host hook: becomes INSTANCE; the map is the live plugin table (it may be swapped by plugins). */
    public Launcher(Map<String, ILaunchPluginService> plugins) {
        this.launchPlugins = new LaunchPluginHandler(plugins);
        INSTANCE = this;
    }

    /** The current plugin table, read on every class load. */
    public Map<String, ILaunchPluginService> plugins() { return launchPlugins.plugins; }
}
