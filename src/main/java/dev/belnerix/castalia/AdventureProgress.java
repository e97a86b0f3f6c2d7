/*
 * Builds a read-only NBT summary of a player's oracle and faith-trial progress, and sets the
 * per-patron offering flags that the summary reports. snapshot reads the player's persistent
 * oracle and faith tags and checks the inventory. It then walks every oracle entry and every
 * FaithPatron, and finally adds one entry for each registered Extension. Extensions must be
 * registered before a snapshot is taken to appear in it.
 */
package dev.belnerix.castalia;

import dev.belnerix.ModItems;
import dev.belnerix.castalia.knowledge.KnowledgeStages;
import dev.belnerix.castalia.knowledge.TrialKnowledge;
import dev.belnerix.faith.FaithPatron;
import dev.belnerix.faith.FaithTrialData;
import dev.belnerix.faith.FaithTrials;
import dev.belnerix.oracle.FourGodOracles;
import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.oracle.OracleProgression;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AdventureProgress {
    /**
     * Extension plugs extra progress into the snapshot; an empty Optional means the provider adds
     * nothing for that player, and id() is written on its entry as "provider".
     */
    public interface Extension {
        ResourceLocation id();

        Optional<CompoundTag> visibleSnapshot(ServerPlayer player);
    }

    /**
     * The LinkedHashMap keeps insertion order, so extension entries appear in the snapshot in the
     * order they were registered.
     */
    private static final Map<ResourceLocation, Extension> EXTENSIONS =
            new LinkedHashMap<>();

    public static void register(Extension extension) {
        // putIfAbsent returns the provider already stored under the same id, so a duplicate id
        // throws and the first registration stays.
        if (EXTENSIONS.putIfAbsent(extension.id(), extension) != null) {
            throw new IllegalArgumentException("Duplicate progress provider");
        }
    }

    public static void offeringAccepted(ServerPlayer player, FaithPatron patron) {
        FaithTrialData.patron(player, patron).m_128379_("legal_offering_accepted", true);
    }

    /**
     * A received replica also sets the accepted and completed flags, so the later state implies
     * the earlier steps even if offeringAccepted never ran.
     */
    public static void replicaReceived(ServerPlayer player, FaithPatron patron) {
        CompoundTag state = FaithTrialData.patron(player, patron);
        state.m_128379_("legal_offering_accepted", true);
        state.m_128379_("legal_offering_completed", true);
        state.m_128379_("legal_replica_received", true);
    }

    public static void awakened(ServerPlayer player, FaithPatron patron) {
        FaithTrialData.patron(player, patron).m_128379_("legal_awakened_received", true);
    }

    /**
     * Builds a one-item stack of the item and asks the inventory's m_36063_ whether it holds it.
     */
    private static boolean holds(ServerPlayer player, Item item) {
        return player.m_150109_().m_36063_(new ItemStack(item));
    }

    public static CompoundTag snapshot(ServerPlayer player) {
        CompoundTag root = new CompoundTag();
        root.m_128405_("version", 1);
        root.m_128362_("owner", player.m_20148_());
        root.m_128356_("captured", player.m_284548_().m_46467_());
        CompoundTag oracle =
                player.getPersistentData().m_128469_("belnerix:oracle_progress");
        CompoundTag faith =
                player.getPersistentData().m_128469_("belnerix:faith_trials");
        // firstOracleDecoded gates several results: it marks GODS_EYE as read, makes STONE_OATH
        // and every four-god oracle known, and sets the stage to at least "faith".
        boolean unlocked = oracle.m_128471_("firstOracleDecoded");
        root.m_128379_("faith_unlocked", unlocked);
        root.m_128405_("knowledge_stage", KnowledgeStages.current(player));
        ListTag pages = new ListTag();
        int readCount = 0;
        int grantedCount = 0;
        for (ResourceLocation id : OracleEntries.all()) {
            CompoundTag receipt = oracle.m_128469_("story_grants").m_128469_(id.toString());
            // GODS_EYE is the starting entry; it is always listed, its granted flag comes from
            // firstOracleGranted instead of a story receipt, and its earned flag copies granted.
            boolean initial = id.equals(OracleEntries.GODS_EYE);
            boolean granted = initial ? oracle.m_128471_("firstOracleGranted") :
                    receipt.m_128471_("granted");
            boolean read = initial && unlocked ||
                    oracle.m_128469_("readings").m_128471_(id.toString());
            boolean held = holds(player, OracleEntries.stack(id).m_41720_());
            // Because && binds tighter than ||, each id test pairs with its own condition; for
            // example, MORTAL_SHADOW becomes known once STONE_OATH is story-granted, even before
            // it is read or held.
            boolean known = initial || granted || read || held ||
                    id.equals(OracleEntries.STONE_OATH) && unlocked ||
                    id.equals(OracleEntries.MORTAL_SHADOW) &&
                            OracleProgression.storyGranted(
                            player, OracleEntries.STONE_OATH) ||
                    unlocked && FourGodOracles.get(id) != null;
            if (!known) {
                continue;
            }
            CompoundTag page = new CompoundTag();
            page.m_128359_("id", id.toString());
            page.m_128359_("title", OracleEntries.get(id).title());
            page.m_128379_("earned", initial ? granted :
                    receipt.m_128471_("earned"));
            page.m_128379_("granted", granted);
            page.m_128379_("read", read);
            page.m_128379_("held", held);
            pages.add(page);
            // Reads and grants are counted only over listed pages, so entries that are not yet
            // known never add to oracle_reads or oracle_grants.
            if (read) readCount++;
            if (granted) grantedCount++;
        }
        root.m_128365_("oracles", pages);
        root.m_128405_("oracle_reads", readCount);
        root.m_128405_("oracle_grants", grantedCount);
        // Picks the furthest stage reached: a player with STONE_OATH granted but not MORTAL_SHADOW
        // gets "oath", whatever the unlocked flag is.
        root.m_128359_("stage", OracleProgression.storyGranted(
                player, OracleEntries.MORTAL_SHADOW) ? "shadow" :
                OracleProgression.storyGranted(player,
                        OracleEntries.STONE_OATH) ? "oath" :
                        unlocked ? "faith" : "begin");
        int replicas = 0;
        int divine = 0;
        int doneTotal = 0;
        ListTag patrons = new ListTag();
        for (FaithPatron patron : FaithPatron.values()) {
            CompoundTag source = faith.m_128469_(patron.id);
            CompoundTag out = new CompoundTag();
            out.m_128359_("id", patron.id);
            out.m_128359_("proof_name", patron.proof().m_5524_());
            out.m_128379_("proof", source.m_128471_("proof_granted"));
            for (String key : List.of("legal_offering_accepted",
                    "legal_offering_completed", "legal_replica_received",
                    "legal_awakened_received")) {
                out.m_128379_(key, source.m_128471_(key));
            }
            out.m_128379_("proof_held", holds(player, patron.proof()));
            out.m_128379_("replica_held", holds(player, patron.futureOfferingReward()));
            // This switch expression has no default, so the compiler requires it to cover every
            // FaithPatron constant; adding a constant without a case here fails to compile.
            Item actual = switch (patron) {
                case ACHILLES -> ModItems.ACHILLES_SPEAR.get();
                case ARTEMIS -> ModItems.ARTEMIS_BOW.get();
                case ARES -> ModItems.ARES_GAUNTLET.get();
                case HEBE -> ModItems.HEBE_CHALICE.get();
            };
            out.m_128379_("divine_held", holds(player, actual));
            // The replicas and divine totals count the stored flags, not items currently held.
            if (source.m_128471_("legal_replica_received")) replicas++;
            if (source.m_128471_("legal_awakened_received")) divine++;
            ListTag trials = new ListTag();
            int done = 0;
            for (String id : patron.trials) {
                CompoundTag trial = new CompoundTag();
                boolean visible =
                        TrialKnowledge.visible(player, patron, id);
                trial.m_128379_("revealed", visible);
                // The position is the first index of id in patron.trials, so a repeated trial id
                // would report the earlier position.
                trial.m_128405_("position", Arrays.asList(
                        patron.trials).indexOf(id));
                // Hidden trials still report revealed, position and done, but get no tooltip key.
                if (visible) {
                    trial.m_128359_("key", "tooltip.belnerix.faith." +
                            patron.id + ".trial." + id);
                }
                boolean completed = source.m_128471_("trial_" + id);
                trial.m_128379_("done", completed);
                if (completed) done++;
                // Counters are built only for visible, unfinished trials, and are chosen by the
                // "patronId:trialId" key.
                if (visible && !completed) {
                    switch (patron.id + ":" + id) {
                        case "achilles:low_health" -> counter(trial, "count",
                                source.m_128451_("low_health_kills"), 10);
                        case "achilles:endurance" -> {
                            // Remaining ticks are clamped at 0; combat types count only while the
                            // window is open. Seconds are rounded up: 21 ticks give (21+19)/20 =
                            // 2, 20 ticks give 1, and 0 gives 0.
                            long remaining = Math.max(0L,
                                    FaithTrials.combatDeadline(player) -
                                            player.m_284548_().m_46467_());
                            counter(trial, "combat", remaining > 0L ?
                                    FaithTrials.combatTypes(player) : 0, 5);
                            trial.m_128405_("seconds",
                                    (int) ((remaining + 19L) / 20L));
                        }
                        case "artemis:night_hunt" -> {
                            // Stored kills count only if the stored day equals time/24000, the
                            // dimension matches, m_63967_ is false, the time of day is in [13000,
                            // 23000), and the time is not before night_last_time. For example,
                            // time 37000 is day 1 with 13000 left over, which is inside the
                            // window; failing any test shows 0.
                            boolean same =
                                    source.m_128454_("night_day") ==
                                            player.m_284548_().m_46468_() / 24000L &&
                                            source.m_128461_("night_dimension").equals(
                                                    player.m_9236_().m_46472_().m_135782_().toString()) &&
                                            !player.m_9236_().m_6042_().m_63967_() &&
                                            Math.floorMod(player.m_9236_().m_46468_(), 24000) >= 13000 &&
                                            Math.floorMod(player.m_9236_().m_46468_(), 24000) < 23000 &&
                                            player.m_9236_().m_46468_() >=
                                                    source.m_128454_("night_last_time");
                            counter(trial, "count", same ?
                                    source.m_128451_("night_kills") : 0, 10);
                        }
                        case "ares:army" -> {
                            counter(trial, "army",
                                    source.m_128451_("hostile_kills"), 200);
                            // types is the key count of the hostile_types tag, reported next to
                            // the kill counter.
                            trial.m_128405_("types", source.m_128469_(
                                    "hostile_types").m_128440_());
                        }
                        case "hebe:flowers" -> counter(trial, "count",
                                source.m_128451_("flowers_grown"), 64);
                        case "hebe:resilience" -> {
                            // Resilience reports a fixed current of 0 against 12; the real
                            // progress goes in ratio, read from the faith tag's top-level
                            // heracles_trial_progress and not from the patron's own tag.
                            counter(trial, "resilience", 0, 12);
                            trial.m_128347_("ratio",
                                    faith.m_128459_("heracles_trial_progress"));
                        }
                        default -> {
                        }
                    }
                }
                trials.add(trial);
            }
            out.m_128365_("trials", trials);
            out.m_128405_("done", done);
            doneTotal += done;
            out.m_128379_("awakening_implemented", true);
            if (patron == FaithPatron.HEBE) {
                CompoundTag h = player.getPersistentData().m_128469_("belnerix:hebe");
                // Reads the list with NBT type 8 (string tags); the HashSet drops equal entries,
                // so a blessing stored twice counts once.
                out.m_128405_("blessings", new HashSet<>(h.m_128437_("hebe_blessings_obtained", 8)).size());
                out.m_128379_("armed", h.m_128403_("hebe_ritual_token"));
            }
            patrons.add(out);
        }
        root.m_128365_("patrons", patrons);
        root.m_128405_("trials_done", doneTotal);
        root.m_128405_("replicas", replicas);
        root.m_128405_("divine", divine);
        ListTag extra = new ListTag();
        for (Extension provider : EXTENSIONS.values()) {
            provider.visibleSnapshot(player).ifPresent(data -> {
                // Each provider's data is passed through m_6426_ before the provider id is added,
                // and that result goes into the list.
                CompoundTag copy = data.m_6426_();
                copy.m_128359_("provider", provider.id().toString());
                extra.add(copy);
            });
        }
        root.m_128365_("extensions", extra);
        return root;
    }

    /**
     * Writes the counter kind and goal; current is clamped at 0, so a negative stored count shows
     * as 0.
     */
    private static void counter(CompoundTag trial, String type, int current, int goal) {
        trial.m_128359_("counter", type);
        trial.m_128405_("current", Math.max(0, current));
        trial.m_128405_("goal", goal);
    }

    /**
     * Only static members, so no instances are made.
     */
    private AdventureProgress() {
    }
}
