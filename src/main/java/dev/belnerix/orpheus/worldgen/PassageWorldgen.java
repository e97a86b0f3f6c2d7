/*
 * Holds the registry ids and type objects for the passage structure and its two piece kinds,
 * registering them when the mod event bus fires RegisterEvent. It also keeps a process-wide table
 * of named counters. count may run on any thread, since computeIfAbsent on a ConcurrentHashMap and
 * LongAdder increments need no shared lock.
 */
package dev.belnerix.orpheus.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PassageWorldgen {
    public static final ResourceLocation ID = new ResourceLocation("belnerix", "orpheus_passage");
    public static final ResourceLocation TEMPLATE = new ResourceLocation("belnerix", "underworld/orpheus_passage");
    public static final StructureType<PassageStructure> TYPE = () -> PassageStructure.CODEC;
    /**
     * BODY hands c.f_226956_() and the tag to PassagePiece, while ENTRANCE below passes only the
     * tag.
     */
    public static final StructurePieceType BODY = (c, tag) -> new PassagePiece(c.f_226956_(), tag);
    public static final StructurePieceType ENTRANCE = (c, tag) -> new PassageEntrancePiece(tag);
    private static final java.util.Map<String, java.util.concurrent.atomic.LongAdder> COUNTERS = new java.util.concurrent.ConcurrentHashMap<>();
    public static void count(String reason) { COUNTERS.computeIfAbsent(reason, k -> new java.util.concurrent.atomic.LongAdder()).increment(); }
    /**
     * Each counter is summed while other threads may still add, so totals across counters need not
     * come from one instant, and the TreeMap sorts them by name.
     */
    public static java.util.Map<String, Long> statistics() { var out = new java.util.TreeMap<String, Long>(); COUNTERS.forEach((k, v) -> out.put(k, v.sum())); return out; }
    public static void clear() { COUNTERS.clear(); }
    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // RegisterEvent fires per registry, so each branch acts only when the key matches, and the
        // body and entrance piece types share one registry under different ids.
        if (event.getRegistryKey().equals(Registries.f_256938_)) event.register(Registries.f_256938_, h -> h.register(ID, TYPE));
        if (event.getRegistryKey().equals(Registries.f_256786_)) {
            event.register(Registries.f_256786_, h -> h.register(ID, BODY));
            event.register(Registries.f_256786_, h -> h.register(new ResourceLocation("belnerix", "orpheus_passage_entrance"), ENTRANCE));
        }
    }
    private PassageWorldgen() {}
}
