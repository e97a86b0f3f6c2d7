/*
 * Keeps per-level state for guardian fortresses: each core position maps to a Site that moves
 * through the phases DORMANT, ACTIVE, VICTORY or RESETTING, and CLAIMED. The server calls tick
 * each game tick. It keeps the area's chunks loaded, waits until the area has been loaded for a
 * short while, places four sleeping TalosEntity actors, and starts a fight when a player touches
 * the core. During a fight it checks the participants and guardians, and it cleans up after a
 * reset. The fight itself runs in TalosEncounters. Its completion reaches victory, which records
 * the winners, and those winners later collect the reward through touch and claim. Barriers, the
 * gate and the floor lamps are placed and removed directly as blocks in the world.
 */
package dev.belnerix.fortress;

import dev.belnerix.brazen.BrazenRewards;
import dev.belnerix.coeus.CoeusHistory;
import dev.belnerix.mirror.MirrorShade;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.talos.TalosCombat;
import dev.belnerix.talos.TalosEncounterCompletedEvent;
import dev.belnerix.talos.TalosEncounters;
import dev.belnerix.talos.TalosEntity;
import dev.belnerix.talos.TalosModule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

/**
 * Saved data holding every fortress site of one level, written under the list key "Sites" and read
 * back by load.
 */
public final class FortressData extends SavedData {
    /**
     * Persistent-data key on a TalosEntity that holds the packed center of its site. An entity
     * carrying it is treated as a fortress actor by allowed and guardActor.
     */
    public static final String ACTOR_KEY = "TalosFortressCenter";
    /**
     * Chunk ticket type whose keys are BlockPos values ordered by their packed long. tick adds it
     * and removeCore releases it.
     */
    private static final TicketType<BlockPos> TICKET = TicketType.m_9465_("belnerix_talos_fortress", Comparator.comparingLong(BlockPos::m_121878_), 80);
    /**
     * Sites keyed by the packed center position, so one center holds at most one site. Insertion
     * order decides the order in which tick visits them.
     */
    public final Map<Long, Site> sites = new LinkedHashMap<>();

    /**
     * Fetches this level's instance, built by load from stored data or created empty when none
     * exists yet.
     */
    public static FortressData get(ServerLevel level) { return level.m_8895_().m_164861_(FortressData::load, FortressData::new, "belnerix_talos_fortresses"); }

    /**
     * Runtime and saved state of one fortress. The id is fresh for each site and lets actors prove
     * they belong to this exact site even if a new site is later made at the same center.
     */
    public static final class Site {
        public final UUID id;
        public final BlockPos center;
        public final Direction facing;
        /**
         * Only reset sets a site back to DORMANT after a fight; touch, victory, claim and
         * requestReset move it forward.
         */
        public FortressRules.Phase phase = FortressRules.Phase.DORMANT;
        /**
         * UUID of the player who started the current fight; reset clears it.
         */
        public UUID owner;
        /**
         * Id of the running TalosEncounters encounter, null outside a fight.
         */
        public UUID encounter;
        public int rank;
        public int attempts;
        public int emptyTicks;
        public boolean coreReward = true;
        /**
         * Slot i holds the UUID of the actor placed at sleeping(i). A null slot means prepare
         * still has to spawn one.
         */
        public final UUID[] actors = new UUID[4];
        /**
         * Players in the current fight: those inside the arena at the start, the toucher, and
         * anyone who walks in later without being eliminated.
         */
        public final Set<UUID> participants = new LinkedHashSet<>();
        public final Set<UUID> eliminated = new LinkedHashSet<>();
        public final Set<UUID> winners = new LinkedHashSet<>();
        /**
         * Last reason passed to requestReset. reset keeps it, so it outlives the reset.
         */
        public String resetReason = "";
        /**
         * Game time before which touch ignores the site. It is not saved, so it restarts at 0
         * after loading.
         */
        public long nextTouch;
        /**
         * Game time at which the area counts as settled after loading; tick skips all site logic
         * before it.
         */
        private long readyAfter;
        /**
         * Game time of the last tick that saw the area loaded, or 0 while it is unloaded. touch
         * refuses while it is 0.
         */
        private long lastReady;
        /**
         * Set only when a fight was saved mid-run; tick turns it into an "interrupted_save" reset
         * once the area is ready.
         */
        private boolean recovering;

        /**
         * Creates a dormant site with a new random id at the given core position and facing.
         */
        Site(BlockPos pos, Direction direction) {
            this.id = UUID.randomUUID();
            this.center = pos.m_7949_();
            this.facing = direction;
        }

        /**
         * Rebuilds a site from its saved tag. Missing or bad values fall back to defaults rather
         * than failing.
         */
        Site(CompoundTag tag) {
            this.id = tag.m_128342_("Id");
            this.center = BlockPos.m_122022_(tag.m_128454_("Center"));
            Direction face = Direction.m_122376_(tag.m_128451_("Facing"));
            // A stored facing whose axis fails the check is replaced by SOUTH, so seal's gate
            // maths always gets a usable direction.
            this.facing = face.m_122434_().m_122479_() ? face : Direction.SOUTH;
            try {
                // An unknown or empty phase name throws, and the phase then stays at its DORMANT
                // default.
                this.phase = FortressRules.Phase.valueOf(tag.m_128461_("Phase"));
            } catch (Exception ignored) {
            }
            this.rank = FortressRules.rank(tag.m_128451_("Rank"));
            this.attempts = tag.m_128451_("Attempts");
            // An absent key reads as true, so data without this key still pays the core reward. If
            // the key is stored as false, it reads false.
            this.coreReward = !tag.m_128441_("CoreReward") || tag.m_128471_("CoreReward");
            this.resetReason = tag.m_128461_("ResetReason");
            if (tag.m_128403_("Owner")) {
                this.owner = tag.m_128342_("Owner");
            }
            if (tag.m_128403_("Encounter")) {
                this.encounter = tag.m_128342_("Encounter");
            }
            for (int i = 0; i < 4; i++) {
                if (tag.m_128403_("Actor" + i)) {
                    this.actors[i] = tag.m_128342_("Actor" + i);
                }
            }
            FortressData.readIds(tag, "Participants", this.participants);
            FortressData.readIds(tag, "Eliminated", this.eliminated);
            FortressData.readIds(tag, "Winners", this.winners);
            // a fight that was running when the world was saved gets reset once the area is loaded again
            this.recovering = this.phase == FortressRules.Phase.ACTIVE || this.phase == FortressRules.Phase.RESETTING;
        }

        /**
         * Writes the fields the constructor reads back. emptyTicks, nextTouch, readyAfter,
         * lastReady and recovering are not written, so they start fresh after every load.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", this.id);
            tag.m_128356_("Center", this.center.m_121878_());
            tag.m_128405_("Facing", this.facing.m_122411_());
            tag.m_128359_("Phase", this.phase.name());
            tag.m_128405_("Rank", this.rank);
            tag.m_128405_("Attempts", this.attempts);
            tag.m_128379_("CoreReward", this.coreReward);
            tag.m_128359_("ResetReason", this.resetReason);
            if (this.owner != null) {
                tag.m_128362_("Owner", this.owner);
            }
            if (this.encounter != null) {
                tag.m_128362_("Encounter", this.encounter);
            }
            for (int i = 0; i < 4; i++) {
                if (this.actors[i] != null) {
                    tag.m_128362_("Actor" + i, this.actors[i]);
                }
            }
            FortressData.writeIds(tag, "Participants", this.participants);
            FortressData.writeIds(tag, "Eliminated", this.eliminated);
            FortressData.writeIds(tag, "Winners", this.winners);
            return tag;
        }

        /**
         * Fight area. It covers block columns from -15 to +15 around the center, from 2 below the
         * center up to 18 above. The barrier walls that seal places at ±16 therefore sit just
         * outside it.
         */
        public AABB arena() {
            return new AABB(this.center.m_123341_() - 15, this.center.m_123342_() - 2, this.center.m_123343_() - 15, this.center.m_123341_() + 16, this.center.m_123342_() + 18, this.center.m_123343_() + 16);
        }

        /**
         * Wider box reaching 22 blocks out and 6 below; it matches the corners that loaded probes.
         */
        public AABB structure() {
            return new AABB(this.center.m_123341_() - 22, this.center.m_123342_() - 6, this.center.m_123343_() - 22, this.center.m_123341_() + 23, this.center.m_123342_() + 23, this.center.m_123343_() + 23);
        }

        /**
         * Sleeping spot for actor slot 0 to 3: the block center offset by that slot's SLEEP row,
         * on the floor 2 blocks below the core.
         */
        public Vec3 sleeping(int slot) {
            return new Vec3(this.center.m_123341_() + 0.5 + FortressRules.SLEEP[slot][0], this.center.m_123342_() - 2, this.center.m_123343_() + 0.5 + FortressRules.SLEEP[slot][1]);
        }

        /**
         * Counts a player only if the player is alive, neither spectator nor creative, and
         * standing within arena.
         */
        public boolean inside(ServerPlayer player) {
            return player.m_6084_() && !player.m_5833_() && !player.m_7500_() && this.arena().m_82390_(player.m_20182_());
        }
    }

    /**
     * Reads a string list of UUIDs into out. Entries that are not valid UUID text are skipped
     * silently.
     */
    static void readIds(CompoundTag tag, String key, Set<UUID> out) {
        for (Tag raw : tag.m_128437_(key, 8)) {
            try {
                out.add(UUID.fromString(raw.m_7916_()));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Stores the ids as a list of their text form, the format readIds expects.
     */
    static void writeIds(CompoundTag tag, String key, Set<UUID> ids) {
        ListTag list = new ListTag();
        ids.forEach(id -> list.add(StringTag.m_129297_(id.toString())));
        tag.m_128365_(key, list);
    }

    /**
     * Site tags without an "Id" are dropped. If two saved sites share a center, the later one
     * replaces the earlier in the map.
     */
    public static FortressData load(CompoundTag tag) {
        FortressData data = new FortressData();
        for (Tag raw : tag.m_128437_("Sites", 10)) {
            CompoundTag siteTag = (CompoundTag) raw;
            if (siteTag.m_128403_("Id")) {
                Site site = new Site(siteTag);
                data.sites.put(site.center.m_121878_(), site);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        this.sites.values().forEach(site -> list.add(site.save()));
        tag.m_128365_("Sites", list);
        return tag;
    }

    /**
     * Returns the existing site at this position or creates one. The new site's facing is read
     * from the block state's horizontal facing property, and creation marks the data changed.
     */
    public Site ensure(BlockPos p, BlockState state) {
        Site old = this.sites.get(p.m_121878_());
        if (old != null) {
            return old;
        }
        Site site = new Site(p, (Direction) state.m_61143_((Property<?>) BlockStateProperties.f_61374_));
        this.sites.put(p.m_121878_(), site);
        this.m_77762_();
        return site;
    }

    public Site at(BlockPos p) { return this.sites.get(p.m_121878_()); }

    /**
     * Forgets the site first, so a second call for the same center does nothing. It then aborts
     * its encounter, kills its actors in whatever level they are in, and releases the chunk
     * ticket.
     */
    public void removeCore(ServerLevel level, BlockPos center) {
        Site site = this.sites.remove(center.m_121878_());
        if (site == null) {
            return;
        }
        this.m_77762_();
        if (site.encounter != null) {
            TalosEncounters.abortFortressEncounter(level, site.encounter);
        }
        for (UUID id : site.actors) {
            if (id != null) {
                for (ServerLevel world : level.m_7654_().m_129785_()) {
                    if (world.m_8791_(id) instanceof TalosEntity entity) {
                        SharedGuard.administratorKill(entity);
                        entity.m_146870_();
                    }
                }
            }
        }
        // Releases the ticket that tick adds with the same type, chunk, radius 4 and position.
        level.m_7726_().m_8438_(TICKET, new ChunkPos(center), 4, center);
        // Barriers stand only while a site is ACTIVE or RESETTING, so only then does it sweep the
        // walls and roof plane; the other phases have none to clear.
        if (site.phase == FortressRules.Phase.ACTIVE || site.phase == FortressRules.Phase.RESETTING) {
            int floor = center.m_123342_() - 2;
            int roof = floor + 20;
            for (int d = -16; d <= 16; d++) {
                for (int y = floor; y <= roof; y++) {
                    for (BlockPos pos : List.of(new BlockPos(center.m_123341_() - 16, y, center.m_123343_() + d), new BlockPos(center.m_123341_() + 16, y, center.m_123343_() + d), new BlockPos(center.m_123341_() + d, y, center.m_123343_() - 16), new BlockPos(center.m_123341_() + d, y, center.m_123343_() + 16))) {
                        barrier(level, pos, false);
                    }
                }
            }
            for (int x = -16; x <= 16; x++) {
                for (int z = -16; z <= 16; z++) {
                    barrier(level, center.m_7918_(x, 18, z), false);
                }
            }
        }
    }

    /**
     * Decides whether a Talos may target an entity. Talos without ACTOR_KEY may target anything
     * except a shade whose owner is missing or may not be targeted. A fortress actor may target
     * only while its site is ACTIVE, only inside the arena, and only players who are participants
     * and not eliminated.
     */
    public static boolean allowed(TalosEntity owner, LivingEntity target) {
        if (target instanceof MirrorShade shade) {
            ServerPlayer player = shade.owner();
            // A shade inherits the verdict of its owning player. For a fortress actor it must also
            // stand inside that site's arena, even when the owner is elsewhere.
            return player != null && allowed(owner, player) && (!owner.getPersistentData().m_128441_(ACTOR_KEY) || owner.m_9236_() instanceof ServerLevel level && get(level).at(BlockPos.m_122022_(owner.getPersistentData().m_128454_(ACTOR_KEY))) != null && get(level).at(BlockPos.m_122022_(owner.getPersistentData().m_128454_(ACTOR_KEY))).arena().m_82390_(shade.m_20182_()));
        }
        if (!owner.getPersistentData().m_128441_(ACTOR_KEY)) {
            return true;
        }
        if (owner.m_9236_() instanceof ServerLevel level) {
            Site site = get(level).at(BlockPos.m_122022_(owner.getPersistentData().m_128454_(ACTOR_KEY)));
            return site != null && site.phase == FortressRules.Phase.ACTIVE && site.arena().m_82390_(target.m_20182_()) && (!(target instanceof ServerPlayer player) || site.participants.contains(player.m_20148_()) && !site.eliminated.contains(player.m_20148_()));
        }
        return false;
    }

    /**
     * Returns whether the entity may stay. Fortress actors whose slot, UUID and site id do not
     * match the current site record are killed and removed, which cleans up guardians left over
     * from an older site or a reset.
     */
    public static boolean guardActor(TalosEntity entity) {
        if (entity.getPersistentData().m_128441_(ACTOR_KEY) && entity.m_9236_() instanceof ServerLevel level) {
            Site site = get(level).at(BlockPos.m_122022_(entity.getPersistentData().m_128454_(ACTOR_KEY)));
            int slot = entity.getPersistentData().m_128451_("TalosFortressSlot");
            if (site != null && slot >= 0 && slot < 4 && entity.m_20148_().equals(site.actors[slot]) && entity.getPersistentData().m_128403_("TalosFortressSite") && site.id.equals(entity.getPersistentData().m_128342_("TalosFortressSite"))) {
                // While a site is dormant, resetting or waiting to recover, a valid guardian is
                // frozen in its DORMANT action, so it cannot fight outside an active round.
                if ((site.recovering || site.phase == FortressRules.Phase.RESETTING || site.phase == FortressRules.Phase.DORMANT) && entity.m_6084_()) {
                    entity.halt();
                    entity.m_6710_(null);
                    entity.m_21557_(true);
                    entity.combat.enabled = false;
                    if (entity.combat.action != TalosCombat.Action.DORMANT) {
                        entity.combat.change(TalosCombat.Action.DORMANT);
                    }
                }
                return true;
            }
            SharedGuard.administratorKill(entity);
            entity.m_146870_();
            return false;
        }
        return true;
    }

    /**
     * Probes a 5 by 5 grid at offsets -22, -11, 0, 11 and 22 on both axes. All 25 points must be
     * loaded for the whole structure box to count as present.
     */
    private boolean loaded(ServerLevel level, Site site) {
        for (int x = -22; x <= 22; x += 11) {
            for (int z = -22; z <= 22; z += 11) {
                if (!level.m_46805_(site.center.m_7918_(x, 0, z))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks up a slot's actor in this level only; null if the slot is empty or the entity is not
     * found here.
     */
    private TalosEntity actor(ServerLevel level, Site site, int i) {
        return site.actors[i] != null && level.m_8791_(site.actors[i]) instanceof TalosEntity entity ? entity : null;
    }

    /**
     * Makes sure all four slots hold a live actor resting at its sleeping spot. Returns false if
     * any slot could not be filled this call, and touch then refuses to start.
     */
    private boolean prepare(ServerLevel level, Site site) {
        boolean complete = true;
        for (int i = 0; i < 4; i++) {
            TalosEntity entity = this.actor(level, site, i);
            // A dead, removed or unfound actor is replaced by a new one. The old UUID in the slot
            // is overwritten only once the new entity has been added.
            if (entity == null || !entity.m_6084_() || entity.m_213877_()) {
                entity = TalosModule.TALOS.get().m_20615_(level);
                if (entity == null) {
                    complete = false;
                    continue;
                }
                Vec3 spot = site.sleeping(i);
                // Yaw that makes the actor face the core. For a spot 5 blocks east of the center,
                // atan2(0, -5) is 180 degrees, and subtracting 90 gives 90, which faces west
                // toward the center.
                float yaw = (float) Math.toDegrees(Math.atan2(site.center.m_123343_() + 0.5 - spot.f_82481_, site.center.m_123341_() + 0.5 - spot.f_82479_)) - 90.0F;
                entity.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0);
                entity.m_21557_(true);
                entity.m_21530_();
                entity.getPersistentData().m_128356_(ACTOR_KEY, site.center.m_121878_());
                entity.getPersistentData().m_128405_("TalosFortressSlot", i);
                entity.getPersistentData().m_128362_("TalosFortressSite", site.id);
                entity.combat.enabled = false;
                entity.combat.change(TalosCombat.Action.DORMANT);
                // If the spawn check or adding the entity fails, the slot keeps its old value and
                // the loop moves on to the next slot.
                if (!level.m_45786_(entity) || !level.m_7967_(entity)) {
                    complete = false;
                    continue;
                }
                site.actors[i] = entity.m_20148_();
                this.m_77762_();
            }
            // Every actor, new or existing, is stopped, cleared of targets, stilled and snapped
            // back to its spot if it drifted more than 0.01 blocks (0.0001 squared).
            entity.halt();
            entity.m_6710_(null);
            entity.m_6703_(null);
            entity.m_20256_(Vec3.f_82478_);
            Vec3 spot = site.sleeping(i);
            if (entity.m_20238_(spot) > 0.0001) {
                entity.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
            }
            entity.m_21557_(true);
            if (entity.combat.action != TalosCombat.Action.DORMANT) {
                entity.combat.change(TalosCombat.Action.DORMANT);
            }
        }
        return complete;
    }

    /**
     * Handles a player touching the core. It refuses cores whose block entity is player-placed,
     * players who are not in this level, are dead, creative or spectator, or who are farther than
     * 8 blocks (64 squared). A site is created on first touch if the block is the core.
     */
    public boolean touch(ServerLevel level, BlockPos center, ServerPlayer player) {
        if (!(level.m_7702_(center) instanceof FortressCoreBE be) || be.playerPlaced) {
            return false;
        }
        if (player.m_9236_() != level || !player.m_6084_() || player.m_7500_() || player.m_5833_() || player.m_20238_(Vec3.m_82512_(center)) > 64.0) {
            return false;
        }
        Site site = this.sites.get(center.m_121878_());
        if (site == null && level.m_8055_(center).m_60713_(FortressModule.CORE.get())) {
            site = this.ensure(center, level.m_8055_(center));
        }
        if (site == null) {
            return false;
        }
        // Touches are rate-limited to one every 10 ticks per site, which matters because tick
        // calls this every tick while a player stands on the core.
        if (level.m_46467_() < site.nextTouch) {
            return false;
        }
        site.nextTouch = level.m_46467_() + 10;
        if (site.phase == FortressRules.Phase.VICTORY) {
            return this.claim(level, site, player);
        }
        if (site.phase != FortressRules.Phase.DORMANT) {
            message(player, site.phase == FortressRules.Phase.CLAIMED ? "spent" : "locked");
            return false;
        }
        // A fight starts only when the whole structure is loaded, the tick-side settle delay has
        // passed, and prepare has all four actors ready.
        if (!this.loaded(level, site) || site.lastReady == 0 || level.m_46467_() < site.readyAfter || !this.prepare(level, site)) {
            message(player, "loading");
            return false;
        }
        site.owner = player.m_20148_();
        // Rank and reward type come from how many fortresses the toucher has completed before, as
        // counted by FortressProgress.
        int count = FortressProgress.get(level).count(player.m_20148_());
        site.rank = FortressRules.rank(count);
        site.coreReward = FortressRules.firstReward(count);
        site.participants.clear();
        site.eliminated.clear();
        site.winners.clear();
        site.emptyTicks = 0;
        for (ServerPlayer other : level.m_6907_()) {
            if (site.inside(other)) {
                site.participants.add(other.m_20148_());
            }
        }
        // The toucher is added after the arena scan because touch allows players up to 8 blocks
        // from the core, which is still inside the arena.
        site.participants.add(player.m_20148_());
        site.phase = FortressRules.Phase.ACTIVE;
        site.attempts++;
        double growth = FortressRules.growth(site.rank);
        ArrayList<TalosEntity> members = new ArrayList<>();
        // Stats scale with the toucher's rank. If growth were 1.5, health, armor and armor
        // toughness would become 525, 33 and 24.
        for (int i = 0; i < 4; i++) {
            // No null check is needed here because prepare has just returned true, so every slot
            // has a live actor.
            TalosEntity entity = this.actor(level, site, i);
            entity.m_21051_(Attributes.f_22276_).m_22100_(350.0 * growth);
            entity.m_21051_(Attributes.f_22284_).m_22100_(22.0 * growth);
            entity.m_21051_(Attributes.f_22285_).m_22100_(16.0 * growth);
            // Health is refilled to the newly raised maximum so the guardians start the fight at
            // full strength.
            SharedGuard.loadHealth(entity, entity.m_21233_());
            members.add(entity);
        }
        this.seal(level, site, true);
        this.lights(level, site, true);
        // The encounter takes over the fight. If it cannot start, the site is reset with
        // "activation_failed" after the barriers are already up, and reset later takes them down.
        Optional<UUID> group = TalosEncounters.startFortressEncounter(level, site.center, player, members, site.participants);
        if (group.isEmpty()) {
            this.requestReset(level, site, "activation_failed");
            return false;
        }
        site.encounter = group.get();
        this.m_77762_();
        this.sync(level, site);
        // Participants who are offline or unknown to the server are skipped when sending the title
        // and the sync.
        for (UUID id : site.participants) {
            ServerPlayer participant = level.m_7654_().m_6846_().m_11259_(id);
            if (participant != null) {
                participant.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_("message.belnerix.fortress.awakened")));
                message(participant, "awakened");
                FortressNetwork.sync(participant, 16, site.center);
            }
        }
        level.m_5594_(null, site.center, SoundEvents.f_11668_, SoundSource.BLOCKS, 3.0F, 0.55F);
        level.m_5594_(null, site.center, SoundEvents.f_12009_, SoundSource.HOSTILE, 3.0F, 0.5F);
        return true;
    }

    /**
     * Only recorded winners can claim, and only once: the phase becomes CLAIMED before the item is
     * given, so a second touch gets "spent".
     */
    private boolean claim(ServerLevel level, Site site, ServerPlayer player) {
        if (!site.winners.contains(player.m_20148_())) {
            message(player, "not_winner");
            return false;
        }
        ItemStack reward = site.coreReward ? BrazenRewards.levelOneCore() : BrazenRewards.furnaceVeinRing();
        site.phase = FortressRules.Phase.CLAIMED;
        this.m_77762_();
        // If the inventory refuses the stack, the site goes back to VICTORY, so the same winner
        // can retry after making room.
        if (!player.m_150109_().m_36054_(reward)) {
            site.phase = FortressRules.Phase.VICTORY;
            this.m_77762_();
            message(player, "inventory_full");
            return false;
        }
        // A fresh reward stack is built for the history entry. The receipt is keyed by site id and
        // attempt count, for example "<id>/3" after the third attempt.
        CoeusHistory.acquired(player, site.coreReward ? BrazenRewards.levelOneCore() : BrazenRewards.furnaceVeinRing(), "fortress", CoeusHistory.receipt("fortress", player.m_20148_(), site.id + "/" + site.attempts));
        player.f_36095_.m_38946_();
        this.sync(level, site);
        message(player, "claimed");
        level.m_5594_(null, site.center, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.0F, 0.8F);
        return true;
    }

    /**
     * Participants who are online, in this level, not eliminated and inside the arena, in
     * participant order.
     */
    public List<ServerPlayer> activePlayers(ServerLevel level, Site site) {
        ArrayList<ServerPlayer> valid = new ArrayList<>();
        for (UUID id : site.participants) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player != null && player.m_9236_() == level && !site.eliminated.contains(id) && site.inside(player)) {
                valid.add(player);
            }
        }
        return valid;
    }

    /**
     * Called for a player who died or left. It marks the player eliminated in every ACTIVE site
     * that lists them, in every level, and requests a reset of each of those sites.
     */
    public static void eliminate(ServerPlayer player) {
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            FortressData data = FortressData.get(level);
            for (Site site : data.sites.values()) {
                if (site.phase == FortressRules.Phase.ACTIVE && site.participants.contains(player.m_20148_())) {
                    site.eliminated.add(player.m_20148_());
                    data.requestReset(level, site, "participant_left_or_died");
                }
            }
        }
    }

    /**
     * Per-tick checks for an ACTIVE site. Any participant gone, outside or eliminated ends the
     * fight with a reset, and so does a missing encounter or a living guardian that is missing or
     * has strayed.
     */
    private void activeTick(ServerLevel level, Site site) {
        for (ServerPlayer player : level.m_6907_()) {
            // New players who walk into the arena join the fight. Eliminated players are not
            // re-added.
            if (site.inside(player) && !site.eliminated.contains(player.m_20148_()) && site.participants.add(player.m_20148_())) {
                this.m_77762_();
            }
        }
        for (UUID id : site.participants) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player == null || player.m_9236_() != level || !site.inside(player) || site.eliminated.contains(id)) {
                this.requestReset(level, site, "participant_left_or_died");
                return;
            }
        }
        List<ServerPlayer> valid = this.activePlayers(level, site);
        TalosEncounters.Encounter group = site.encounter == null ? null : TalosEncounters.get(level).encounters.get(site.encounter);
        if (group == null) {
            this.requestReset(level, site, "missing_encounter");
            return;
        }
        // The encounter's participant set is rebuilt each tick from the current active players.
        group.participants.clear();
        valid.forEach(player -> group.participants.add(player.m_20148_()));
        for (int i = 0; i < 4; i++) {
            // Bit i of deadMask marks slot i as killed. With mask 0b0101, slots 0 and 2 are dead
            // and only slots 1 and 3 are checked.
            if ((group.deadMask & 1 << i) == 0) {
                TalosEntity entity = this.actor(level, site, i);
                if (entity == null || entity.m_213877_()) {
                    this.requestReset(level, site, "missing_guardian");
                    return;
                }
                // Living guardians may stray up to 2 blocks horizontally beyond the arena before
                // the fight resets; there is no vertical slack.
                if (!site.arena().m_82377_(2.0, 0.0, 2.0).m_82390_(entity.m_20182_())) {
                    this.requestReset(level, site, "guardian_outside");
                    return;
                }
            }
        }
        // Once a second (every 20 ticks) the walls are re-sealed, which refills any barrier spot
        // that has become air, and the encounter data is marked changed.
        if (level.m_46467_() % 20L == 0L) {
            this.seal(level, site, true);
            TalosEncounters.get(level).m_77762_();
        }
    }

    /**
     * Runs when an encounter completes. It counts only for this site's current ACTIVE encounter;
     * completions for other sites or stale encounters are ignored.
     */
    public void victory(ServerLevel level, TalosEncounterCompletedEvent event) {
        Site site = this.at(event.center);
        if (site == null || site.phase != FortressRules.Phase.ACTIVE || !event.encounterId.equals(site.encounter)) {
            return;
        }
        List<ServerPlayer> winning = this.activePlayers(level, site);
        // Every participant must still be present and active to win. With 3 participants and 2
        // active, the site resets with "no_winner" instead.
        if (winning.size() != site.participants.size() || winning.isEmpty()) {
            this.requestReset(level, site, "no_winner");
            return;
        }
        site.winners.clear();
        winning.forEach(player -> site.winners.add(player.m_20148_()));
        site.phase = FortressRules.Phase.VICTORY;
        // The barriers and gate open so winners can move, but the lamps stay lit until the site
        // resets.
        this.seal(level, site, false);
        this.lights(level, site, true);
        this.m_77762_();
        this.sync(level, site);
        FortressProgress progress = FortressProgress.get(level);
        for (ServerPlayer player : winning) {
            progress.credit(player.m_20148_(), site.id);
            FortressNetwork.sync(player, 8, site.center);
            message(player, "victory");
        }
        level.m_5594_(null, site.center, SoundEvents.f_11736_, SoundSource.BLOCKS, 3.0F, 0.55F);
        // Posts a copy of the winners, so listeners do not see later changes to the site's set.
        MinecraftForge.EVENT_BUS.post(new FortressVictoryEvent(level, site.id, site.center, site.rank, Set.copyOf(site.winners), site.coreReward));
    }

    /**
     * Only marks the site RESETTING and aborts the encounter. The cleanup itself happens in reset,
     * which tick runs once the area is loaded and settled. Sites in VICTORY or CLAIMED are never
     * reset this way.
     */
    public void requestReset(ServerLevel level, Site site, String reason) {
        if (site.phase == FortressRules.Phase.VICTORY || site.phase == FortressRules.Phase.CLAIMED) {
            return;
        }
        site.phase = FortressRules.Phase.RESETTING;
        site.resetReason = reason;
        // Clears recovering so tick does not request a second reset for an interrupted save.
        site.recovering = false;
        if (site.encounter != null) {
            TalosEncounters.abortFortressEncounter(level, site.encounter);
        }
        this.m_77762_();
        this.sync(level, site);
    }

    /**
     * Tears down the round: it kills actors in any level, clears all fight state, opens the walls
     * and gate, turns the lamps off, and places fresh sleeping actors. attempts and resetReason
     * are kept.
     */
    private void reset(ServerLevel level, Site site) {
        if (site.encounter != null) {
            TalosEncounters.abortFortressEncounter(level, site.encounter);
        }
        for (int i = 0; i < 4; i++) {
            TalosEntity entity = this.actor(level, site, i);
            // An actor not found in this level is searched for in every level, so one that changed
            // level is still removed.
            if (entity == null && site.actors[i] != null) {
                for (ServerLevel other : level.m_7654_().m_129785_()) {
                    if (other.m_8791_(site.actors[i]) instanceof TalosEntity found) {
                        entity = found;
                        break;
                    }
                }
            }
            if (entity != null && !entity.m_213877_()) {
                SharedGuard.administratorKill(entity);
                entity.m_146870_();
            }
            site.actors[i] = null;
        }
        site.encounter = null;
        site.owner = null;
        site.participants.clear();
        site.eliminated.clear();
        site.winners.clear();
        site.rank = 0;
        site.coreReward = true;
        site.emptyTicks = 0;
        site.phase = FortressRules.Phase.DORMANT;
        // A 20-tick pause before the next touch, so a player still on the core does not restart at
        // once.
        site.nextTouch = level.m_46467_() + 20;
        this.seal(level, site, false);
        this.lights(level, site, false);
        this.prepare(level, site);
        this.m_77762_();
        this.sync(level, site);
        level.m_5594_(null, site.center, SoundEvents.f_12009_, SoundSource.BLOCKS, 1.0F, 0.5F);
    }

    /**
     * Main driver, called each game tick for this level.
     */
    public void tick(ServerLevel level) {
        long now = level.m_46467_();
        for (Site site : this.sites.values()) {
            // 6400 is 80 squared: a player within 80 blocks of the core counts as near.
            boolean near = level.m_6907_().stream().anyMatch(player -> player.m_20238_(Vec3.m_82512_(site.center)) < 6400.0);
            if (site.phase == FortressRules.Phase.ACTIVE || site.phase == FortressRules.Phase.RESETTING || near) {
                // Active or resetting sites, and sites with a player nearby, refresh a ticket of
                // radius 4 around the core chunk, which keeps the area loaded.
                level.m_7726_().m_8387_(TICKET, new ChunkPos(site.center), 4, site.center);
            }
            // While any probe point or the core itself is unloaded, lastReady is 0 and nothing
            // else runs for this site.
            if (!this.loaded(level, site) || !level.m_46805_(site.center)) {
                site.lastReady = 0;
                continue;
            }
            // If the core block entity is gone, dormant, victory and claimed sites are left as
            // they are. An active or resetting site gets the core block put back with its facing
            // and is reset with "altar_lost".
            if (!(level.m_7702_(site.center) instanceof FortressCoreBE)) {
                if (site.phase != FortressRules.Phase.ACTIVE && site.phase != FortressRules.Phase.RESETTING) {
                    continue;
                }
                level.m_7731_(site.center, FortressModule.CORE.get().m_49966_().m_61124_(BlockStateProperties.f_61374_, site.facing), 3);
                this.requestReset(level, site, "altar_lost");
            }
            // After a gap of more than 2 ticks the settle timer restarts. For example, an area
            // loaded again at tick 1000 gets readyAfter 1040, and site logic resumes at tick 1040.
            if (site.lastReady == 0 || now - site.lastReady > 2) {
                site.readyAfter = now + 40;
            }
            site.lastReady = now;
            if (now < site.readyAfter) {
                continue;
            }
            if (site.recovering) {
                site.recovering = false;
                // This sets the phase to RESETTING, so the next check runs reset in this same
                // tick.
                this.requestReset(level, site, "interrupted_save");
            }
            if (site.phase == FortressRules.Phase.RESETTING) {
                this.reset(level, site);
                continue;
            }
            if (site.phase == FortressRules.Phase.ACTIVE) {
                this.activeTick(level, site);
            } else if (site.phase == FortressRules.Phase.DORMANT && near && now % 10 == 0) {
                this.prepare(level, site);
            }
            if (site.phase == FortressRules.Phase.DORMANT || site.phase == FortressRules.Phase.VICTORY) {
                // the first player standing in the box above the core touches it
                AABB coreBox = new AABB(Vec3.m_82512_(site.center).m_82520_(0, 1.4, 0), Vec3.m_82512_(site.center).m_82520_(0, 1.4, 0)).m_82377_(0.8, 0.9, 0.8);
                for (ServerPlayer player : level.m_6907_()) {
                    if (player.m_20191_().m_82381_(coreBox)) {
                        this.touch(level, site.center, player);
                        break;
                    }
                }
            }
            // The core block entity is refreshed from the site once a second (every 20 ticks) in
            // addition to the explicit syncs after each change.
            if (now % 20 == 0) {
                this.sync(level, site);
            }
        }
    }

    /**
     * Pushes site state to the core's block entity when one is present, so a missing block entity
     * is simply skipped.
     */
    private void sync(ServerLevel level, Site site) {
        if (level.m_7702_(site.center) instanceof FortressCoreBE be) {
            be.show(site);
        }
    }

    /**
     * Sends the translation key "message.belnerix.fortress.<key>" with the overlay flag set.
     */
    public static void message(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_("message.belnerix.fortress." + key), true);
    }

    /**
     * Builds or removes the arena shell: four walls at ±16 from the floor to the roof 20 blocks
     * up, a roof plane at that height, and a 7-wide, 9-tall gate 16 to 18 blocks out in the facing
     * direction.
     */
    public void seal(ServerLevel level, Site site, boolean closed) {
        int floor = site.center.m_123342_() - 2;
        int roof = floor + 20;
        int cx = site.center.m_123341_();
        int cz = site.center.m_123343_();
        for (int d = -16; d <= 16; d++) {
            for (int y = floor; y <= roof; y++) {
                for (BlockPos pos : List.of(new BlockPos(cx - 16, y, cz + d), new BlockPos(cx + 16, y, cz + d), new BlockPos(cx + d, y, cz - 16), new BlockPos(cx + d, y, cz + 16))) {
                    barrier(level, pos, closed);
                }
            }
        }
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                barrier(level, new BlockPos(cx + x, roof, cz + z), closed);
            }
        }
        Direction facing = site.facing;
        // (sx, sz) runs across the gate. For facing south (0, 0, 1), sx is -1 and sz is 0, so the
        // gate spans the x axis.
        int sx = -facing.m_122431_();
        int sz = facing.m_122429_();
        for (int d = 16; d <= 18; d++) {
            for (int x = -3; x <= 3; x++) {
                for (int y = 0; y < 9; y++) {
                    BlockPos pos = new BlockPos(cx + facing.m_122429_() * d + sx * x, floor + y, cz + facing.m_122431_() * d + sz * x);
                    // Closed, the d == 16 layer gets one block on the outer columns, the top and
                    // bottom rows and the middle column, and another block elsewhere; the layers
                    // at 17 and 18 become air. Open, all three layers become air.
                    BlockState state = closed && d == 16 ? (Math.abs(x) == 3 || y == 0 || y == 8 || x == 0 ? Blocks.f_152578_ : Blocks.f_50183_).m_49966_() : Blocks.f_50016_.m_49966_();
                    // Only blocks that differ are replaced, so repeated calls leave an intact gate
                    // alone.
                    if (!level.m_8055_(pos).equals(state)) {
                        level.m_7731_(pos, state, 3);
                    }
                }
            }
        }
    }

    /**
     * Places the barrier block only into air, and removes only that same block. Other blocks
     * standing in the wall line are left as they are in both directions.
     */
    private static void barrier(ServerLevel level, BlockPos pos, boolean on) {
        BlockState state = level.m_8055_(pos);
        if (on && state.m_60795_()) {
            level.m_7731_(pos, Blocks.f_50375_.m_49966_(), 2);
        } else if (!on && state.m_60713_(Blocks.f_50375_)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /**
     * Sets 24 lamps (2 signs, 6 distances from 4 to 9, and 2 axes) 3 blocks below the core along
     * ±x and ±z. Each lamp is lit or unlit, and the block under it is switched between two states
     * to match.
     */
    public void lights(ServerLevel level, Site site, boolean on) {
        for (int sign : new int[] { -1, 1 }) {
            for (int d = 4; d <= 9; d++) {
                for (BlockPos pos : List.of(site.center.m_7918_(sign * d, -3, 0), site.center.m_7918_(0, -3, sign * d))) {
                    level.m_7731_(pos.m_7495_(), (on ? Blocks.f_50330_ : Blocks.f_50735_).m_49966_(), 2);
                    level.m_7731_(pos, Blocks.f_50261_.m_49966_().m_61124_(RedstoneLampBlock.f_55654_, on), 3);
                }
            }
        }
    }
}
