/*
 * Creates and registers the sacred pedestal blocks, their items, the oracle items and the pedestal
 * block entity type during the mod-bus RegisterEvent. Each instance is kept in a public static
 * field. The item and block entity callbacks read the block fields, so they rely on block
 * registration running first.
 */
package dev.belnerix.sacred;

import dev.belnerix.oracle.FourGodOracles;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SacredRegistry {
    /**
     * Every field stays null until its registry callback runs. Eight of the ten OracleItem fields
     * are FRAGMENT type and differ only by registry name.
     */
    public static PedestalBlock OFFERING_PEDESTAL, ORACLE_OFFERING_PEDESTAL; public static BlockItem OFFERING_ITEM, ORACLE_ITEM; public static OmphalosItem OMPHALOS; public static OracleItem ORACLE_FRAGMENT, ORACLE, NAMELESS_ORACLE, STONE_OATH, MORTAL_SHADOW, UNQUENCHED_FLAME, HORN_OF_ABUNDANCE, UNFINISHED_VOYAGE, SHATTERED_SELF, UNBOUND_WINGS; public static BlockEntityType<PedestalBlockEntity> ENTITY;
    /**
     * Builds every registry name in the belnerix namespace; for example, id("omphalos") becomes
     * belnerix:omphalos.
     */
    public static ResourceLocation id(String path) { return new ResourceLocation("belnerix",path); }
    @SubscribeEvent public static void register(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.BLOCKS, registry -> { OFFERING_PEDESTAL = new PedestalBlock(false); ORACLE_OFFERING_PEDESTAL = new PedestalBlock(true); registry.register(id("offering_pedestal"),OFFERING_PEDESTAL); registry.register(id("oracle_offering_pedestal"),ORACLE_OFFERING_PEDESTAL); });
        // The three base oracles are registered under OracleType.id, so those ids must not clash
        // with the explicit names used here. The named fragments all share FRAGMENT's tooltip key
        // and colours. FourGodOracles.register runs last, on the same item registry.
        event.register(ForgeRegistries.Keys.ITEMS, registry -> { OFFERING_ITEM = new PedestalItem(OFFERING_PEDESTAL); ORACLE_ITEM = new PedestalItem(ORACLE_OFFERING_PEDESTAL); OMPHALOS = new OmphalosItem(); ORACLE_FRAGMENT = new OracleItem(OracleType.FRAGMENT); ORACLE = new OracleItem(OracleType.ORACLE); NAMELESS_ORACLE = new OracleItem(OracleType.NAMELESS); for (var oracle : new OracleItem[]{ORACLE_FRAGMENT,ORACLE,NAMELESS_ORACLE}) registry.register(id(oracle.type.id),oracle); registry.register(id("offering_pedestal"),OFFERING_ITEM); registry.register(id("oracle_offering_pedestal"),ORACLE_ITEM); registry.register(id("omphalos"),OMPHALOS); STONE_OATH = new OracleItem(OracleType.FRAGMENT); MORTAL_SHADOW = new OracleItem(OracleType.FRAGMENT); UNQUENCHED_FLAME = new OracleItem(OracleType.FRAGMENT); registry.register(id("oracle_fragment_stone_oath"),STONE_OATH); registry.register(id("oracle_fragment_mortal_shadow"),MORTAL_SHADOW); registry.register(id("oracle_fragment_unquenched_flame"),UNQUENCHED_FLAME); HORN_OF_ABUNDANCE = new OracleItem(OracleType.FRAGMENT); registry.register(id("oracle_fragment_horn_of_abundance"),HORN_OF_ABUNDANCE); UNFINISHED_VOYAGE = new OracleItem(OracleType.FRAGMENT); registry.register(id("oracle_fragment_unfinished_voyage"),UNFINISHED_VOYAGE); UNBOUND_WINGS = new OracleItem(OracleType.FRAGMENT); registry.register(id("oracle_fragment_unbound_wings"),UNBOUND_WINGS); SHATTERED_SELF = new OracleItem(OracleType.FRAGMENT); registry.register(id("oracle_fragment_shattered_self"),SHATTERED_SELF); FourGodOracles.register(registry); });
        // ENTITY is bound to both pedestal blocks, matching PedestalBlock creating a
        // PedestalBlockEntity for either variant.
        event.register(ForgeRegistries.Keys.BLOCK_ENTITY_TYPES, registry -> { ENTITY = BlockEntityType.Builder.m_155273_(PedestalBlockEntity::new, new Block[]{OFFERING_PEDESTAL, ORACLE_OFFERING_PEDESTAL}).m_58966_(null); registry.register(id("sacred_pedestal"),ENTITY); });
    }
    /**
     * The class holds only static members, so it is never instantiated.
     */
    private SacredRegistry() {}
}
