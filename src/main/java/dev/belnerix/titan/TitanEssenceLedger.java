/*
 * Saved world data that records which victory UUID claimed each of the four titan slots. get()
 * loads or creates the data under a fixed name through the storage returned by m_8895_(). claim()
 * fills a slot at most once and marks the data for saving. Saving writes one Titan<n> UUID entry
 * per claimed slot, and load() reads back slots 0–3.
 */
package dev.belnerix.titan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class TitanEssenceLedger extends SavedData {
    /**
     * Slot index for Coeus, within the valid range 0–3.
     */
    public static final int COEUS = 0;

    private final Map<Integer, UUID> victories = new HashMap<>();

    public static TitanEssenceLedger get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                TitanEssenceLedger::load, TitanEssenceLedger::new, "belnerix_titan_essence");
    }

    public boolean claim(int titan, UUID victory) {
        // The first claim wins: claim(4, …), claim(-1, …) and a second claim on a filled slot all
        // return false.
        if (titan < 0 || titan >= 4 || victories.containsKey(titan)) return false;
        victories.put(titan, victory);
        m_77762_();
        return true;
    }

    /**
     * Counts claimed slots, from 0 to 4.
     */
    public int awarded() { return victories.size(); }

    public static TitanEssenceLedger load(CompoundTag root) {
        TitanEssenceLedger result = new TitanEssenceLedger();
        for (int slot = 0; slot < 4; slot++) {
            if (root.m_128403_("Titan" + slot)) result.victories.put(slot, root.m_128342_("Titan" + slot));
        }
        return result;
    }

    @Override public CompoundTag m_7176_(CompoundTag root) {
        root.m_128405_("Version", 1);
        victories.forEach((slot, id) -> root.m_128362_("Titan" + slot, id));
        return root;
    }
}
