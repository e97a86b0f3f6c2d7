/*
 * Holds all per-altar encounter data and converts it to and from an NBT compound. A site's id is a
 * UUID derived from the altar position, so load, which rebuilds through the constructor,
 * reproduces the same id without storing it. Layout helpers turn offsets in the altar's unrotated
 * frame into world positions and test whether a point lies in the arena. save and load must stay
 * in step: every key save writes is read back by load under the same name, and the optional keys
 * are written only when non-null.
 */
package dev.belnerix.colchis;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/** Persistent state of one Colchis altar and its encounter. */
public final class FieldSite {
    /**
     * Lifecycle of the encounter; only EMERGING and COMBAT count as active, and load restores the
     * stored name through valueOf, so renaming a constant makes older saved data throw on load.
     */
    public enum State { IDLE, TOOTH_ISSUED, EMERGING, COMBAT, COMPLETED, RESETTING }

    /**
     * Computed from the altar position in the constructor, so two sites at the same block share an
     * id.
     */
    public final UUID id;
    public final BlockPos altar;
    public final Rotation rotation;
    public State state = State.IDLE;
    /**
     * A fresh random value for each new site; load overwrites it with the stored one.
     */
    public UUID attempt = UUID.randomUUID();
    public UUID tooth;
    public UUID issuer;
    /**
     * Insertion-ordered sets keep the order in which players were added through a save and reload,
     * unlike usedStones, whose saved order is arbitrary.
     */
    public final Set<UUID> participants = new LinkedHashSet<>();
    public final Set<UUID> dead = new LinkedHashSet<>();
    public final Set<UUID> usedStones = new HashSet<>();
    /**
     * Twelve fixed slots holding entity UUIDs; load drops any stored slot outside 0 to 11, and
     * unit resolves a slot to a live Spartos.
     */
    public final UUID[] units = new UUID[12];
    public final List<UUID> stones = new ArrayList<>();
    public final Map<UUID, UUID> pendingStones = new HashMap<>();
    /**
     * Boss bar with twelve notches, the same count as the unit slots; it is not part of save and
     * is rebuilt fresh for every site.
     */
    public final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237110_("boss.belnerix.dragon_teeth", 12), BossEvent.BossBarColor.YELLOW,
            BossEvent.BossBarOverlay.NOTCHED_12);
    public long started;
    /**
     * Starts at -1 and is not written by save, so every loaded site also starts at -1.
     */
    public long absent = -1L;
    public long discordUntil;
    public int spawned;
    public boolean enraged;
    public boolean courtLayout;
    public BlockPos discord;
    public String failure = "";

    public FieldSite(BlockPos altar, Rotation rotation) {
        this.altar = altar.m_7949_();
        this.rotation = rotation;
        // Hashes the text colchis/ plus the packed altar position into a name-based UUID, so the
        // id stays stable across restarts and load can skip storing it.
        this.id = UUID.nameUUIDFromBytes(("colchis/" + altar.m_121878_()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Converts an offset given in the unrotated altar frame into a world position by rotating it
     * with the altar's rotation and adding it to the altar.
     */
    public BlockPos local(int x, int y, int z) {
        return altar.m_121955_(new BlockPos(x, y, z).m_7954_(rotation));
    }

    public Vec3 center() { return Vec3.m_82539_(altar.m_121955_(new BlockPos(0, 0, 1).m_7954_(rotation))); }

    public boolean contains(Vec3 point) {
        // Horizontal offsets are floored before rotating, while the vertical offset is checked
        // directly; the quarter turns are swapped to invert them, and NONE and the half turn are
        // their own inverses.
        Vec3 delta = point.m_82546_(center());
        // Undo the altar rotation so the bounds can be checked in the unrotated layout.
        BlockPos out = new BlockPos((int) Math.floor(delta.f_82479_), 0, (int) Math.floor(delta.f_82481_)).m_7954_(
                rotation == Rotation.CLOCKWISE_90 ? Rotation.COUNTERCLOCKWISE_90
                        : rotation == Rotation.COUNTERCLOCKWISE_90 ? Rotation.CLOCKWISE_90 : rotation);
        // Bounds in the unrotated frame: x within 18 blocks, or 19 with courtLayout, z within 17,
        // and height from 4 below to 12 above the center. Flooring matters at the edges: an x
        // delta of 18.7 gives 18 and passes, while -18.2 gives -19 and fails unless courtLayout is
        // set.
        return Math.abs(out.m_123341_()) <= (courtLayout ? 19 : 18) && Math.abs(out.m_123343_()) <= 17
                && delta.f_82480_ >= -4 && delta.f_82480_ <= 12;
    }

    public boolean active() { return state == State.EMERGING || state == State.COMBAT; }
    /**
     * True only while a discord position is set and now is strictly before discordUntil; a now
     * equal to discordUntil already counts as over.
     */
    public boolean discord(long now) { return discord != null && now < discordUntil; }

    public Spartos unit(ServerLevel level, int slot) {
        // Returns null when the slot is empty or the level lookup does not yield a Spartos, so
        // callers must handle null.
        return units[slot] != null && level.m_8791_(units[slot]) instanceof Spartos s ? s : null;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Altar", altar.m_121878_());
        tag.m_128359_("Rotation", rotation.name());
        tag.m_128359_("State", state.name());
        tag.m_128362_("Attempt", attempt);
        // Optional ids and the discord position are written only when set; load checks for their
        // presence before reading them.
        if (tooth != null) tag.m_128362_("Tooth", tooth);
        if (issuer != null) tag.m_128362_("Issuer", issuer);
        tag.m_128379_("Enraged", enraged);
        tag.m_128379_("CourtLayout", courtLayout);
        tag.m_128356_("Started", started);
        tag.m_128405_("Spawned", spawned);
        tag.m_128359_("Failure", failure);
        tag.m_128356_("DiscordUntil", discordUntil);
        if (discord != null) tag.m_128356_("Discord", discord.m_121878_());
        putIds(tag, "Participants", participants);
        putIds(tag, "Dead", dead);
        putIds(tag, "Stones", stones);
        putIds(tag, "UsedStones", usedStones);
        ListTag live = new ListTag();
        // Only filled slots are written, each with its index, so gaps in the array survive a round
        // trip.
        for (int i = 0; i < units.length; i++) if (units[i] != null) {
            CompoundTag row = new CompoundTag();
            row.m_128405_("Slot", i);
            row.m_128362_("Entity", units[i]);
            live.add(row);
        }
        tag.m_128365_("Units", live);
        ListTag pending = new ListTag();
        // Each pending entry becomes a Token/Owner pair, which load puts back into the map under
        // the same keys.
        pendingStones.forEach((token, owner) -> {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Token", token);
            row.m_128362_("Owner", owner);
            pending.add(row);
        });
        tag.m_128365_("PendingStones", pending);
        return tag;
    }

    /**
     * Writes the collection as a list in its iteration order; ids is the inverse and appends into
     * the given collection without clearing it.
     */
    static void putIds(CompoundTag tag, String key, Collection<UUID> values) {
        ListTag list = new ListTag();
        for (UUID uuid : values) list.add(NbtUtils.m_129226_(uuid));
        tag.m_128365_(key, list);
    }

    static void ids(CompoundTag tag, String key, Collection<UUID> into) {
        for (Tag value : tag.m_128437_(key, 11)) into.add(NbtUtils.m_129233_(value));
    }

    public static FieldSite load(CompoundTag tag) {
        // Rebuilding through the constructor recomputes id from the stored altar position.
        FieldSite site = new FieldSite(BlockPos.m_122022_(tag.m_128454_("Altar")), Rotation.valueOf(tag.m_128461_("Rotation")));
        site.state = State.valueOf(tag.m_128461_("State"));
        site.attempt = tag.m_128342_("Attempt");
        if (tag.m_128403_("Tooth")) site.tooth = tag.m_128342_("Tooth");
        if (tag.m_128403_("Issuer")) site.issuer = tag.m_128342_("Issuer");
        site.enraged = tag.m_128471_("Enraged");
        site.courtLayout = tag.m_128471_("CourtLayout");
        site.started = tag.m_128454_("Started");
        site.spawned = tag.m_128451_("Spawned");
        site.failure = tag.m_128461_("Failure");
        site.discordUntil = tag.m_128454_("DiscordUntil");
        if (tag.m_128441_("Discord")) site.discord = BlockPos.m_122022_(tag.m_128454_("Discord"));
        ids(tag, "Participants", site.participants);
        ids(tag, "Dead", site.dead);
        ids(tag, "Stones", site.stones);
        ids(tag, "UsedStones", site.usedStones);
        for (Tag value : tag.m_128437_("Units", 10)) {
            CompoundTag row = (CompoundTag) value;
            int slot = row.m_128451_("Slot");
            // Slots outside 0 to 11 are ignored rather than indexing past the array.
            if (slot >= 0 && slot < 12) site.units[slot] = row.m_128342_("Entity");
        }
        for (Tag value : tag.m_128437_("PendingStones", 10)) {
            CompoundTag row = (CompoundTag) value;
            site.pendingStones.put(row.m_128342_("Token"), row.m_128342_("Owner"));
        }
        return site;
    }
}
