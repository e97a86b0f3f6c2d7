// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity: a 27-slot chest.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game's chest, it tracks no viewers, lid animation, or open and close sounds.
 */
public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CHEST, pos, state); }
    @Override protected NonNullList<ItemStack> m_7086_() { return items; }
    @Override protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return new ChestMenu(id, inventory, this, 3); }
    @Override public Component m_5446_() { return m_7770_() != null ? m_7770_() : Component.m_237115_("container.chest"); }
}
