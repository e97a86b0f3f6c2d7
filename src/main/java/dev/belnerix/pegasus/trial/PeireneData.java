/*
 * Kept under NAME in the data storage of the level returned by server.m_129783_(), and built fresh
 * by the constructor when nothing is saved. Sites are keyed by id in insertion order, and accounts
 * are keyed by player id and created on first lookup. Two indexes map packed block positions to
 * sites for altar and pedestal lookups; they are not saved but are rebuilt by add() and load().
 * load parses each site and each account inside its own try, so a malformed entry is dropped while
 * the rest still load.
 */
package dev.belnerix.pegasus.trial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/** Saved trial state: generated sites and per-player accounts with their offerings
 * and current run. */
public final class PeireneData extends SavedData {
    public static final String NAME = "belnerix_peirene_trials";

    public enum Phase { PREPARING, RUNNING, SUCCESS_PENDING }

    public static final class Offering {
        /**
         * After load, mask holds at most the low 12 bits.
         */
        public int mask; public UUID saddle; public boolean visited;
    }

    public static final class Site {
        /**
         * lock may be null, in which case it is not written.
         */
        public final UUID id; public final BlockPos origin, altar;
        public final Rotation rotation; public final Vec3 spawn;
        public final List<BlockPos> pedestals; public List<TrialRing> rings;
        public int variant, lift; public UUID lock;

        /**
         * The altar, spawn and pedestals are derived from origin and rotation through
         * PeireneRoutes. Only origin, rotation, variant, lift, rings and lock therefore need
         * saving.
         */
        public Site(UUID id, BlockPos origin, Rotation rotation, PeireneRoutes.Plan plan) {
            this.id = id; this.origin = origin.m_7949_(); this.rotation = rotation;
            altar = PeireneRoutes.altar(origin, rotation);
            spawn = PeireneRoutes.spawn(origin, rotation);
            pedestals = PeireneRoutes.pedestals(origin, rotation);
            // List.copyOf makes an unmodifiable copy and throws NullPointerException on a null
            // ring, which load's catch turns into a skipped site.
            rings = List.copyOf(plan.rings());
            variant = plan.variant(); lift = plan.lift();
        }
    }

    public static final class Run {
        public UUID id, site, horse; public Phase phase = Phase.PREPARING;
        /**
         * load clamps elapsed, ringAge, ringSerial and ringGap to at least 0, and passed to the
         * range 0..10. prepare, outside and returnTicks are read exactly as stored.
         */
        public int elapsed, passed, prepare, outside, returnTicks, ringAge, ringSerial, ringGap;
        public Vec3 last; public TrialRing activeRing, previousRing;
        /**
         * Starts in PREPARING with every counter at 0 and both ring fields null.
         */
        public Run(UUID id, UUID site, UUID horse, Vec3 last) {
            this.id = id; this.site = site; this.horse = horse; this.last = last;
        }
    }

    public static final class Account {
        public final Map<UUID, Offering> offerings = new HashMap<>();
        public UUID readySite, permit, rewardId, firstSite; public long paymentSeq;
        public Run run; public long completedAt; public boolean completed;
        public boolean rewardGiven, returnPending;
        /**
         * Inserts an empty Offering on first lookup, so even a plain read adds an entry that the
         * next save writes.
         */
        public Offering offering(UUID site) {
            return offerings.computeIfAbsent(site, id -> new Offering());
        }
    }

    public final Map<UUID, Site> sites = new LinkedHashMap<>();
    public final Map<UUID, Account> accounts = new HashMap<>();
    /**
     * Keyed by the long from m_121878_; if two sites share a position, the one indexed last wins.
     */
    private final Map<Long, Site> pedestalIndex = new HashMap<>();
    private final Map<Long, Site> altarIndex = new HashMap<>();

    public static PeireneData get(MinecraftServer server) {
        // load is used when saved data exists, and the constructor otherwise.
        return server.m_129783_().m_8895_()
                .m_164861_(PeireneData::load, PeireneData::new, NAME);
    }

    /**
     * Creates an empty Account on first lookup without marking the data dirty.
     */
    public Account account(UUID id) { return accounts.computeIfAbsent(id, x -> new Account()); }
    public Site pedestal(BlockPos pos) { return pedestalIndex.get(pos.m_121878_()); }
    public Site altar(BlockPos pos) { return altarIndex.get(pos.m_121878_()); }

    public void add(Site site) {
        // A site whose id is already present is ignored: it is not reindexed and nothing is marked
        // dirty.
        if (sites.putIfAbsent(site.id, site) == null) { index(site); m_77762_(); }
    }

    private void index(Site site) {
        altarIndex.put(site.altar.m_121878_(), site);
        for (BlockPos pos : site.pedestals) pedestalIndex.put(pos.m_121878_(), site);
    }

    public void flush(MinecraftServer server) {
        // Marks the data dirty first, so the storage call that follows has this data to write.
        m_77762_(); server.m_129783_().m_8895_().m_78151_();
    }

    static UUID uuid(CompoundTag tag, String key) {
        // A missing key gives null, matching the writer below, which omits null values; a null
        // therefore survives a save and a load.
        return tag.m_128403_(key) ? tag.m_128342_(key) : null;
    }

    static void uuid(CompoundTag tag, String key, UUID value) {
        if (value != null) tag.m_128362_(key, value);
    }

    public static PeireneData load(CompoundTag root) {
        PeireneData data = new PeireneData();
        // 10 selects compound entries. Each site is parsed in its own try, so a bad entry is
        // skipped.
        for (Tag raw : root.m_128437_("Sites", 10)) try {
            CompoundTag tag = (CompoundTag) raw; List<TrialRing> rings = new ArrayList<>();
            for (Tag ring : tag.m_128437_("Rings", 10))
                rings.add(TrialRing.load((CompoundTag) ring));
            // A site is dropped silently unless it has exactly 10 rings and an Id.
            if (rings.size() != 10 || !tag.m_128403_("Id")) continue;
            // Rotation.valueOf throws IllegalArgumentException for an unknown name, which the
            // catch turns into a skipped site.
            Site site = new Site(tag.m_128342_("Id"),
                    BlockPos.m_122022_(tag.m_128454_("Origin")), Rotation.valueOf(tag.m_128461_("Rotation")),
                    new PeireneRoutes.Plan(rings, tag.m_128451_("Variant"), tag.m_128451_("Lift")));
            // Goes straight into the map and the indexes, bypassing add(), so loading does not
            // mark the data dirty.
            site.lock = uuid(tag, "Lock"); data.sites.put(site.id, site); data.index(site);
        } catch (RuntimeException ignored) {}
        for (Tag raw : root.m_128437_("Accounts", 10)) try {
            // Entries without an Owner are skipped.
            CompoundTag tag = (CompoundTag) raw; if (!tag.m_128403_("Owner")) continue;
            Account account = data.account(tag.m_128342_("Owner"));
            account.paymentSeq = tag.m_128454_("PaymentSeq"); account.readySite = uuid(tag, "ReadySite");
            account.permit = uuid(tag, "Permit"); account.completed = tag.m_128471_("Completed");
            account.rewardGiven = tag.m_128471_("RewardGiven"); account.returnPending = tag.m_128471_("ReturnPending");
            account.rewardId = uuid(tag, "RewardId"); account.firstSite = uuid(tag, "FirstSite");
            account.completedAt = tag.m_128454_("CompletedAt");
            for (Tag item : tag.m_128437_("Offerings", 10)) {
                CompoundTag off = (CompoundTag) item; if (!off.m_128403_("Site")) continue;
                Offering offering = account.offering(off.m_128342_("Site"));
                // Keeps only the low 12 bits, so a stored 0x1fff becomes 0xfff.
                offering.mask = off.m_128451_("Mask") & 0xfff; offering.saddle = uuid(off, "Saddle");
                offering.visited = off.m_128471_("Visited");
            }
            // An account with no Run compound stays without a run.
            if (!tag.m_128425_("Run", 10)) continue;
            CompoundTag run = tag.m_128469_("Run");
            // A run missing any of its three ids is dropped, while the account's other fields are
            // kept.
            if (!run.m_128403_("Id") || !run.m_128403_("Site") || !run.m_128403_("Horse")) continue;
            // The run is attached before Phase.valueOf is called. If that call throws, the account
            // keeps this run in PREPARING with zero counters, and the fields after it are left
            // unread.
            account.run = new Run(run.m_128342_("Id"), run.m_128342_("Site"),
                    run.m_128342_("Horse"), TrialRing.vec(run, "Last"));
            account.run.phase = Phase.valueOf(run.m_128461_("Phase"));
            account.run.elapsed = Math.max(0, run.m_128451_("Elapsed"));
            account.run.ringAge = Math.max(0, run.m_128451_("RingAge"));
            account.run.ringSerial = Math.max(0, run.m_128451_("RingSerial"));
            account.run.ringGap = Math.max(0, run.m_128451_("RingGap"));
            if (run.m_128425_("ActiveRing", 10))
                account.run.activeRing = TrialRing.load(run.m_128469_("ActiveRing"));
            if (run.m_128425_("PreviousRing", 10))
                account.run.previousRing = TrialRing.load(run.m_128469_("PreviousRing"));
            // For example, a stored 14 becomes 10 and -3 becomes 0.
            account.run.passed = Math.max(0, Math.min(10, run.m_128451_("Passed")));
            account.run.prepare = run.m_128451_("Prepare"); account.run.returnTicks = run.m_128451_("ReturnTicks");
            account.run.outside = run.m_128451_("Outside");
        } catch (RuntimeException ignored) {}
        return data;
    }

    /**
     * Sites are written in the LinkedHashMap's insertion order, and accounts in the HashMap's
     * unspecified order.
     */
    @Override public CompoundTag m_7176_(CompoundTag root) {
        ListTag ring = new ListTag();
        for (Site site : sites.values()) {
            CompoundTag tag = new CompoundTag(); uuid(tag, "Id", site.id);
            tag.m_128356_("Origin", site.origin.m_121878_());
            tag.m_128359_("Rotation", site.rotation.name());
            tag.m_128405_("Variant", site.variant); tag.m_128405_("Lift", site.lift);
            uuid(tag, "Lock", site.lock);
            // Every ring is written, but load drops the site unless the list holds exactly 10.
            ListTag list = new ListTag(); site.rings.forEach(r -> list.add(r.save()));
            tag.m_128365_("Rings", list); ring.add(tag);
        }
        root.m_128365_("Sites", ring); ListTag players = new ListTag();
        accounts.forEach((id, account) -> {
            CompoundTag tag = new CompoundTag(); uuid(tag, "Owner", id);
            tag.m_128356_("PaymentSeq", account.paymentSeq);
            uuid(tag, "ReadySite", account.readySite); uuid(tag, "Permit", account.permit);
            tag.m_128379_("Completed", account.completed); tag.m_128379_("RewardGiven", account.rewardGiven);
            tag.m_128379_("ReturnPending", account.returnPending);
            uuid(tag, "RewardId", account.rewardId); uuid(tag, "FirstSite", account.firstSite);
            tag.m_128356_("CompletedAt", account.completedAt);
            ListTag offerings = new ListTag();
            account.offerings.forEach((site, offering) -> {
                CompoundTag off = new CompoundTag(); uuid(off, "Site", site);
                off.m_128405_("Mask", offering.mask); uuid(off, "Saddle", offering.saddle);
                off.m_128379_("Visited", offering.visited); offerings.add(off);
            });
            tag.m_128365_("Offerings", offerings);
            // A null run writes no Run tag, which load reads back as no run.
            if (account.run != null) {
                Run run = account.run; CompoundTag run_ = new CompoundTag();
                uuid(run_, "Id", run.id); uuid(run_, "Site", run.site);
                uuid(run_, "Horse", run.horse); run_.m_128359_("Phase", run.phase.name());
                run_.m_128405_("Elapsed", run.elapsed); run_.m_128405_("Passed", run.passed);
                run_.m_128405_("RingAge", run.ringAge);
                run_.m_128405_("RingSerial", run.ringSerial);
                run_.m_128405_("RingGap", run.ringGap);
                // Null rings are left out, matching load's check for their presence.
                if (run.activeRing != null) run_.m_128365_("ActiveRing", run.activeRing.save());
                if (run.previousRing != null) run_.m_128365_("PreviousRing", run.previousRing.save());
                run_.m_128405_("Prepare", run.prepare); run_.m_128405_("Outside", run.outside);
                run_.m_128405_("ReturnTicks", run.returnTicks); TrialRing.put(run_, "Last", run.last);
                tag.m_128365_("Run", run_);
            }
            players.add(tag);
        });
        // Schema is written as 2, but load does not read it.
        root.m_128365_("Accounts", players); root.m_128405_("Schema", 2); return root;
    }
}
