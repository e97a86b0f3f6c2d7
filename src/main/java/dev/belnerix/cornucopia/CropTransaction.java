/*
 * Runs one growth or harvest action for a player as an all-or-nothing change. run first checks the
 * server thread, that no snapshot capture is already active, and that the player is permitted at
 * every allowed position. While the action runs it captures block snapshots, then requires each
 * changed position to be in allowed and within the snapshot limit, and posts Forge place events.
 * On any failure or exception, the snapshots are restored in reverse. Only after success are the
 * deferred block and neighbour updates sent.
 */
package dev.belnerix.cornucopia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.BlockEvent;

public final class CropTransaction {
    /**
     * Besides the player and level checks, posts a BreakEvent for the position; a cancelled event
     * makes post return true, which denies permission.
     */
    public static boolean permitted(ServerPlayer player,ServerLevel level,BlockPos at){
        if(player.m_5833_()||!player.m_36326_()||!level.m_46805_(at)||!level.m_7966_(player,at)||!player.m_36204_(at,Direction.UP,player.m_21205_()))return false;
        BlockEvent.BreakEvent event=new BlockEvent.BreakEvent(level,at,level.m_8055_(at),player);return!MinecraftForge.EVENT_BUS.post(event);
    }
    /**
     * Uses a default cap of 256 captured snapshots.
     */
    public static boolean run(ServerPlayer player,ServerLevel level,Set<BlockPos>allowed,BooleanSupplier action,BooleanSupplier validFinal){return run(player,level,allowed,256,action,validFinal);}
    public static boolean run(ServerPlayer player,ServerLevel level,Set<BlockPos>allowed,int snapshotLimit,BooleanSupplier action,BooleanSupplier validFinal){
        if(!player.f_8924_.m_18695_())throw new IllegalStateException("Crop change off server thread");
        // Refuses to start while another capture is running or leftover snapshots exist, so it
        // never restores changes it did not make.
        if(level.captureBlockSnapshots||!level.capturedBlockSnapshots.isEmpty())return false;
        // All positions are checked before anything changes, so one denied position aborts with
        // the world untouched.
        for(BlockPos at:allowed)if(!permitted(player,level,at))return false;
        List<BlockSnapshot>snapshots=new ArrayList<>();boolean success=false;
        // Capture is switched off and the list moved out right after the action, so changes made
        // by validFinal or by event handlers are not counted as the action's.
        try{level.captureBlockSnapshots=true;boolean result=action.getAsBoolean();level.captureBlockSnapshots=false;snapshots.addAll(level.capturedBlockSnapshots);level.capturedBlockSnapshots.clear();
            // The count is capped at min(32768, snapshotLimit), so a limit of 100000 still allows
            // only 32768. Each snapshot must lie in allowed, must not replace a state that passes
            // m_155947_, and may leave such a state only when it is a beehive.
            boolean scoped=snapshots.size()<=Math.min(32768,snapshotLimit)&&snapshots.stream().allMatch(snapshot->allowed.contains(snapshot.getPos())&&!snapshot.getReplacedBlock().m_155947_()&&(!level.m_8055_(snapshot.getPos()).m_155947_()||level.m_8055_(snapshot.getPos()).m_60734_() instanceof BeehiveBlock));
            if(result&&scoped&&validFinal.getAsBoolean()){
                // Sends one place event per position, using that position's earliest snapshot; any
                // cancelled event denies the whole change.
                boolean denied=false;for(BlockSnapshot snapshot:unique(snapshots))if(ForgeEventFactory.onBlockPlace(player,snapshot,Direction.UP)){denied=true;break;}
                if(!denied&&snapshots.size()>1)denied=ForgeEventFactory.onMultiBlockPlace(player,unique(snapshots),Direction.UP);
                // validFinal runs again because event handlers may have altered the world.
                success=!denied&&validFinal.getAsBoolean();
            }
        }catch(RuntimeException ex){CropRegistry.unsupported(level.m_8055_(allowed.iterator().next()),"growth/harvest failed "+ex.getClass().getSimpleName());}
        finally{
            // If the action threw while capture was on, this collects those snapshots so they are
            // rolled back too.
            level.captureBlockSnapshots=false;if(!level.capturedBlockSnapshots.isEmpty()){snapshots.addAll(level.capturedBlockSnapshots);level.capturedBlockSnapshots.clear();}
            // Restoring in reverse order leaves a position that changed twice at its earliest
            // state. The restoring flag is cleared even if a restore throws.
            if(!success){level.restoringBlockSnapshots=true;try{for(int i=snapshots.size()-1;i>=0;i--)snapshots.get(i).restore(true,false);}finally{level.restoringBlockSnapshots=false;}}
        }
        // Updates held back during capture are applied here, once per position, using the oldest
        // replaced state; flag 1 is added to each snapshot's own flag.
        if(success)for(BlockSnapshot snapshot:unique(snapshots)){BlockState current=level.m_8055_(snapshot.getPos());current.m_60696_(level,snapshot.getPos(),snapshot.getReplacedBlock(),false);level.markAndNotifyBlock(snapshot.getPos(),level.m_46745_(snapshot.getPos()),snapshot.getReplacedBlock(),current,snapshot.getFlag()|1,32);}
        return success;
    }
    /**
     * The LinkedHashMap keeps first-seen order and the first snapshot for each position; the
     * returned list cannot be modified.
     */
    private static List<BlockSnapshot>unique(List<BlockSnapshot>all){LinkedHashMap<BlockPos,BlockSnapshot>map=new LinkedHashMap<>();for(BlockSnapshot snapshot:all)map.putIfAbsent(snapshot.getPos(),snapshot);return List.copyOf(map.values());}
    private CropTransaction(){}
}
