/*
 * Keeps relic state per player and fate debts per target in one saved-data object attached to the
 * overworld, so all dimensions share it. Callers fetch it through get, then change State fields or
 * debts, and the data must be marked dirty for a change to be written. owe and removeDebt mark it
 * themselves, while code that changes State uses changed. For the seal mechanic, wounded opens a
 * stack window or adds a stack, and stacks and expire clear it once game time reaches sealUntil.
 */
package dev.belnerix.relics;

import dev.belnerix.titan.TitanRelics;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide saved data holding per-player relic state and outstanding fate debts. */
public final class RelicAuthority extends SavedData {
    /**
     * A mutable holder; writes to its fields are not saved until the data is marked dirty.
     */
    public static final class State {
        public long sealUntil, contractReady, lastContract;
        public int sealStacks;
        public UUID bound;
        public String dimension = "", name = "";
        public boolean copiedLife;
        public float contractHealth;
    }

    /**
     * Entries are created on first lookup and are not removed here.
     */
    private final Map<UUID, State> players = new HashMap<>();

    /** An outstanding amount owed against a target, keyed by that target. */
    public record Debt(UUID target, UUID owner, String dimension, double amount) {}
    private final Map<UUID, Debt> debts = new HashMap<>();

    /**
     * Returns an immutable copy, so callers can remove debts while iterating over it.
     */
    public Collection<Debt> debts() { return List.copyOf(debts.values()); }
    public Debt debt(UUID target) { return debts.get(target); }
    public void removeDebt(UUID target) { if (debts.remove(target) != null) m_77762_(); }
    /**
     * Non-positive and non-finite amounts are ignored without marking the data dirty.
     */
    public void owe(UUID target, UUID owner, String dimension, double amount) {
        if (!Double.isFinite(amount) || amount <= 0) return;
        // Adding to an existing debt keeps its first owner but takes the new dimension, and an
        // infinite sum is clamped to Double.MAX_VALUE. Example: owing 5 and then 7 leaves 12.
        Debt old = debts.get(target); double total = amount + (old == null ? 0 : old.amount()); if (!Double.isFinite(total)) total = Double.MAX_VALUE;
        debts.put(target, new Debt(target, old == null ? owner : old.owner(), dimension, total)); m_77762_();
    }

    /** Snapshot of all stored player states; the State objects themselves are live. */
    public Collection<Map.Entry<UUID, State>> owners() { return List.copyOf(players.entrySet()); }

    /**
     * Loads the data saved under this name, or creates it empty.
     */
    public static RelicAuthority get(MinecraftServer s) {
        return s.m_129783_().m_8895_().m_164861_(RelicAuthority::load, RelicAuthority::new, "belnerix_relic_authority");
    }

    /**
     * Creates a blank State on first access without marking the data dirty.
     */
    public State state(UUID id) { return players.computeIfAbsent(id, x -> new State()); }

    public static State state(ServerPlayer p) { return get(p.f_8924_).state(p.m_20148_()); }
    public static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }

    public static void changed(ServerPlayer p) { get(p.f_8924_).m_77762_(); }

    /**
     * Expiry runs before the read, so a lapsed window reports zero stacks.
     */
    public static int stacks(ServerPlayer p) { State s = state(p); expire(p, s); return s.sealStacks; }

    public static void expire(ServerPlayer p, State s) {
        // A sealUntil of zero means no window is open.
        if (s.sealUntil != 0 && now(p) >= s.sealUntil) { s.sealUntil = 0; s.sealStacks = 0; changed(p); }
    }

    public static void wounded(ServerPlayer p) {
        // Added stacks do not extend the window. Example: with tier 0 the window opens at 0 stacks
        // and can reach 8; tier 1 opens at 1 and caps at 4; tier 2 opens at 1 and caps at 5.
        State s = state(p); expire(p, s); int tier = TitanRelics.level(p, RelicItems.SEAL);
        // Opens a 200-tick seal window, or adds a stack capped by the Titan relic level.
        if (s.sealUntil == 0) { s.sealUntil = now(p) + 200; s.sealStacks = tier > 0 ? 1 : 0; }
        else s.sealStacks = Math.min(tier == 2 ? 5 : tier == 1 ? 4 : 8, s.sealStacks + 1);
        changed(p);
    }

    private static RelicAuthority load(CompoundTag t) {
        RelicAuthority a = new RelicAuthority();
        // Entries without a Player UUID are skipped, and repeats of a UUID write into the same
        // State.
        for (Tag raw : t.m_128437_("Players", 10)) { CompoundTag ct = (CompoundTag) raw; if (!ct.m_128403_("Player")) continue; State s = a.state(ct.m_128342_("Player"));
            // Loaded values are clamped: a negative time becomes zero, and stacks are kept between
            // 0 and 8.
            s.sealUntil = Math.max(0, ct.m_128454_("SealUntil")); s.sealStacks = Math.max(0, Math.min(8, ct.m_128451_("SealStacks")));
            // contractReady always starts at zero after loading, whatever was saved.
            s.contractReady = 0; s.lastContract = ct.m_128454_("LastContract");
            if (ct.m_128403_("Bound")) s.bound = ct.m_128342_("Bound"); s.dimension = ct.m_128461_("Dimension"); s.name = ct.m_128461_("Name"); s.copiedLife = ct.m_128471_("CopiedLife"); s.contractHealth = Math.max(0, ct.m_128457_("ContractHealth")); }
        // Debts are rebuilt through owe, so non-positive or non-finite amounts are dropped and
        // repeated targets merge into one debt.
        for (Tag raw : t.m_128437_("FateDebts", 10)) { CompoundTag ct = (CompoundTag) raw; if (ct.m_128403_("Target") && ct.m_128403_("Owner")) a.owe(ct.m_128342_("Target"), ct.m_128342_("Owner"), ct.m_128461_("Dimension"), ct.m_128459_("Amount")); }
        return a;
    }

    @Override public CompoundTag m_7176_(CompoundTag t) {
        ListTag l = new ListTag();
        // ContractReady is always written as zero, and Bound is written only when set.
        players.forEach((id, s) -> { CompoundTag ct = new CompoundTag(); ct.m_128362_("Player", id); ct.m_128356_("SealUntil", s.sealUntil); ct.m_128405_("SealStacks", s.sealStacks); ct.m_128356_("ContractReady", 0); ct.m_128356_("LastContract", s.lastContract); if (s.bound != null) ct.m_128362_("Bound", s.bound); ct.m_128359_("Dimension", s.dimension); ct.m_128359_("Name", s.name); ct.m_128379_("CopiedLife", s.copiedLife); ct.m_128350_("ContractHealth", s.contractHealth); l.add(ct); });
        t.m_128365_("Players", l);
        // Each debt is written with its target, owner, dimension and amount, matching the keys
        // load reads.
        ListTag owed = new ListTag(); for (Debt d : debts.values()) { CompoundTag ct = new CompoundTag(); ct.m_128362_("Target", d.target()); ct.m_128362_("Owner", d.owner()); ct.m_128359_("Dimension", d.dimension()); ct.m_128347_("Amount", d.amount()); owed.add(ct); } t.m_128365_("FateDebts", owed);
        return t;
    }
}
