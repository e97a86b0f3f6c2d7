/*
 * Forge handlers for statue sanctuaries. Player ticks grant short effects near ARTEMIS, ACHILLES
 * and HEBE statues, and attacks carrying one damage tag are cancelled near ARTEMIS. Natural spawns
 * can be denied through StatueSanctuary.suppressNatural. Statue blocks resist mining without the
 * correct tool unless m_7500_() is true for the player. At the end of each server tick,
 * SanctuaryWorldData ticks before StatueRitualData.
 */
package dev.belnerix.statue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class SanctuaryEvents
{
    private SanctuaryEvents()
    {
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event)
    {
        // Acts only in the END phase, for a living server player with m_5833_() false, on every
        // 12th value of f_19797_.
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)
            || !player.m_6084_() || player.m_5833_() || player.f_19797_ % 12 != 0)
        {
            return;
        }
        // Each kind is checked on its own, so effects from nearby statues add up; ARES grants
        // nothing here.
        if (StatueSanctuary.near(player.m_9236_(), player.m_20182_(), StatueKind.ARTEMIS))
        {
            effect(player, MobEffects.f_19611_, 0);
        }
        if (StatueSanctuary.near(player.m_9236_(), player.m_20182_(), StatueKind.ACHILLES))
        {
            effect(player, MobEffects.f_19600_, 0);
            effect(player, MobEffects.f_19606_, 0);
        }
        if (StatueSanctuary.near(player.m_9236_(), player.m_20182_(), StatueKind.HEBE))
        {
            effect(player, MobEffects.f_19605_, 2);
        }
    }

    private static void effect(ServerPlayer player, MobEffect effect, int amplifier)
    {
        // The 48 duration is four times the 12-step interval, so each effect is renewed well
        // before it runs out.
        player.m_7292_(new MobEffectInstance(effect, 48, amplifier, true, false, true));
    }

    /**
     * HIGHEST priority cancels the attack before lower-priority listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fall(LivingAttackEvent event)
    {
        if (event.getEntity() instanceof Player player
            && !player.m_9236_().f_46443_
            && event.getSource().m_269533_(DamageTypeTags.f_268549_)
            && StatueSanctuary.near(player.m_9236_(), player.m_20182_(), StatueKind.ARTEMIS))
        {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority lets this DENY override results set earlier; it never sets ALLOW.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void spawn(MobSpawnEvent.PositionCheck event)
    {
        if (StatueSanctuary.suppressNatural(event.getEntity(),
            event.getSpawnType(), event.getLevel()))
        {
            event.setResult(Event.Result.DENY);
        }
    }

    private static boolean statue(BlockState state)
    {
        return state.m_60734_() instanceof StatueBlock || state.m_60734_() instanceof StatuePartBlock;
    }

    /**
     * Without the correct tool for drops, the speed is zero.
     */
    @SubscribeEvent
    public static void breakSpeed(PlayerEvent.BreakSpeed event)
    {
        if (!event.getEntity().m_7500_() && statue(event.getState())
            && !ForgeHooks.isCorrectToolForDrops(event.getState(), event.getEntity()))
        {
            event.setNewSpeed(0.0F);
        }
    }

    /**
     * Cancels any break that happens anyway, using the same rule as breakSpeed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent event)
    {
        if (!event.getPlayer().m_7500_() && statue(event.getState())
            && !ForgeHooks.isCorrectToolForDrops(event.getState(), event.getPlayer()))
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event)
    {
        if (event.getLevel() instanceof Level level)
        {
            StatueSanctuary.unload(level);
        }
    }

    /**
     * Gets the server from ServerLifecycleHooks and skips the tick when it returns null.
     */
    @SubscribeEvent
    public static void server(TickEvent.ServerTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END)
        {
            return;
        }
        MinecraftServer server =
            ServerLifecycleHooks.getCurrentServer();
        if (server != null)
        {
            SanctuaryWorldData.get(server).tick(server);
            StatueRitualData.get(server).tick(server);
        }
    }
}
