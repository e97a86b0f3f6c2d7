/*
 * Holds the server-wide gateway state as one saved-data object: progress records keyed by player
 * UUID, gate records keyed by gate id, a return id and an optional return position. get() fetches
 * the shared instance through the server's storage, passing load as the reader and the no-argument
 * constructor as the factory under FILE. Callers change the public maps and fields directly, then
 * call durable() so the change reaches disk. load() and m_7176_ mirror each other key for key, and
 * load() drops any entry it cannot rebuild.
 */
package dev.belnerix.sanctuary.gateway;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

// ── The whole state of the network, durable ─────────────────────────────────
// Per-player progress, the gates with their escrowed items, and the return point.

public final class GatewayData extends SavedData {
    /**
     * Storage key passed to the lookup in get(); changing it means data saved under the old key is
     * no longer found.
     */
    public static final String FILE = "belnerix_sanctuary_gateways";

    /**
     * Mutable record for one player; only player is fixed. token starts random and is replaced by
     * load() when a saved one exists, while a fresh record has all four flags false and cooldown
     * zero.
     */
    public static final class Progress {
        public final UUID player;
        public UUID token = UUID.randomUUID();
        public UUID lastGate;
        public boolean earned, claimed, decoded, unlocked;
        public long cooldown;

        Progress(UUID player) { this.player = player; }
    }

    /**
     * One placed gate, identified by id and located by dimension plus beacon position. Every field
     * except active is final, so deactivating is the only change in place; at() and owned() skip
     * inactive gates, but those stay in the map and are still saved.
     */
    public static final class Gate {
        public final UUID id, owner;
        public final ResourceLocation dimension;
        public final BlockPos beacon;
        public final float yaw;
        public boolean active = true;
        public final ItemStack escrow;         // copy of the stack given on creation

        Gate(UUID id, UUID owner, ResourceLocation dimension, BlockPos beacon, float yaw, ItemStack escrow) {
            this.id = id; this.owner = owner; this.dimension = dimension;
            this.beacon = beacon.m_7949_(); this.yaw = yaw; this.escrow = escrow.m_41777_();
        }
    }

    /**
     * Insertion-ordered maps, so the save order is stable and at() and owned() return the
     * earliest-added match when several qualify.
     */
    public final Map<UUID, Progress> players = new LinkedHashMap<>();
    public final Map<UUID, Gate> gates = new LinkedHashMap<>();
    public UUID returnId = UUID.randomUUID();
    public BlockPos returnFeet;

    public static GatewayData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(GatewayData::load, GatewayData::new, FILE);
    }

    /**
     * Creates and stores an empty record on first lookup, so even a read-only check adds the
     * player to the saved data.
     */
    public Progress progress(UUID player) { return players.computeIfAbsent(player, Progress::new); }

    /**
     * Marks the data changed and then calls the storage's save at once, so use it after any change
     * that must persist immediately.
     */
    public void durable(MinecraftServer server) {
        m_77762_();
        server.m_129783_().m_8895_().m_78151_();
    }

    /**
     * Linear scan over every gate: dimension and position must both match, and null means there is
     * no active gate at that spot.
     */
    public Gate at(ResourceLocation dimension, BlockPos beacon) {
        for (Gate gate : gates.values())
            if (gate.active && gate.dimension.equals(dimension) && gate.beacon.equals(beacon))
                return gate;
        return null;
    }

    public Gate owned(UUID owner) {
        for (Gate gate : gates.values()) if (gate.active && gate.owner.equals(owner)) return gate;
        return null;
    }

    /**
     * Builds a fresh instance from the root tag. A player entry without Player or Token is
     * skipped, and so is a gate whose Dimension does not parse, that lacks Id or Owner, or whose
     * Yaw is NaN or infinite. returnId keeps its random value when the tag has none, and
     * returnFeet stays null.
     */
    public static GatewayData load(CompoundTag root) {
        GatewayData data = new GatewayData();
        if (root.m_128403_("ReturnId")) data.returnId = root.m_128342_("ReturnId");
        if (root.m_128425_("ReturnFeet", 4))
            data.returnFeet = BlockPos.m_122022_(root.m_128454_("ReturnFeet"));

        for (Tag tag : root.m_128437_("Players", 10)) {
            CompoundTag p = (CompoundTag) tag;
            if (!p.m_128403_("Player") || !p.m_128403_("Token")) continue;
            Progress progress = new Progress(p.m_128342_("Player"));
            progress.token = p.m_128342_("Token");
            progress.earned = p.m_128471_("Earned");
            progress.claimed = p.m_128471_("Claimed");
            progress.decoded = p.m_128471_("Decoded");
            progress.unlocked = p.m_128471_("Unlocked");
            progress.cooldown = p.m_128454_("Cooldown");
            if (p.m_128403_("LastGate")) progress.lastGate = p.m_128342_("LastGate");
            data.players.put(progress.player, progress);
        }

        for (Tag tag : root.m_128437_("Gates", 10)) {
            CompoundTag g = (CompoundTag) tag;
            ResourceLocation dimension = ResourceLocation.m_135820_(g.m_128461_("Dimension"));
            if (dimension == null || !g.m_128403_("Id") || !g.m_128403_("Owner")) continue;
            float yaw = g.m_128457_("Yaw");
            if (!Float.isFinite(yaw)) continue;
            Gate gate = new Gate(g.m_128342_("Id"), g.m_128342_("Owner"), dimension,
                    BlockPos.m_122022_(g.m_128454_("Beacon")), yaw, ItemStack.m_41712_(g.m_128469_("Escrow")));
            // Read from the tag rather than left at the constructor's true, so deactivated gates
            // come back inactive.
            gate.active = g.m_128471_("Active");
            data.gates.put(gate.id, gate);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        root.m_128405_("Version", 1);
        root.m_128362_("ReturnId", returnId);
        if (returnFeet != null) root.m_128356_("ReturnFeet", returnFeet.m_121878_());

        ListTag players = new ListTag();
        ListTag gates = new ListTag();
        for (Progress p : this.players.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Player", p.player);
            t.m_128362_("Token", p.token);
            t.m_128379_("Earned", p.earned);
            t.m_128379_("Claimed", p.claimed);
            t.m_128379_("Decoded", p.decoded);
            t.m_128379_("Unlocked", p.unlocked);
            t.m_128356_("Cooldown", p.cooldown);
            if (p.lastGate != null) t.m_128362_("LastGate", p.lastGate);
            players.add(t);
        }
        for (Gate g : this.gates.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", g.id);
            t.m_128362_("Owner", g.owner);
            t.m_128359_("Dimension", g.dimension.toString());
            t.m_128356_("Beacon", g.beacon.m_121878_());
            t.m_128350_("Yaw", g.yaw);
            t.m_128379_("Active", g.active);
            t.m_128365_("Escrow", g.escrow.m_41739_(new CompoundTag()));
            gates.add(t);
        }
        root.m_128365_("Players", players);
        root.m_128365_("Gates", gates);
        return root;
    }
}
