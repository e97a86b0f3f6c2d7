/*
 * Declares the rite's deferred registers and connects them to a mod event bus. They cover three
 * RiteBlock kinds sharing one block entity type, a block item for each block, and two entity
 * types. register should be called once with the mod bus. It also starts the network channel and
 * supplies UnbrokenSelf's attributes when the attribute creation event fires.
 */
package dev.belnerix.mirror.rite;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RiteModule {
    /**
     * Builds an id in the belnerix namespace, which this package uses for its network channel.
     */
    public static ResourceLocation id(String name) {
        return new ResourceLocation("belnerix", name);
    }

    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "belnerix");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    private static final DeferredRegister<BlockEntityType<?>> BES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "belnerix");
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "belnerix");

    public static final RegistryObject<Block> PILLAR = BLOCKS.register(
            "fracture_pillar", () -> new RiteBlock(RiteBlock.Kind.PILLAR));
    public static final RegistryObject<Block> MIRROR = BLOCKS.register(
            "shattered_ritual_mirror", () -> new RiteBlock(RiteBlock.Kind.MIRROR));
    public static final RegistryObject<Block> HEART = BLOCKS.register(
            "undying_heart_altar", () -> new RiteBlock(RiteBlock.Kind.HEART));
    /**
     * A single block entity type is valid on all three blocks; each block's Kind tells them apart.
     */
    public static final RegistryObject<BlockEntityType<RiteBlockEntity>> ENTITY =
            BES.register("shattered_rite", () -> BlockEntityType.Builder.<RiteBlockEntity>m_155273_(
                    RiteBlockEntity::new, PILLAR.get(), MIRROR.get(), HEART.get()).m_58966_(null));
    /**
     * The unbroken_self entity is 0.6 wide and 1.8 tall and uses the MISC category.
     */
    public static final RegistryObject<EntityType<UnbrokenSelf>> SELF =
            ENTITIES.register("unbroken_self", () -> EntityType.Builder.<UnbrokenSelf>m_20704_(
                    UnbrokenSelf::new, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20702_(12)
                    .m_20717_(1).m_20698_().m_20712_("belnerix:unbroken_self"));
    public static final RegistryObject<EntityType<MirrorBolt>> BOLT =
            ENTITIES.register("ritual_mirror_bolt", () -> EntityType.Builder.<MirrorBolt>m_20704_(
                            MirrorBolt::new, MobCategory.MISC)
                    .m_20699_(0.18F, 0.18F).m_20702_(12).m_20717_(1).m_20698_()
                    .m_20712_("belnerix:ritual_mirror_bolt"));

    // Each rite block gets a block item under the same name.
    static {
        // Item names come from each block id's path, such as fracture_pillar. The block is looked
        // up inside the supplier, so it is resolved only when the item is created during
        // registration. Items stack to 64 and have RARE rarity.
        for (RegistryObject<Block> block : List.of(PILLAR, MIRROR, HEART)) {
            ITEMS.register(block.getId().m_135815_(), () -> new RiteBlockItem(block.get(),
                    new Item.Properties().m_41487_(64).m_41497_(Rarity.RARE)));
        }
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BES.register(bus);
        ENTITIES.register(bus);
        RiteNetwork.init();
        // Living entity types need an attribute set when this event fires; UnbrokenSelf.attributes
        // provides it.
        bus.addListener((EntityAttributeCreationEvent event) ->
                event.put(SELF.get(), UnbrokenSelf.attributes().m_22265_()));
    }

    private RiteModule() {
    }
}
