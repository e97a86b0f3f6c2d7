/*
 * Keeps one compound tag per relic UUID as world saved data, fetched or created by get under one
 * fixed name and rebuilt by load from the saved "Relics" list.
 */
package dev.belnerix.fleece;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** World saved data holding Golden Fleece state by relic id. */
public final class FleeceLedger extends SavedData {
    /**
     * Saving writes only the values, so an entry keeps its key across a reload only if its tag
     * holds that UUID under "Id".
     */
    public final Map<UUID, CompoundTag> relics = new HashMap<>();

    public static FleeceLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                FleeceLedger::load, FleeceLedger::new, "belnerix_golden_fleece");
    }

    public static FleeceLedger load(CompoundTag tag) {
        FleeceLedger ledger = new FleeceLedger();
        // Type 10 selects compound entries; entries lacking "Id" are skipped, and a repeated Id
        // keeps the last one read.
        for (Tag value : tag.m_128437_("Relics", 10)) {
            CompoundTag relic = (CompoundTag) value;
            if (relic.m_128403_("Id")) ledger.relics.put(relic.m_128342_("Id"), relic.m_6426_());
        }
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        relics.values().forEach(relic -> list.add(relic.m_6426_()));
        tag.m_128365_("Relics", list);
        return tag;
    }
}
