/*
 * Declares the mod's blocks, their items and block entity types as static RegistryObjects that are
 * only queued when the class loads; nothing reaches the game registries until register(bus)
 * attaches the three deferred registers to the event bus. Every get() on another entry sits inside
 * a supplier, so it runs during registration rather than at class load, when the referenced entry
 * does not exist yet. Block entity types look up their blocks this way, and block items look up
 * their block the same way.
 */
package dev.belnerix.delphi;

import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Delphi's blocks, block entities, and registration. One deferred register per Forge registry, all
 * behind one {@code register(IEventBus)} call, and one helper that registers each block together
 * with its block item.
 */
public final class DelphiModule {

    /**
     * All three registers share the namespace "belnerix", so an id such as "oracle_tripod" becomes
     * "belnerix:oracle_tripod"; it matches the modid OracleClient subscribes under.
     */
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "belnerix");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "belnerix");

    /**
     * Block ids are reused as block entity ids further down; they live in different registries, so
     * they do not clash.
     */
    public static final RegistryObject<Block> DIAL     = block("oracle_sun_dial",          OracleDialBlock::new);
    public static final RegistryObject<Block> STELE    = block("oracle_inscription_stele", OracleSteleBlock::new);
    public static final RegistryObject<Block> RELIEF   = block("oracle_sigil_relief",      OracleReliefBlock::new);
    public static final RegistryObject<Block> TRIPOD   = block("oracle_tripod",            OracleTripodBlock::new);
    public static final RegistryObject<Block> PEDESTAL = block("oracle_laurel_pedestal",   OraclePedestalBlock::new);

    // Plain decorative stone blocks with no block entity.
    public static final RegistryObject<Block> MARBLE = block("oracle_weathered_marble",
            () -> new Block(stone()));
    public static final RegistryObject<Block> MOSAIC = block("oracle_sun_mosaic",
            () -> new Block(stone()));

    /**
     * DIAL.get() is evaluated only when this supplier runs at registration, after the block itself
     * has been registered.
     */
    public static final RegistryObject<BlockEntityType<OracleDialBE>> DIAL_BE =
            ENTITIES.register("oracle_sun_dial", () ->
                    BlockEntityType.Builder.m_155273_(OracleDialBE::new, DIAL.get()).m_58966_(null));

    /** OracleLinkBE backs both the stele and the pedestal, each under its own type. */
    public static final RegistryObject<BlockEntityType<OracleLinkBE>> STELE_BE =
            ENTITIES.register("oracle_inscription_stele", () ->
                    BlockEntityType.Builder.m_155273_(
                            (pos, state) -> new OracleLinkBE(DelphiModule.STELE_BE.get(), pos, state),
                            STELE.get()).m_58966_(null));

    /**
     * The tripod's entity uses its own class with a plain constructor reference, unlike the stele
     * and pedestal.
     */
    public static final RegistryObject<BlockEntityType<OracleControllerBE>> CONTROLLER_BE =
            ENTITIES.register("oracle_tripod", () ->
                    BlockEntityType.Builder.m_155273_(OracleControllerBE::new, TRIPOD.get())
                            .m_58966_(null));

    /**
     * The factory reads PEDESTAL_BE.get() from inside its own definition; this works because it
     * runs only when a block entity is created, after the type is registered. That lets one
     * OracleLinkBE class report whichever type created it.
     */
    public static final RegistryObject<BlockEntityType<OracleLinkBE>> PEDESTAL_BE =
            ENTITIES.register("oracle_laurel_pedestal", () ->
                    BlockEntityType.Builder.m_155273_(
                            (pos, state) -> new OracleLinkBE(DelphiModule.PEDESTAL_BE.get(), pos, state),
                            PEDESTAL.get()).m_58966_(null));

    /**
     * Shared by MARBLE and MOSAIC; each supplier calls it separately, so the two blocks build
     * their properties independently.
     */
    static BlockBehaviour.Properties stone() {
        return BlockBehaviour.Properties.m_60926_(Blocks.f_50333_)
                .m_60913_(1.8f, 6.0f).m_60918_(SoundType.f_56742_)
                .m_60999_();       // drops only when mined with the right tool
    }

    /**
     * The mechanism blocks' body: unbreakable, blast-proof, no occlusion, and no loot table.
     */
    static BlockBehaviour.Properties mechanism() {
        // Uses the same sound as stone(), so the mechanism blocks and the decorative stone sound
        // alike.
        return BlockBehaviour.Properties.m_284310_()
                .m_60913_(-1.0f, 3_600_000.0f)
                .m_60918_(SoundType.f_56742_)
                .m_60955_().m_222994_();
    }

    /**
     * Each call adds one entry to BLOCKS and one to ITEMS under the same id, so an id reused
     * across calls would collide in both registries.
     */
    private static RegistryObject<Block> block(String id, Supplier<Block> factory) {
        RegistryObject<Block> b = BLOCKS.register(id, factory);
        // The item supplier captures b and calls b.get() lazily, so the BlockItem is only built
        // once the block has been registered.
        ITEMS.register(id, () -> new BlockItem(b.get(), new Item.Properties()));
        return b;
    }

    /**
     * Attaches the three deferred registers before calling OracleRitualNetwork.init(). The
     * registry events must not have fired yet when this runs, or the queued entries are never
     * added.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        OracleRitualNetwork.init();
    }

    /**
     * Holds only statics and is never instantiated.
     */
    private DelphiModule() {}
}
