/*
 * Connects the Sanctuary to Forge server events. It builds the belnerix dimension command tree
 * (enter and return, each with an optional player target, plus status) and forwards end-of-tick
 * events to SanctuaryTravel and SanctuaryRegions. It runs unsafe-position recovery on login and
 * respawn and carries the travel tag across player clones. It drops a player's region binding and
 * pending travel on dimension change, logout and death, and drops all of that state when the
 * server stops. It also cancels bed and respawn anchor use inside the Sanctuary.
 */
package dev.belnerix.sanctuary;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.belnerix.commands.CommandPolicy;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class SanctuaryModule {
  private SanctuaryModule() {}

  @SubscribeEvent
  public static void commands(RegisterCommandsEvent event) {
    LiteralArgumentBuilder<CommandSourceStack> admin =
        Commands.m_82127_("dimension").requires(source -> source.m_6761_(2));
    // One loop builds both subcommands; each iteration captures its own entering value, so enter
    // calls SanctuaryTravel.enter and return calls returnHome. The bare form acts on the command
    // source's player and returns 1 on success and 0 otherwise.
    for (boolean entering : new boolean[] {true, false}) {
      LiteralArgumentBuilder<CommandSourceStack> action =
          Commands.m_82127_(entering ? "enter" : "return").executes(
          c -> (entering ? SanctuaryTravel.enter(c.getSource().m_81375_())
              : SanctuaryTravel.returnHome(c.getSource().m_81375_())) ? 1 : 0);
      // With a players argument, the command result is the number of targets whose call returned
      // true; three targets with one failure return 2.
      action.then(Commands.m_82129_("players", EntityArgument.m_91470_()).executes(c -> {
        int count = 0;
        for (ServerPlayer player : EntityArgument.m_91477_(c, "players"))
          if (entering ? SanctuaryTravel.enter(player) : SanctuaryTravel.returnHome(player)) count++;
        return count;
      }));
      admin.then(action);
    }
    // Status only reports an error when the Sanctuary level is not loaded. Otherwise it prints the
    // level's Y span with the upper bound minus one, so bounds of -64 and 448 print Y=-64..447,
    // followed by the stored arrival, the temporary flag, the pending travel count and the number
    // of region plans.
    admin.then(Commands.m_82127_("status").executes(c -> {
      var level = c.getSource().m_81377_().m_129880_(SanctuaryKeys.LEVEL);
      if (level == null) {
        c.getSource().m_81352_(Component.m_237115_("message.belnerix.sanctuary.missing"));
        return 0;
      }
      var data = SanctuaryWorldData.get(c.getSource().m_81377_());
      c.getSource().m_288197_(() -> Component.m_237113_(SanctuaryKeys.ID
          + " | Y=" + level.m_141937_() + ".." + (level.m_151558_() - 1)
          + " | arrival=" + data.arrival() + " | temporary=" + data.temporaryPlatform()
          + " | pending=" + SanctuaryTravel.pendingCount()
          + " | region_plans=" + data.regions().size()), false);
      return 1;
    }));
    // The admin subtree is attached under the belnerix root and registered through CommandPolicy
    // rather than directly on the event dispatcher.
    CommandPolicy.register(event, Commands.m_82127_("belnerix").then(admin));
  }

  @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
    // Filtering on the END phase makes travel processing run once per server tick instead of
    // twice.
    if (event.phase == TickEvent.Phase.END) SanctuaryTravel.tick(event.getServer());
  }

  @SubscribeEvent public static void playerTick(TickEvent.PlayerTickEvent event) {
    // Region checks run per player at the end of that player's tick, and only for server-side
    // players.
    if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player)
      SanctuaryRegions.tick(player);
  }

  @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
    if (event.getEntity() instanceof ServerPlayer player)
      SanctuaryTravel.recoverIfUnsafe(player);
  }

  @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
    if (event.getEntity() instanceof ServerPlayer player)
      SanctuaryTravel.recoverIfUnsafe(player);
  }

  /**
   * The travel compound is moved onto the replacement player entity so Sanctuary travel state
   * survives the clone; nothing is written when the original has no such tag.
   */
  @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
    var oldTag = event.getOriginal().getPersistentData();
    if (oldTag.m_128441_(SanctuaryKeys.TRAVEL))
      event.getEntity().getPersistentData().m_128365_(SanctuaryKeys.TRAVEL,
          oldTag.m_128469_(SanctuaryKeys.TRAVEL).m_6426_());
  }

  /**
   * A dimension change, logout and death all end the same way: the region binding is dropped, then
   * any pending travel is cancelled for that UUID.
   */
  @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    SanctuaryRegions.clear(event.getEntity().m_20148_());
    SanctuaryTravel.cancel(event.getEntity().m_20148_());
  }

  @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    SanctuaryRegions.clear(event.getEntity().m_20148_());
    SanctuaryTravel.cancel(event.getEntity().m_20148_());
  }

  @SubscribeEvent public static void death(LivingDeathEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      SanctuaryRegions.clear(player.m_20148_());
      SanctuaryTravel.cancel(player.m_20148_());
    }
  }

  /**
   * Both static registries are emptied, so no player state outlives the server instance.
   */
  @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
    SanctuaryTravel.clear();
    SanctuaryRegions.clearAll();
  }

  /**
   * Outside the Sanctuary, and for blocks other than beds and respawn anchors, the event passes
   * through untouched. Otherwise the interaction is cancelled but reported as SUCCESS, so it
   * counts as handled, and a server player gets the no_respawn_binding message.
   */
  @SubscribeEvent public static void useBed(PlayerInteractEvent.RightClickBlock event) {
    if (!event.getLevel().m_46472_().equals(SanctuaryKeys.LEVEL)) return;
    var state = event.getLevel().m_8055_(event.getPos());
    if (!(state.m_60734_() instanceof BedBlock)
        && !(state.m_60734_() instanceof RespawnAnchorBlock)) return;
    event.setCanceled(true);
    event.setCancellationResult(InteractionResult.SUCCESS);
    if (event.getEntity() instanceof ServerPlayer player)
      player.m_5661_(
          Component.m_237115_("message.belnerix.sanctuary.no_respawn_binding"), true);
  }
}
