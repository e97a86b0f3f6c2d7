// Stand-in for FML's net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent: mod-bus setup step run on both sides after registries.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent() {}
}
