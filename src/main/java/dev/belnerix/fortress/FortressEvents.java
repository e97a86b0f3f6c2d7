/*
 * Connects server events to the fortress system: each level tick ends with FortressData.tick, a
 * finished Talos encounter calls victory, and Talos deaths drop neither items nor experience.
 * Login, respawn and dimension change resync the player through FortressNetwork.sync at their
 * position, and a dimension change first calls eliminate. Breaking, placing, fluid placement,
 * pistons and explosions are cancelled or filtered inside any site that is not CLAIMED.
 */
package dev.belnerix.fortress;

import dev.belnerix.talos.TalosEncounterCompletedEvent;
import dev.belnerix.talos.TalosEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The level tick runs at lowest priority, only in the END phase and only on server levels.
 */
@Mod.EventBusSubscriber(modid="belnerix")
public final class FortressEvents{private FortressEvents()
{}@SubscribeEvent(priority=EventPriority.LOWEST)public static void tick(TickEvent.LevelTickEvent e){if(e.phase==TickEvent.Phase.END&&e.level instanceof ServerLevel l)FortressData.get(l).tick(l);}@SubscribeEvent public static void complete(TalosEncounterCompletedEvent e){FortressData.get(e.level).victory(e.level,e);}@SubscribeEvent public static void drops(LivingDropsEvent e){if(e.getEntity() instanceof TalosEntity)e.getDrops().clear();}@SubscribeEvent public static void experience(LivingExperienceDropEvent e){if(e.getEntity() instanceof TalosEntity)e.setDroppedExperience(0);}@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p)FortressNetwork.sync(p,0,p.m_20183_());}@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity() instanceof ServerPlayer p){FortressData.eliminate(p);FortressNetwork.sync(p,0,p.m_20183_());}}@SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e){if(e.getEntity() instanceof ServerPlayer p)FortressNetwork.sync(p,0,p.m_20183_());}
/**
 * Tests the block's center against each non-CLAIMED site's structure(); non-server levels are
 * never protected, and every check walks all sites.
 */
private static boolean protectedAt(LevelAccessor level,BlockPos p){if(level instanceof ServerLevel l)for(var s:FortressData.get(l).sites.values())if(s.phase!=FortressRules.Phase.CLAIMED&&s.structure().m_82390_(Vec3.m_82512_(p)))return true;return false;}
/**
 * Cores are checked first: players passing m_7500_ may break any core and skip the site check,
 * while others are cancelled unless the core is player-placed, which then still faces the site
 * check.
 */
@SubscribeEvent public static void breakBlock(BlockEvent.BreakEvent e){if(e.getState().m_60713_(FortressModule.CORE.get())){if(e.getPlayer().m_7500_())return;if(!(e.getLevel().m_7702_(e.getPos()) instanceof FortressCoreBE be)||!be.playerPlaced){e.setCanceled(true);return;}}if(protectedAt(e.getLevel(),e.getPos()))e.setCanceled(true);}
/**
 * Entity block placement inside a site is cancelled by the same site check.
 */
@SubscribeEvent public static void place(BlockEvent.EntityPlaceEvent e){if(protectedAt(e.getLevel(),e.getPos()))e.setCanceled(true);}
/**
 * Fluids cannot create blocks inside a site either.
 */
@SubscribeEvent public static void fluid(BlockEvent.FluidPlaceBlockEvent e){if(protectedAt(e.getLevel(),e.getPos()))e.setCanceled(true);}
/**
 * The piston, the block in front of it and the destination of every moved block are checked, so a
 * piston outside cannot push into a site.
 */
@SubscribeEvent public static void piston(PistonEvent.Pre e){if(protectedAt(e.getLevel(),e.getPos())||protectedAt(e.getLevel(),e.getPos().m_121945_(e.getDirection()))){e.setCanceled(true);return;}var h=e.getStructureHelper();if(h!=null&&h.m_60422_())for(BlockPos p:h.m_60436_())if(protectedAt(e.getLevel(),p.m_121945_(h.m_60440_()))){e.setCanceled(true);return;}}
/**
 * Drops protected positions from the affected list, so the blast still goes off but leaves site
 * blocks standing.
 */
@SubscribeEvent public static void explosion(ExplosionEvent.Detonate e){e.getAffectedBlocks().removeIf(p->protectedAt(e.getLevel(),p));}}
