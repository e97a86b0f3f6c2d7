/*
 * Registers one structure type and two structure piece types on the mod event bus, and names ten
 * structure templates with their X/Z offsets. The register handler is called once per registry, so
 * it checks the registry key and adds each type only to the registry it belongs to. NAMES feeds
 * template(id), which builds each template's location.
 */
package dev.belnerix.bronze;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BronzeWorldgen {
    public static final ResourceLocation ID = new ResourceLocation("belnerix", "bronze_prison");
    public static final StructureType<BronzeStructure> TYPE = () -> BronzeStructure.CODEC;
    /**
     * PIECE builds a BronzePiece from the context's f_226956_ value and the saved tag, while
     * ACCESS builds a BronzeAccess from the tag alone.
     */
    public static final StructurePieceType PIECE = (context, tag) -> new BronzePiece(context.f_226956_(), tag);
    public static final StructurePieceType ACCESS =
            (context, tag) -> new BronzeAccess(tag);
    /**
     * NAMES and OFFSETS are parallel arrays with ten entries each, so index i in one matches index
     * i in the other; a new template must go into both at the same index.
     */
    public static final String[] NAMES = {
            "entrance", "thirteen_seals", "broken_gate_west", "broken_gate_east",
            "vessel_west", "vessel_east", "twin_arena_0_0", "twin_arena_0_1",
            "twin_arena_1_0", "twin_arena_1_1"
    };

    // X/Z offset of each template in NAMES, by index.
    public static final int[][] OFFSETS = {
            {24, 94}, {28, 74}, {12, 69}, {37, 69}, {12, 0}, {37, 0},
            {0, 20}, {0, 44}, {36, 20}, {36, 44}
    };

    /**
     * id must be 0..NAMES.length-1, else the array access throws; template(0) gives
     * belnerix:bronze_prison/entrance.
     */
    public static ResourceLocation template(int id) {
        return new ResourceLocation("belnerix", "bronze_prison/" + NAMES[id]);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // RegisterEvent is delivered once for each registry, so these key checks keep each
        // registration inside the registry it targets.
        if (event.getRegistryKey().equals(Registries.f_256938_)) {
            event.register(Registries.f_256938_, helper -> helper.register(ID, TYPE));
        }
        if (event.getRegistryKey().equals(Registries.f_256786_)) {
            event.register(Registries.f_256786_, helper -> {
                helper.register(ID, PIECE);
                // Both piece types share one registry, so the access piece needs its own id,
                // separate from ID, to avoid a name clash.
                helper.register(new ResourceLocation("belnerix", "bronze_prison_access"),
                        ACCESS);
            });
        }
    }
}
