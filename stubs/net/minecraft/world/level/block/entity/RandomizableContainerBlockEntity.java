// Stand-in for Minecraft's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: a container block entity whose contents may come from a loot table, rolled as its menu first opens.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    @Nullable protected ResourceLocation f_59605_;
    protected long f_59606_;
    @Nullable private Component name;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    protected abstract NonNullList<ItemStack> m_7086_();

    public void m_58638_(Component name) { this.name = name; }
    @Nullable public Component m_7770_() { return name; }

    /** unpackLootTable: rolls the pending loot table into the container, once (its seed, when set, decides the roll). */
    public void m_59640_(@Nullable Player player) {
        if (f_59605_ != null && f_58857_ != null && !f_58857_.f_46443_ && f_58857_.m_7654_() != null) {
            LootTable table = f_58857_.m_7654_().m_278653_().m_278676_(f_59605_);
            f_59605_ = null;
            // The game also passes the origin and the opening player's luck to the roll and
            // triggers the loot advancement for a server player. Here only the random source
            // reaches the table.
            table.fill(this, f_59606_ == 0L ? f_58857_.f_46441_ : RandomSource.m_216335_(f_59606_));
            m_6596_();
        }
    }

    /** createMenu: the loot is rolled for the opening player, then the container's own menu. */
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        m_59640_(inventory.f_35978_);
        return m_6555_(id, inventory);
    }

    protected abstract AbstractContainerMenu m_6555_(int id, Inventory inventory);

    /**
     * The custom name is neither read nor written here, unlike the game, which keeps it under
     * CustomName.
     */
    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        m_7086_().clear();
        if (tag.m_128425_("LootTable", 8)) { f_59605_ = new ResourceLocation(tag.m_128461_("LootTable")); f_59606_ = tag.m_128454_("LootTableSeed"); }
        else ContainerHelper.m_18980_(tag, m_7086_());
    }
    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (f_59605_ != null) { tag.m_128359_("LootTable", f_59605_.toString()); if (f_59606_ != 0L) tag.m_128356_("LootTableSeed", f_59606_); }
        else ContainerHelper.m_18973_(tag, m_7086_());
    }

    @Override public int m_6643_() { return m_7086_().size(); }
    @Override public boolean m_7983_() { m_59640_(null); return m_7086_().stream().allMatch(ItemStack::m_41619_); }
    @Override public ItemStack m_8020_(int slot) { m_59640_(null); return m_7086_().get(slot); }
    @Override public ItemStack m_7407_(int slot, int count) {
        m_59640_(null);
        ItemStack out = ContainerHelper.m_18969_(m_7086_(), slot, count);
        if (!out.m_41619_()) m_6596_();
        return out;
    }
    @Override public ItemStack m_8016_(int slot) { m_59640_(null); return ContainerHelper.m_18966_(m_7086_(), slot); }
    @Override public void m_6836_(int slot, ItemStack stack) {
        m_59640_(null);
        m_7086_().set(slot, stack);
        if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }
    /**
     * Always true here, while the game checks that the block entity is still in place and the
     * player is close enough.
     */
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() { m_59640_(null); m_7086_().clear(); }
}
