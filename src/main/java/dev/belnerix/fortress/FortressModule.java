/*
 * Declares the fortress core block, its block item and its block entity type as deferred
 * registrations under the belnerix namespace. register attaches all three registers to the given
 * event bus and then sets up the packet channel.
 */
package dev.belnerix.fortress;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class FortressModule {
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "belnerix");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    private static final DeferredRegister<BlockEntityType<?>> BES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "belnerix");

    /**
     * All three entries share one path, so the block, its item and its block entity type share one
     * registry name.
     */
    public static final RegistryObject<Block> CORE =
            BLOCKS.register("talos_fortress_core", FortressCoreBlock::new);
    /**
     * CORE.get() runs inside the supplier, so it resolves only once the block registry has been
     * filled, not when this class loads.
     */
    public static final RegistryObject<Item> CORE_ITEM =
            ITEMS.register("talos_fortress_core", () -> new BlockItem(CORE.get(), new Item.Properties()));
    public static final RegistryObject<BlockEntityType<FortressCoreBE>> CORE_BE =
            BES.register("talos_fortress_core", () -> BlockEntityType.Builder
                    .m_155273_(FortressCoreBE::new, CORE.get()).m_58966_(null));

    /**
     * Call once with the mod event bus before registry events fire; until then the RegistryObject
     * fields above stay unresolved.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BES.register(bus);
        FortressNetwork.init();
    }

    private FortressModule() {
    }
}
