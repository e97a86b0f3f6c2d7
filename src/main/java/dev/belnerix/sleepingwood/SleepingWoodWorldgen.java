/*
 * Registers the Sleeping Wood structure type and its piece type under one shared id on the mod
 * event bus. TYPE supplies the structure codec, and PIECE rebuilds saved pieces through the NBT
 * constructor of SleepingWoodPiece.
 */
package dev.belnerix.sleepingwood;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SleepingWoodWorldgen {
    public static final ResourceLocation ID = new ResourceLocation("belnerix", "sleeping_wood_court");
    public static final StructureType<SleepingWoodStructure> TYPE = () -> SleepingWoodStructure.CODEC;
    public static final StructurePieceType PIECE = (context, tag) -> new SleepingWoodPiece(context.f_226956_(), tag);

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The register event fires once per registry, so each branch acts only when the matching
        // registry key comes through.
        if (event.getRegistryKey().equals(Registries.f_256938_))
            event.register(Registries.f_256938_, registry -> registry.register(ID, TYPE));
        if (event.getRegistryKey().equals(Registries.f_256786_))
            event.register(Registries.f_256786_, registry -> registry.register(ID, PIECE));
    }

    private SleepingWoodWorldgen() {
    }
}
