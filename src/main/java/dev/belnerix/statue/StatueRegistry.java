/*
 * Creates and registers eight blocks, four items and one block entity type when the mod event bus
 * fires registry events. Each object is kept in a public static field for the rest of the mod to
 * use. The single register method answers one callback per registry key. Blocks are built first,
 * items wrap the four statue blocks, and the block entity type is tied to those same blocks. Each
 * field stays null until its callback has run.
 */
package dev.belnerix.statue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StatueRegistry {
    /**
     * These fields are filled in inside the block callback and are null before registration, so
     * code must not read them when classes are first loaded.
     */
    public static StatueBlock ACHILLES;
    public static StatueBlock ARTEMIS;
    public static StatueBlock ARES;
    public static StatueBlock HEBE;
    public static StatuePartBlock ACHILLES_PART;
    public static StatuePartBlock ARTEMIS_PART;
    public static StatuePartBlock ARES_PART;
    public static StatuePartBlock HEBE_PART;
    public static BlockItem ACHILLES_ITEM;
    public static BlockItem ARTEMIS_ITEM;
    public static BlockItem ARES_ITEM;
    public static BlockItem HEBE_ITEM;
    public static BlockEntityType<StatueBlockEntity> ENTITY;

    private StatueRegistry() {
    }

    /**
     * Every id lands in the belnerix namespace; for example id("hebe_statue") yields
     * belnerix:hebe_statue, which a block and its item share because they sit in different
     * registries.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation("belnerix", path);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.BLOCKS, helper -> {
            ACHILLES = new StatueBlock(StatueKind.ACHILLES);
            ARTEMIS = new StatueBlock(StatueKind.ARTEMIS);
            ACHILLES_PART = new StatuePartBlock(StatueKind.ACHILLES);
            ARTEMIS_PART = new StatuePartBlock(StatueKind.ARTEMIS);
            ARES = new StatueBlock(StatueKind.ARES);
            ARES_PART = new StatuePartBlock(StatueKind.ARES);
            HEBE = new StatueBlock(StatueKind.HEBE);
            HEBE_PART = new StatuePartBlock(StatueKind.HEBE);
            helper.register(id("achilles_statue"), ACHILLES);
            helper.register(id("artemis_statue"), ARTEMIS);
            helper.register(id("achilles_statue_part"), ACHILLES_PART);
            helper.register(id("artemis_statue_part"), ARTEMIS_PART);
            helper.register(id("ares_statue"), ARES);
            helper.register(id("ares_statue_part"), ARES_PART);
            helper.register(id("hebe_statue"), HEBE);
            helper.register(id("hebe_statue_part"), HEBE_PART);
        });
        event.register(ForgeRegistries.Keys.ITEMS, helper -> {
            // Only the statue blocks get items; the four part blocks have none.
            ACHILLES_ITEM = new StatueItem(ACHILLES);
            ARTEMIS_ITEM = new StatueItem(ARTEMIS);
            helper.register(id("achilles_statue"), ACHILLES_ITEM);
            helper.register(id("artemis_statue"), ARTEMIS_ITEM);
            ARES_ITEM = new StatueItem(ARES);
            helper.register(id("ares_statue"), ARES_ITEM);
            HEBE_ITEM = new StatueItem(HEBE);
            helper.register(id("hebe_statue"), HEBE_ITEM);
        });
        event.register(ForgeRegistries.Keys.BLOCK_ENTITY_TYPES, helper -> {
            // Only the four main statue blocks are listed for StatueBlockEntity, and the part
            // blocks are left out; the block fields must already be set by the block callback, or
            // this array holds nulls.
            ENTITY = BlockEntityType.Builder.<StatueBlockEntity>m_155273_(StatueBlockEntity::new, new Block[]{ACHILLES, ARTEMIS, ARES, HEBE}).m_58966_(null);
            helper.register(id("statue"), ENTITY);
        });
    }
}
