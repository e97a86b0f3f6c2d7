/*
 * Counts progress for the Ares and Hebe trials from damage, death, Strength, tick and bone meal
 * hooks, storing marks in entity persistent data and in per-patron tags from FaithTrialData.
 * beforeHit snapshots a hit onto a thread-local stack, the cancelled listener flags it, and
 * afterHit pops it and records a fight start on a target that really lost health or absorption;
 * killed later reads that start for the strong_enemy test. Strength given to an iron golem is
 * marked by strengthAdded, so a ravager kill by that golem queues its owner in overworld saved
 * data until claimPending grants war_drums. beforeBloom and afterBloom bracket one bone meal use
 * and compare flower sets.
 */
package dev.belnerix.faith;

import dev.belnerix.oracle.FourGodOracleProgress;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class PatronTrials {

    public static final String FIGHTS   = "belnerix:ares_fights";
    public static final String STRENGTH = "belnerix:ares_strength";
    /**
     * Set on a dead target once a qualifying killer is seen, so a repeated killed call for the
     * same entity adds no second count.
     */
    private static final String COUNTED  = "belnerix:ares_death_counted";

    private PatronTrials() {}

    /* Overworld game time, so every dimension shares one clock. */
    static long now(ServerPlayer player) {
        return player.m_20194_().m_129783_().m_46467_();
    }

    /* ------------------------------------------------------------ Ares:
     * "strong_enemy" -- killing an enemy with more than ten times the
     *                   player's max health within 600 ticks of first
     *                   wounding it.
     * "war_drums"    -- a ravager killed by an iron golem carrying the
     *                   Strength the player gave it.
     * "army"         -- two hundred hostile kills, ten kinds among them.
     */
    public static final class Hit {
        /**
         * Snapshot taken before damage is applied; afterHit compares the target's later health and
         * absorption against health and absorption here.
         */
        final LivingEntity   target;
        final DamageSource   source;
        final ServerPlayer   player;
        final float playerMax, health, absorption;
        /**
         * Set only by the cancelled listener, while the hit is still on the ACTIVE stack.
         */
        boolean cancelled;

        Hit(LivingEntity target, DamageSource source, ServerPlayer player) {
            this.target   = target;
            this.source   = source;
            this.player   = player;
            playerMax     = player.m_21233_();
            health        = target.m_21223_();
            absorption    = target.m_6103_();
        }
    }

    /* Hits currently being processed on this thread, so a cancelled damage
     * event can mark its hit and earn no credit. */
    private static final ThreadLocal<Deque<Hit>> ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Lowest priority with receiveCanceled, so it sees the final cancel state after every other
     * listener. Matching is by identity of both target and source, and push puts the newest hit at
     * the head, so the most recent matching hit is flagged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void cancelled(LivingDamageEvent event) {
        if (!event.isCanceled()) return;
        for (Hit hit : ACTIVE.get()) {
            if (hit.target != event.getEntity() || hit.source != event.getSource()) continue;
            hit.cancelled = true;
            break;
        }
        // Drops the thread's empty deque rather than keeping it between hits.
        if (ACTIVE.get().isEmpty()) ACTIVE.remove();
    }

    /**
     * Returns null when no credit is possible; a non-null result stays on the stack until it is
     * passed to afterHit, which also accepts null.
     */
    public static Hit beforeHit(LivingEntity target, DamageSource source) {
        if (!(source.m_7639_() instanceof ServerPlayer player)
                || !FaithTrials.eligible(player) || !FaithTrials.hostile(player, target)) return null;
        Hit hit = new Hit(target, source, player);
        ACTIVE.get().push(hit);
        return hit;
    }

    public static void afterHit(LivingEntity target, Hit hit) {
        if (hit == null) return;
        // Hit does not override equals, so this removes this exact hit even when nested hits
        // finish out of order.
        ACTIVE.get().removeFirstOccurrence(hit);
        if (ACTIVE.get().isEmpty()) ACTIVE.remove();
        // A hit counts if either value fell. Example: health 20 and absorption 4 before, 20 and 0
        // after, so absorption dropped and the fight is recorded; 20 and 4 after means no wound.
        if (hit.cancelled
                || (target.m_21223_() >= hit.health && target.m_6103_() >= hit.absorption))
            return;
        ServerPlayer player = hit.player;
        if (!FaithProgression.isUnlocked(player)) return;

        // An existing mark from the same life epoch is kept, so start stays at the first wound.
        // Example: wounds at ticks 1000 and 1300, kill at 1550, elapsed 550, inside the 600-tick
        // window.
        CompoundTag fights = target.getPersistentData().m_128469_(FIGHTS);
        String key = player.m_20148_().toString();
        int epoch = FaithTrialData.root(player).m_128451_("life_epoch");
        CompoundTag fight = fights.m_128469_(key);
        /* A fight belongs to one life: a mark from an earlier life epoch is
         * replaced. */
        if (!fights.m_128441_(key) || fight.m_128451_("epoch") != epoch) {
            fight = new CompoundTag();
            fight.m_128356_("start", now(player));
            /* The player's max health at the time of the hit. */
            fight.m_128350_("player_max", hit.playerMax);
            fight.m_128405_("epoch", epoch);
            fights.m_128365_(key, fight);
            // The fights tag is written back into the persistent data so a newly created tag is
            // stored.
            target.getPersistentData().m_128365_(FIGHTS, fights);
        }
    }

    public static void killed(LivingEntity target, DamageSource source) {
        // Only runs on the server-side level, which the ServerLevel cast further down relies on.
        if (target.m_9236_().f_46443_) return;
        // These two calls run before the COUNTED check, so they see every death call.
        FourGodOracleProgress.killed(target, source);
        FaithTrials.attackerDied(target, source);
        if (target.getPersistentData().m_128471_(COUNTED)) return;
        boolean player = source.m_7639_() instanceof ServerPlayer killer
                && FaithTrials.eligible(killer);
        boolean golem = source.m_7639_() instanceof IronGolem gw
                && gw.getPersistentData().m_128469_(STRENGTH).m_128471_("oracle_qualified");
        // COUNTED is set only when a qualifying player or marked golem is the killer.
        if (!player && !golem) return;
        target.getPersistentData().m_128379_(COUNTED, true);
        // A golem kill sets COUNTED but gives no army or strong_enemy credit, since this branch
        // needs an eligible player who is hostile to the target.
        if (source.m_7639_() instanceof ServerPlayer sp
                && FaithTrials.eligible(sp) && FaithTrials.hostile(sp, target)) {
            CompoundTag data = FaithTrialData.patron(sp, FaithPatron.ARES);
            if (!FaithTrialData.done(sp, FaithPatron.ARES, "army")) {
                /* Counts kept before war_life_version 1 are reset. */
                if (data.m_128451_("war_life_version") < 1) {
                    data.m_128473_("hostile_kills");
                    data.m_128473_("hostile_types");
                    data.m_128405_("war_life_version", 1);
                }
                // A negative stored count is read as zero and the total stops at 200. Example:
                // stored 199 gives 200; stored -5 gives 1.
                int n = Math.min(200,
                        Math.max(0, data.m_128451_("hostile_kills")) + 1);
                data.m_128405_("hostile_kills", n);
                /* Kinds are kept as a set, capped at ten entries. */
                CompoundTag types = data.m_128469_("hostile_types");
                ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
                // Once ten kinds are stored, new kinds are ignored; completion needs both 200
                // kills and ten kinds.
                if (id != null && types.m_128440_() < 10)
                    types.m_128379_(id.toString(), true);
                data.m_128365_("hostile_types", types);
                if (n >= 200 && types.m_128440_() >= 10)
                    FaithTrials.complete(sp, FaithPatron.ARES, "army");
            }
            // With no mark for this player the tag has no player_max, so the test fails. Example:
            // player_max 20 needs a target max health above 200; exactly 200 fails.
            CompoundTag startedFight = target.getPersistentData().m_128469_(FIGHTS)
                    .m_128469_(sp.m_20148_().toString());
            long elapsed = now(sp) - startedFight.m_128454_("start");
            if (startedFight.m_128441_("player_max")
                    && startedFight.m_128451_("epoch") == FaithTrialData.root(sp).m_128451_("life_epoch")
                    && elapsed >= 0L && elapsed <= 600L
                    && startedFight.m_128457_("player_max") > 0f
                    && target.m_21233_() > startedFight.m_128457_("player_max") * 10.0)
                FaithTrials.complete(sp, FaithPatron.ARES, "strong_enemy");
        }
        // war_drums needs a ravager killed by an iron golem that holds Strength at the moment of
        // the kill.
        if (target instanceof Ravager && source.m_7639_() instanceof IronGolem gw
                && gw.m_21023_(MobEffects.f_19600_)) {
            CompoundTag data = gw.getPersistentData().m_128469_(STRENGTH);
            if (!data.m_128403_("owner") || !data.m_128471_("oracle_qualified")) return;
            /* The golem's current Strength must be the one that was marked. */
            if (gw.m_21124_(MobEffects.f_19600_).m_19564_()
                    != data.m_128451_("amplifier")) return;
            UUID owner = data.m_128342_("owner");
            /* Credit is queued so an owner who is not online can claim it
             * later. */
            Pending pending = pending((ServerLevel) target.m_9236_());
            pending.owners.add(owner);
            pending.m_77762_();
            ServerPlayer alive = target.m_20194_().m_6846_().m_11259_(owner);
            if (alive != null) claimPending(alive);
        }
    }

    public static void strengthAdded(LivingEntity target, MobEffectInstance added,
            Entity source, boolean accepted) {
        if (!accepted || !(target instanceof IronGolem) || target.m_9236_().f_46443_
                || added.m_19544_() != MobEffects.f_19600_) return;
        // A rejected add returns before the removal below, so any earlier mark survives; the held
        // Strength must at least share the added amplifier.
        MobEffectInstance held = target.m_21124_(MobEffects.f_19600_);
        /* Only mark the golem when the added effect is the one now active. */
        if (held == null || held.m_19564_() != added.m_19564_()
                || (!added.m_267577_() && (held.m_267577_()
                        || held.m_19557_() > added.m_19557_()))) {
            return;
        }
        /* Any earlier mark is dropped; a new one records the giving player. */
        target.getPersistentData().m_128473_(STRENGTH);
        if (!(source instanceof ServerPlayer player)
                || !FaithTrials.eligible(player) || player instanceof FakePlayer) return;
        CompoundTag data = new CompoundTag();
        data.m_128362_("owner", player.m_20148_());
        data.m_128405_("amplifier", added.m_19564_());
        data.m_128379_("oracle_qualified", true);
        target.getPersistentData().m_128365_(STRENGTH, data);
    }

    /**
     * Any Strength removal clears the mark, whatever its amplifier.
     */
    public static void strengthRemoved(LivingEntity target, MobEffectInstance expired) {
        if (expired.m_19544_() == MobEffects.f_19600_)
            target.getPersistentData().m_128473_(STRENGTH);
    }

    /* --------------------------------------------------------------- Ravager
     * kills waiting for their owner to claim the war_drums trial, kept in the
     * overworld's saved data.                                                 */

    public static final class Pending extends SavedData {
        final Set<UUID> owners = new HashSet<>();

        static Pending load(CompoundTag tag) {
            Pending pending = new Pending();
            /* UUIDs are stored as int-array tags (type 11). */
            for (Tag entry : tag.m_128437_("owners", 11))
                pending.owners.add(NbtUtils.m_129233_(entry));
            return pending;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag entries = new ListTag();
            for (UUID owner : owners) entries.add(NbtUtils.m_129226_(owner));
            tag.m_128365_("owners", entries);
            return tag;
        }
    }

    /**
     * An ineligible player keeps their queued entry for a later claim; the entry is removed only
     * when the trial is granted.
     */
    public static void claimPending(ServerPlayer player) {
        if (!FaithTrials.eligible(player)) return;
        Pending pending = pending(player.m_284548_());
        if (pending.owners.remove(player.m_20148_())) {
            pending.m_77762_();
            FaithTrials.complete(player, FaithPatron.ARES, "war_drums");
        }
    }

    /**
     * Removes the player's queued credit with no eligibility check and grants nothing.
     */
    public static void discardPending(ServerPlayer player) {
        Pending pending = pending(player.m_284548_());
        if (pending.owners.remove(player.m_20148_())) pending.m_77762_();
    }

    /* One queue for every dimension, kept in the overworld. */
    private static Pending pending(ServerLevel hosted) {
        // Loads the queue from the overworld's data under this name, or creates an empty one.
        return hosted.m_7654_().m_129783_().m_8895_()
                .m_164861_(Pending::load, Pending::new, "belnerix_ares_trials");
    }

    /* ----------------------------------------------------------- Hebe:
     * "recovery" -- full health regained within 100 ticks of being dropped
     *               below a tenth of it by a hostile enemy.
     * "flowers"  -- sixty-four flowers grown on grass with bone meal.
     */
    public static void wounded(ServerPlayer player, DamageSource source,
            double healthLost, float maxAtHit, boolean invalid) {
        if (!FaithProgression.isUnlocked(player)) return;
        if (invalid) {
            /* An invalid wound closes any open recovery window. */
            FaithTrialData.patron(player, FaithPatron.HEBE).m_128473_("recovery_start");
            return;
        }

        // The window opens only when health after the hit is below a tenth of maxAtHit. Example:
        // maxAtHit 20 needs health below 2.0; exactly 2.0 opens nothing.
        if (!FaithTrials.eligible(player) || !(healthLost > 0.0)
                || (player.m_21223_() >= maxAtHit * 0.1f)
                || !(source.m_7639_() instanceof LivingEntity enemy)
                || !FaithTrials.hostile(player, enemy)) return;
        CompoundTag data = FaithTrialData.patron(player, FaithPatron.HEBE);
        /* A new window opens only if none is open or the last one is more
         * than 100 ticks old. */
        if (!data.m_128441_("recovery_start")
                || now(player) - data.m_128454_("recovery_start") > 100L) {
            data.m_128356_("recovery_start", now(player));
            /* The player's max health at the time of the hit. */
            data.m_128350_("recovery_max", maxAtHit);
        }
    }

    public static void healthChanged(ServerPlayer player) {
        FourGodOracleProgress.healthChanged(player);
        if (!FaithProgression.isUnlocked(player)) return;
        CompoundTag data = FaithTrialData.patron(player, FaithPatron.HEBE);
        if (!data.m_128441_("recovery_start")) return;
        long elapsed = now(player) - data.m_128454_("recovery_start");
        // A window that has expired, shows a negative elapsed time or whose player fails the first
        // check is cleared without credit.
        if (!player.m_6084_() || elapsed < 0L || elapsed > 100L) {
            data.m_128473_("recovery_start");
            return;
        }
        /* Back to full health, and at least the max health at the time of the
         * wound. */
        if (player.m_21223_() >= player.m_21233_()
                && player.m_21223_() >= data.m_128457_("recovery_max")) {
            data.m_128473_("recovery_start");
            FaithTrials.complete(player, FaithPatron.HEBE, "recovery");
        }
    }

    /* Recovery is checked every player tick, whatever restored the health. */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the end phase for server players runs, once per tick per player.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player)
            healthChanged(player);
    }

    /**
     * Flower positions around origin captured before bone meal, for comparison afterwards.
     */
    public record Bloom(ServerPlayer player, BlockPos origin, Set<BlockPos> before) {}

    private static Set<BlockPos> flowers(Level level, BlockPos origin) {
        Set<BlockPos> result = new HashSet<>();
        // Scans x and z from -7 to 7 and y from -7 to 8, a 15 by 16 by 15 box of 3600 positions,
        // done once before and once after each use.
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-7, -7, -7), origin.m_7918_(7, 8, 7))) {
            BlockState state = level.m_8055_(pos);
            /* Flowers standing on grass, counted once by their lower half. */
            if (!state.m_204336_(BlockTags.f_13041_)
                    || !level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50440_)
                    || (state.m_61138_(BlockStateProperties.f_61401_)
                        && state.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.LOWER))
                continue;
            result.add(pos.m_7949_());
        }
        return result;
    }

    /**
     * Returns null for fake or ineligible players, a non-grass origin or a finished trial;
     * afterBloom ignores null.
     */
    public static Bloom beforeBloom(Level level, BlockPos origin, Player player) {
        if (!(player instanceof ServerPlayer sp) || player instanceof FakePlayer
                || !FaithTrials.eligible(sp) || !level.m_8055_(origin).m_60713_(Blocks.f_50440_)
                || FaithTrialData.done(sp, FaithPatron.HEBE, "flowers")) return null;
        return new Bloom(sp, origin.m_7949_(), flowers(level, origin));
    }

    public static void afterBloom(Bloom before, boolean success) {
        if (before == null || !success || !FaithProgression.isUnlocked(before.player)) return;
        Set<BlockPos> after = flowers(before.player.m_9236_(), before.origin);
        // Only positions without a flower before the use count, each once; a flower at a position
        // that already had one adds nothing.
        after.removeAll(before.before);
        if (after.isEmpty()) return;
        CompoundTag data = FaithTrialData.patron(before.player, FaithPatron.HEBE);
        // Capped at 64. Example: 60 stored plus 7 new gives 64 and completes the trial.
        int total = Math.min(64, data.m_128451_("flowers_grown") + after.size());
        data.m_128405_("flowers_grown", total);
        if (total >= 64)
            FaithTrials.complete(before.player, FaithPatron.HEBE, "flowers");
    }
}
