/*
 * Keeps a per-level saved registry of Stymphalian lake arenas and runs each arena's bird fight
 * from the level tick. Chunk loads queue the platform position of every lake piece they carry.
 * Each end-of-tick pass drains up to 64 queued positions into sites keyed by a name-based UUID,
 * then ticks every site. A site goes from IDLE to ACTIVE when a participant enters while it is
 * armed, spawns and paces birds, and turns stun and rage windows on when the gong rings. Once
 * every tracked bird has died it becomes WON, and one participant may claim a receipt-tagged
 * reward. Sites read the level that get binds, so get must run before any site is used.
 */
package dev.belnerix.stymphalus;

import dev.belnerix.bosshud.TrialBossBars;
import dev.belnerix.heracles.StymphalianRewards;
import dev.belnerix.mirror.MirrorService;
import dev.belnerix.mirror.MirrorShade;
import dev.belnerix.stymphalus.worldgen.LakePiece;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * One instance exists per server level. Sites are written by m_7176_ and rebuilt by load, and the
 * level field is attached afterwards by get.
 */
public final class StymphalusBattles extends SavedData {
    public enum Status { IDLE, ACTIVE, WON }

    /**
     * Tickets are keyed by site id, so each site adds and removes its own ticket without touching
     * another site's.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9462_("belnerix_stymphalus", UUID::compareTo);
    /**
     * Holds platform centres waiting to become sites, one queue per level. A level's queue is
     * dropped when that level unloads, and the whole map is cleared when the server stops.
     */
    private static final Map<ServerLevel, Queue<BlockPos>> PLACED = new ConcurrentHashMap();
    /**
     * Insertion order is kept, so sites tick and save in the order they were registered.
     */
    private final Map<UUID, Site> sites = new LinkedHashMap();
    /**
     * This field is not saved; it stays null until get binds it.
     */
    private ServerLevel level;

    /**
     * Registers every listener this registry relies on. A platform can be queued each time its
     * chunk loads, so duplicates are expected; registerSite absorbs them because a given platform
     * always maps to the same site id.
     */
    public static void install() {
        MinecraftForge.EVENT_BUS.addListener(StymphalusBattles::tick);
        MinecraftForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
            if (event.getLevel() instanceof ServerLevel level)
                for (StructureStart start : event.getChunk().m_6633_().values())
                    for (StructurePiece piece : start.m_73602_())
                        if (piece instanceof LakePiece lake) placed(level, lake.platform);
        });
        MinecraftForge.EVENT_BUS.addListener(BirdArenas::unload);
        MinecraftForge.EVENT_BUS.addListener(BirdArenas::stop);
        MinecraftForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() instanceof ServerLevel level) PLACED.remove(level);
        });
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> PLACED.clear());
    }
    /**
     * Loads the stored data or creates a new instance. The first get on an instance binds the
     * level and registers each loaded site with BirdArenas, so sites restored from disk take part
     * before their first tick.
     */
    public static StymphalusBattles get(ServerLevel level) {
        StymphalusBattles data = level.m_8895_().m_164861_(StymphalusBattles::load, StymphalusBattles::new,
                "belnerix_stymphalian_lakes");
        if (data.level == null) { data.level = level;
            for (Site site : data.sites.values()) BirdArenas.put(level, site.id, site); }
        return data;
    }
    /**
     * Each call only appends to the queue; the per-level tick turns queued entries into sites
     * later.
     */
    public static void placed(ServerLevel level, BlockPos center) { PLACED.computeIfAbsent(level, ignored -> new ConcurrentLinkedQueue()).add(center.m_7949_()); }
    /**
     * The id comes from the dimension key and the packed centre, so repeat registrations return
     * the existing site. Only a newly created site calls m_77762_. The radius is clamped to 24–64:
     * 52 stays 52, 80 becomes 64 and 10 becomes 24.
     */
    public static Site registerSite(ServerLevel level, BlockPos center, double radius) {
        StymphalusBattles data = get(level);
        UUID id = UUID.nameUUIDFromBytes((level.m_46472_().m_135782_() + ":stymphalus:" + center.m_121878_())
                .getBytes(StandardCharsets.UTF_8));
        Site site = data.sites.computeIfAbsent(id, ignored -> { data.m_77762_();
            return data.new Site(id, center, Math.max(24.0, Math.min(64.0, radius))); });
        BirdArenas.put(level, id, site);
        return site;
    }
    public Site site(UUID id) { return sites.get(id); }
    public Collection<Site> sites() { return Collections.unmodifiableCollection(sites.values()); }

    /**
     * Reads only the compound entries (type 10) of the Sites list. The level is still null here;
     * get sets it.
     */
    private static StymphalusBattles load(CompoundTag nbt) {
        StymphalusBattles data = new StymphalusBattles();
        for (Tag raw : nbt.m_128437_("Sites", 10)) { Site site = data.new Site((CompoundTag) raw); data.sites.put(site.id, site); }
        return data;
    }
    /**
     * Writes each site's compound into the Sites list in map order.
     */
    @Override public CompoundTag m_7176_(CompoundTag nbt) { ListTag sites = new ListTag();
        for (Site site : this.sites.values()) sites.add(site.save()); nbt.m_128365_("Sites", sites); return nbt; }

    /**
     * Acts only on the END phase of server levels. At most 64 queued centres are drained per tick,
     * so 150 queued positions take three ticks. Sites are ticked from a copy, so changes to the
     * map during a site's tick do not affect the loop.
     */
    private static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        StymphalusBattles data = get(level); Queue<BlockPos> pending = PLACED.get(level);
        // Every centre drained here is registered with radius 52.
        if (pending != null) for (int i = 0; i < 64; i++) { BlockPos center = pending.poll();
            if (center == null) break; registerSite(level, center, 52.0); }
        for (Site site : List.copyOf(data.sites.values())) site.tick();
    }

    /**
     * One arena around a lake platform. Its fields reset when a round begins, and each bird
     * carries the round it was spawned for.
     */
    public final class Site implements BirdArena {
        private final UUID id; private final BlockPos pos; private final double radius;
        /**
         * UUIDs of the current round's birds that still count toward victory; insertion order is
         * kept.
         */
        private final Set<UUID> alive = new LinkedHashSet();
        /**
         * Birds holding an attack slot. acquire caps this set at three.
         */
        private final Set<UUID> slots = new HashSet();
        /**
         * Fifteen fixed HUD segments. A bird keeps the same segment while it stays in alive.
         */
        private final UUID[] hudMembers = new UUID[15];
        private final float[] hudHealth = new float[15], hudMaximum = new float[15];
        private final ServerBossEvent bar = new ServerBossEvent(
                Component.m_237119_(), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
        /**
         * Holds cached hover points per bird. These are cleared when a round begins, when the gong
         * rings and when a round is aborted.
         */
        private final Map<UUID, Vec3> stunPoints = new HashMap();
        private Status status = Status.IDLE; private long round;
        /**
         * ringAt of -1 means the gong has not rung this round.
         */
        private long nextReinforcement, nextAttack, lastParticipant, ringAt = -1L, stunUntil, rageUntil, cooldownUntil;
        /**
         * A site only begins while armed. abort disarms it, and it is re-armed only once no
         * participant is present, so players must leave and come back to restart a fight. The
         * ticket flag mirrors whether this site's chunk ticket is held.
         */
        private int sequence; private boolean armed = true, ticket; private boolean rewardClaimed;
        private UUID pendingClaimant;
        private BirdArena.Phase reportedPhase = BirdArena.Phase.NORMAL;

        private Site(UUID id, BlockPos pos, double radius) { this.id = id; this.pos = pos.m_7949_(); this.radius = radius; }
        /**
         * An unknown status name leaves IDLE. Slots, stun points, the ticket flag, the reported
         * phase and the bar's players are not stored; tick re-adds the ticket while the site is
         * ACTIVE.
         */
        private Site(CompoundTag nbt) { this(nbt.m_128342_("Id"), BlockPos.m_122022_(nbt.m_128454_("Center")),
                nbt.m_128459_("Radius"));
            try { status = Status.valueOf(nbt.m_128461_("Status")); } catch (IllegalArgumentException ignored) { }
            round = nbt.m_128454_("Round"); sequence = nbt.m_128451_("Sequence"); armed = nbt.m_128471_("Armed");
            nextReinforcement = nbt.m_128454_("NextReinforcement"); nextAttack = nbt.m_128454_("NextAttack");
            lastParticipant = nbt.m_128454_("LastParticipant"); ringAt = nbt.m_128454_("RingAt");
            stunUntil = nbt.m_128454_("StunUntil"); rageUntil = nbt.m_128454_("RageUntil");
            cooldownUntil = nbt.m_128454_("CooldownUntil"); rewardClaimed = nbt.m_128471_("RewardClaimed");
            pendingClaimant = nbt.m_128403_("PendingClaimant") ? nbt.m_128342_("PendingClaimant") : null;
            for (Tag raw : nbt.m_128437_("Alive", 10)) alive.add(((CompoundTag) raw).m_128342_("Id"));
            for (int i = 0; i < 15; i++) { if (nbt.m_128403_("HudMember" + i)) hudMembers[i] = nbt.m_128342_("HudMember" + i);
                hudHealth[i] = nbt.m_128457_("HudHealth" + i); hudMaximum[i] = nbt.m_128457_("HudMaximum" + i); } }
        /**
         * Writes the same keys the NBT constructor reads. A null pendingClaimant is omitted
         * instead of stored.
         */
        private CompoundTag save() { CompoundTag nbt = new CompoundTag(); nbt.m_128362_("Id", id);
            nbt.m_128356_("Center", pos.m_121878_()); nbt.m_128347_("Radius", radius); nbt.m_128359_("Status", status.name());
            nbt.m_128356_("Round", round); nbt.m_128405_("Sequence", sequence); nbt.m_128379_("Armed", armed);
            nbt.m_128356_("NextReinforcement", nextReinforcement); nbt.m_128356_("NextAttack", nextAttack);
            nbt.m_128356_("LastParticipant", lastParticipant); nbt.m_128356_("RingAt", ringAt);
            nbt.m_128356_("StunUntil", stunUntil); nbt.m_128356_("RageUntil", rageUntil);
            nbt.m_128356_("CooldownUntil", cooldownUntil); nbt.m_128379_("RewardClaimed", rewardClaimed);
            if (pendingClaimant != null) nbt.m_128362_("PendingClaimant", pendingClaimant);
            ListTag members = new ListTag(); for (UUID member : alive) { CompoundTag row = new CompoundTag();
                row.m_128362_("Id", member); members.add(row); } nbt.m_128365_("Alive", members);
            for (int i = 0; i < 15; i++) { if (hudMembers[i] != null) nbt.m_128362_("HudMember" + i, hudMembers[i]);
                nbt.m_128350_("HudHealth" + i, hudHealth[i]); nbt.m_128350_("HudMaximum" + i, hudMaximum[i]); }
            return nbt; }

        public UUID id() { return id; }
        public long round() { return round; }
        public Status status() { return status; }
        public int aliveCount() { return alive.size(); }
        public int attackCount() { return slots.size(); }
        public long lastRing() { return ringAt; }
        public long nextReinforcement() { return nextReinforcement; }
        public boolean rewardClaimed() { return rewardClaimed; }
        public BlockPos platform() { return pos; }
        @Override public Vec3 center() { return Vec3.m_82539_(pos); }
        @Override public double radius() { return radius; }
        /**
         * Birds from an earlier round carry a different round number, so this check ignores them.
         */
        @Override public boolean activeRound(long round) { return status == Status.ACTIVE && round == this.round; }
        /**
         * A bird is active only if the round, lake id and alive membership all match.
         */
        @Override public boolean active(StymphalianBird bird) { return activeRound(bird.round()) && id.equals(bird.lakeId())
                && alive.contains(bird.m_20148_()); }
        /**
         * A shade counts only if it is the owner's self-shade, is alive, is in this level, lies
         * inside the radius and has an owner that is itself valid. Distances are compared squared:
         * a radius of 52 allows a squared distance up to 2704.
         */
        @Override public boolean valid(LivingEntity entity) {
            if (entity instanceof MirrorShade shade) {
                return shade.isSelf() && shade.m_6084_() && shade.owner() != null && shade.m_9236_() == level
                        && shade.m_20182_().m_82557_(center()) <= radius * radius && valid(shade.owner());
            }
            return entity instanceof ServerPlayer player && player.m_284548_() == level && player.m_6084_()
                    && !player.m_7500_() && !player.m_5833_() && player.m_20182_().m_82557_(center()) <= radius * radius;
        }
        /**
         * Results are sorted by UUID, so the same set of players gives the same order on every
         * tick, which keeps target's index mapping steady.
         */
        public List<ServerPlayer> participants() { return level.m_6907_().stream().filter(this::valid)
                .sorted(Comparator.comparing(Entity::m_20148_)).toList(); }
        /**
         * A priority shade within 48 wins. Otherwise floorMod maps the bird's orbit index onto the
         * sorted participants, and negative indices stay in range: orbit 7 with 3 players picks
         * index 1. Returns null when nobody is present.
         */
        @Override public LivingEntity target(StymphalianBird bird) { MirrorShade shade = MirrorService.priority(bird, this::valid, 48.0);
            if (shade != null) return shade; List<ServerPlayer> players = participants();
            return players.isEmpty() ? null : players.get(Math.floorMod(bird.orbitIndex(), players.size())); }
        /**
         * The stun window is checked before rage. ring sets rageUntil after stunUntil, so a ring
         * at tick t gives STUNNED until t+STUN, then ENRAGED until t+STUN+RAGE.
         */
        @Override public BirdArena.Phase phase(long tick) { return status != Status.ACTIVE ? BirdArena.Phase.NORMAL
                : tick < stunUntil ? BirdArena.Phase.STUNNED
                : tick < rageUntil ? BirdArena.Phase.ENRAGED : BirdArena.Phase.NORMAL; }
        /**
         * Resolves alive UUIDs in the level and skips any that are missing or dead, so the list
         * can be shorter than aliveCount.
         */
        @Override public List<StymphalianBird> neighbors() { List<StymphalianBird> result = new ArrayList();
            for (UUID member : alive) if (level.m_8791_(member) instanceof StymphalianBird bird && bird.m_6084_()) result.add(bird);
            return result; }
        /**
         * Slots are pruned first so finished attacks free room. A request is refused when the bird
         * is inactive, the arena is stunned, three slots are taken, nextAttack is still ahead, or
         * the bird's target is invalid. One shared cooldown spaces grants across all birds: 8
         * ticks when enraged, otherwise 12.
         */
        @Override public boolean acquire(StymphalianBird bird) { long tick = level.m_46467_(); pruneSlots();
            if (!active(bird) || phase(tick) == BirdArena.Phase.STUNNED || slots.size() >= 3 || tick < nextAttack
                    || !valid(bird.m_5448_())) return false;
            slots.add(bird.m_20148_()); nextAttack = tick + (phase(tick) == BirdArena.Phase.ENRAGED ? 8 : 12); return true; }
        @Override public void release(StymphalianBird bird) { slots.remove(bird.m_20148_()); }
        /**
         * Frees a slot when its bird is missing, dead, no longer attacking, or aiming at an
         * invalid target.
         */
        private void pruneSlots() { slots.removeIf(id -> {
            Entity entity = level.m_8791_(id); return !(entity instanceof StymphalianBird bird) || !bird.m_6084_()
                    || !bird.animation().attacking() || !valid(bird.m_5448_()); }); }
        /**
         * The point is computed once per bird and cached until stun points are cleared. Distance
         * is 6–8 by orbit index mod 3: orbit 4 gives an angle of 9.596 and a distance of 7, at 1.1
         * above the centre.
         */
        @Override public Vec3 stunPoint(StymphalianBird bird) { return stunPoints.computeIfAbsent(bird.m_20148_(), ignored -> {
            double angle = bird.orbitIndex() * 2.399, distance = 6 + Math.floorMod(bird.orbitIndex(), 3);
            return center().m_82520_(Math.cos(angle) * distance, 1.1, Math.sin(angle) * distance); }); }
        /**
         * Stale rounds and birds already removed from alive return early, so a repeated death is
         * counted once. The last death moves the site to WON, clears attacks and feathers,
         * releases the ticket, spawns the prize and tells every participant.
         */
        @Override public void died(StymphalianBird bird) { release(bird); if (!activeRound(bird.round()) || !alive.remove(bird.m_20148_())) return;
            m_77762_(); if (alive.isEmpty()) { status = Status.WON; slots.clear(); clearFeathers(); releaseTicket();
                bar.m_7706_(); StymphalusBattles.this.m_77762_(); ensurePrize();
                participants().forEach(player -> player.m_5661_(
                        Component.m_237115_("message.belnerix.stymphalus.victory"), false)); } }
        /**
         * Discarding, killing or a dimension change of an active bird aborts the whole round. Any
         * other removal reason leaves the bird counted.
         */
        @Override public void removed(StymphalianBird bird, Entity.RemovalReason reason) { release(bird);
            if (active(bird) && (reason == Entity.RemovalReason.DISCARDED || reason == Entity.RemovalReason.KILLED
                    || reason == Entity.RemovalReason.CHANGED_DIMENSION)) abort(); }

        /**
         * The flag keeps the ticket from being added twice. The ticket is placed on the platform
         * chunk with level 6 and the site id.
         */
        private void holdTicket() { if (!ticket) { level.m_7726_().m_8387_(TICKET, new ChunkPos(pos), 6, id); ticket = true; } }
        private void releaseTicket() { if (ticket) { level.m_7726_().m_8438_(TICKET, new ChunkPos(pos), 6, id); ticket = false; } }
        /**
         * Incrementing round makes earlier birds and feathers fail activeRound. If any of the
         * INITIAL spawns fails, the round aborts, which also discards the birds already spawned.
         */
        private void begin(long tick) { status = Status.ACTIVE; round++; sequence = 0; alive.clear();
            Arrays.fill(hudMembers, null); Arrays.fill(hudHealth, 0f); Arrays.fill(hudMaximum, 0f); slots.clear();
            stunPoints.clear(); ringAt = -1; cooldownUntil = rageUntil = stunUntil = 0; rewardClaimed = false; pendingClaimant = null; nextAttack = tick + 35;
            nextReinforcement = tick + BirdTuning.REINFORCEMENT; lastParticipant = tick; reportedPhase = BirdArena.Phase.NORMAL;
            holdTicket(); m_77762_(); for (int i = 0; i < BirdTuning.INITIAL; i++) if (!spawn()) { abort(); return; }
            participants().forEach(player -> player.m_5661_(
                    Component.m_237115_("message.belnerix.stymphalus.arrival"), true)); }
        /**
         * The sequence index fixes each spawn's spot on an 18-block ring: index 5 gives an angle
         * of 11.995 and a height of 9 + 1 = 10 above the centre. The UUID comes from site id,
         * round and index, so it is unique per round.
         */
        private boolean spawn() { if (status != Status.ACTIVE || alive.size() >= BirdTuning.MAX_ALIVE) return false;
            int index = sequence++; double angle = index * 2.399;
            Vec3 target = center().m_82520_(Math.cos(angle) * 18.0, 9 + (index % 4), Math.sin(angle) * 18.0);
            level.m_46865_(BlockPos.m_274446_(target));
            StymphalianBird bird = StymphalusModule.BIRD.get().m_20615_(level); if (bird == null) return false;
            bird.m_20084_(UUID.nameUUIDFromBytes((id + ":" + round + ":" + index).getBytes(StandardCharsets.UTF_8)));
            bird.bind(id, round, index, center()); bird.m_146884_(target);
            // While the level check on the bird fails, it is lifted 3 blocks, at most five times
            // (15 blocks). If it still fails, the spawn gives up.
            for (int i = 0; i < 5 && !level.m_45786_(bird); i++) bird.m_146884_(bird.m_20182_().m_82520_(0, 3, 0));
            // The bird joins alive before it is added to the world. A new bird takes on the
            // current stunned or enraged phase, and alive is rolled back if adding it fails.
            if (!level.m_45786_(bird)) return false; alive.add(bird.m_20148_()); m_77762_();
            if (phase(level.m_46467_()) == BirdArena.Phase.STUNNED) bird.haltForGong();
            else if (phase(level.m_46467_()) == BirdArena.Phase.ENRAGED) { bird.setEnraged(true); bird.animate(BirdState.ENRAGED); }
            if (!level.m_7967_(bird)) { alive.remove(bird.m_20148_()); return false; }
            return true; }
        /**
         * Refused when the site is not active or the cooldown has not ended. Birds are sorted by
         * distance to the centre: the nearest three get stun points 2.2 blocks out, and the rest
         * get 6–8 blocks by i mod 3, so bird 4 sits 7 blocks out.
         */
        public boolean ring() { long tick = level.m_46467_(); if (status != Status.ACTIVE || tick < cooldownUntil) return false;
            ringAt = tick; stunUntil = tick + BirdTuning.STUN; rageUntil = stunUntil + BirdTuning.RAGE; cooldownUntil = tick + BirdTuning.GONG_COOLDOWN;
            slots.clear(); stunPoints.clear(); clearFeathers(); List<StymphalianBird> birds = neighbors(); birds.sort(
                    Comparator.comparingDouble(bird -> bird.m_20182_().m_82557_(center())));
            for (int i = 0; i < birds.size(); i++) { StymphalianBird bird = birds.get(i); double angle = i * 2.399,
                    distance = i < 3 ? 2.2 : 6 + (i % 3);
                stunPoints.put(bird.m_20148_(), center().m_82520_(Math.cos(angle) * distance, 1.1, Math.sin(angle) * distance));
                bird.haltForGong(); }
            m_77762_(); updateBar(participants(), tick); return true; }
        /**
         * Feathers are collected first and removed afterwards, so nothing is removed while the
         * level's entities are being iterated. Only feathers from this lake and this round are
         * removed.
         */
        private void clearFeathers() { ArrayList<CopperFeather> old = new ArrayList();
            for (Entity entity : level.m_8583_()) if (entity instanceof CopperFeather feather && id.equals(feather.lakeId())
                    && feather.round() == round) old.add(feather); old.forEach(Entity::m_146870_); }
        /**
         * Status becomes IDLE and alive is emptied before birds are removed, so removed callbacks
         * find the bird inactive and do not call abort again.
         */
        public void abort() { if (status != Status.ACTIVE) return; status = Status.IDLE; armed = false; slots.clear(); clearFeathers();
            List<UUID> old = List.copyOf(alive); alive.clear();
            for (UUID id : old) if (level.m_8791_(id) instanceof StymphalianBird bird) bird.m_146870_();
            ringAt = -1; cooldownUntil = rageUntil = stunUntil = 0; stunPoints.clear(); bar.m_7706_(); releaseTicket();
            m_77762_(); }
        /**
         * Drops players from the bar who no longer qualify and adds current ones. A phase message
         * is sent once per change, and only when the new phase is not NORMAL.
         */
        private void updateBar(List<ServerPlayer> players, long tick) { BirdArena.Phase phase = phase(tick);
            for (ServerPlayer player : List.copyOf(bar.m_8324_())) if (!players.contains(player)) bar.m_6539_(player);
            players.forEach(bar::m_6543_);
            bar.m_6456_(Component.m_237110_("boss.belnerix.stymphalus", alive.size(), Component.m_237115_(
                    "phase.belnerix.stymphalus." + phase.name().toLowerCase(Locale.ROOT))));
            updateHealthSegments();
            bar.m_6451_(phase == BirdArena.Phase.STUNNED ? BossEvent.BossBarColor.WHITE
                    : phase == BirdArena.Phase.ENRAGED ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.YELLOW);
            if (phase != reportedPhase) { if (phase != BirdArena.Phase.NORMAL)
                players.forEach(player -> player.m_5661_(Component.m_237115_(
                        "phase.belnerix.stymphalus." + phase.name().toLowerCase(Locale.ROOT)), true));
                reportedPhase = phase; } }
        /**
         * Frees segments whose bird has left alive, keeps each living bird in its segment and
         * gives newcomers the first free one. Beyond fifteen birds, the extras get no segment.
         * Birds not found in the level keep their last values.
         */
        private void updateHealthSegments() { for (int slot = 0; slot < 15; slot++)
                if (hudMembers[slot] != null && !alive.contains(hudMembers[slot])) {
                    hudMembers[slot] = null; hudHealth[slot] = hudMaximum[slot] = 0f; }
            for (UUID id : alive) { int slot = -1;
                for (int i = 0; i < 15; i++) if (id.equals(hudMembers[i])) { slot = i; break; }
                if (slot < 0) for (int i = 0; i < 15; i++) if (hudMembers[i] == null) { slot = i; hudMembers[i] = id; break; }
                if (slot >= 0 && level.m_8791_(id) instanceof StymphalianBird bird) {
                    hudHealth[slot] = bird.m_6084_() ? bird.m_21223_() : 0f; hudMaximum[slot] = bird.m_21233_(); } }
            // Progress is the sum of clamped health ratios over 15: two full birds plus one at
            // half give 2.5 / 15 ≈ 0.167.
            float completed = 0f; for (int i = 0; i < 15; i++) if (hudMaximum[i] > 0f && Float.isFinite(hudHealth[i]))
                completed += Math.max(0f, Math.min(1f, hudHealth[i] / hudMaximum[i]));
            bar.m_142711_(completed / 15.0f); TrialBossBars.send(level, bar, 1, false,
                    status == Status.ACTIVE, hudHealth, hudMaximum); }

        /**
         * A fixed id per site lets one gong entity be found again by UUID.
         */
        public UUID gongId() { return UUID.nameUUIDFromBytes((id + ":gong").getBytes(StandardCharsets.UTF_8)); }
        public BronzeGong gong() { return level.m_8791_(gongId()) instanceof BronzeGong gong ? gong : null; }
        /**
         * Spawns only when the chunk source returns the platform's chunk (block coordinates
         * shifted by 4 give chunk coordinates) and no entity with the gong id exists yet.
         */
        private void ensureGong() { if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null
                || level.m_8791_(gongId()) != null) return;
            BronzeGong gong = StymphalusModule.GONG.get().m_20615_(level);
            if (gong != null) { gong.m_20084_(gongId()); gong.bind(this); level.m_7967_(gong); } }
        public boolean rewardAvailable(long round) { return status == Status.WON && this.round == round && !rewardClaimed; }
        private String receipt() { return id + ":" + round; }
        /**
         * The prize id includes the round, so each won round has its own prize entity.
         */
        public UUID prizeId() { return UUID.nameUUIDFromBytes((id + ":prize:" + round).getBytes(StandardCharsets.UTF_8)); }
        /**
         * Spawns the prize only while the reward is unclaimed, the platform chunk is present, and
         * no entity with the prize id exists.
         */
        private void ensurePrize() {
            if (!rewardAvailable(round) || level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null
                    || level.m_8791_(prizeId()) != null) return;
            StymphalianPrize prize = StymphalusModule.PRIZE.get().m_20615_(level);
            if (prize != null) { prize.m_20084_(prizeId()); prize.bind(this); level.m_7967_(prize); }
        }
        /**
         * The first valid player to pass the inventory check becomes the pending claimant, and
         * other players are refused from then on. m_77762_ and m_78151_ run before delivery, so
         * the pending claim is recorded first.
         */
        public boolean claim(ServerPlayer player, long round) {
            if (!rewardAvailable(round) || !valid(player) || (pendingClaimant != null && !pendingClaimant.equals(player.m_20148_())))
                return false;
            if (pendingClaimant == null) { if (player.m_150109_().m_36062_() < 0) return false;
                pendingClaimant = player.m_20148_(); m_77762_(); level.m_8895_().m_78151_(); }
            return deliverPending(player);
        }

        /**
         * If the inventory already holds a stack tagged with this round's receipt, no second item
         * is created, so a retry after a partial delivery gives nothing twice. If insertion fails,
         * false is returned and pendingClaimant is kept for tick to retry.
         */
        private boolean deliverPending(ServerPlayer player) {
            if (rewardClaimed || pendingClaimant == null || !pendingClaimant.equals(player.m_20148_())) return false;
            String receipt = receipt();
            // A stack tagged with this round's receipt means the reward was already handed out.
            boolean inserted = player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_41782_()
                    && receipt.equals(stack.m_41783_().m_128461_("StymphalianTrialReceipt")));
            if (!inserted) { ItemStack reward = StymphalianRewards.completionReward();
                reward.m_41784_().m_128359_("StymphalianTrialReceipt", receipt);
                if (!player.m_150109_().m_36054_(reward)) return false; }
            player.f_36096_.m_38946_(); level.m_7654_().m_6846_().m_11302_();
            // Marks the claim done, removes the prize entity and plays the sound only after the
            // item is in the inventory.
            rewardClaimed = true; pendingClaimant = null; StymphalusBattles.this.m_77762_(); level.m_8895_().m_78151_();
            if (level.m_8791_(prizeId()) instanceof StymphalianPrize prize) prize.m_146870_();
            player.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.7f); return true;
        }

        /**
         * In IDLE, an empty arena re-arms and an occupied armed arena begins. In WON, delivery is
         * retried while the claimant is online, and the site returns to IDLE once the reward is
         * claimed and the arena is empty. In ACTIVE, the round aborts after GRACE ticks with no
         * participant.
         */
        private void tick() { ensureGong(); long tick = level.m_46467_(); List<ServerPlayer> players = participants();
            if (status == Status.IDLE) { if (players.isEmpty()) armed = true; else if (armed) begin(tick); return; }
            if (status == Status.WON) { if (pendingClaimant != null) { ServerPlayer claimant = level.m_7654_().m_6846_()
                    .m_11259_(pendingClaimant); if (claimant != null) deliverPending(claimant); } ensurePrize();
                if (rewardClaimed && players.isEmpty()) { status = Status.IDLE; armed = true; StymphalusBattles.this.m_77762_(); }
                return; }
            holdTicket(); pruneSlots(); if (!players.isEmpty()) lastParticipant = tick;
            else if (tick - lastParticipant >= BirdTuning.GRACE) { abort(); return; }
            // The reinforcement schedule moves ahead even when MAX_ALIVE is reached; a failed
            // spawn aborts the round.
            if (tick >= nextReinforcement) { nextReinforcement = tick + BirdTuning.REINFORCEMENT;
                if (alive.size() < BirdTuning.MAX_ALIVE && !spawn()) { abort(); return; } StymphalusBattles.this.m_77762_(); }
            // Beyond the state changes, m_77762_ runs every 20 ticks.
            updateBar(players, tick); if (tick % 20 == 0) StymphalusBattles.this.m_77762_(); }

        /**
         * Gives an immutable summary of this site's status, counters and timers.
         */
        public Map<String, Object> snapshot() { return Map.ofEntries(Map.entry("id", id.toString()), Map.entry("status", status.name()),
                Map.entry("round", round), Map.entry("alive", alive.size()), Map.entry("attacks", slots.size()),
                Map.entry("phase", phase(level.m_46467_()).name()), Map.entry("nextReinforcement", nextReinforcement),
                Map.entry("lastParticipant", lastParticipant), Map.entry("stunUntil", stunUntil),
                Map.entry("rageUntil", rageUntil), Map.entry("cooldownUntil", cooldownUntil),
                Map.entry("sequence", sequence)); }
    }
}
