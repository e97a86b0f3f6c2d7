/*
 * Holds passage data in three UUID-keyed maps: instances, raw per-player tags, and pending natural
 * sites. load() and the save method convert each map to and from a list of compound tags.
 * Instances and pending sites use insertion-ordered maps, so they save in the order they were
 * added.
 */
package dev.belnerix.orpheus;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Passage state stored once per server under "belnerix_orpheus" and fetched from the
 * overworld's data storage.
 */
public final class OrpheusWorldData extends SavedData {
public final Map<UUID, PassageInstance> instances = new LinkedHashMap<>();
public final Map<UUID, CompoundTag> players = new HashMap<>();
public final Map<UUID, CompoundTag> pendingNatural = new LinkedHashMap<>();
public static OrpheusWorldData get(MinecraftServer server){return server.m_129783_().m_8895_().m_164861_(OrpheusWorldData::load,OrpheusWorldData::new,"belnerix_orpheus");}
/**
 * Creates and stores an empty tag on first request. The returned tag is the stored one, so edits
 * to it are written by the next save.
 */
public CompoundTag player(UUID id){return players.computeIfAbsent(id,ignored->new CompoundTag());}
/**
 * Pending entries without an id, or whose id already names a loaded instance, are skipped, so a
 * passage is never both pending and live.
 */
public static OrpheusWorldData load(CompoundTag tag){var data=new OrpheusWorldData();for(Tag t:tag.m_128437_("instances",10)){var instance=new PassageInstance((CompoundTag)t);data.instances.put(instance.id,instance);}for(Tag t:tag.m_128437_("players",10)){var entry=(CompoundTag)t;data.players.put(entry.m_128342_("id"),entry.m_128469_("data"));}for(Tag t:tag.m_128437_("pending_natural",10)){var entry=(CompoundTag)t;if(entry.m_128403_("id")&&!data.instances.containsKey(entry.m_128342_("id")))data.pendingNatural.put(entry.m_128342_("id"),entry.m_128469_("site"));}return data;}
/**
 * Players are written as id/data pairs and pending sites as id/site pairs, each in map iteration
 * order, matching what load() reads back.
 */
@Override public CompoundTag m_7176_(CompoundTag tag){var list=new ListTag();instances.values().forEach(instance->list.add(instance.save()));tag.m_128365_("instances",list);var playerList=new ListTag();players.forEach((id,data)->{var entry=new CompoundTag();entry.m_128362_("id",id);entry.m_128365_("data",data);playerList.add(entry);});tag.m_128365_("players",playerList);var pending=new ListTag();pendingNatural.forEach((id,site)->{var entry=new CompoundTag();entry.m_128362_("id",id);entry.m_128365_("site",site.m_6426_());pending.add(entry);});tag.m_128365_("pending_natural",pending);return tag;}
}
