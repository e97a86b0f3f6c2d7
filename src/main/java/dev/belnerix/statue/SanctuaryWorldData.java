/*
 * Stores, per world, which players have placed an Artemis statue and any timed jump of a
 * dimension's time toward a target. get reads or creates the data under the key
 * belnerix_statue_sanctuaries, from the storage of the level server.m_129783_() returns.
 * firstArtemisPlacement records a player and may queue a Nightfall for the player's dimension.
 * tick then advances each queued Nightfall one step per call until it ends. load and m_7176_
 * round-trip both collections through the ArtemisPlayers and Nightfalls lists.
 */
package dev.belnerix.statue;

import dev.belnerix.migration.NamespaceMigration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.saveddata.SavedData;

public final class SanctuaryWorldData extends SavedData {
    public static final int NIGHTFALL_TICKS = 80;
    /**
     * One time jump: target is the time to reach, last is the value this code last set, and
     * remaining counts the steps left.
     */
    private static final class Nightfall {
        long target, last;
        int remaining;
        Nightfall(long target,long last,int remaining){this.target=target;this.last=last;this.remaining=remaining;}
    }
    private final Set<UUID> artemisPlaced = new HashSet<>();
    /**
     * Keyed by the dimension's location string, so a dimension holds at most one Nightfall.
     */
    private final Map<String, Nightfall> nights = new HashMap<>();

    public static SanctuaryWorldData get(MinecraftServer server) {
        return NamespaceMigration.savedData(server.m_129783_().m_8895_(),
                SanctuaryWorldData::load, SanctuaryWorldData::new,
                "belnerix_statue_sanctuaries");
    }

    public boolean hasPlaced(UUID player) { return artemisPlaced.contains(player); }

    /**
     * Returns false without any change when the UUID is already recorded, so only a player's first
     * placement can queue a Nightfall.
     */
    public boolean firstArtemisPlacement(ServerPlayer player) {
        if (!artemisPlaced.add(player.m_20148_())) return false;
        m_77762_();
        ServerLevel level = player.m_284548_();
        // d is the time's position within a 24000-tick cycle. The target lands at offset 18000 of
        // the same cycle: at time 30000, d is 6000 and the target is 42000.
        long time=level.m_46468_(),d=Math.floorMod(time,24000);
        if(level.m_6042_().f_223549_()&&level.m_6042_().f_63854_().isEmpty()&&d<12000){
            // putIfAbsent keeps a jump already running in this dimension instead of restarting it.
            nights.putIfAbsent(level.m_46472_().m_135782_().toString(), new Nightfall(time-d+18000,time,NIGHTFALL_TICKS));
        }
        return true;
    }

    public void tick(MinecraftServer server) {
        var iterator=nights.entrySet().iterator();
        while(iterator.hasNext()){var entry=iterator.next();ServerLevel
        level=server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,new ResourceLocation(entry.getKey())));if(level==null)continue;
        // The jump is dropped when the time has moved behind the last value set here, or has
        // already reached the target.
        Nightfall night=entry.getValue();long now=level.m_46468_();if(now<night.last||now>=night.target){iterator.remove();m_77762_();continue;}
        // Spread the rest of the jump to the target time evenly over the remaining steps.
        long next=Math.min(night.target,now+Math.max(1,(night.target-now+night.remaining-1)/night.remaining));level.m_8615_(next);night.last=next;
        night.remaining--;m_77762_();var packet=new ClientboundSetTimePacket(level.m_46467_(),next,
        level.m_46469_().m_46207_(GameRules.f_46140_));
        // The new time is sent to each player in the level. The entry is removed once the steps
        // run out or the target is reached.
        for(ServerPlayer player:level.m_6907_())player.f_8906_.m_9829_(packet);if(night.remaining<=0||next>=night.target)iterator.remove();}
    }

    public static SanctuaryWorldData load(CompoundTag tag) {
        SanctuaryWorldData data = new SanctuaryWorldData();
        // Entries are read as compound tags, matching the cast below; entries without a Player
        // UUID are skipped.
        for (Tag element : tag.m_128437_("ArtemisPlayers", 10)) {
            CompoundTag player = (CompoundTag) element;
            if (player.m_128403_("Player")) data.artemisPlaced.add(player.m_128342_("Player"));
        }
        // A Nightfall is restored only when Remaining is between 1 and NIGHTFALL_TICKS; others are
        // dropped.
        for(Tag element:tag.m_128437_("Nightfalls",10)){CompoundTag night=(CompoundTag)element;int remaining=night.m_128451_("Remaining");if(remaining>0&&remaining<=NIGHTFALL_TICKS)
        data.nights.put(night.m_128461_("Dimension"),new Nightfall(night.m_128454_("Target"),night.m_128454_("Last"),remaining));}
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        for (UUID id : artemisPlaced) {
            CompoundTag player = new CompoundTag();
            player.m_128362_("Player", id);
            players.add(player);
        }
        tag.m_128365_("ArtemisPlayers", players);
        ListTag active=new ListTag();nights.forEach((dimension,night)->{CompoundTag tag2=new CompoundTag();tag2.m_128359_("Dimension",dimension);
        tag2.m_128356_("Target",night.target);tag2.m_128356_("Last",night.last);tag2.m_128405_("Remaining",night.remaining);active.add(tag2);});tag.m_128365_("Nightfalls",active);
        return tag;
    }
}
