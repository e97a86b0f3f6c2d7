// Stand-in for FML's net.minecraftforge.fml.ModLoadingContext: the mod being constructed, and registerConfig.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ThreadLocal<ModLoadingContext> CONTEXT = ThreadLocal.withInitial(ModLoadingContext::new);
    private static ModContainer active;

    public static ModLoadingContext get() { return CONTEXT.get(); }

    /** Host hook: the mod whose code is running (set before constructing it). */
    public static void setActiveContainer(ModContainer container) { active = container; }

    public ModContainer getActiveContainer() { return active; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        active.addConfig(new ModConfig(type, spec, active, fileName));
    }
}
