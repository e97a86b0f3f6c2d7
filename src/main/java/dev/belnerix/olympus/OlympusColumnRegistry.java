/*
 * Registers one column block and one matching item under the same id in the "belnerix" namespace
 * for each ColumnModule. It keeps each block's registry handle so the block can be looked up by
 * kind. register must be handed an event bus so that the deferred entries are created, and block()
 * relies on that having happened.
 */
package dev.belnerix.olympus;

import java.util.EnumMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class OlympusColumnRegistry {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "belnerix");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    private static final EnumMap<ColumnModule, RegistryObject<OlympusColumnBlock>> MODULES = new EnumMap<>(ColumnModule.class);

    static {
        for (ColumnModule kind : ColumnModule.values()) {
            // The item's supplier reads the block handle only when the item is built, so the block
            // has to exist by then.
            RegistryObject<OlympusColumnBlock> block = BLOCKS.register(kind.id, () -> new OlympusColumnBlock(kind));
            MODULES.put(kind, block);
            ITEMS.register(kind.id, () -> new OlympusColumnItem(block.get(), new Item.Properties()));
        }
    }

    /**
     * Looks the handle up by kind and resolves it to the registered block.
     */
    public static OlympusColumnBlock block(ColumnModule kind) { return MODULES.get(kind).get(); }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }

    private OlympusColumnRegistry() {}
}
