// Stand-in for FML's net.minecraftforge.fml.event.config.ModConfigEvent: fired on the mod bus when a config file is loaded.
package net.minecraftforge.fml.event.config;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.config.ModConfig;

public class ModConfigEvent extends Event {
    protected ModConfigEvent(ModConfig config) {}

    public static class Loading extends ModConfigEvent {
        public Loading(ModConfig config) { super(config); }
    }
}
