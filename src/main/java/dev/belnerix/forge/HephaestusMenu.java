/*
 * Server and client share this forge menu. On the server it wraps the block entity, so changes to
 * the input slots record the operator and the data slots sync progress. On the client it is built
 * from the network with an empty four-slot container and local data. Menu slots 0 to 3 belong to
 * the forge, 4 to 30 to the player's main inventory and 31 to 39 to the hotbar, and shift-click
 * routing depends on that order. progressPercent and canStart read the synced data.
 */
package dev.belnerix.forge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Menu of the Hephaestus forge: three input slots, an output slot and the player inventory. */
public final class HephaestusMenu extends AbstractContainerMenu {
  /**
   * END is exclusive: PLAYER_START 4 plus 27 main slots gives HOTBAR_START 31, and 31 plus 9
   * hotbar slots gives 40.
   */
  public static final int WEAPON = 0, MATERIAL = 1, FUEL = 2, OUTPUT = 3, PLAYER_START = 4,
      HOTBAR_START = 31, END = 40, WIDTH = 224, HEIGHT = 266;
  private final Container storage;
  private final ContainerData data;
  public final BlockPos position;

  /**
   * The opening packet must carry the forge's block position as its payload, and the client copy
   * gets its own empty container.
   */
  public static HephaestusMenu fromNetwork(int id, Inventory inventory, FriendlyByteBuf buffer) {
    return new HephaestusMenu(id, inventory, new SimpleContainer(4), buffer.m_130135_());
  }

  public HephaestusMenu(int id, Inventory inv, Container container, BlockPos pos) {
    super(HephaestusRegistry.MENU, id);
    // Requires the container to have at least four slots before any slot is added.
    m_38869_(container, 4);
    storage = container;
    position = pos;
    // Only a block-entity container supplies live data. Otherwise the three values start at zero
    // and are filled by server sync through the data-slot registration below.
    data =
        container instanceof HephaestusBlockEntity be
            ? be.data
            : new SimpleContainerData(3);
    m_38884_(data);
    m_38897_(inputSlot(inv.f_35978_, container, WEAPON, 42, 64));
    m_38897_(inputSlot(inv.f_35978_, container, MATERIAL, 104, 64));
    m_38897_(inputSlot(inv.f_35978_, container, FUEL, 48, 110));
    m_38897_(
        new Slot(container, OUTPUT, 166, 64) {
          @Override
          public boolean m_5857_(ItemStack stack) {
            return false;
          }
        });
    // Main inventory rows use player slots 9 to 35, spaced 20 pixels apart from y 167. The hotbar
    // below uses slots 0 to 8 at y 231.
    for (int row = 0; row < 3; row++) {
      for (int column = 0; column < 9; column++) {
        m_38897_(new Slot(inv, column + row * 9 + 9, 24 + column * 20, 167 + row * 20));
      }
    }
    for (int column = 0; column < 9; column++) {
      m_38897_(new Slot(inv, column, 24 + column * 20, 231));
    }
  }

  private static Slot inputSlot(Player actor, Container container, int index, int x, int y) {
    return new Slot(container, index, x, y) {
      @Override
      public void m_6654_() {
        super.m_6654_();
        // Records the operator's UUID only when the player is a server player and the container is
        // a forge block entity, so client menus skip it.
        if (container instanceof HephaestusBlockEntity be && actor instanceof ServerPlayer) {
          be.recordOperator(actor.m_20148_());
        }
      }

      @Override
      public int m_6641_() {
        // The weapon slot holds a single item, and the other input slots use the default limit.
        return index == WEAPON ? 1 : super.m_6641_();
      }

      @Override
      public boolean m_5857_(ItemStack stack) {
        return HephaestusBlockEntity.accepts(index, stack);
      }
    };
  }

  @Override
  public boolean m_6875_(Player player) {
    return storage.m_6542_(player);
  }

  /** Progress as a percentage of the total duration, clamped to 0..100. */
  public int progressPercent() {
    // Index 0 is progress and index 2 the duration. For example, 30 of 120 gives 25. A zero
    // duration divides by 1, so any positive progress clamps to 100.
    return Math.max(0, Math.min(100, data.m_6413_(0) * 100 / Math.max(1, data.m_6413_(2))));
  }

  public boolean canStart() {
    // Index 1 is a flag, and only the value 1 allows a start.
    return data.m_6413_(1) == 1;
  }

  @Override
  public boolean m_6366_(Player player, int id) {
    return false;
  }

  @Override
  public boolean m_5622_(Slot slot) {
    // Keeps double-click collection from pulling items out of the output slot.
    return slot.f_40219_ != OUTPUT && super.m_5622_(slot);
  }

  @Override
  public ItemStack m_7648_(Player player, int index) {
    if (index < 0 || index >= f_38839_.size()) {
      return ItemStack.f_41583_;
    }
    Slot slot = f_38839_.get(index);
    if (!slot.m_6657_()) {
      return ItemStack.f_41583_;
    }
    ItemStack stack = slot.m_7993_();
    ItemStack original = stack.m_41777_();
    // Forge slots move into the player inventory filling from the end, so the hotbar is tried
    // first.
    if (index < PLAYER_START) {
      if (!m_38903_(stack, PLAYER_START, END, true)) {
        return ItemStack.f_41583_;
      }
    } else if (!m_38903_(stack, WEAPON, OUTPUT, false)) {
      if (index < HOTBAR_START) {
        if (!m_38903_(stack, HOTBAR_START, END, false)) {
          return ItemStack.f_41583_;
        }
      } else if (!m_38903_(stack, PLAYER_START, HOTBAR_START, false)) {
        return ItemStack.f_41583_;
      }
    }
    if (stack.m_41619_()) {
      slot.m_5852_(ItemStack.f_41583_);
    } else {
      slot.m_6654_();
    }
    // An unchanged count means nothing moved, and returning empty stops the caller from repeating
    // the move.
    if (stack.m_41613_() == original.m_41613_()) {
      return ItemStack.f_41583_;
    }
    slot.m_142406_(player, stack);
    return original;
  }
}
