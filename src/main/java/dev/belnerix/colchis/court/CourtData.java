/*
 * Keeps a persistent record of each court registered in a level, stored in the level's saved data
 * and keyed by a site id built from the court's origin and rotation. Each Site holds its layout
 * anchor and the mutable progress state for the trials, the guardian fight and the offerings.
 * Other code changes those public fields directly. get loads or creates the data, register adds a
 * site once per origin and rotation, and nearest picks the closest site in range. The save and
 * load pairs turn the site map into a Sites list of compound tags and back.
 */
package dev.belnerix.colchis.court;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.SavedData;

public final class CourtData extends SavedData {

    public static final class Site {

        public final UUID id;
        public final BlockPos origin;
        public final Rotation rotation;
        public UUID dragon;
        public UUID guardianAttempt;
        public UUID defeatedDragon;
        public BlockPos dragonPos;
        public long dragonMissing;
        public boolean guardianDefeated;
        public final Set<UUID> guardianParty = new LinkedHashSet<>();
        public final Map<UUID, Integer> medeaOfferings = new LinkedHashMap<>();
        public int paletteRevision;
        public final Set<Long> paletteChunks = new HashSet<>();
        public UUID bullTrial;
        public UUID fieldAttempt;
        public boolean first, second, gateOpen, claimed;
        public final Set<UUID> firstParty = new LinkedHashSet<>();
        public final Set<UUID> secondParty = new LinkedHashSet<>();

        /**
         * The id is a name-based UUID over the position's packed long and the rotation name.
         * Registering the same spot again gives an equal id, and because load rebuilds the site
         * through this constructor, the id never needs to be saved.
         */
        public Site(BlockPos pos, Rotation rot) {
            this.origin = pos.m_7949_();
            this.rotation = rot;
            this.id = UUID.nameUUIDFromBytes(("colchis_court/" + pos.m_121878_() + "/" + rot).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Marker lookup goes through CourtPlan using this site's own origin and rotation.
         */
        public BlockPos at(String marker) {
            return CourtPlan.at(origin, rotation, marker);
        }

        /**
         * The offset is rotated by the site's rotation before it is added to the origin, so x, y
         * and z are measured in the court's own facing.
         */
        public BlockPos local(int x, int y, int z) {
            return origin.m_121955_(new BlockPos(x, y, z).m_7954_(rotation));
        }

        /**
         * This is a strict squared-distance test. A point exactly 150 blocks from the origin is
         * not near, and comparing squares avoids a square root.
         */
        public boolean near(BlockPos p) {
            return p.m_123331_(origin) < 150.0D * 150.0D;
        }

        /**
         * Optional UUIDs and the dragon position are written only when set, and load detects them
         * by key presence. The flags, counters and sets are always written.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("PaletteRevision", this.paletteRevision);
            ListTag chunks = new ListTag();
            for (long chunk : this.paletteChunks) chunks.add(LongTag.m_128882_(chunk));
            tag.m_128365_("PaletteChunks", chunks);
            tag.m_128356_("Origin", origin.m_121878_());
            tag.m_128359_("Rotation", rotation.name());
            if (bullTrial != null) tag.m_128362_("BullTrial", bullTrial);
            if (fieldAttempt != null) tag.m_128362_("FieldAttempt", fieldAttempt);
            tag.m_128379_("First", first);
            tag.m_128379_("Second", second);
            tag.m_128379_("GateOpen", gateOpen);
            tag.m_128379_("Claimed", claimed);
            put(tag, "FirstParty", firstParty);
            put(tag, "SecondParty", secondParty);
            if (dragon != null) tag.m_128362_("Dragon", dragon);
            if (guardianAttempt != null) tag.m_128362_("GuardianAttempt", guardianAttempt);
            if (defeatedDragon != null) tag.m_128362_("DefeatedDragon", defeatedDragon);
            if (dragonPos != null) tag.m_128356_("DragonPos", dragonPos.m_121878_());
            tag.m_128356_("DragonMissing", dragonMissing);
            tag.m_128379_("GuardianDefeated", guardianDefeated);
            put(tag, "GuardianParty", guardianParty);
            CompoundTag offers = new CompoundTag();
            medeaOfferings.forEach((id, mask) -> offers.m_128405_(id.toString(), mask));
            tag.m_128365_("MedeaOfferings", offers);
            return tag;
        }

        /**
         * Ids are written in set iteration order, so the linked sets reload in the same order.
         */
        static void put(CompoundTag tag, String key, Set<UUID> ids) {
            ListTag list = new ListTag();
            for (UUID id : ids) list.add(NbtUtils.m_129226_(id));
            tag.m_128365_(key, list);
        }

        /**
         * Rotation.valueOf throws IllegalArgumentException on an unknown name. CourtData.load
         * catches it and drops only this site.
         */
        static Site load(CompoundTag tag) {
            Site site = new Site(BlockPos.m_122022_(tag.m_128454_("Origin")), Rotation.valueOf(tag.m_128461_("Rotation")));
            // Missing numeric keys read as zero, so a tag without PaletteRevision or DragonMissing
            // loads as 0.
            site.paletteRevision = tag.m_128451_("PaletteRevision");
            // 4 = long tags
            for (Tag raw : tag.m_128437_("PaletteChunks", 4)) {
                site.paletteChunks.add(((LongTag) raw).m_7046_());
            }
            if (tag.m_128403_("BullTrial")) site.bullTrial = tag.m_128342_("BullTrial");
            if (tag.m_128403_("FieldAttempt")) site.fieldAttempt = tag.m_128342_("FieldAttempt");
            site.first = tag.m_128471_("First");
            site.second = tag.m_128471_("Second");
            site.gateOpen = tag.m_128471_("GateOpen");
            site.claimed = tag.m_128471_("Claimed");
            // 11 = int array tags (stored UUIDs)
            for (Tag element : tag.m_128437_("FirstParty", 11)) {
                site.firstParty.add(NbtUtils.m_129233_(element));
            }
            for (Tag element : tag.m_128437_("SecondParty", 11)) {
                site.secondParty.add(NbtUtils.m_129233_(element));
            }
            if (tag.m_128403_("Dragon")) site.dragon = tag.m_128342_("Dragon");
            if (tag.m_128403_("GuardianAttempt")) site.guardianAttempt = tag.m_128342_("GuardianAttempt");
            if (tag.m_128403_("DefeatedDragon")) site.defeatedDragon = tag.m_128342_("DefeatedDragon");
            if (tag.m_128441_("DragonPos")) site.dragonPos = BlockPos.m_122022_(tag.m_128454_("DragonPos"));
            site.dragonMissing = tag.m_128454_("DragonMissing");
            site.guardianDefeated = tag.m_128471_("GuardianDefeated");
            for (Tag raw : tag.m_128437_("GuardianParty", 11)) site.guardianParty.add(NbtUtils.m_129233_(raw));
            CompoundTag offers = tag.m_128469_("MedeaOfferings");
            for (String id : offers.m_128431_()) {
                try {
                    // Each mask is clamped to 0..7, so a stored 12 becomes 7 and -3 becomes 0.
                    // Keys that are not UUID strings throw from UUID.fromString and are skipped.
                    site.medeaOfferings.put(UUID.fromString(id), Math.max(0, Math.min(7, offers.m_128451_(id))));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return site;
        }
    }

    /**
     * Returns the instance held in the level's data storage under this name, loading it with load
     * or creating an empty one on first use.
     */
    public static CourtData get(ServerLevel level) {
        return level.m_8895_().m_164861_(CourtData::load, CourtData::new, "belnerix_colchis_courts");
    }

    /**
     * A linked map keeps registration order, which is also the order sites are saved in.
     */
    public final Map<UUID, Site> sites = new LinkedHashMap<>();

    /**
     * If a site with the same id already exists, that existing site and its progress are returned
     * and the new candidate is discarded. The data is flagged for saving either way.
     */
    public Site register(BlockPos origin, Rotation rotation) {
        Site candidate = new Site(origin, rotation);
        Site site = sites.computeIfAbsent(candidate.id, key -> candidate);
        m_77762_();
        return site;
    }

    /**
     * Only sites within near's 150-block range are considered, and the one with the smallest
     * squared distance wins. Returns null when no site is in range.
     */
    public Site nearest(BlockPos pos) {
        return sites.values().stream()
                .filter(site -> site.near(pos))
                .min(Comparator.comparingDouble(site -> site.origin.m_123331_(pos)))
                .orElse(null);
    }

    /**
     * A site whose tag throws IllegalArgumentException is skipped, so one bad entry does not fail
     * the whole load.
     */
    static CourtData load(CompoundTag tag) {
        CourtData data = new CourtData();
        // 10 = compound tags
        for (Tag raw : tag.m_128437_("Sites", 10)) {
            try {
                Site site = Site.load((CompoundTag) raw);
                data.sites.put(site.id, site);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Site site : sites.values()) list.add(site.save());
        tag.m_128365_("Sites", list);
        tag.m_128405_("Design", 1);
        return tag;
    }
}
