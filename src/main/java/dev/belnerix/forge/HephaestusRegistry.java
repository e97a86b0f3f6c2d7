/*
 * Creates the forge's block, block item, block entity type and menu type and registers all four
 * under one shared identifier when Forge fires its registry events. Each is stored in a static
 * field that stays null until its event runs.
 */
package dev.belnerix.forge;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HephaestusRegistry {
  public static final ResourceLocation ID =
      new ResourceLocation("belnerix", "hephaestus_forge");

  public static HephaestusBlock BLOCK;
  public static BlockItem ITEM;
  public static BlockEntityType<HephaestusBlockEntity> ENTITY;
  public static MenuType<HephaestusMenu> MENU;

  private HephaestusRegistry() {}

  @SubscribeEvent
  public static void register(RegisterEvent event) {
    // The item and the block entity type both read BLOCK, so they depend on the block registry
    // being handled before theirs.
    event.register(Registries.f_256747_, helper -> helper.register(ID, BLOCK = new HephaestusBlock()));
    event.register(
        Registries.f_256913_, helper -> helper.register(ID, ITEM = new BlockItem(BLOCK, new Item.Properties())));
    // Passing null to the builder supplies no data-fixer type.
    event.register(
        Registries.f_256922_,
        helper ->
            helper.register(
                ID, ENTITY =
                    BlockEntityType.Builder.m_155273_(HephaestusBlockEntity::new, BLOCK).m_58966_(null)));
    // Client menus come from fromNetwork, which reads the forge position from the opening packet.
    event.register(Registries.f_256798_, helper -> helper.register(ID, MENU = IForgeMenuType.create(HephaestusMenu::fromNetwork)));
  }
}
