/*
 * Keeps one claim per city, naming the chest, loot table and seed that hold the horn fragment,
 * backed by an append-only journal file. The constructor replays the journal into claims; reserve
 * appends a checksummed frame and forces it to storage before adding the claim in memory. A read
 * or write error clears healthy, after which new cities are refused but existing claims still
 * answer. m_7176_ writes the game's saved data, but get's loader ignores it, so only the journal
 * restores state.
 */
package dev.belnerix.cornucopia.acquisition;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public final class AncientCityLedger extends SavedData {
    public record Claim(String city, long chest, String table, long seed) {}
    /**
     * Insertion order sets the order of claims() and of the saved list.
     */
    private final Map<String, Claim> claims = new LinkedHashMap<>();
    private final Path journal;
    private boolean healthy = true;
    private AncientCityLedger(ServerLevel level) {
        journal = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("data/belnerix_horn_cities.wal");
        try { loadJournal(); } catch (IOException ex) {
            healthy = false;
            LoggerFactory.getLogger(getClass())
                    .error("Cannot read ancient-city horn journal; allocation disabled to protect uniqueness", ex);
        }
    }
    /**
     * Both the load and create functions build a fresh ledger from the journal; the stored tag
     * given to the loader is ignored.
     */
    public static AncientCityLedger get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(ignored -> new AncientCityLedger(level),
                () -> new AncientCityLedger(level), "belnerix_horn_cities");
    }
    // Frames are [length][CRC32][JSON claim]; an incomplete trailing frame is truncated away.
    private void loadJournal() throws IOException {
        Files.createDirectories(journal.getParent());
        try (RandomAccessFile file = new RandomAccessFile(journal.toFile(), "rw")) {
            long good = 0;
            while (file.getFilePointer() < file.length()) {
                long remaining = file.length() - file.getFilePointer();
                if (remaining < 8) { file.setLength(good); return; }
                int size = file.readInt();
                int crc = file.readInt();
                if (size < 1 || size > 16_384) throw new IOException("Invalid reservation frame at " + good);
                if (file.length() - file.getFilePointer() < size) { file.setLength(good); return; }
                byte[] bytes = new byte[size];
                file.readFully(bytes);
                CRC32 check = new CRC32();
                check.update(bytes);
                if ((int)check.getValue() != crc) throw new IOException("Reservation checksum mismatch at " + good);
                Claim claim = JSON.fromJson(new String(bytes, StandardCharsets.UTF_8), Claim.class);
                Claim old = claims.putIfAbsent(claim.city(), claim);
                if (old != null && !old.equals(claim)) throw new IOException("Conflicting city reservations");
                good = file.getFilePointer();
            }
        }
    }
    /**
     * An existing city is answered before the health check: true only for an identical claim,
     * false otherwise. A new claim is framed as length, CRC32 and UTF-8 JSON.
     */
    public boolean reserve(String city, BlockPos chest, String table, long seed) {
        Claim proposed = new Claim(city, chest.m_121878_(), table, seed);
        Claim old = claims.get(city);
        if (old != null) return old.equals(proposed);
        if (!healthy) return false;
        byte[] bytes = JSON.toJson(proposed).getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        ByteBuffer frame = ByteBuffer.allocate(bytes.length + 8).putInt(bytes.length).putInt((int)crc.getValue())
                .put(bytes);
        // Flipping switches the buffer from filling to draining, so write sends the frame from its
        // first byte.
        frame.flip();
        try (FileChannel channel = FileChannel.open(journal,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND)) {
            while (frame.hasRemaining()) channel.write(frame);
            // The claim enters memory only after the frame is forced to storage; a crash before
            // this leaves at most a partial trailing frame, which loadJournal cuts off.
            channel.force(true);
            claims.put(city, proposed);
            m_77762_();
            return true;
        } catch (IOException ex) {
            // New reservations stay refused until a fresh ledger is built.
            healthy = false;
            LoggerFactory.getLogger(getClass()).error("Cannot reserve ancient-city fragment", ex);
            return false;
        }
    }
    /**
     * Returns a snapshot list, so callers cannot change the map.
     */
    public Collection<Claim> claims() { return List.copyOf(claims.values()); }
    /**
     * Writes every claim with format number 1; get never reads this tag back.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Claim c : claims.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("City", c.city());
            entry.m_128356_("Chest", c.chest());
            entry.m_128359_("Table", c.table());
            entry.m_128356_("Seed", c.seed());
            list.add(entry);
        }
        tag.m_128405_("Format", 1);
        tag.m_128365_("Claims", list);
        return tag;
    }
    private static final Gson JSON = new Gson();
}
