/*
 * Holds each level's spring state, stored under the name belnerix_castalia through
 * NamespaceMigration. Springs are kept by anchor, and knowledge and reading tags by owner, all in
 * insertion order. load rebuilds the maps from NBT lists, and m_7176_ writes them back tagged
 * version 2.
 */
package dev.belnerix.castalia;

import dev.belnerix.migration.NamespaceMigration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class CastalianSpringData extends SavedData {
    public static final class Spring {
        public final BlockPos anchor; public int rotation; public boolean active;
        public Spring(BlockPos anchor, int rotation, boolean active) { this.anchor = anchor.m_7949_(); this.rotation = rotation; this.active = active; }
    }
    /**
     * load keys each entry by its stored anchor, so a duplicate anchor keeps the later entry.
     */
    public final Map<BlockPos, Spring> springs = new LinkedHashMap<>();
    public final Map<UUID, CompoundTag> knowledge = new LinkedHashMap<>();
    /**
     * One reading per owner; a second one loaded for the same owner replaces the first.
     */
    public final Map<UUID, CompoundTag> readings = new LinkedHashMap<>();

    public static CastalianSpringData get(ServerLevel level) { return NamespaceMigration.savedData(level.m_8895_(), CastalianSpringData::load, CastalianSpringData::new, "belnerix_castalia"); }
    public static CastalianSpringData load(CompoundTag n) {
        CastalianSpringData data = new CastalianSpringData();
        // Rotation is masked to 0..3, matching the client's handling.
        for (Tag t : n.m_128437_("springs", 10)) { CompoundTag s=(CompoundTag)t; BlockPos p=BlockPos.m_122022_(s.m_128454_("anchor")); data.springs.put(p,new Spring(p,s.m_128451_("rotation")&3,s.m_128471_("active"))); }
        // Readings missing owner or token are discarded.
        for (Tag t : n.m_128437_("readings", 10)) { CompoundTag r=(CompoundTag)t; if (r.m_128403_("owner") && r.m_128403_("token")) data.readings.put(r.m_128342_("owner"), r.m_6426_()); }
        for (Tag t : n.m_128437_("knowledge", 10)) { CompoundTag k=(CompoundTag)t; if (k.m_128403_("owner")) data.knowledge.put(k.m_128342_("owner"), k.m_6426_()); }
        return data;
    }
    @Override public CompoundTag m_7176_(CompoundTag n) {
        n.m_128405_("version", 2); ListTag out=new ListTag();
        for(Spring s:springs.values()){CompoundTag t=new CompoundTag();t.m_128356_("anchor",s.anchor.m_121878_());t.m_128405_("rotation",s.rotation);t.m_128379_("active",s.active);out.add(t);}
        n.m_128365_("springs",out);
        // Only tag values are written, so load recovers each owner key from the owner field inside
        // the tag.
        ListTag pending=new ListTag(); for (CompoundTag r:readings.values()) pending.add(r.m_6426_()); n.m_128365_("readings",pending);
        ListTag known=new ListTag(); for (CompoundTag k:knowledge.values()) known.add(k.m_6426_()); n.m_128365_("knowledge",known);
        return n;
    }
}
