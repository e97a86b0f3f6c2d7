/*
 * Stores, per player, a receipt ledger from which the legal health entitlement is derived, plus
 * reward drops waiting to be picked up. record is the single counting entry point: it deduplicates
 * by receipt id and folds the receipt into the player's History totals, while expectDrop and
 * pickedUp hold a drop until its pickup is confirmed. Only receipts and pending drops are written
 * out. load replays every saved receipt through record, so the totals and the acquired set are
 * rebuilt rather than read, and duplicate rows collapse on reload.
 */
package dev.belnerix.coeus;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Durable, replayable record of all health that Coeus is entitled to legally claim. */
public final class CoeusHistoryData extends SavedData {
    /**
     * Written into every save; load compares the stored value against it.
     */
    public static final int VERSION = 2;
    /**
     * One counted event: event is the deduplication id, item joins the distinct set when
     * non-empty, and ordinary and titan add to the totals.
     */
    public record Receipt(UUID event, String source, String item, int ordinary, int titan, long time) {}
    /**
     * A drop waiting for its pickup, keyed in drops by the dropped entity's UUID.
     */
    public record Pending(UUID player, String item, String source) {}

    /**
     * Derived state of one player; record is the only shown code that fills it, treating negative
     * counts as zero and capping the sums at Integer.MAX_VALUE.
     */
    public static final class History {
        public final Set<String> acquired = new LinkedHashSet<>();
        public final Map<UUID, Receipt> receipts = new LinkedHashMap<>();
        public int ordinary;
        public int titan;

        public int maximumHealth() {
            // Passes the number of distinct item kinds, not the receipt count, to CoeusRules.
            return CoeusRules.maximumHealth(acquired.size(), ordinary, titan);
        }
    }

    private final Map<UUID, History> players = new LinkedHashMap<>();
    private final Map<UUID, Pending> drops = new LinkedHashMap<>();

    public static CoeusHistoryData get(MinecraftServer server) {
        // Asks the data storage of one of the server's levels for the instance kept under this
        // name, passing the load function and the constructor for the first use.
        return server.m_129783_().m_8895_().m_164861_(CoeusHistoryData::load,
                CoeusHistoryData::new, "belnerix_coeus_history");
    }

    public History history(UUID id) {
        // Creates an empty History on first lookup, so even a read adds the player to what is
        // saved.
        return players.computeIfAbsent(id, key -> new History());
    }

    public void expectDrop(UUID entity, UUID player, String item, String source) {
        if (item.isEmpty()) return;
        // The first registration for an entity wins; later calls for the same entity leave it
        // unchanged.
        drops.putIfAbsent(entity, new Pending(player, item, source));
        m_77762_();
    }

    public void pickedUp(UUID entity, UUID player, String item, long time) {
        // The pending entry is removed before it is compared, so a pickup by another player or of
        // another kind uses it up without recording, and a later matching pickup counts nothing.
        // The receipt id is the entity UUID, so the same drop cannot be counted twice.
        Pending expected = drops.remove(entity);
        if (expected == null) return;
        m_77762_();
        if (expected.player().equals(player) && expected.item().equals(item))
            record(player, new Receipt(entity, expected.source(), item, 0, 0, time));
    }

    /** A receipt id is counted only once. */
    public boolean record(UUID player, Receipt receipt) {
        History history = history(player);
        // A known receipt id returns false and changes nothing, which is what makes replays and
        // repeated migrations count once.
        if (history.receipts.putIfAbsent(receipt.event(), receipt) != null) return false;
        if (!receipt.item().isEmpty()) history.acquired.add(receipt.item());
        // The sum is taken in long and clamped, and negative counts add nothing: an ordinary total
        // of Integer.MAX_VALUE - 1 plus 5 stays at Integer.MAX_VALUE.
        history.ordinary = (int) Math.min(Integer.MAX_VALUE, (long) history.ordinary + Math.max(0, receipt.ordinary()));
        history.titan = (int) Math.min(Integer.MAX_VALUE, (long) history.titan + Math.max(0, receipt.titan()));
        m_77762_();
        return true;
    }

    private static CoeusHistoryData load(CompoundTag tag) {
        CoeusHistoryData data = new CoeusHistoryData();
        // Receipts are replayed through record rather than read as totals, so a duplicate Event
        // row is dropped and negative stored counts add nothing.
        for (Tag raw : tag.m_128437_("Players", 10)) {
            CompoundTag playerTag = (CompoundTag) raw;
            if (!playerTag.m_128403_("Player")) continue;
            for (Tag receiptRaw : playerTag.m_128437_("Receipts", 10)) {
                CompoundTag r = (CompoundTag) receiptRaw;
                if (r.m_128403_("Event"))
                    data.record(playerTag.m_128342_("Player"), new Receipt(r.m_128342_("Event"), r.m_128461_("Source"),
                            r.m_128461_("Item"), r.m_128451_("Ordinary"), r.m_128451_("Titan"), r.m_128454_("Time")));
            }
        }
        // Pending drops are restored as saved with put, so a later row for the same entity
        // replaces an earlier one.
        for (Tag raw : tag.m_128437_("PendingDrops", 10)) {
            CompoundTag row = (CompoundTag) raw;
            if (row.m_128403_("Entity") && row.m_128403_("Player"))
                data.drops.put(row.m_128342_("Entity"), new Pending(row.m_128342_("Player"), row.m_128461_("Item"), row.m_128461_("Source")));
        }
        // Data from an older version is rewritten in the current format on the next save.
        data.m_77760_(tag.m_128451_("Version") < VERSION);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Version", VERSION);
        ListTag saved = new ListTag();
        players.forEach((id, history) -> {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("Player", id);
            ListTag receipts = new ListTag();
            for (Receipt r : history.receipts.values()) {
                CompoundTag row = new CompoundTag();
                row.m_128362_("Event", r.event()); row.m_128359_("Source", r.source()); row.m_128359_("Item", r.item());
                row.m_128405_("Ordinary", r.ordinary()); row.m_128405_("Titan", r.titan()); row.m_128356_("Time", r.time());
                receipts.add(row);
            }
            playerTag.m_128365_("Receipts", receipts);
            saved.add(playerTag);
        });
        tag.m_128365_("Players", saved);
        ListTag pending = new ListTag();
        drops.forEach((id, row) -> {
            CompoundTag tag2 = new CompoundTag();
            tag2.m_128362_("Entity", id); tag2.m_128362_("Player", row.player());
            tag2.m_128359_("Item", row.item()); tag2.m_128359_("Source", row.source());
            pending.add(tag2);
        });
        tag.m_128365_("PendingDrops", pending);
        return tag;
    }
}
