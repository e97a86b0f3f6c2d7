/*
 * Runs each Rite of Shattering site as a state machine kept in RiteData, which holds the sites
 * plus one CompoundTag record per player. Chunk loads queue sites in PLACED, and the server tick
 * registers them. Pillar interactions set bits in the site's mask, and the fourth bit triggers
 * fracture. The tick then walks the timed phases: FRACTURE_VALIDATION, start (boss spawn),
 * COMBAT_START, COMBAT_ACTIVE, defeated, HEART_REASSEMBLY, reassemble, COMPLETED, and back to
 * INACTIVE. Every failure path goes through abort, which passes through FAILED and RESETTING to
 * INACTIVE. Player-visible blocks are refreshed through update after each state change.
 */
package dev.belnerix.mirror.rite;

import dev.belnerix.coeus.CoeusHistory;
import dev.belnerix.mirror.MirrorModule;
import dev.belnerix.mirror.rite.mixin.RitePlayerSave;
import dev.belnerix.mirror.rite.worldgen.RitePiece;
import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.oracle.OracleProgression;
import dev.belnerix.protection.SharedGuard;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Authoritative Rite of Shattering state machine. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class RiteController {
    /**
     * Pairs a site with the level it was found in, so the tick can register it against that level.
     */
    private record Notice(ServerLevel level, RiteSite site) {}
    /**
     * Filled by placed from chunk loads and drained in tick, at most 32 entries per server tick.
     * It is cleared when the server stops, so pending notices never carry over to the next server.
     */
    private static final ConcurrentLinkedQueue<Notice> PLACED = new ConcurrentLinkedQueue<>();

    /**
     * Only enqueues. Registration and block refresh happen later in tick, where the site map is
     * read.
     */
    public static void placed(ServerLevel level, RiteSite site) {
        PLACED.add(new Notice(level, site));
    }

    /**
     * computeIfAbsent keeps any site already stored under the same id, so a duplicate proposal
     * returns the stored instance and the proposed object is dropped. Data is marked dirty before
     * the block entities are refreshed from the kept site.
     */
    public static RiteSite register(ServerLevel level, RiteSite proposed) {
        RiteData data = RiteData.get(level.m_7654_());
        RiteSite s = data.sites.computeIfAbsent(proposed.id, id -> proposed);
        data.m_77762_();
        update(level, s);
        return s;
    }

    public static ServerLevel level(MinecraftServer server, RiteSite s) {
        return server.m_129880_(s.dimension);
    }

    /**
     * Looks up the site by the id stored on the block entity first. If that id is null or unknown,
     * it scans for the first site in the player's dimension whose bounds contain the block. It
     * returns null when neither search finds one.
     */
    public static RiteSite resolve(ServerPlayer p, RiteBlockEntity be) {
        RiteData data = RiteData.get(p.m_284548_().m_7654_());
        RiteSite s = be.site == null ? null : data.sites.get(be.site);
        if (s == null) {
            for (RiteSite candidate : data.sites.values()) {
                if (candidate.dimension.equals(p.m_9236_().m_46472_()) && candidate.inBounds(be.m_58899_())) {
                    s = candidate;
                    break;
                }
            }
        }
        return s;
    }

    /**
     * The mechanism counts as intact only if the mirror position is loaded and holds the mirror
     * block, and the heart holds the heart block. Each of the four pillar positions must also be
     * loaded and hold a pillar whose LIMB equals its index. For example, a pillar at PILLARS[2]
     * whose LIMB is 1 makes the whole site not ready.
     */
    private static boolean ready(ServerLevel level, RiteSite s) {
        if (!level.m_46805_(s.world(RiteSite.MIRROR)) || !level.m_8055_(s.world(RiteSite.MIRROR)).m_60713_(RiteModule.MIRROR.get()) || !level.m_8055_(s.world(RiteSite.HEART)).m_60713_(RiteModule.HEART.get())) return false;
        for (int i = 0; i < 4; i++) {
            BlockPos p = s.world(RiteSite.PILLARS[i]);
            if (!level.m_46805_(p) || !level.m_8055_(p).m_60713_(RiteModule.PILLAR.get()))
                return false;
            if (level.m_8055_(p).m_61143_(RiteBlock.LIMB).intValue() != i)
                return false;
        }
        return true;
    }

    public static void interact(ServerPlayer p, RiteBlockEntity be, RiteBlock.Kind kind, int limb) {
        // Ignores players who fail either of the two flag checks, and blocks farther than the 36.0
        // distance threshold.
        if (p.m_5833_() || p.m_7500_() || p.m_20238_(Vec3.m_82512_(be.m_58899_())) > 36.0) return;
        RiteSite s = resolve(p, be);
        if (s == null || !s.dimension.equals(p.m_9236_().m_46472_()) || !ready(p.m_284548_(), s)) return;
        // The block must sit at the exact slot its kind and limb name. A stray pillar block
        // elsewhere in the site is ignored.
        BlockPos expected = kind == RiteBlock.Kind.PILLAR ? s.world(RiteSite.PILLARS[limb]) : s.world(kind == RiteBlock.Kind.MIRROR ? RiteSite.MIRROR : RiteSite.HEART);
        if (!expected.equals(be.m_58899_())) return;
        RiteData data = RiteData.get(p.m_284548_().m_7654_());
        CompoundTag record = data.player(p.m_20148_());

        // Reward redemption is checked before the Completed refusal below. Because reassemble sets
        // Completed, this is the only way a finished player gets an undelivered reward from this
        // site's heart.
        if (kind == RiteBlock.Kind.HEART && record.m_128471_("PendingReward") && record.m_128403_("RewardSite") && record.m_128342_("RewardSite").equals(s.id)) {
            deliver(p, record);
            return;
        }
        if (record.m_128471_("Completed")) { message(p, "completed"); return; }
        // A site holds one challenger at a time. Anyone else is turned away until abort or
        // completion clears it.
        if (s.challenger != null && !s.challenger.equals(p.m_20148_())) { message(p, "busy"); return; }

        // The heart only acts for the current challenger during HEART_REASSEMBLY. Otherwise a
        // heart click does nothing.
        if (kind == RiteBlock.Kind.HEART) {
            if (s.state == RiteSite.State.HEART_REASSEMBLY && p.m_20148_().equals(s.challenger)) reassemble(p, s);
            return;
        }
        // Pillars only count while the site is INACTIVE or collecting pillars. Once the fracture
        // begins, further pillar clicks are ignored.
        if (kind != RiteBlock.Kind.PILLAR || (s.state != RiteSite.State.INACTIVE && s.state != RiteSite.State.PILLAR_ACTIVATION)) return;
        if (!OracleProgression.hasRead(p, OracleEntries.SHATTERED_SELF)) { message(p, "requires_oracle"); return; }
        // RiteRules may already bind the player to a different site, and a player can run only one
        // site.
        if (RiteRules.site(p) != null && RiteRules.site(p) != s) { message(p, "busy"); return; }
        // Each limb owns one mask bit. For example, limb 2 is bit 4, so a mask of 5 already
        // includes it.
        if ((s.mask & (1 << limb)) != 0) { message(p, "already"); return; }

        // The first accepted pillar claims the site. transition then stamps LastSite and LastState
        // into this player's record.
        if (s.challenger == null) {
            s.challenger = p.m_20148_();
            transition(p.m_284548_().m_7654_(), s, RiteSite.State.PILLAR_ACTIVATION);
        }
        s.mask |= 1 << limb;
        data.m_77762_();
        // The limb index picks the name key, and the count is the number of set bits. For example,
        // a mask of 0b0101 reports 2.
        p.m_5661_(Component.m_237110_("message.belnerix.rite.pillar", Component.m_237115_("message.belnerix.rite.limb." + new String[]{"left_arm","right_arm","left_leg","right_leg"}[limb]), Integer.bitCount(s.mask)), true);
        // The pitch rises by 0.15 per limb, from 0.7 for limb 0 to 1.15 for limb 3.
        p.m_284548_().m_5594_(null, be.m_58899_(), SoundEvents.f_144050_, SoundSource.BLOCKS, 0.8F, 0.7F + limb * 0.15F);
        particles(p.m_284548_(), p.m_20182_().m_82520_(0,1,0), 18);
        update(p.m_284548_(), s);
        // 15 means all four limb bits are set.
        if (s.mask == 15) fracture(p, s);
    }

    /**
     * The snapshot is taken before any rule or value change, so a RuntimeException aborts with
     * nothing to undo. Then the site moves through FRACTURE_APPLYING, rules are installed, the new
     * value is committed, and the site enters FRACTURE_VALIDATION. An empty validation string
     * means the lock holds.
     */
    public static boolean fracture(ServerPlayer p, RiteSite s) {
        if (!OracleProgression.hasRead(p, OracleEntries.SHATTERED_SELF)) { message(p, "requires_oracle"); return false; }
        try { s.snapshot = RiteSnapshot.capture(p); } catch (RuntimeException invalid) { s.lastFailure = invalid.toString(); message(p, "validation_failed"); abort(p.m_284548_().m_7654_(), s, "snapshot_invalid"); return false; }
        transition(p.m_284548_().m_7654_(), s, RiteSite.State.FRACTURE_APPLYING);
        RiteRules.install(p, s);
        // Half of the first reading, capped by the second. For example, 20 and 20 give 10, while
        // 30 and 10 give 10.
        float h = Math.min(p.m_21223_() * 0.5F, p.m_21233_());
        SharedGuard.commit(p, h);
        transition(p.m_284548_().m_7654_(), s, RiteSite.State.FRACTURE_VALIDATION);
        String error = RiteRules.validation(p, s);
        if (!error.isEmpty()) {
            // EntryHealth must be read before abort, because abort replaces the snapshot with an
            // empty tag. The value is then committed back after abort, capped by the same second
            // reading.
            float original = s.snapshot.m_128457_("EntryHealth");
            message(p, "validation_failed");
            abort(p.m_284548_().m_7654_(), s, "preflight:" + error);
            SharedGuard.commit(p, Math.min(original, p.m_21233_()));
            return false;
        }
        p.m_284548_().m_5594_(null, p.m_20183_(), MirrorModule.BREAK.get(), SoundSource.PLAYERS, 1.0F, 0.7F);
        return true;
    }

    /**
     * phaseAt takes the site level's time. If the dimension is not loaded, it falls back to the
     * other level's time. The timed phase checks in tick subtract from it. Block entities are only
     * refreshed when the site level exists.
     */
    public static void transition(MinecraftServer server, RiteSite s, RiteSite.State next) {
        s.state = next;
        ServerLevel l = level(server, s);
        s.phaseAt = l == null ? server.m_129783_().m_46467_() : l.m_46467_();
        RiteData data = RiteData.get(server);
        // After abort clears the challenger, the final transitions no longer write to the player
        // record. The record therefore ends at FAILED or RESETTING rather than INACTIVE.
        if (s.challenger != null) {
            CompoundTag p = data.player(s.challenger);
            p.m_128362_("LastSite", s.id);
            p.m_128359_("LastState", next.name());
            p.m_128356_("Updated", server.m_129783_().m_46467_());
        }
        data.m_77762_();
        if (l != null) update(l, s);
    }

    /**
     * Reached from tick once FRACTURE_VALIDATION has lasted 5 ticks. Validation runs again here
     * because the player may have changed something during those ticks.
     */
    private static void start(ServerPlayer p, RiteSite s) {
        String error = RiteRules.validation(p, s);
        if (!error.isEmpty()) {
            message(p, "validation_failed");
            abort(p.m_284548_().m_7654_(), s, "spawn_check:" + error);
            return;
        }
        UnbrokenSelf boss = RiteModule.SELF.get().m_20615_(p.m_284548_());
        if (boss == null) {
            abort(p.m_284548_().m_7654_(), s, "entity_creation");
            return;
        }
        boss.configure(s);
        // The spawn point is 3 blocks from the center, along the x and z steps of the direction
        // the site's rotation yields for NORTH.
        Vec3 spawn = s.center().m_82520_(s.rotation.m_55954_(Direction.NORTH).m_122429_() * 3, 0, s.rotation.m_55954_(Direction.NORTH).m_122431_() * 3);
        boss.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0, 0);
        // The boss id, closed gate and COMBAT_START are all set before the entity is added. If the
        // add is rejected, abort then reopens the recorded gate blocks and resets the site.
        s.boss = boss.m_20148_();
        closeGate(p.m_284548_(), s);
        transition(p.m_284548_().m_7654_(), s, RiteSite.State.COMBAT_START);
        if (!p.m_284548_().m_7967_(boss)) {
            abort(p.m_284548_().m_7654_(), s, "entity_add_rejected");
            return;
        }
        message(p, "begin");
        p.m_284548_().m_5594_(null, s.world(RiteSite.MIRROR), MirrorModule.RELEASE.get(), SoundSource.HOSTILE, 1.0F, 0.65F);
    }

    /**
     * A kill only counts when it is the recorded boss and the site is COMBAT_ACTIVE. A kill during
     * COMBAT_START's first 60 ticks is ignored here, and the tick then aborts because the boss is
     * missing.
     */
    public static void defeated(UnbrokenSelf boss) {
        if (!(boss.m_9236_() instanceof ServerLevel level)) return;
        RiteData data = RiteData.get(level.m_7654_());
        RiteSite s = data.sites.get(boss.siteId());
        if (s == null || s.boss == null || !s.boss.equals(boss.m_20148_()) || s.state != RiteSite.State.COMBAT_ACTIVE) return;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(s.challenger);
        // An offline challenger, or one whose lock no longer validates, turns the kill into a
        // failure instead of progress.
        if (p == null || !RiteRules.validation(p, s).isEmpty()) { abort(level.m_7654_(), s, "invalid_at_kill"); return; }
        data.player(p.m_20148_()).m_128379_("ShadowDefeated", true);
        transition(level.m_7654_(), s, RiteSite.State.SHADOW_DEFEATED);
        clearBolts(level, s);
        message(p, "heart");
    }

    /**
     * Validation is repeated at the heart. The Completed check stops a second call from issuing
     * another reward token.
     */
    private static void reassemble(ServerPlayer p, RiteSite s) {
        if (!RiteRules.validation(p, s).isEmpty()) { abort(p.m_284548_().m_7654_(), s, "invalid_at_heart"); return; }
        RiteData data = RiteData.get(p.m_284548_().m_7654_());
        CompoundTag record = data.player(p.m_20148_());
        if (record.m_128471_("Completed")) return;
        record.m_128379_("Completed", true);
        record.m_128379_("Reassembled", true);
        record.m_128379_("PendingReward", true);
        // A fresh random token ties this completion to exactly one reward item and receipt.
        // deliver uses it to avoid duplicates.
        record.m_128362_("RewardToken", java.util.UUID.randomUUID());
        record.m_128362_("RewardSite", s.id);
        record.m_128356_("CompletedAt", p.m_284548_().m_7654_().m_129783_().m_46467_());
        data.m_77762_();
        RiteRules.remove(p);
        // The value is clamped to the cap after the rules are removed.
        p.m_21153_(Math.min(p.m_21223_(), p.m_21233_()));
        openGate(p.m_284548_(), s);
        transition(p.m_284548_().m_7654_(), s, RiteSite.State.COMPLETED);
        particles(p.m_284548_(), s.center().m_82520_(0, 1, 0), 50);
        message(p, "reassembled");
        var advancement = p.m_284548_().m_7654_().m_129889_().m_136041_(RiteModule.id("rite_of_shattering"));
        // The criterion is only granted when the advancement id resolves.
        if (advancement != null) p.m_8960_().m_135988_(advancement, "reassembled");
        p.m_284548_().m_7654_().m_129783_().m_8895_().m_78151_();
        deliver(p, record);
    }

    /**
     * Checks the receipt in persistent data and scans the inventory for a stack tagged with the
     * same token. An item is created only if neither matches, so repeated calls for one token
     * never hand out a second mirror.
     */
    public static boolean deliver(ServerPlayer p, CompoundTag record) {
        if (!record.m_128471_("Completed") || !record.m_128471_("PendingReward") || !record.m_128403_("RewardToken")) return false;
        java.util.UUID token = record.m_128342_("RewardToken");
        String receipt = "belnerix:rite_reward";
        boolean present = p.getPersistentData().m_128403_(receipt)
                && p.getPersistentData().m_128342_(receipt).equals(token);
        for (ItemStack stack : p.m_150109_().f_35974_)
            if (stack.m_41782_() && stack.m_41783_().m_128403_("RiteReward") && stack.m_41783_().m_128342_("RiteReward").equals(token))
                present = true;
        if (!present) {
            int free = p.m_150109_().m_36062_();
            // A negative slot index is treated as no room. PendingReward stays true, so the heart
            // or the login reminder can retry later.
            if (free < 0) { message(p, "pending"); return false; }
            ItemStack reward = new ItemStack(MirrorModule.MIRROR.get());
            reward.m_41784_().m_128362_("RiteReward", token);
            p.m_150109_().m_6836_(free, reward);
            // The receipt is written together with the item, and the player is saved through
            // RitePlayerSave. Both then exist before PendingReward is cleared below.
            p.getPersistentData().m_128362_(receipt, token);
            p.m_150109_().m_6596_();
            p.f_36096_.m_38946_();
            ((RitePlayerSave) p.m_284548_().m_7654_().m_6846_()).rite$save(p);
        }
        CoeusHistory.acquired(p, new ItemStack(MirrorModule.MIRROR.get()), "mirror_rite", token);
        record.m_128379_("Rewarded", true);
        dev.belnerix.advancement.Milestones.record(p, "mirror");
        record.m_128379_("PendingReward", false);
        RiteData data = RiteData.get(p.m_284548_().m_7654_());
        data.m_77762_();
        p.m_284548_().m_7654_().m_129783_().m_8895_().m_78151_();
        message(p, "reward");
        return true;
    }

    /**
     * The owner is captured first because the reset at the end clears s.challenger. FAILED is
     * recorded while the challenger is still set, then the boss, bolts and gate are cleared if the
     * level is loaded.
     */
    public static void abort(MinecraftServer server, RiteSite s, String reason) {
        java.util.UUID owner = s.challenger;
        ServerLevel l = level(server, s);
        s.lastFailure = reason;
        transition(server, s, RiteSite.State.FAILED);
        if (l != null) {
            if (s.boss != null && l.m_8791_(s.boss) instanceof UnbrokenSelf boss) boss.m_146870_();
            clearBolts(l, s);
            openGate(l, s);
        }
        ServerPlayer p = owner == null ? null : server.m_6846_().m_11259_(owner);
        if (p != null) {
            RiteRules.remove(p);
            if (p.m_6084_()) {
                p.m_21153_(Math.min(p.m_21223_(), p.m_21233_()));
                // The player is only moved when in the site's level and more than 2 blocks below
                // the center. With a center y of 40, that means below 38. The fall field is zeroed
                // after the move.
                if (l == p.m_9236_() && p.m_20186_() < s.center().f_82480_ - 2.0) {
                    BlockPos safe = s.world(RiteSite.ENTRANCE);
                    p.m_8999_(l, safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5, 0, 0);
                    p.f_19789_ = 0;
                }
            }
            message(p, "failed");
        } else if (owner != null) {
            RiteRules.forget(owner);
            RiteData.get(server).player(owner).m_128379_("CleanupPending", true);
        }
        transition(server, s, RiteSite.State.RESETTING);
        s.challenger = null; s.boss = null; s.mask = 0; s.snapshot = new CompoundTag();
        transition(server, s, RiteSite.State.INACTIVE);
    }

    /**
     * The search box runs from the site origin to the site-local corner (48,33,38), grown by 32 in
     * every direction. Only bolts carrying this site's id are removed.
     */
    public static void clearBolts(ServerLevel l, RiteSite s) {
        for (MirrorBolt e : l.m_45976_(MirrorBolt.class, new net.minecraft.world.phys.AABB(s.world(new BlockPos(0,0,0)), s.world(new BlockPos(48,33,38))).m_82400_(32)))
            if (s.id.equals(e.siteId())) e.m_146870_();
    }

    /**
     * Covers x 12, y 17 to 20 and z 17 to 21, which is 20 positions. Only positions whose state
     * passes m_60795_ are filled and recorded in gates, so existing blocks are neither replaced
     * nor later removed.
     */
    private static void closeGate(ServerLevel l, RiteSite s) {
        for (int z = 17; z <= 21; z++) for (int y = 17; y <= 20; y++) {
            BlockPos p = s.world(new BlockPos(12, y, z));
            if (l.m_8055_(p).m_60795_()) { l.m_7731_(p, Blocks.f_50183_.m_49966_(), 3); s.gates.add(p); }
        }
    }

    /**
     * Unloaded positions stay in gates for a later retry. Loaded ones are dropped from the list,
     * and they are cleared only if they still hold the gate block.
     */
    private static void openGate(ServerLevel l, RiteSite s) {
        s.gates.removeIf(p -> {
            if (!l.m_46805_(p)) return false;
            if (l.m_8055_(p).m_60713_(Blocks.f_50183_)) l.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            return true;
        });
    }

    /**
     * The phase is 3 after the kill, 2 in combat, 1 once any pillar is lit, otherwise 0. Each
     * pillar gets 1 or 0 from its own bit, while mirror and heart get the phase. For example, mask
     * 0b0011 in PILLAR_ACTIVATION gives phase 1 and lights pillars 0 and 1.
     */
    public static void update(ServerLevel l, RiteSite s) {
        int phase = s.state == RiteSite.State.SHADOW_DEFEATED || s.state == RiteSite.State.HEART_REASSEMBLY ? 3 : s.state == RiteSite.State.COMBAT_START || s.state == RiteSite.State.COMBAT_ACTIVE ? 2 : s.mask > 0 ? 1 : 0;
        for (int i = 0; i < 4; i++) {
            BlockPos p = s.world(RiteSite.PILLARS[i]);
            if (l.m_46805_(p) && l.m_7702_(p) instanceof RiteBlockEntity be) be.update(s.id, s.mask, (s.mask & (1 << i)) != 0 ? 1 : 0);
        }
        for (BlockPos p : List.of(s.world(RiteSite.MIRROR), s.world(RiteSite.HEART)))
            if (l.m_46805_(p) && l.m_7702_(p) instanceof RiteBlockEntity be) be.update(s.id, s.mask, phase);
    }

    private static void message(ServerPlayer p, String key) {
        p.m_5661_(Component.m_237115_("message.belnerix.rite." + key), true);
    }

    public static void particles(ServerLevel l, Vec3 p, int count) {
        l.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, count, 0.35, 0.6, 0.35, 0.05);
        l.m_8767_(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, count, 0.4, 0.6, 0.4, 0.025);
    }

    /**
     * Every RitePiece in each start that passes m_73603_ is queued. The same site may arrive from
     * several chunks, and tick deduplicates it by id.
     */
    @SubscribeEvent
    public static void loaded(net.minecraftforge.event.level.ChunkEvent.Load e) {
        if (!(e.getLevel() instanceof ServerLevel l)) return;
        for (StructureStart start : e.getChunk().m_6633_().values())
            if (start.m_73603_())
                for (StructurePiece piece : start.m_73602_())
                    if (piece instanceof RitePiece p) placed(l, p.site());
    }

    /**
     * Runs once per server tick, at END. Notices belonging to another server instance are skipped.
     * A known site id only triggers a block refresh.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        RiteData data = RiteData.get(server);

        for (int i = 0; i < 32; i++) {
            Notice n = PLACED.poll();
            if (n == null) break;
            if (n.level().m_7654_() != server) continue;
            RiteSite known = data.sites.get(n.site().id);
            if (known == null) register(n.level(), n.site()); else update(n.level(), known);
        }

        // Iterates a copy so the site map may change during the loop.
        for (RiteSite s : List.copyOf(data.sites.values())) {
            ServerLevel l = level(server, s);
            if (l == null) continue;
            long now = l.m_46467_();
            if (s.challenger == null) {
                // Idle sites retry opening leftover gate blocks every 20 ticks until the list
                // empties.
                if (!s.gates.isEmpty() && now % 20 == 0) openGate(l, s);
                continue;
            }
            ServerPlayer p = server.m_6846_().m_11259_(s.challenger);
            // Outside COMPLETED, the challenger must stay online, pass the state checks, remain in
            // the dimension and stay within the site's bounds, or the attempt fails.
            if (s.state != RiteSite.State.COMPLETED && (p == null || !p.m_6084_() || p.m_5833_() || p.m_7500_() || !p.m_9236_().m_46472_().equals(s.dimension)
                    || !s.contains(p.m_20182_()))) { abort(server, s, "challenger_left"); continue; }

            if (s.fractured()) {
                // While fractured, the mechanism is rechecked every 20 ticks. The lock is checked
                // every tick, with one reinstall attempt before it aborts.
                if (now % 20 == 0 && !ready(l, s)) { abort(server, s, "mechanism_removed"); continue; }
                String lock = RiteRules.validation(p, s);
                if (!lock.isEmpty()) { RiteRules.install(p, s); lock = RiteRules.validation(p, s); if (!lock.isEmpty()) { abort(server, s, "lock_lost:" + lock); continue; } }
                // Uses the player's own tick counter, so the sync and message repeat every 40 of
                // that player's ticks.
                if (p.f_19797_ % 40 == 0) { RiteNetwork.sync(p, s); message(p, "fractured"); }
            }
            // Timed phases are measured from phaseAt: 5 ticks to spawn, 60 to activate combat, 40
            // to open the heart, and 20 to reset after completion.
            if (s.state == RiteSite.State.FRACTURE_VALIDATION && now - s.phaseAt >= 5) start(p, s);
            else if (s.state == RiteSite.State.COMBAT_START || s.state == RiteSite.State.COMBAT_ACTIVE) {
                Entity boss = s.boss == null ? null : l.m_8791_(s.boss);
                if (!(boss instanceof UnbrokenSelf b) || b.m_213877_() || !s.contains(b.m_20182_())) { abort(server, s, "shadow_missing_or_outside"); continue; }
                if (s.state == RiteSite.State.COMBAT_START && now - s.phaseAt >= 60) transition(server, s, RiteSite.State.COMBAT_ACTIVE);
            }
            else if (s.state == RiteSite.State.SHADOW_DEFEATED && now - s.phaseAt >= 40) transition(server, s, RiteSite.State.HEART_REASSEMBLY);
            else if (s.state == RiteSite.State.COMPLETED && now - s.phaseAt >= 20) {
                // A completed site resets like abort does, but without passing through FAILED.
                s.challenger = null; s.boss = null; s.mask = 0; s.snapshot = new CompoundTag();
                transition(server, s, RiteSite.State.INACTIVE);
            }
            if (s.state == RiteSite.State.HEART_REASSEMBLY && now % 10 == 0) particles(l, s.center().m_82520_(0, 1.2, 0), 3);
        }
    }

    /**
     * Aborts every unfinished site this player challenges, then removes the player's rules even
     * when no site matched.
     */
    public static void leave(ServerPlayer p, String why) {
        for (RiteSite s : List.copyOf(RiteData.get(p.m_284548_().m_7654_()).sites.values()))
            if (p.m_20148_().equals(s.challenger) && s.state != RiteSite.State.COMPLETED) abort(p.m_284548_().m_7654_(), s, why);
        RiteRules.remove(p);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) leave(p, "logout"); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) leave(p, "dimension"); }
    /**
     * Removes rules left over from a prior session and clears the offline-cleanup flag. It also
     * reminds the player of an undelivered reward.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            RiteRules.remove(p);
            CompoundTag r = RiteData.get(p.m_284548_().m_7654_()).player(p.m_20148_());
            r.m_128473_("CleanupPending");
            if (r.m_128471_("PendingReward")) message(p, "pending");
        }
    }
    /**
     * Clears locks and forgets rules keyed to the old entity, then removes rules from the new one.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) { RiteLocks.clear(e.getOriginal()); RiteRules.forget(e.getOriginal().m_20148_()); if (e.getEntity() instanceof ServerPlayer p) RiteRules.remove(p); }
    /**
     * After a restart, every unfinished challenge found in the saved data is aborted.
     */
    @SubscribeEvent public static void started(ServerStartedEvent e) { RiteData data=RiteData.get(e.getServer()); for (RiteSite s:List.copyOf(data.sites.values())) if(s.challenger!=null&&s.state!=RiteSite.State.COMPLETED) abort(e.getServer(),s,"server_restart"); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { PLACED.clear(); RiteRules.clear(); }

    private RiteController() {}
}
