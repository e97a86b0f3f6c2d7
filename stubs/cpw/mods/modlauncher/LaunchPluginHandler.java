// Stand-in for modlauncher's cpw.mods.modlauncher.LaunchPluginHandler: holds the launch plugins by name (the field is read and replaced reflectively).
package cpw.mods.modlauncher;

import java.util.Map;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

class LaunchPluginHandler {
    Map<String, ILaunchPluginService> plugins;

    LaunchPluginHandler(Map<String, ILaunchPluginService> plugins) { this.plugins = plugins; }
}
