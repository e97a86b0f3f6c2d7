/*
 * Keeps a saved set of packed chest positions whose clue has been issued. reserve returns true
 * only the first time for a position, even across reloads, and rollback undoes a claim whose
 * follow-up failed.
 */
package dev.belnerix.argo;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class ArgoClueLedger extends SavedData {
    private final Set<Long> issued = new HashSet<>();

    public static ArgoClueLedger get(ServerLevel level) {
        // Taken from the server's overworld data storage whatever level is passed, so all
        // dimensions share one ledger.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                ArgoClueLedger::load, ArgoClueLedger::new, "belnerix_argo_voyage");
    }

    public static ArgoClueLedger load(CompoundTag tag) {
        ArgoClueLedger ledger = new ArgoClueLedger();
        for (long packed : tag.m_128467_("Issued")) ledger.issued.add(packed);
        return ledger;
    }

    public boolean issued(long packed) {
        return issued.contains(packed);
    }

    public boolean reserve(long packed) {
        boolean added = issued.add(packed);
        if (added) m_77762_();
        return added;
    }

    public void rollback(long packed) {
        if (issued.remove(packed)) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Version", 1);
        // Sorted so the saved array has a stable order.
        tag.m_128388_("Issued", issued.stream().mapToLong(Long::longValue).sorted().toArray());
        return tag;
    }
}
