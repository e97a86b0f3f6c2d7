/*
 * Runs an offering ritual at three tables of each court site. A player drops the matching material
 * item onto each table, and a per-player bitmask in the site's medeaOfferings records which tables
 * were fed. Once all three bits are set, the player is given the potion item and the mask is
 * removed. A tick every 5 server ticks restores table blocks, retries pending grants and scans
 * dropped items. Right-clicking a table shows that table's material and the player's offering
 * count.
 */
package dev.belnerix.dragon;

import dev.belnerix.colchis.court.CourtData;
import dev.belnerix.colchis.court.CourtModule;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class MedeaAlchemy {
  /**
   * The index pairs each local x with the material of the same index; every table sits at local y
   * 11, z -44.
   */
  public static final int[] X = {-56, -52, -49};
  public static final Item[] MATERIAL = {Items.f_41912_, Items.f_41959_, Items.f_42110_};

  private MedeaAlchemy() {}

  public static BlockPos table(CourtData.Site s, int i) {
    return s.local(X[i], 11, -44);
  }

  /**
   * Only a block matching Blocks.f_50255_ at a table spot is replaced, by that table's block
   * facing the site-rotated SOUTH; any other block is left alone.
   */
  public static void ensureTables(ServerLevel l, CourtData.Site s) {
    for (int i = 0; i < 3; i++) {
      BlockPos at = table(s, i);
      if (l.m_46805_(at) && l.m_8055_(at).m_60713_(Blocks.f_50255_)) {
        l.m_7731_(at, CourtModule.medeaTable(i).m_49966_().m_61124_(CourtModule.FACING, s.rotation.m_55954_(Direction.SOUTH)), 3);
      }
    }
  }

  public static boolean validTable(ServerLevel l, CourtData.Site s, int i) {
    BlockState state = l.m_8055_(table(s, i));
    // The placeholder block also counts as a valid table.
    return state.m_60713_(CourtModule.medeaTable(i)) || state.m_60713_(Blocks.f_50255_);
  }

  // Each table sets one bit of the player's offering mask; 7 means all three were offered
  public static boolean take(ServerLevel l, CourtData.Site s, int i, ItemEntity drop) {
    // The item has to be alive, match the table's material, belong to a ServerPlayer and lie
    // within the table's block grown by .2, .8 and .2.
    if (!validTable(l, s, i) || !drop.m_6084_() || !(drop.m_19749_() instanceof ServerPlayer)
        || !drop.m_32055_().m_150930_(MATERIAL[i]) || !new AABB(table(s, i)).m_82377_(.2, .8, .2).m_82390_(drop.m_20182_())) return false;
    ServerPlayer player = (ServerPlayer) drop.m_19749_();
    if (player == null || player.m_284548_() != l || !player.m_6084_() || player.m_7500_()
        || player.m_5833_() || player.m_20238_(table(s, i).m_252807_()) > 144D) return false;
    int mask = s.medeaOfferings.getOrDefault(player.m_20148_(), 0);
    // A complete mask only retries the grant, which may have failed before, and no item is
    // consumed.
    if (mask == 7) { grant(l, s, player); return false; }
    // A second offering to the same table is refused and the item stays on the ground.
    if ((mask & 1 << i) != 0) return false;
    // One item is taken from the stack, and the entity goes only when the stack is empty.
    drop.m_32055_().m_41774_(1);
    if (drop.m_32055_().m_41619_()) drop.m_146870_();
    // Example: mask 3 (tables 0 and 1) offered at table 2 becomes 7, the message reports 3
    // offerings and the grant follows.
    mask |= 1 << i;
    s.medeaOfferings.put(player.m_20148_(), mask);
    CourtData.get(l).m_77762_();
    // The dust colour differs per table index.
    l.m_8767_(new DustParticleOptions(new Vector3f(i == 0 ? 1F : .2F, i == 2 ? .85F : .65F, i == 0 ? .2F : 1F), 1.1F),
        table(s, i).m_123341_() + .5, table(s, i).m_123342_() + .6, table(s, i).m_123343_() + .5, 16, .25, .4, .25, 0);
    player.m_5661_(Component.m_237110_("message.belnerix.medea.offered", new ItemStack(MATERIAL[i]).m_41786_(), Integer.bitCount(mask)), true);
    if (mask == 7) grant(l, s, player);
    return true;
  }

  private static boolean grant(ServerLevel l, CourtData.Site s, ServerPlayer p) {
    if (!p.m_6084_() || p.m_7500_() || p.m_5833_()
        || s.medeaOfferings.getOrDefault(p.m_20148_(), 0) != 7) return false;
    ItemStack result = new ItemStack(DragonModule.POTION.get());
    // If the inventory will not take the potion, the mask stays at 7 so a later tick or offering
    // retries.
    if (!p.m_150109_().m_36054_(result)) return false;
    s.medeaOfferings.remove(p.m_20148_());
    CourtData.get(l).m_77762_();
    p.f_36095_.m_38946_();
    l.m_8767_(ParticleTypes.f_123771_, s.at("medea_alchemy").m_123341_(), s.at("medea_alchemy").m_123342_() + 1,
        s.at("medea_alchemy").m_123343_(), 30, 2, .5, .5, .03);
    l.m_5594_(null, s.at("medea_alchemy"), SoundEvents.f_11772_, SoundSource.BLOCKS, 1F, .7F);
    p.m_5661_(Component.m_237115_("message.belnerix.medea.brewed"), false);
    return true;
  }

  @SubscribeEvent
  public static void tick(TickEvent.ServerTickEvent e) {
    if (e.phase != TickEvent.Phase.END || e.getServer().m_129921_() % 5 != 0) return;
    for (ServerLevel l : e.getServer().m_129785_()) for (CourtData.Site s : CourtData.get(l).sites.values()) {
      if (!l.m_46805_(s.at("medea_alchemy"))) continue;
      ensureTables(l, s);
      // Keys are copied because grant removes entries during the loop.
      for (UUID id : new ArrayList<>(s.medeaOfferings.keySet())) {
        ServerPlayer player = e.getServer().m_6846_().m_11259_(id);
        if (player != null && player.m_284548_() == l && player.m_20238_(s.at("medea_alchemy").m_252807_()) < 144D) grant(l, s, player);
      }
      // Every item entity near a table goes through take, which checks it again.
      for (int i = 0; i < 3; i++) if (validTable(l, s, i))
        for (ItemEntity drop : l.m_45976_(ItemEntity.class, new AABB(table(s, i)).m_82377_(.2, .8, .2))) take(l, s, i, drop);
    }
  }

  @SubscribeEvent
  public static void interact(PlayerInteractEvent.RightClickBlock e) {
    if (!(e.getEntity() instanceof ServerPlayer p)) return;
    ServerLevel l = p.m_284548_();
    CourtData.Site s = CourtData.get(l).nearest(e.getPos());
    if (s == null) return;
    // A right-click on a table spot of the nearest site reports the status and cancels the event,
    // so the block itself is not used.
    for (int i = 0; i < 3; i++) if (table(s, i).equals(e.getPos())) {
      p.m_5661_(Component.m_237110_("message.belnerix.medea.table", new ItemStack(MATERIAL[i]).m_41786_(), Integer.bitCount(s.medeaOfferings.getOrDefault(p.m_20148_(), 0))), false);
      e.setCanceled(true);
      return;
    }
  }
}
