// Stand-in for FML's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: mod-bus setup step run on the client only.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {}
}
