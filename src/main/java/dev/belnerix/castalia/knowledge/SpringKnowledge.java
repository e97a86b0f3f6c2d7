/*
 * Keeps a per-player record of learned lore entries in a server-wide spring ledger and turns items
 * thrown into a spring into new knowledge. `profile` reads and upgrades a player's saved tag, and
 * `writable` makes sure one exists. `knows`, `pool` and `snapshot` decide what counts as learned,
 * what can still be drawn and what the client is shown. `accept` draws one weighted entry per day
 * and leaves a pending token; `sendPending` re-sends that token every 100 ticks until
 * `acknowledge` clears it. `acceptLaurel` reveals every remaining eligible entry at once, and the
 * event handlers re-sync the client or record statue and structure discoveries.
 */
package dev.belnerix.castalia.knowledge;

import dev.belnerix.ModItems;
import dev.belnerix.apollo.SolarLaurel;
import dev.belnerix.castalia.CastalianSpringData;
import dev.belnerix.castalia.CastalianSpringDetector;
import dev.belnerix.castalia.CastalianSpringNetwork;
import dev.belnerix.commands.CommandPolicy;
import dev.belnerix.faith.FaithPatron;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;
import dev.belnerix.statue.StatueKind;
import dev.belnerix.statue.StatueSanctuary;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class SpringKnowledge {
    /**
     * Message type ids passed to CastalianSpringNetwork.send: SYNC carries the full snapshot and
     * READ carries the pending entry for the client to read.
     */
    public static final int SYNC = 4;
    public static final int READ = 5;
    public static final int EFFECT = 6;
    /**
     * Schema version stamped on saved profiles; profile() upgrades any stored entry below it, and
     * new entries start at it.
     */
    private static final int LEDGER_VERSION = 3;

    private SpringKnowledge() {
    }

    /**
     * Resolves the ledger through the player's server rather than the player's current level, so
     * the same ledger is used whichever dimension the player is in.
     */
    public static CastalianSpringData ledger(ServerPlayer player) {
        return CastalianSpringData.get(player.m_20194_().m_129783_());
    }

    /**
     * Returns the live stored tag, so callers that modify it change the ledger directly. When no
     * entry exists it returns a fresh, unattached tag, and writes to that tag are lost; use
     * writable() to create the entry.
     */
    public static CompoundTag profile(ServerPlayer player) {
        var data = ledger(player);
        var saved = data.knowledge.get(player.m_20148_());
        if (saved == null) return new CompoundTag();
        // Upgrade older ledger entries with knowledge implied by what was already learned.
        if (saved.m_128451_("version") < LEDGER_VERSION) {
            // Type 8 selects a list of string tags.
            ListTag known = saved.m_128437_("known", 8);
            var ids = new HashSet<String>();
            for (Tag tag : known) ids.add(tag.m_7916_());
            // Entries below version 2 gain the upgraded form of items already known, e.g. a list
            // holding "belnerix:hermes_wings" gains "belnerix:impervious_hermes_wings". The
            // ids.add guard keeps an id from being appended twice.
            if (saved.m_128451_("version") < 2) {
                if (ids.contains("belnerix:hermes_wings")
                        && ids.add("belnerix:impervious_hermes_wings")) {
                    known.add(StringTag.m_129297_("belnerix:impervious_hermes_wings"));
                }
                if ((ids.contains("belnerix:heracles_poison")
                        || ids.contains("belnerix:heracles_forging"))
                        && ids.add("belnerix:unstoppable_heracles_poison")) {
                    known.add(StringTag.m_129297_("belnerix:unstoppable_heracles_poison"));
                }
            }
            String[][] weapons = {
                    {"two_edges_of_spear", "achilles_replica"}, {"forest_and_moon", "artemis_replica"},
                    {"bronze_bears_war", "ares_replica"}, {"youth_undrunk", "hebe_replica"}
            };
            // Snapshot taken before the loop, so ids added for one weapon are never matched as a
            // witnessed weapon by a later iteration.
            Set<String> previouslyKnown = Set.copyOf(ids);
            for (String[] weapon : weapons) {
                boolean witnessedWeapon = previouslyKnown.stream()
                        .anyMatch(id -> KnowledgeCatalog.canonicalId(id).equals("belnerix:" + weapon[0]));
                if (!witnessedWeapon) continue;
                // Knowing e.g. "belnerix:forest_and_moon" (or an alias of it) adds artemis_replica
                // and undying_smith_fire. The shared smith-fire id is appended only once even when
                // several weapons are known.
                for (String unlocked : new String[]{weapon[1], "undying_smith_fire"}) {
                    if (ids.add("belnerix:" + unlocked)) {
                        known.add(StringTag.m_129297_("belnerix:" + unlocked));
                    }
                }
            }
            // Puts the list back because it may not be attached to the tag, for instance when
            // "known" was absent and a new empty list was returned.
            saved.m_128365_("known", known);
            saved.m_128405_("version", LEDGER_VERSION);
            // Marks the ledger changed so the upgraded entry is persisted.
            data.m_77762_();
        }
        return saved;
    }

    /**
     * Calls profile() first so an existing entry is upgraded before it is handed out for writing.
     * Otherwise a new entry is created with its owner and the current version.
     */
    static CompoundTag writable(ServerPlayer player) {
        profile(player);
        return ledger(player).knowledge.computeIfAbsent(player.m_20148_(), id -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("owner", id);
            tag.m_128405_("version", LEDGER_VERSION);
            return tag;
        });
    }

    public static boolean allUnlocked(ServerPlayer player) {
        return profile(player).m_128471_("admin_all_knowledge");
    }

    /**
     * Must run on the server thread. It sets a flag rather than writing ids, so entries added to
     * the catalog later also count as known. The returned count includes only canonical ids, so
     * aliases are not counted twice.
     */
    public static int unlockAll(ServerPlayer player) {
        if (!player.m_20194_().m_18695_()) {
            throw new IllegalStateException("Knowledge command off server thread");
        }
        writable(player).m_128379_("admin_all_knowledge", true);
        ledger(player).m_77762_();
        sync(player);
        return (int) KnowledgeCatalog.entries().stream()
                .filter(entry -> entry.id().equals(KnowledgeCatalog.canonicalId(entry.id()))).count();
    }

    // "/belnerix knowledge [player]" unlocks every entry for the caller or the named player.
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Requires permission level 2. Without an argument the command targets the player who ran
        // it.
        CommandPolicy.register(event, Commands.m_82127_("belnerix").then(Commands.m_82127_("knowledge")
                .requires(source -> source.m_6761_(2))
                .executes(c -> unlock(c.getSource(), c.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(c -> unlock(c.getSource(), EntityArgument.m_91474_(c, "player"))))));
    }

    private static int unlock(CommandSourceStack source, ServerPlayer player) {
        int count = unlockAll(player);
        // Reports the unlocked count back to the command source and returns it as the command
        // result.
        source.m_288197_(() -> Component.m_237110_("command.belnerix.knowledge.unlocked", count), true);
        return count;
    }

    /**
     * Checks are ordered. The admin flag wins only for ids present in the catalog. Afterglow
     * lessons stay hidden until afterglow is opened, and voyage entries and the pegasus bridle
     * stay hidden until the oracle is ready, even if they are stored. Otherwise stored ids are
     * compared in canonical form, so an alias saved in the list still matches.
     */
    public static boolean knows(ServerPlayer player, String id) {
        String canonical = KnowledgeCatalog.canonicalId(id);
        if (allUnlocked(player) && KnowledgeCatalog.get(canonical) != null) {
            return true;
        }
        if (AfterglowKnowledge.lesson(canonical) && !AfterglowKnowledge.opened(player)) return false;
        if ((OracleKnowledge.voyage(canonical)
                || canonical.equals("belnerix:pegasus_bridle"))
                && !OracleKnowledge.ready(player, canonical)) return false;
        for (Tag tag : profile(player).m_128437_("known", 8)) {
            if (canonical.equals(KnowledgeCatalog.canonicalId(tag.m_7916_()))) return true;
        }
        return false;
    }

    public static CompoundTag snapshot(ServerPlayer player) {
        // Reconciles oracle state first so the stage and known checks below see its current
        // result.
        OracleKnowledge.reconcile(player);
        CompoundTag out = new CompoundTag();
        out.m_128362_("owner", player.m_20148_());
        int stage = KnowledgeStages.current(player);
        out.m_128405_("knowledge_stage", stage);
        out.m_128379_("admin_all_knowledge", allUnlocked(player));
        out.m_128379_("afterglow_open", AfterglowKnowledge.opened(player));
        ListTag learned = new ListTag();
        ListTag catalog = new ListTag();
        for (KnowledgeCatalog.Entry entry : KnowledgeCatalog.entries()) {
            // && binds tighter than ||, so an entry is skipped when it is disabled and the player
            // lacks the admin flag, when its id is an alias, or when it is in category 6 and
            // afterglow is not open.
            if (!entry.enabled() && !allUnlocked(player)
                    || !entry.id().equals(KnowledgeCatalog.canonicalId(entry.id()))
                    || entry.category() == 6
                    && !AfterglowKnowledge.opened(player)) {
                continue;
            }
            // The learned list holds full snapshots. Catalog rows drop the body and aliases and
            // carry learned and available flags instead.
            boolean known = knows(player, entry.id());
            if (known) learned.add(entry.snapshot());
            CompoundTag row = entry.snapshot();
            row.m_128473_("body");
            row.m_128473_("aliases");
            row.m_128379_("learned", known);
            row.m_128379_("available", entry.eligible(player, stage));
            catalog.add(row);
        }
        out.m_128365_("entries", learned);
        out.m_128365_("catalog", catalog);
        return out;
    }

    public static void sync(ServerPlayer player) {
        CastalianSpringNetwork.send(player, SYNC, snapshot(player));
    }

    /**
     * The entries a spring can still teach: enabled, not yet known, and eligible at the player's
     * current stage.
     */
    public static List<KnowledgeCatalog.Entry> pool(ServerPlayer player) {
        int stage = KnowledgeStages.current(player);
        return KnowledgeCatalog.entries().stream()
                .filter(entry -> entry.enabled()
                        && !knows(player, entry.id()) && entry.eligible(player, stage)).toList();
    }

    /**
     * Day index is day time divided by 24000, floored. With a day time of 50000 the day is 2, and
     * a last success on day 1 allows a new claim. A player with no stored long (type 4) can always
     * claim.
     */
    public static boolean canClaim(ServerPlayer player) {
        CompoundTag saved = profile(player);
        long today = Math.floorDiv(player.m_20194_().m_129783_().m_46468_(), 24000L);
        return !saved.m_128425_("last_success_day", 4)
                || today > saved.m_128454_("last_success_day");
    }

    /**
     * Entries that match a faith trial weigh 6 once that patron's proof is granted and 2 before;
     * the first matching trial decides. Other entries weigh 3 when their order is 2 or 7, and 1
     * otherwise.
     */
    private static int weight(ServerPlayer player, KnowledgeCatalog.Entry entry) {
        for (FaithPatron patron : FaithPatron.values()) {
            for (String trial : patron.trials) {
                if (KnowledgeCatalog.canonicalId(TrialKnowledge.id(patron, trial)).equals(entry.id())) {
                    return player.getPersistentData().m_128469_("belnerix:faith_trials")
                            .m_128469_(patron.id).m_128471_("proof_granted") ? 6 : 2;
                }
            }
        }
        return entry.order() == 2 || entry.order() == 7 ? 3 : 1;
    }

    /**
     * Must run on the server thread. It teaches one entry and consumes one item from the thrown
     * stack.
     */
    public static boolean accept(ItemEntity item, ServerPlayer player,
                                 CastalianSpringData.Spring spring) {
        if (!player.m_20194_().m_18695_()) {
            throw new IllegalStateException("Spring transaction off server thread");
        }
        // Only one draw per day, and none while an earlier draw has not been acknowledged.
        if (!canClaim(player) || profile(player).m_128403_("pending_token")) return false;
        List<KnowledgeCatalog.Entry> candidates = pool(player);
        if (candidates.isEmpty()) return false;
        // When any candidates are marked as priority for this player, the draw is limited to them.
        var essentials = candidates.stream()
                .filter(candidate -> ArtifactKnowledgeRegistry.priority(player, candidate.id())).toList();
        if (!essentials.isEmpty()) candidates = essentials;
        // Every weight is at least 1 and the pool is non-empty here, so total is positive. The
        // roll falls in [0, total).
        int total = candidates.stream().mapToInt(candidate -> weight(player, candidate)).sum();
        int roll = player.m_217043_().m_188503_(total);
        KnowledgeCatalog.Entry chosen = candidates.get(0);
        // With weights 1, 3, 2 and a roll of 4: 4-1=3, then 3-3=0, then 0-2=-2 < 0, so the third
        // entry is chosen.
        for (KnowledgeCatalog.Entry entry : candidates) {
            roll -= weight(player, entry);
            if (roll < 0) {
                chosen = entry;
                break;
            }
        }
        // Records the chosen id and today's day index, then sets a fresh pending token and id that
        // stay until the client acknowledges them.
        CompoundTag state = writable(player);
        ListTag known = state.m_128437_("known", 8);
        known.add(StringTag.m_129297_(chosen.id()));
        state.m_128365_("known", known);
        state.m_128356_("last_success_day",
                Math.floorDiv(player.m_20194_().m_129783_().m_46468_(), 24000L));
        state.m_128362_("pending_token", UUID.randomUUID());
        state.m_128359_("pending_id", chosen.id());
        // Tags the entity as used; acceptLaurel refuses entities carrying this tag.
        item.getPersistentData().m_128379_("belnerix:castalia_used", true);
        // Shrinks a copy of the stack by one, then discards the entity if the stack is empty or
        // stores the reduced copy otherwise.
        ItemStack rest = item.m_32055_().m_41777_();
        rest.m_41774_(1);
        if (rest.m_41619_()) item.m_146870_();
        else item.m_32045_(rest);
        // Persists first, then syncs the catalog, then sends the READ message for the new entry.
        ledger(player).m_77762_();
        sync(player);
        sendPending(player, false);
        // Sends the spring visual to players within 6 of the spring's center and plays a sound at
        // the anchor.
        var visual = CastalianSpringNetwork.visual(player.m_284548_(), spring.anchor, spring.rotation);
        CastalianSpringNetwork.near(player.m_284548_(),
                CastalianSpringDetector.center(spring.anchor, spring.rotation), 6, visual);
        player.m_284548_().m_5594_(null, spring.anchor, SoundEvents.f_144243_,
                SoundSource.BLOCKS, 0.6F, 1.35F);
        return true;
    }

    public static boolean acceptLaurel(ItemEntity item, ServerPlayer player,
                                       CastalianSpringData.Spring spring) {
        if (!player.m_20194_().m_18695_()) {
            throw new IllegalStateException("Spring transaction off server thread");
        }
        // Only a Solar Laurel that has not already been used at a spring is accepted.
        if (!item.m_32055_().m_150930_(ModItems.APOLLO_SOLAR_LAUREL.get())
                || item.getPersistentData().m_128471_("belnerix:castalia_used")) {
            return false;
        }
        int stage = SolarLaurel.stage(player);
        // Stage 0 rejects the laurel and sends a throttled "unread" message.
        if (stage == 0) {
            laurelFeedback(item, player, "unread");
            return false;
        }
        // Refuses when the stored "known" tag is not a list, or is a non-empty list of non-string
        // tags, leaving that data untouched.
        Tag stored = profile(player).m_128423_("known");
        if (stored != null && (!(stored instanceof ListTag list)
                || !list.isEmpty() && list.m_7264_() != 8)) {
            return false;
        }
        List<KnowledgeCatalog.Entry> candidates = pool(player);
        if (candidates.isEmpty()) {
            laurelFeedback(item, player, "complete");
            return false;
        }

        // Builds the new profile on a copy. If storing it throws, the previous entry is restored,
        // or the entry is removed when none existed.
        var data = ledger(player);
        var before = data.knowledge.get(player.m_20148_());
        var updated = profile(player).m_6426_();
        updated.m_128362_("owner", player.m_20148_());
        updated.m_128405_("version", LEDGER_VERSION);
        ListTag known = updated.m_128437_("known", 8);
        var present = new HashSet<String>();
        for (Tag tag : known) present.add(tag.m_7916_());
        // Appends every candidate not already present, so repeated ids are not duplicated.
        for (KnowledgeCatalog.Entry entry : candidates) {
            if (present.add(entry.id())) known.add(StringTag.m_129297_(entry.id()));
        }
        updated.m_128365_("known", known);
        try {
            data.knowledge.put(player.m_20148_(), updated);
            data.m_77762_();
        } catch (RuntimeException failure) {
            if (before == null) data.knowledge.remove(player.m_20148_());
            else data.knowledge.put(player.m_20148_(), before);
            return false;
        }
        item.getPersistentData().m_128379_("belnerix:castalia_used", true);
        ItemStack rest = item.m_32055_().m_41777_();
        rest.m_41774_(1);
        if (rest.m_41619_()) item.m_146870_();
        else item.m_32045_(rest);
        sync(player);
        var visual = CastalianSpringNetwork.visual(player.m_284548_(), spring.anchor, spring.rotation);
        CastalianSpringNetwork.near(player.m_284548_(),
                CastalianSpringDetector.center(spring.anchor, spring.rotation), 7, visual);
        player.m_284548_().m_5594_(null, spring.anchor, SoundEvents.f_11739_, SoundSource.BLOCKS,
                0.55F, 1.6F);
        // Message type 8 tells the client how many entries were revealed and the laurel's stage.
        CompoundTag result = new CompoundTag();
        result.m_128405_("revealed", candidates.size());
        result.m_128405_("stage", SolarLaurel.stage(player));
        CastalianSpringNetwork.send(player, 8, result);
        return true;
    }

    /**
     * Throttled per item entity through its persistent data: a message is shown only if none was
     * shown in the last 100 ticks of level time.
     */
    private static void laurelFeedback(ItemEntity item, ServerPlayer player, String key) {
        var saved = item.getPersistentData();
        long now = player.m_284548_().m_46467_();
        if (!saved.m_128425_("apollo_last_feedback", 4)
                || now - saved.m_128454_("apollo_last_feedback") >= 100L) {
            saved.m_128356_("apollo_last_feedback", now);
            player.m_5661_(Component.m_237115_(
                    "message.belnerix.apollo_solar_laurel." + key), true);
        }
    }

    /**
     * Clears the pending read only when the token matches, so a stale or foreign token leaves it
     * in place.
     */
    public static void acknowledge(ServerPlayer player, UUID token) {
        CompoundTag saved = profile(player);
        if (saved.m_128403_("pending_token")
                && saved.m_128342_("pending_token").equals(token)) {
            saved.m_128473_("pending_token");
            saved.m_128473_("pending_id");
            ledger(player).m_77762_();
        }
    }

    /**
     * Drops the pending read instead of sending it when its entry is missing or disabled, or is a
     * voyage entry the oracle is not ready for. Otherwise it sends READ with the token; resume is
     * true for the periodic re-sends from tick().
     */
    private static void sendPending(ServerPlayer player, boolean resume) {
        CompoundTag saved = profile(player);
        if (!saved.m_128403_("pending_token")) return;
        KnowledgeCatalog.Entry entry = KnowledgeCatalog.get(saved.m_128461_("pending_id"));
        if (entry == null || !entry.enabled() || OracleKnowledge.voyage(entry.id())
                && !OracleKnowledge.ready(player, entry.id())) {
            saved.m_128473_("pending_token");
            saved.m_128473_("pending_id");
            ledger(player).m_77762_();
            return;
        }
        CompoundTag msg = entry.snapshot();
        msg.m_128362_("owner", player.m_20148_());
        msg.m_128362_("token", saved.m_128342_("pending_token"));
        msg.m_128379_("resume", resume);
        CastalianSpringNetwork.send(player, READ, msg);
    }

    /**
     * Returns early for discoveries already recorded, so they neither create a ledger entry nor
     * mark the ledger changed.
     */
    private static void discover(ServerPlayer player, String id) {
        if (profile(player).m_128469_("discoveries").m_128471_(id)) return;
        var state = writable(player);
        CompoundTag discoveries = state.m_128469_("discoveries");
        discoveries.m_128379_(id, true);
        state.m_128365_("discoveries", discoveries);
        ledger(player).m_77762_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs at the end phase of every 100th tick of a server player.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 100 != 0) {
            return;
        }
        // Re-sends any pending read before the spectator and alive check, so dead or spectating
        // players still receive it.
        sendPending(player, true);
        if (player.m_5833_() || !player.m_6084_()) return;
        for (StatueKind kind : StatueKind.values()) {
            if (StatueSanctuary.near(player.m_9236_(), player.m_20182_(), kind)) {
                discover(player, "statue_" + kind.patron.id);
            }
        }
        var structures = player.m_284548_().m_215010_();
        var registry = player.m_284548_().m_9598_().m_175515_(Registries.f_256944_);
        // Records a discovery when the player stands inside a valid start of either named
        // structure; names beginning with "hephaestus" map to "forge" and the other to "coronai".
        for (String name : List.of("hephaestus_forge_chamber", "koronai_central_square")) {
            Structure structure = registry.m_7745_(new ResourceLocation("belnerix", name));
            if (structure != null && structures.m_220524_(player.m_20183_(), structure).m_73603_()) {
                discover(player, name.startsWith("hephaestus") ? "forge" : "coronai");
            }
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    /**
     * Syncs only the given player when one is set, otherwise every player on the list.
     */
    @SubscribeEvent
    public static void reload(OnDatapackSyncEvent event) {
        if (event.getPlayer() != null) sync(event.getPlayer());
        else for (ServerPlayer player : event.getPlayerList().m_11314_()) sync(player);
    }
}
