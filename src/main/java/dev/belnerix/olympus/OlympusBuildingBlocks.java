/*
 * Registers six plain building blocks and a matching BlockItem for each under the "belnerix"
 * namespace, using two DeferredRegisters. Each block field is created by block, which queues the
 * block and its item under the same name. register must be handed a mod event bus, or none of
 * these entries are created.
 */
package dev.belnerix.olympus;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class OlympusBuildingBlocks {
    /**
     * Both registers must be declared before the block fields, because static initialisers run in
     * order and block uses them.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "belnerix");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");

    public static final RegistryObject<Block> WHITE_MARBLE = block("olympus_white_marble");
    public static final RegistryObject<Block> LIGHT_CARVED_MARBLE = block("olympus_light_carved_marble");
    public static final RegistryObject<Block> CARVED_MARBLE = block("olympus_carved_marble");
    public static final RegistryObject<Block> WHITE_TILE = block("olympus_white_tile");
    public static final RegistryObject<Block> LIGHT_PATTERN_TILE = block("olympus_light_pattern_tile");
    public static final RegistryObject<Block> SACRED_TILE = block("olympus_sacred_tile");

    private static RegistryObject<Block> block(String name) {
        RegistryObject<Block> block = BLOCKS.register(name, () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50333_)
            .m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56742_).m_60999_()));
        // The lambda calls block.get() only when items are built, which lets it refer to the block
        // registered just above.
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    public static void register(IEventBus bus) { BLOCKS.register(bus); ITEMS.register(bus); }

    private OlympusBuildingBlocks() {}
}
