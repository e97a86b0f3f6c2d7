/*
 * Tracks each player's oracle progress in a tag under KEY in the player's persistent data: whether
 * the initial oracle was handed out and decoded, which entries were read, and a receipt per story
 * with "earned" and "granted" flags. Game events such as trials, ritual rewards, boss kills and
 * fragments mark stories as earned, and deliverStories then turns earned receipts into items in a
 * fixed order. Login, respawn, dimension change and a periodic tick call reconcileStories, so
 * delivery that could not finish is tried again. The reading sessions call decoded and
 * recordReading when a reading finishes, while sync and applyClient mirror the two first-oracle
 * flags to the client.
 */
package dev.belnerix.oracle;

import dev.belnerix.castalia.knowledge.SpringKnowledge;
import dev.belnerix.faith.FaithNetwork;
import dev.belnerix.faith.FaithPatron;
import dev.belnerix.faith.FaithProgression;
import dev.belnerix.faith.FaithTrialData;
import dev.belnerix.faith.FaithTrials;
import dev.belnerix.faith.PatronTrials;
import dev.belnerix.sacred.OracleType;
import dev.belnerix.sanctuary.gateway.GatewayService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class OracleProgression {
    /**
     * Root key of the progress tag; copy carries this whole tag across when a player is cloned.
     */
    public static final String KEY = "belnerix:oracle_progress";
    private static final String STORIES = "story_grants";
    /**
     * bossDefeated writes this into the flame receipt, and flameQualified rejects any receipt
     * holding a different number, which reconcileStories then clears if the flame was never
     * granted.
     */
    private static final int FLAME_QUALIFICATION_VERSION = 2;
    // Players currently receiving stories; guards against re-entrant delivery.
    private static final Set<UUID> DELIVERING = new HashSet<>();
    /**
     * Order matters: deliverStories walks this list front to back and stops at the mortal shadow
     * while the stone oath is not yet granted.
     */
    private static final List<ResourceLocation> AUTO_STORIES = List.of(
            OracleEntries.STONE_OATH, OracleEntries.MORTAL_SHADOW, OracleEntries.UNQUENCHED_FLAME);

    public static boolean isDecoded(Player player) {
        return player.getPersistentData().m_128469_(KEY).m_128471_("firstOracleDecoded");
    }

    public static boolean firstGranted(Player player) {
        return player.getPersistentData().m_128469_(KEY).m_128471_("firstOracleGranted");
    }

    /**
     * Returns the writable progress tag, storing a new empty CompoundTag under KEY when the check
     * fails, so writes always land in the stored tag; the read-only getters skip this step and
     * chain straight off getPersistentData.
     */
    public static CompoundTag state(Player player) {
        CompoundTag forge = player.getPersistentData();
        if (!forge.m_128425_(KEY, 10)) forge.m_128365_(KEY, new CompoundTag());
        return forge.m_128469_(KEY);
    }

    public static boolean canReceiveFurtherOracle(Player player) { return isDecoded(player); }

    /**
     * A null entry is never readable, and every type other than FRAGMENT always is; among
     * fragments, only GODS_EYE is readable before the player has decoded the first oracle.
     */
    public static boolean canRead(Player player, OracleEntry entry) {
        return entry != null && (entry.oracleType() != OracleType.FRAGMENT
                || entry.oracleId().equals(OracleEntries.GODS_EYE) || isDecoded(player));
    }

    /**
     * Returns false for every id until the first oracle is decoded, even when a reading flag is
     * already stored.
     */
    public static boolean hasRead(Player player, ResourceLocation id) {
        return isDecoded(player) && player.getPersistentData().m_128469_(KEY)
                .m_128469_("readings").m_128471_(id.toString());
    }

    /**
     * Returns false without giving anything when the stack has no OracleType, when GODS_EYE was
     * already granted, or when the flame story is already granted or not qualified. The item goes
     * into the slot index from m_36062_, or is dropped at the player when that index is negative.
     */
    public static boolean grant(ServerPlayer player, ItemStack stack) {
        if (OracleType.of(stack) == null) return false;
        OracleEntry entry = OracleEntries.get(stack);
        boolean initial = entry != null && entry.oracleId().equals(OracleEntries.GODS_EYE);
        if (initial && firstGranted(player)) return false;
        if (entry != null && entry.oracleId().equals(OracleEntries.UNQUENCHED_FLAME)
                && (storyGranted(player, entry.oracleId()) || !flameQualified(player))) return false;
        int slot = player.m_150109_().m_36062_();
        if (slot >= 0) {
            player.m_150109_().m_6836_(slot, stack.m_255036_(1));
            player.m_150109_().m_6596_();
            player.f_36096_.m_38946_();
        } else {
            // With no slot index the item is spawned 0.3 above the player's position; if the level
            // refuses the entity, the grant fails and no flag is written.
            ItemEntity drop = new ItemEntity(player.m_284548_(), player.m_20185_(),
                    player.m_20186_() + .3, player.m_20189_(), stack.m_255036_(1));
            drop.m_266426_(player.m_20148_());
            drop.m_32061_();
            if (!player.m_284548_().m_7967_(drop)) return false;
        }
        // The flag is set only after placement succeeded, so if the drop fails, the next login
        // tries the initial oracle again.
        if (initial) state(player).m_128379_("firstOracleGranted", true);
        return true;
    }

    public static boolean storyGranted(Player player, ResourceLocation id) {
        return player.getPersistentData().m_128469_(KEY).m_128469_(STORIES)
                .m_128469_(id.toString()).m_128471_("granted");
    }

    /**
     * Follows the same path as storyGranted but creates STORIES and the per-id tag when missing;
     * every write to a receipt goes through here.
     */
    private static CompoundTag story(Player player, ResourceLocation id) {
        CompoundTag root = state(player);
        if (!root.m_128425_(STORIES, 10)) root.m_128365_(STORIES, new CompoundTag());
        CompoundTag stories = root.m_128469_(STORIES);
        if (!stories.m_128425_(id.toString(), 10)) stories.m_128365_(id.toString(), new CompoundTag());
        return stories.m_128469_(id.toString());
    }

    private static void earned(ServerPlayer player, ResourceLocation id) {
        story(player, id).m_128379_("earned", true);
    }

    /**
     * Works only for ids FourGodOracles knows and players FourGodOracleProgress marks eligible;
     * the earned page is handed out by the second loop of deliverStories.
     */
    public static void earnFragment(ServerPlayer player, ResourceLocation id) {
        if (!FourGodOracleProgress.eligible(player) || FourGodOracles.get(id) == null) return;
        earned(player, id);
        deliverStories(player);
    }

    public static boolean fragmentEarned(Player player, ResourceLocation id) {
        return player.getPersistentData().m_128469_(KEY).m_128469_(STORIES)
                .m_128469_(id.toString()).m_128471_("earned");
    }

    /**
     * A single completed trial of any patron earns the stone oath; reconcileStories does the same
     * once for players whose story_version is still below 1.
     */
    public static void trialCompleted(ServerPlayer player, FaithPatron patron, String trial) {
        if (!FaithTrials.eligible(player) || !FaithTrialData.done(player, patron, trial)) return;
        earned(player, OracleEntries.STONE_OATH);
        deliverStories(player);
    }

    /**
     * offeringReceived runs on every call, before any check. The mortal shadow is earned only once
     * the stone oath item has been granted and every trial of this patron is done.
     */
    public static void ritualRewardReceived(ServerPlayer player, FaithPatron patron) {
        FourGodOracleProgress.offeringReceived(player, patron);
        if (!FaithTrials.eligible(player) || !storyGranted(player, OracleEntries.STONE_OATH)
                || !FaithTrialData.allDone(player, patron)) return;
        earned(player, OracleEntries.MORTAL_SHADOW);
        deliverStories(player);
    }

    /**
     * Example: a player who has read the mortal shadow kills a qualifying boss; the flame receipt
     * stores boss_defeated, version 2 and the boss's registry id, then delivery runs. If an
     * earlier kill already qualified the player, delivery is simply retried and the receipt is
     * left unchanged.
     */
    public static void bossDefeated(ServerPlayer player, EntityType<?> boss) {
        if (player instanceof FakePlayer || player.m_5833_()
                || !shadowDecoded(player) || !BossOracleProgress.qualifies(boss)
                || storyGranted(player, OracleEntries.UNQUENCHED_FLAME)) return;
        if (flameQualified(player)) {
            deliverStories(player);
            return;
        }
        CompoundTag flame = story(player, OracleEntries.UNQUENCHED_FLAME);
        flame.m_128379_("boss_defeated", true);
        flame.m_128405_("qualification_version", FLAME_QUALIFICATION_VERSION);
        flame.m_128359_("boss_type", BuiltInRegistries.f_256780_.m_7981_(boss).toString());
        earned(player, OracleEntries.UNQUENCHED_FLAME);
        deliverStories(player);
    }

    private static boolean shadowDecoded(Player player) {
        return isDecoded(player)
                && state(player).m_128469_("readings").m_128471_(OracleEntries.MORTAL_SHADOW.toString());
    }

    /**
     * Checks the stored boss id against BossOracleProgress on every call, so a receipt whose boss
     * no longer qualifies, or which was written under another version, stops counting. The mortal
     * shadow must also have been read.
     */
    private static boolean flameQualified(Player player) {
        CompoundTag receipt = player.getPersistentData().m_128469_(KEY).m_128469_(STORIES)
                .m_128469_(OracleEntries.UNQUENCHED_FLAME.toString());
        return shadowDecoded(player) && receipt.m_128471_("boss_defeated")
                && receipt.m_128451_("qualification_version") == FLAME_QUALIFICATION_VERSION
                && BossOracleProgress.qualifies(ResourceLocation.m_135820_(receipt.m_128461_("boss_type")));
    }

    /**
     * An ungranted flame receipt that no longer qualifies is stripped of all four fields, so a
     * later kill has to qualify again. The story_version step runs once per player, setting the
     * version before scanning patrons.
     */
    public static void reconcileStories(ServerPlayer player) {
        CompoundTag flame = story(player, OracleEntries.UNQUENCHED_FLAME);
        if (!flame.m_128471_("granted") && !flameQualified(player)) {
            flame.m_128473_("earned"); flame.m_128473_("boss_defeated");
            flame.m_128473_("qualification_version"); flame.m_128473_("boss_type");
        }
        if (!FaithTrials.eligible(player)) return;
        if (state(player).m_128451_("story_version") < 1) {
            state(player).m_128405_("story_version", 1);
            for (FaithPatron patron : FaithPatron.values())
                if (FaithTrialData.anyDone(player, patron)) { earned(player, OracleEntries.STONE_OATH); break; }
        }
        deliverStories(player);
    }

    private static void deliverStories(ServerPlayer player) {
        // DELIVERING.add returns false when the player is already in the set, so a nested call
        // made during a grant returns at once; the finally block removes the id even if a grant
        // throws.
        if (!FaithTrials.eligible(player) || !DELIVERING.add(player.m_20148_())) return;
        try {
            for (ResourceLocation id : AUTO_STORIES) {
                CompoundTag receipt = player.getPersistentData().m_128469_(KEY).m_128469_(STORIES)
                        .m_128469_(id.toString());
                if (!receipt.m_128471_("earned") || receipt.m_128471_("granted")
                        || (id.equals(OracleEntries.UNQUENCHED_FLAME) && !flameQualified(player))) continue;
                // This break ends the whole loop, so the flame is also held back in this pass; a
                // later reconcile tries again.
                if (id.equals(OracleEntries.MORTAL_SHADOW) && !storyGranted(player, OracleEntries.STONE_OATH)) break;
                // Unlike the other stories, the flame waits for a free slot rather than being
                // dropped on the ground.
                if (id.equals(OracleEntries.UNQUENCHED_FLAME) && player.m_150109_().m_36062_() < 0) continue;
                // A failed grant stops delivery for this pass; granted is written only after
                // success, so the story stays pending.
                if (!grant(player, OracleEntries.stack(id))) break;
                receipt.m_128379_("granted", true);
            }
            // Four-god pages go only into free slots; once none is left the loop stops and the
            // remaining earned pages wait for the next reconcile.
            for (FourGodOracles.Page page : FourGodOracles.PAGES) {
                CompoundTag receipt = player.getPersistentData().m_128469_(KEY).m_128469_(STORIES)
                        .m_128469_(page.id().toString());
                if (!receipt.m_128471_("earned") || receipt.m_128471_("granted")) continue;
                int slot = player.m_150109_().m_36062_();
                if (slot < 0) break;
                player.m_150109_().m_6836_(slot, OracleEntries.stack(page.id()));
                player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
                receipt.m_128379_("granted", true);
            }
        } finally { DELIVERING.remove(player.m_20148_()); }
    }

    @SubscribeEvent
    public static void pendingStories(TickEvent.PlayerTickEvent event) {
        // Reconciles at END phase for server players whenever p.f_19797_ is a multiple of 20.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer p && p.f_19797_ % 20 == 0)
            reconcileStories(p);
    }

    /**
     * Returns true only the first time GODS_EYE is decoded. Faith progression is initialized
     * before the flag is set, then four-god progress is unlocked and the state is pushed over
     * three channels; the session tick calls this after recordReading for OPEN_FAITH entries.
     */
    static boolean decoded(ServerPlayer player, OracleEntry entry) {
        if (!entry.oracleId().equals(OracleEntries.GODS_EYE) || isDecoded(player)) return false;
        FaithProgression.initializeAfterOracle(player);
        state(player).m_128379_("firstOracleDecoded", true);
        FourGodOracleProgress.unlocked(player);
        sync(player); FaithNetwork.sync(player); SpringKnowledge.sync(player);
        return true;
    }

    /**
     * Readings are stored only for readable entries. For GODS_EYE before decoding, the spring
     * knowledge sync is skipped here because decoded, which runs right after in the session tick,
     * sends it.
     */
    static void recordReading(ServerPlayer player, OracleEntry entry) {
        if (!canRead(player, entry)) return;
        CompoundTag root = state(player);
        if (!root.m_128425_("readings", 10)) root.m_128365_("readings", new CompoundTag());
        root.m_128469_("readings").m_128379_(entry.oracleId().toString(), true);
        GatewayService.decoded(player, entry);
        OracleBlessings.reconcile(player);
        if (!entry.oracleId().equals(OracleEntries.GODS_EYE) || isDecoded(player)) SpringKnowledge.sync(player);
    }

    /**
     * When the source has no progress tag, the target keeps whatever tag it already had.
     */
    public static void copy(Player from, Player to) {
        if (from.getPersistentData().m_128425_(KEY, 10))
            to.getPersistentData().m_128365_(KEY, from.getPersistentData().m_128469_(KEY).m_6426_());
    }

    public static void sync(ServerPlayer player) {
        OracleNetwork.send(player, new OracleNetwork.State(player.m_20148_(),
                firstGranted(player), isDecoded(player)));
    }

    /**
     * Returns early unless the level's f_46443_ flag is set, then overwrites the two first-oracle
     * flags with the values sent by sync.
     */
    public static void applyClient(Player player, boolean granted, boolean decoded) {
        if (!player.m_9236_().f_46443_) return;
        state(player).m_128379_("firstOracleGranted", granted);
        state(player).m_128379_("firstOracleDecoded", decoded);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // The initial oracle is handed out while firstOracleGranted is unset, and pending patron
        // trials are discarded while the player has not decoded the first oracle.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!firstGranted(player)) grant(player, OracleEntries.initial());
            if (!isDecoded(player)) PatronTrials.discardPending(player);
            reconcileStories(player);
            sync(player);
        }
    }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { copy(event.getOriginal(), event.getEntity()); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer p) { reconcileStories(p); sync(p); } }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer p) { reconcileStories(p); sync(p); } }
    private OracleProgression() {}
}
