/*
 * Holds the forge's four slots and runs its timed crafting for the master block. Each server tick
 * checks that the pair is complete and that a ForgeRecipes recipe matches slots 0 to 2 with slot 3
 * empty, snapshots the inputs when work starts, advances progress and drives ForgeRitual effects,
 * then consumes inputs, puts the result in slot 3 and records milestones and history. When a
 * condition fails, work under way is cancelled through ForgeRitual and reset. The same object is
 * the container and menu provider, and it saves progress with the started inputs so a run resumes
 * after loading only if they still match.
 */
package dev.belnerix.forge;

import dev.belnerix.ModItems;
import dev.belnerix.advancement.Milestones;
import dev.belnerix.coeus.CoeusHistory;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class HephaestusBlockEntity extends BlockEntity implements Container, MenuProvider {
    /**
     * Slots 0 to 2 are recipe inputs (the result is crafted from slot 0, and slot 1 is consumed by
     * the recipe's material count); slot 3 is the output and must be empty for work to run.
     */
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /**
     * Set once contents are dropped so they drop at most once; load clears it.
     */
    private boolean dropped;
    /**
     * Player credited with the next forging; recordOperator sets it and every run that reaches its
     * duration clears it, whether or not it produced a result.
     */
    private UUID milestoneOperator;
    public void recordOperator(UUID operator) { this.milestoneOperator = operator; m_6596_(); }

    /**
     * Both history ids are fixed when a run starts and read at completion; resetWork clears them.
     */
    private UUID historyTransaction;
    private UUID historyOperator;
    /**
     * One item of each input at the start; sameInputs compares item and tags only, so count
     * changes don't restart work.
     */
    private final NonNullList<ItemStack> startedInputs = NonNullList.m_122780_(3, ItemStack.f_41583_);
    public static final int DURATION = 100;
    /** The current recipe's duration, or the default when no recipe matches. */
    public int duration() { ForgeRecipes.Recipe r = recipe(); return r == null ? DURATION : r.duration(); }
    private int progress;
    /**
     * Menu values: index 0 is progress, 2 is the duration, any other index 1 or 0 for whether a
     * recipe matches; writes are ignored.
     */
    public final ContainerData data = new ContainerData() {
        @Override public int m_6413_(int i) { return i == 0 ? progress : i == 2 ? duration() : matchesRecipe() ? 1 : 0; }
        @Override public void m_8050_(int i, int value) { }
        @Override public int m_6499_() { return 3; }
    };

    public int progress() { return progress; }
    /** The registered recipe for the held inputs, or null. */
    private ForgeRecipes.Recipe recipe() { return ForgeRecipes.find(items.get(0), items.get(1), items.get(2)); }
    public static boolean matchesFuel(ItemStack weapon, ItemStack fuel) { return fuel.m_150930_(ModItems.DIVINE_FORGE_FUEL.get()); }
    public boolean matchesRecipe() { return items.get(3).m_41619_() && recipe() != null; }
    /** What the current recipe crafts from the held weapon, or empty without a recipe. */
    private ItemStack forgedResult() {
        ForgeRecipes.Recipe r = recipe();
        return r == null ? ItemStack.f_41583_ : r.craft(items.get(0));
    }

    /** Whether the given item may enter the given slot (see {@link ForgeRecipes#accepts}). */
    public static boolean accepts(int slot, ItemStack stack) { return ForgeRecipes.accepts(slot, stack); }

    private boolean sameInputs() {
        for (int i = 0; i < 3; i++) if (!ItemStack.m_150942_(items.get(i), startedInputs.get(i))) return false;
        return true;
    }

    /**
     * Leaves the slots and milestoneOperator untouched.
     */
    private void resetWork() { progress = 0; historyTransaction = null; historyOperator = null; startedInputs.replaceAll($ -> ItemStack.f_41583_); }

    public static void serverTick(Level level, BlockPos pos, BlockState state, HephaestusBlockEntity forge) {
        if (level.f_46443_ || forge.m_58901_()) return;
        // Cancels and resets only when work was under way, so idle ticks don't mark the entity
        // changed.
        if (!HephaestusBlock.complete(level, pos, state) || !forge.matchesRecipe()) {
            if (forge.progress != 0) { ForgeRitual.cancel(level, pos); forge.resetWork(); forge.m_6596_(); }
            return;
        }
        // Inputs swapped mid-run cancel the work, and the run restarts in this same tick from
        // progress 0.
        if (forge.progress > 0 && !forge.sameInputs()) { ForgeRitual.cancel(level, pos); forge.resetWork(); }
        if (forge.progress == 0) {
            forge.historyTransaction = UUID.randomUUID();
            // The operator is kept for history only when the lookup among online players passes
            // CoeusHistory.survival.
            forge.historyOperator = forge.milestoneOperator != null
                    && CoeusHistory.survival(level.m_7654_().m_6846_().m_11259_(forge.milestoneOperator))
                ? forge.milestoneOperator : null;
            for (int i = 0; i < 3; i++) forge.startedInputs.set(i, forge.items.get(i).m_255036_(1));
            ForgeRitual.work(level, pos, forge.items.get(0), forge.items.get(1), 0, forge.duration());
        }
        // Ritual updates at progress 0, 20, 40 and so on; with duration 100 the last is at 80.
        if (forge.progress > 0 && forge.progress % 20 == 0)
            ForgeRitual.work(level, pos, forge.items.get(0), forge.items.get(1), forge.progress, forge.duration());
        // Progress is raised before the check, so with duration 100 the run finishes on its 100th
        // tick, when progress reaches 100.
        if (++forge.progress < forge.duration()) { forge.m_6596_(); return; }

        ItemStack result = forge.forgedResult();
        // Recipe and inputs are checked again, and a run whose inputs changed ends with no output.
        if (!result.m_41619_() && forge.matchesRecipe() && forge.sameInputs()) {
            ForgeRecipes.Recipe done = forge.recipe();
            ItemStack historyBase = forge.items.get(0).m_41777_();
            for (int i = 0; i < 3; i++) {
                // Slot 1 loses the material's count and the other inputs one each; emptied stacks
                // become the shared empty stack.
                forge.items.get(i).m_41774_(i == 1 ? done.material().m_41613_() : 1);
                if (forge.items.get(i).m_41619_()) forge.items.set(i, ItemStack.f_41583_);
            }
            forge.items.set(3, result);
            // Every forging earns "forge"; a level-three Replica also earns "forge_three".
            if (forge.milestoneOperator != null) {
                Milestones.record(level.m_7654_(), forge.milestoneOperator, "forge");
                if (DivineForgeProgress.isReplica(result) && DivineForgeProgress.level(result) == 3)
                    Milestones.record(level.m_7654_(), forge.milestoneOperator, "forge_three");
            }
            ForgeRitual.complete(level, pos, result);
            // History is written only when the operator fixed at start is still the one credited
            // now.
            if (forge.historyOperator != null && forge.historyOperator.equals(forge.milestoneOperator) && forge.historyTransaction != null)
                CoeusHistory.forged(level.m_7654_().m_6846_().m_11259_(forge.milestoneOperator), historyBase, result, done.id().toString(), forge.historyTransaction);
        }
        forge.milestoneOperator = null;
        forge.resetWork();
        forge.m_6596_();
    }

    public HephaestusBlockEntity(BlockPos pos, BlockState state) { super(HephaestusRegistry.ENTITY, pos, state); }
    @Override public int m_6643_() { return 4; }
    @Override public boolean m_7983_() { return items.stream().allMatch(ItemStack::m_41619_); }
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }
    /**
     * Marks changed only when something was removed; removeItemNoUpdate below never marks it.
     */
    @Override public ItemStack m_7407_(int slot, int amount) { ItemStack r = ContainerHelper.m_18969_(items, slot, amount); if (!r.m_41619_()) m_6596_(); return r; }
    @Override public ItemStack m_8016_(int slot) { return ContainerHelper.m_18966_(items, slot); }
    /**
     * The count is clamped to the container maximum after storing, on the same stack object.
     */
    @Override public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_()); m_6596_(); }
    /**
     * Clearing during work cancels the ritual on the server before work is reset and every slot
     * emptied.
     */
    @Override public void m_6211_() { if (progress > 0 && f_58857_ != null && !f_58857_.f_46443_) ForgeRitual.cancel(f_58857_, f_58858_); resetWork(); items.replaceAll($ -> ItemStack.f_41583_); m_6596_(); }
    @Override public boolean m_7013_(int slot, ItemStack stack) { return accepts(slot, stack); }
    /**
     * Valid only while this entity is still the one at its position, the pair is complete and the
     * player is within 8 blocks of the centre (64 squared).
     */
    @Override public boolean m_6542_(Player player) { return !m_58901_() && f_58857_ != null && f_58857_.m_7702_(f_58858_) == this && HephaestusBlock.complete(f_58857_, f_58858_, m_58900_()) && player.m_20275_(f_58858_.m_123341_() + .5, f_58858_.m_123342_() + .5, f_58858_.m_123343_() + .5) <= 64; }
    @Override public Component m_5446_() { return Component.m_237115_("block.belnerix.hephaestus_forge"); }
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) { return new HephaestusMenu(id, inventory, this, f_58858_); }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // UUIDs are written only when set, and load reads absent ones back as null.
        if (milestoneOperator != null) tag.m_128362_("MilestoneOperator", milestoneOperator);
        if (historyTransaction != null) tag.m_128362_("CoeusHistoryTransaction", historyTransaction);
        if (historyOperator != null) tag.m_128362_("CoeusHistoryOperator", historyOperator);
        ContainerHelper.m_18973_(tag, items); tag.m_128405_("ForgeProgress", progress);
        // The started inputs go in a nested tag so they don't mix with the main item list.
        CompoundTag started = new CompoundTag(); ContainerHelper.m_18973_(started, startedInputs); tag.m_128365_("ForgeInputs", started);
    }
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        milestoneOperator = tag.m_128403_("MilestoneOperator") ? tag.m_128342_("MilestoneOperator") : null;
        // The clear empties slots that the tag doesn't list, because loading items fills only
        // listed slots; the history ids are read after it since it resets them.
        m_6211_(); historyTransaction = tag.m_128403_("CoeusHistoryTransaction") ? tag.m_128342_("CoeusHistoryTransaction") : null;
        historyOperator = tag.m_128403_("CoeusHistoryOperator") ? tag.m_128342_("CoeusHistoryOperator") : null;
        // Items load first so duration() sees the loaded recipe; progress is clamped to
        // 0..duration-1, e.g. 150 against a 100-tick recipe loads as 99, so completion comes on
        // the next work tick at the latest.
        ContainerHelper.m_18980_(tag, items); progress = Math.max(0, Math.min(duration() - 1, tag.m_128451_("ForgeProgress")));
        // A resumed run is reset when the loaded inputs no longer match a recipe or the snapshot.
        ContainerHelper.m_18980_(tag.m_128469_("ForgeInputs"), startedInputs); if (progress > 0 && (!matchesRecipe() || !sameInputs())) resetWork();
        dropped = false;
    }
    /**
     * Server only: drops every slot at the block, then clears, which also cancels a running
     * ritual.
     */
    public void dropContentsOnce() { if (dropped || f_58857_ == null || f_58857_.f_46443_) return; dropped = true; Containers.m_19002_(f_58857_, f_58858_, this); m_6211_(); }
    /**
     * The render box spans both halves, so the model isn't culled while only the partner's block
     * is in view.
     */
    public AABB getRenderBoundingBox() { return new AABB(f_58858_).m_82367_(new AABB(HephaestusBlock.partner(f_58858_, m_58900_()))); }
}
