/*
 * Registers the underworld blocks with Forge's deferred registers and gives each one a block item
 * under the same id. Each public field goes through the private register helper, which queues the
 * block supplier and an item supplier that picks an item class from the block's runtime type. The
 * public register(IEventBus) call attaches both queues to the event bus, and no RegistryObject can
 * return a value before that registration has run. The stair suppliers read their base block
 * through its RegistryObject, so they depend on that block already existing when they are
 * constructed.
 */
package dev.belnerix.underworld;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class UnderworldRegistry {
    /**
     * Both registers use the same namespace, so each block and its item share the id
     * "belnerix:<id>".
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "belnerix");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");

    public static final RegistryObject<Block> ASH_MARBLE = register("underworld_ash_marble", () -> new Block(stone()));
    public static final RegistryObject<Block> ASH_SLAB = register("underworld_ash_marble_slab", () -> new SlabBlock(stone()));
    /**
     * The stairs take the marble block's default state as the state they copy, which is why
     * ASH_MARBLE is declared above this line.
     */
    public static final RegistryObject<Block> ASH_STAIRS = register("underworld_ash_marble_stairs", () -> new StairBlock(ASH_MARBLE.get().m_49966_(), stone()));
    public static final RegistryObject<Block> ASH_WALL = register("underworld_ash_marble_wall", () -> new WallBlock(stone()));
    public static final RegistryObject<Block> FUNERARY_BRICKS = register("underworld_funerary_bricks", () -> new Block(stone()));
    public static final RegistryObject<Block> BRICK_SLAB = register("underworld_funerary_bricks_slab", () -> new SlabBlock(stone()));
    /**
     * Same pattern as the marble stairs: FUNERARY_BRICKS must be registered for this supplier to
     * resolve.
     */
    public static final RegistryObject<Block> BRICK_STAIRS = register("underworld_funerary_bricks_stairs", () -> new StairBlock(FUNERARY_BRICKS.get().m_49966_(), stone()));
    public static final RegistryObject<Block> BRICK_WALL = register("underworld_funerary_bricks_wall", () -> new WallBlock(stone()));
    public static final RegistryObject<Block> BRONZE_INLAY = register("underworld_bronze_inlay", UnderworldInlayBlock::new);
    public static final RegistryObject<Block> LYRE_ALTAR = register("orpheus_lyre_altar", UnderworldAltarBlock::new);
    public static final RegistryObject<Block> MOURNING_LAMP = register("underworld_mourning_lamp", UnderworldLampBlock::new);

    public static final RegistryObject<Block> COLUMN_SHAFT = register("underworld_column_shaft", UnderworldColumnBlock::new);

    private UnderworldRegistry() {}

    /**
     * Builds a new Properties copy from a vanilla block on every call, so each block gets its own
     * builder and a change made for one block cannot leak into another. It is package-visible so
     * other blocks in this package can share the same stone settings.
     */
    static BlockBehaviour.Properties stone() {
        return BlockBehaviour.Properties.m_60926_(Blocks.f_50222_).m_60913_(2.0F, 6.0F).m_60918_(SoundType.f_56742_).m_60999_();
    }

    /**
     * The item supplier is lazy and calls block.get() only when the item registry fires, so items
     * can be built from the finished block. Altar and column blocks get their own item classes and
     * every other block falls back to UnderworldBlockItem.
     */
    private static RegistryObject<Block> register(String id, Supplier<Block> factory) {
        RegistryObject<Block> block = BLOCKS.register(id, factory);
        ITEMS.register(id, () -> {
            Block b = block.get();
            if (b instanceof UnderworldAltarBlock altar) return new UnderworldAltarItem(altar, new Item.Properties());
            if (b instanceof UnderworldColumnBlock column) return new UnderworldColumnItem(column, new Item.Properties());
            return new UnderworldBlockItem(b, new Item.Properties());
        });
        return block;
    }

    /**
     * Must be called with the event bus for both registers, or none of the fields above ever
     * resolve.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
