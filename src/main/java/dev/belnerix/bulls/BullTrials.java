/*
 * Keeps, per server level, the two-bull trials and each player's expedition progress, both
 * persisted as saved data. start spawns two bulls and places their anchor blocks. The static
 * server tick drives every Trial.tick, which records nearby players, resets the trial when a
 * participant leaves and fails it when a bull goes missing. Players pick up a chain at an anchor
 * while a bull is exhausted, consumeChain spends it on a bull, and bound marks that slot. Once
 * both slots are bound, the trial is completed, every credited player's progress is recorded and
 * BullTrialCompletedEvent is posted.
 */
package dev.belnerix.bulls;

import dev.belnerix.colchis.court.CourtData;
import dev.belnerix.protection.SharedGuard;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed to the Forge event bus so that the static tick runs on every server tick.
 */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class BullTrials extends SavedData {
    /**
     * RESET comes from cleanup(true), for example when a participant leaves; FAILED comes from a
     * lost or missing bull.
     */
    public enum Status { ACTIVE, COMPLETED, FAILED, RESET }

    /**
     * Per-player progress tag using the keys FirstTrial, FirstCompleted, SecondCompleted,
     * SecondAttempt and DragonField; callers that change it must mark the data dirty themselves.
     */
    public final Map<UUID, CompoundTag> expedition = new LinkedHashMap<>();
    private final ServerLevel level;
    private final Map<UUID, Trial> trials = new LinkedHashMap<>();

    private BullTrials(ServerLevel level) { this.level = level; }

    /**
     * Loads the data from level storage, or creates it, under "belnerix_colchian_trials", so
     * callers share one instance per level.
     */
    public static BullTrials get(ServerLevel level) {
        return level.m_8895_().m_164861_(tag -> load(level, tag), () -> new BullTrials(level), "belnerix_colchian_trials");
    }

    /**
     * The flag alone is not enough: the recorded trial must still exist, be COMPLETED with both
     * bulls bound, and list the player as credited; a deleted trial therefore revokes completion.
     */
    public boolean firstComplete(UUID player) {
        CompoundTag progress = expedition.get(player);
        if (progress == null || !progress.m_128471_("FirstCompleted") || !progress.m_128403_("FirstTrial")) return false;
        Trial trial = trials.get(progress.m_128342_("FirstTrial"));
        return trial != null && trial.status == Status.COMPLETED && trial.bound[0] && trial.bound[1] && trial.credited.contains(player);
    }
    public boolean secondComplete(UUID player) {
        CompoundTag progress = expedition.get(player);
        // progress cannot be null here, because firstComplete returning true already required it.
        return firstComplete(player) && progress.m_128471_("SecondCompleted");
    }
    public void secondCompleted(UUID player, UUID attempt, BlockPos site) {
        // Silently ignored unless the first trial counts as complete; the site is stored as a
        // packed long.
        if (!firstComplete(player)) return;
        CompoundTag progress = expedition.get(player);
        progress.m_128379_("SecondCompleted", true);
        progress.m_128362_("SecondAttempt", attempt);
        progress.m_128356_("DragonField", site.m_121878_());
        m_77762_();
    }

    public Trial find(UUID id) { return trials.get(id); }
    public Collection<Trial> all() { return List.copyOf(trials.values()); }
    public Trial start(BlockPos center, BronzeBull adopted) {
        // Default layout, with the first bull at offset (-5, 0, +4) and the second at (+5, 0, +4)
        // from the center, unrotated.
        return start(center, adopted, Rotation.NONE, center.m_7918_(-5, 0, 4), center.m_7918_(5, 0, 4));
    }

    /**
     * Uses squared block distance, so a center 30 blocks from an active trial (900 < 1600) throws.
     */
    public void vacant(BlockPos center) { for (Trial existing : trials.values()) if (existing.status == Status.ACTIVE && existing.center.m_123331_(center) < 40 * 40) throw new IllegalStateException("A Colchian trial is already active here"); }

    public Trial start(BlockPos center, BronzeBull adopted, Rotation rotation, BlockPos firstSpawn, BlockPos secondSpawn) {
        vacant(center);
        // The trial is put in the map before any bull exists, so on failure it stays there with
        // status RESET after cleanup.
        Trial trial = new Trial(UUID.randomUUID(), center); trial.rotation = rotation; trials.put(trial.id, trial);
        try {
            for (int i = 0; i < 2; i++) {
                // Slot 0 may reuse the adopted bull, which is not added to the level again; every
                // other bull is newly created.
                BronzeBull bull = i == 0 && adopted != null ? adopted : BullModule.BULL.get().m_20615_(level);
                if (bull == null) throw new IllegalStateException("Cannot create bull");
                bull.encounterId = trial.id; bull.slot = i; bull.arenaCenter = trial.center();
                BlockPos spawn = i == 0 ? firstSpawn : secondSpawn;
                // The yaw comes from NORTH turned by the trial's rotation, so both bulls face the
                // same way.
                bull.m_7678_(spawn.m_123341_() + .5, spawn.m_123342_(), spawn.m_123343_() + .5, rotation.m_55954_(Direction.NORTH).m_122435_(), 0);
                trial.bulls[i] = bull.m_20148_();
                if (bull != adopted && !level.m_7967_(bull)) throw new IllegalStateException("Cannot add bull");
                bull.publish();
                level.m_7731_(trial.anchor(i), BullModule.ANCHOR.get().m_49966_(), 3);
            }
        } catch (RuntimeException error) { trial.cleanup(true); throw error; }
        m_77762_(); trial.announce("message.belnerix.bull.start"); return trial;
    }

    public Trial atAnchor(BlockPos pos) {
        // Returns the first ACTIVE trial with either anchor at pos, or null.
        for (Trial trial : trials.values()) if (trial.status == Status.ACTIVE && (trial.anchor(0).equals(pos) || trial.anchor(1).equals(pos))) return trial;
        return null;
    }

    /**
     * Holders, charge and flame slots are not saved, so they start empty; the Trial constructor
     * resets loadGrace to 200 ticks after load.
     */
    private static BullTrials load(ServerLevel level, CompoundTag tag) {
        BullTrials data = new BullTrials(level);
        for (Tag entry : tag.m_128437_("Trials", 10)) { CompoundTag t = (CompoundTag) entry;
            if (!t.m_128403_("Id")) continue;
            Trial r = data.new Trial(t.m_128342_("Id"), BlockPos.m_122022_(t.m_128454_("Center")));
            // Status and Rotation share one try, so a bad Status name also skips Rotation and
            // leaves ACTIVE and NONE.
            try { r.status = Status.valueOf(t.m_128461_("Status"));
                if (t.m_128441_("Rotation")) r.rotation = Rotation.valueOf(t.m_128461_("Rotation")); }
            catch (Exception ignored) {}
            for (int i = 0; i < 2; i++) { if (t.m_128403_("Bull" + i)) r.bulls[i] = t.m_128342_("Bull" + i); r.bound[i] = t.m_128471_("Bound" + i); r.chainUsed[i] = t.m_128471_("Used" + i); }
            for (Tag owner : t.m_128437_("Credited", 11)) r.credited.add(NbtUtils.m_129233_(owner));
            for (Tag member : t.m_128437_("Participants", 11)) r.participants.add(NbtUtils.m_129233_(member));
            for (Tag member : t.m_128437_("Entered", 11)) r.entered.add(NbtUtils.m_129233_(member));
            data.trials.put(r.id, r);
        }
        for (Tag raw : tag.m_128437_("Expedition", 10)) { CompoundTag row = (CompoundTag) raw; if (row.m_128403_("Player")) data.expedition.put(row.m_128342_("Player"), row.m_128469_("Progress").m_6426_()); }
        return data;
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) { ListTag list = new ListTag(); for (Trial trial : trials.values()) list.add(trial.save()); tag.m_128365_("Trials", list);
        ListTag records = new ListTag(); expedition.forEach((id, progress) -> { CompoundTag row = new CompoundTag(); row.m_128362_("Player", id); row.m_128365_("Progress", progress.m_6426_()); records.add(row); });
        tag.m_128365_("Expedition", records); return tag; }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Every level gets its data created here, and the loop walks a copy so that changes to the
        // map during a trial's tick do not disturb it.
        for (ServerLevel level : event.getServer().m_129785_()) for (Trial trial : List.copyOf(BullTrials.get(level).trials.values())) trial.tick();
    }

    /**
     * An inner class that reads the outer level and marks the outer data dirty.
     */
    public final class Trial {
        public final UUID id; public final BlockPos center; public final UUID[] bulls = new UUID[2]; public final UUID[] holders = new UUID[2]; public final boolean[] bound = new boolean[2]; public final boolean[] chainUsed = new boolean[2]; public final Set<UUID> credited = new LinkedHashSet<>(); public final Set<UUID> participants = new LinkedHashSet<>();
        public final Set<UUID> entered = new LinkedHashSet<>(); public Rotation rotation = Rotation.NONE;
        /**
         * lastCharge starts at -100 so the first charge is not held back by the 18-tick spacing;
         * cleaning stops removed from failing the trial while cleanup kills bulls.
         */
        public Status status = Status.ACTIVE; private long absentSince = -1; private long loadGrace; private UUID flameSlot, chargeSlot; private long lastCharge = -100; private boolean cleaning;
        Trial(UUID id, BlockPos center) { this.id = id; this.center = center; loadGrace = level.m_46467_() + 200; }
        /**
         * Anchors sit one block to -x and +x of the center, turned by rotation; with CLOCKWISE_90,
         * (-1, 0, 0) becomes (0, 0, -1).
         */
        public Vec3 center() { return Vec3.m_82539_(center); } public BlockPos anchor(int index) { return center.m_121955_(new BlockPos(index == 0 ? -1 : 1, 0, 0).m_7954_(rotation)); }
        /**
         * Null for a slot outside 0..1, an unset UUID, or an entity that cannot be found or is not
         * a BronzeBull.
         */
        public BronzeBull bull(int slot) { return slot >= 0 && slot < 2 && bulls[slot] != null && level.m_8791_(bulls[slot]) instanceof BronzeBull b ? b : null; }
        public BronzeBull partner(BronzeBull self) { return bull(self.slot == 0 ? 1 : 0); }
        private boolean owns(UUID uuid, BronzeBull bull) { return uuid != null && uuid.equals(bull.m_20148_()); }
        private BronzeBull owner(UUID uuid) { return uuid != null && level.m_8791_(uuid) instanceof BronzeBull bull ? bull : null; }
        public boolean acquireFlame(BronzeBull bull) { return status == Status.ACTIVE && !bull.protectedPhase(); }
        /**
         * Refused while another bull holding the slot winds up or charges, and within 18 ticks of
         * the last grant unless this bull already holds it. Example: A granted at tick 100, B asks
         * at 110 and gets false, at 118 gets true; A asking at 105 gets true.
         */
        public boolean acquireCharge(BronzeBull bull) { if (status != Status.ACTIVE || bull.protectedPhase()) return false; BronzeBull current = owner(chargeSlot); if (current != null && current != bull && (current.state() == BronzeBull.State.CHARGE_WINDUP || current.state() == BronzeBull.State.CHARGING)) return false; if (level.m_46467_() - lastCharge < 18 && !owns(chargeSlot, bull)) return false; chargeSlot = bull.m_20148_(); lastCharge = level.m_46467_(); return true; }
        public void release(BronzeBull bull) { if (owns(flameSlot, bull)) flameSlot = null; if (owns(chargeSlot, bull)) chargeSlot = null; }
        public void announce(String key, Object... args) { for (ServerPlayer p : level.m_6907_()) if (p.m_20182_().m_82557_(center()) < 40 * 40) p.m_5661_(Component.m_237110_(key, args), false); }
        /**
         * The player must be alive, not a spectator, not carrying, and within 4 blocks (squared
         * 16) of the anchor's center; the chain must be unused and free.
         */
        public boolean pickup(ServerPlayer p, int chain) { if (status != Status.ACTIVE || chain < 0 || chain > 1 || chainUsed[chain] || p.m_20238_(Vec3.m_82512_(anchor(chain))) > 16 || !p.m_6084_() || p.m_5833_() || ChainCarry.holding(p) || holders[chain] != null) return false;
            // Chains can only be taken while at least one bull is EXHAUSTED; otherwise the player
            // gets an action-bar hint.
            boolean window = false; for (int i = 0; i < 2; i++) if (bull(i) != null && bull(i).state() == BronzeBull.State.EXHAUSTED) window = true; if (!window) { p.m_5661_(Component.m_237115_("message.belnerix.bull.prepare"), true); return false; }
            holders[chain] = p.m_20148_(); ChainCarry.start(p, id, chain, center(), Vec3.m_82512_(anchor(chain))); BullSounds.at(level, Vec3.m_82512_(anchor(chain)), "chain_pickup", 1, 1); m_77762_(); return true; }
        public boolean consumeChain(ServerPlayer p, BronzeBull bull) {
            if (status != Status.ACTIVE || bull.encounterId == null || !id.equals(bull.encounterId) || !bull.m_20148_().equals(bulls[bull.slot]) || bound[bull.slot] || !ChainCarry.valid(p, this)) return false;
            // Spends the first unused chain this player holds and records its index on the bull;
            // bound[] is set only later by bound.
            for (int i = 0; i < 2; i++) if (p.m_20148_().equals(holders[i]) && !chainUsed[i]) { credited.add(p.m_20148_()); holders[i] = null; chainUsed[i] = true; bull.boundChain = i; ChainCarry.release(p); m_77762_(); return true; }
            return false; }
        /**
         * Marks the data dirty even when the player held nothing.
         */
        public void releaseCarrier(UUID player) { for (int i = 0; i < 2; i++) if (player.equals(holders[i])) holders[i] = null; m_77762_(); }
        public void bound(BronzeBull bull, ServerPlayer p) {
            // If any participant no longer remains, the whole trial resets instead of binding;
            // this loop's id shadows the trial id only inside the loop.
            for (UUID id : participants) if (!remains(level.m_7654_().m_6846_().m_11259_(id))) { cleanup(true); return; }
            // The announcement carries the count of bound bulls, for example 1 after the first.
            credited.add(p.m_20148_()); bound[bull.slot] = true; release(bull); m_77762_(); announce("message.belnerix.bull.bound", (bound[0]?1:0)+(bound[1]?1:0));
            if (bound[0] && bound[1]) { status = Status.COMPLETED;
                // Every credited player is recorded, including one who only spent a chain without
                // binding.
                for (UUID owner : credited) { CompoundTag progress = expedition.computeIfAbsent(owner, key -> new CompoundTag()); progress.m_128362_("FirstTrial", id); progress.m_128379_("FirstCompleted", true); }
                m_77762_(); clearCarriers(); chargeSlot = null; flameSlot = null;
                announce("message.belnerix.bull.victory"); BullSounds.at(level, center(), "victory", 1.5F, 1); MinecraftForge.EVENT_BUS.post(new BullTrialCompletedEvent(level, id, center, p.m_20148_())); }
        }
        /**
         * Bulls that do not match their recorded slot are ignored; an unexpected loss while ACTIVE
         * fails the trial and kills the partner.
         */
        public void removed(BronzeBull bull) { if (bull.slot < 0 || bull.slot > 1 || !bull.m_20148_().equals(bulls[bull.slot])) return; release(bull); if (!cleaning && status == Status.ACTIVE) { status = Status.FAILED; announce("message.belnerix.bull.failed"); cleanup(false); } m_77762_(); }
        /**
         * Offline holders are simply cleared; online ones have their carry released.
         */
        public void clearCarriers() { for (int i = 0; i < 2; i++) { ServerPlayer p = holders[i] == null ? null : level.m_7654_().m_6846_().m_11259_(holders[i]); if (p != null) ChainCarry.release(p); holders[i] = null; } }
        /**
         * Anchor positions are cleared only if they still hold the anchor block; status changes
         * only on reset, so callers set FAILED themselves.
         */
        public void cleanup(boolean reset) { cleaning = true; if (reset) status = Status.RESET; clearCarriers(); chargeSlot = null; flameSlot = null; for (int i = 0; i < 2; i++) { BronzeBull b = bull(i); if (b != null) SharedGuard.administratorKill(b); if (level.m_8055_(anchor(i)).m_60713_(BullModule.ANCHOR.get())) level.m_7471_(anchor(i), false); }
            BullAfflictions.clearArena(level, center());
            // On reset, each non-first court site linked to this trial is unlinked and both anchor
            // blocks are placed again.
            if (reset) { for (CourtData.Site site : CourtData.get(level).sites.values()) if (!site.first && id.equals(site.bullTrial)) { site.bullTrial = null; for (int i = 0; i < 2; i++) level.m_7731_(anchor(i), BullModule.ANCHOR.get().m_49966_(), 3); CourtData.get(level).m_77762_(); } } cleaning = false; m_77762_(); }
        // A player counts as still in the trial while near the arena, or near the linked court site if they never entered the arena.
        public boolean remains(ServerPlayer p) {
            // Dead, creative and spectator players, and players in another level, never count.
            if (p == null || p.m_9236_() != level || !p.m_6084_() || p.m_7500_() || p.m_5833_()) return false;
            // Joining needs 26 blocks but staying allows 28, so a participant at 27 blocks is kept
            // while a newcomer there is not added.
            if (p.m_20182_().m_82557_(center()) < 28 * 28) return true;
            if (entered.contains(p.m_20148_())) return false;
            // Only the first site linked to this trial decides.
            for (CourtData.Site site : CourtData.get(level).sites.values()) if (id.equals(site.bullTrial)) return site.near(p.m_20183_());
            return false; }
        void tick() {
            if (status != Status.ACTIVE) return; long now = level.m_46467_(); boolean participant = false;
            // The non-short-circuit | adds the player to both sets before testing whether either
            // changed.
            for (ServerPlayer p : level.m_6907_()) if (p.m_6084_() && !p.m_7500_() && !p.m_5833_() && p.m_20182_().m_82557_(center()) < 26 * 26) { if (participants.add(p.m_20148_()) | entered.add(p.m_20148_())) m_77762_(); participant = true; }
            for (UUID id : participants) if (!remains(level.m_7654_().m_6846_().m_11259_(id))) { cleanup(true); return; }
            // After the grace period, a missing bull fails the trial only while the center chunk
            // is loaded, so unloaded arenas are left alone.
            if (now > loadGrace) for (int i = 0; i < 2; i++) if (bull(i) == null && level.m_46805_(center)) { status = Status.FAILED; cleanup(false); return; }
            // Holders who are offline or whose carry no longer checks out against this trial lose
            // their chain slot.
            for (int i = 0; i < 2; i++) if (holders[i] != null) { ServerPlayer p = level.m_7654_().m_6846_().m_11259_(holders[i]); if (p == null || !ChainCarry.valid(p, this)) { if (p != null) ChainCarry.release(p); holders[i] = null; } }
        }
        /**
         * Only ids, flags and player sets are written; holders, slots and timers are rebuilt at
         * load.
         */
        CompoundTag save() { CompoundTag t = new CompoundTag(); t.m_128362_("Id", id); t.m_128356_("Center", center.m_121878_()); t.m_128359_("Rotation", rotation.name()); t.m_128359_("Status", status.name()); ListTag credit = new ListTag(); for (UUID uuid : credited) credit.add(NbtUtils.m_129226_(uuid)); t.m_128365_("Credited", credit);
            ListTag party = new ListTag(); for (UUID uuid : participants) party.add(NbtUtils.m_129226_(uuid)); t.m_128365_("Participants", party);
            ListTag enteredTag = new ListTag(); for (UUID uuid : entered) enteredTag.add(NbtUtils.m_129226_(uuid)); t.m_128365_("Entered", enteredTag);
            for (int i = 0; i < 2; i++) { if (bulls[i] != null) t.m_128362_("Bull" + i, bulls[i]); t.m_128379_("Bound" + i, bound[i]); t.m_128379_("Used" + i, chainUsed[i]); } return t; }
    }
}
