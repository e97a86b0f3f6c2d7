/*
 * Keeps server-wide saved state for statue rituals: those running or awaiting pickup, keyed by a
 * random id, and the ids whose pickup is done. begin starts a ritual when a player holding a
 * kind's proof item uses an offering pedestal in front of a matching statue. tick ages each ritual
 * by one per server tick while its chunk is held, keeping an artifact entity in step from the
 * manifest stage on. completePickup moves an id from pending to claims. load and the save method
 * round-trip both collections through NBT, with a timeline version used to migrate old ages.
 */
package dev.belnerix.statue;

import dev.belnerix.castalia.AdventureProgress;
import dev.belnerix.faith.FaithProgression;
import dev.belnerix.faith.FaithTrialData;
import dev.belnerix.migration.NamespaceMigration;
import dev.belnerix.oracle.OracleProgression;
import dev.belnerix.sacred.SacredRegistry;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

public final class StatueRitualData extends SavedData {
    /**
     * A ritual counts as finished once its age reaches the tick where the COMPLETE stage starts;
     * ages stay within 0..DURATION.
     */
    public static final int DURATION = ArtifactRitualStage.COMPLETE.startTick;
    /**
     * The ticket is keyed by ritual id, so each ritual adds and removes its own chunk hold without
     * touching another's.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("belnerix_ritual", Comparator.comparing(UUID::toString), 40);
    /**
     * One ritual; start, age and spawned change while it runs, the rest is fixed at creation, and
     * phase() is derived from age rather than stored.
     */
    public static final class Pending {
        private final UUID id; private final UUID player; private final String dimension; private final BlockPos statue; private final BlockPos lectern; private final StatueKind kind; private final ItemStack reward; private long start; private int age; private boolean spawned;
        Pending(UUID id, UUID player, String dimension, BlockPos statue, BlockPos lectern, StatueKind kind, long start, ItemStack reward) {
            this.id = id; this.player = player; this.dimension = dimension; this.statue = statue; this.lectern = lectern; this.kind = kind; this.start = start; this.reward = reward;
        }
        public UUID id() { return id; } public UUID player() { return player; } public String dimension() { return dimension; } public BlockPos statue() { return statue; } public BlockPos lectern() { return lectern; } public StatueKind kind() { return kind; } public long start() { return start; } public int age() { return age; } public ArtifactRitualStage phase() { return ArtifactRitualStage.stageAt(age); } public ItemStack reward() { return reward.m_41777_(); }
    }
    /**
     * Insertion order is kept, so saves and ticks visit rituals in the order they began.
     */
    private final Map<UUID, Pending> pending = new LinkedHashMap<>();
    /**
     * Ids stay here after leaving pending, so a repeated pickup of the same ritual cannot pay out
     * progress again.
     */
    private final Set<UUID> claims = new LinkedHashSet<>();

    public static StatueRitualData get(MinecraftServer server) {
        return NamespaceMigration.savedData(server.m_129783_().m_8895_(), StatueRitualData::load, StatueRitualData::new, "belnerix_statue_rituals");
    }
    /**
     * An unknown kind name makes valueOf throw and aborts the whole load; a missing reward tag, or
     * one that fails the check below, becomes a new stack of the kind's reward item.
     */
    public static StatueRitualData load(CompoundTag tag) {
        StatueRitualData data = new StatueRitualData();
        for (Tag raw : tag.m_128437_("pending", 10)) {
            CompoundTag nbt = (CompoundTag) raw; StatueKind kind = StatueKind.valueOf(nbt.m_128461_("kind"));
            ItemStack reward = nbt.m_128441_("reward") ? ItemStack.m_41712_(nbt.m_128469_("reward")) : new ItemStack(kind.reward());
            if (reward.m_41619_()) reward = new ItemStack(kind.reward());
            Pending ritual = new Pending(nbt.m_128342_("id"), nbt.m_128342_("player"), nbt.m_128461_("dimension"), BlockPos.m_122022_(nbt.m_128454_("statue")), BlockPos.m_122022_(nbt.m_128454_("lectern")), kind, nbt.m_128454_("start"), reward);
            // Ages saved before timeline version 2 use the old stage timing
            int age = nbt.m_128451_("age"); if (tag.m_128451_("TimelineVersion") < 2) age = ArtifactRitualStage.migrateAge(age);
            // The clamp runs after migration; for example a saved age of -5 becomes 0, and any age
            // past DURATION becomes DURATION.
            ritual.age = Math.max(0, Math.min(DURATION, age)); ritual.spawned = nbt.m_128471_("spawned"); data.pending.put(ritual.id, ritual);
        }
        for (Tag raw : tag.m_128437_("claims", 10)) data.claims.add(((CompoundTag) raw).m_128342_("id")); return data;
    }
    /**
     * TimelineVersion 2 is always written so a reload skips migrateAge; spawned is saved so the
     * manifest sound is not replayed after a restart.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("TimelineVersion", 2); ListTag list = new ListTag();
        for (Pending job : pending.values()) {
            CompoundTag nbt = new CompoundTag(); nbt.m_128362_("id", job.id); nbt.m_128362_("player", job.player); nbt.m_128359_("dimension", job.dimension); nbt.m_128356_("statue", job.statue.m_121878_()); nbt.m_128356_("lectern", job.lectern.m_121878_()); nbt.m_128359_("kind", job.kind.name()); nbt.m_128356_("start", job.start); nbt.m_128405_("age", job.age); nbt.m_128379_("spawned", job.spawned); nbt.m_128365_("reward", job.reward.m_41739_(new CompoundTag())); list.add(nbt);
        }
        tag.m_128365_("pending", list); ListTag completed = new ListTag();
        for (UUID id : claims) { CompoundTag nbt = new CompoundTag(); nbt.m_128362_("id", id); completed.add(nbt); } tag.m_128365_("claims", completed); return tag;
    }
    /**
     * Callers get an unmodifiable snapshot, so iterating it while rituals are removed is fine.
     */
    public Collection<Pending> pending() { return List.copyOf(pending.values()); }
    public boolean contains(UUID id) { return pending.containsKey(id); }
    public boolean claimed(UUID id) { return claims.contains(id); }
    /**
     * Only an id still pending becomes claimed; an unknown or repeated id changes nothing.
     */
    public void completePickup(UUID id) { if (pending.remove(id) != null) { claims.add(id); m_77762_(); } }
    /**
     * The ritual is captured before completePickup removes it, and it is completed even when
     * nothing matches. Progress is granted only if it was pending and unclaimed, belongs to the
     * recipient, has reached DURATION and has a patron. The delivered stack must also equal the
     * stored reward in count, pass the stack comparison and be the kind's reward item.
     */
    public void completePickup(UUID id, ServerPlayer recipient, ItemStack delivered) {
        Pending ritual = pending.get(id); boolean mightReward = ritual != null && !claims.contains(id); boolean exactJob = ritual != null && ritual.player.equals(recipient.m_20148_()) && ritual.age >= DURATION && ritual.kind.patron != null && delivered.m_41613_() == ritual.reward.m_41613_() && ItemStack.m_150942_(delivered, ritual.reward) && delivered.m_150930_(ritual.kind.reward()); completePickup(id); if (mightReward && exactJob) { AdventureProgress.replicaReceived(recipient, ritual.kind.patron); OracleProgression.ritualRewardReceived(recipient, ritual.kind.patron); }
    }
    /**
     * Any pending ritual, running or awaiting pickup, locks its pedestal; dimensions are compared
     * by their id string.
     */
    public boolean locked(ServerLevel level, BlockPos lectern) { String dimension = level.m_46472_().m_135782_().toString(); return pending.values().stream().anyMatch(job -> job.dimension.equals(dimension) && job.lectern.equals(lectern)); }
    public static boolean isValidOfferingPedestal(BlockState state) { return state.m_60713_(SacredRegistry.OFFERING_PEDESTAL); }
    public static boolean emptyLectern(BlockState state) { return isValidOfferingPedestal(state); }
    /**
     * Checks offsets of 1, 2 and 3 blocks along facing; a statue at x=0 facing east matches
     * lecterns at x=1 to x=3 on its row.
     */
    public static boolean inFront(BlockPos statue, Direction facing, BlockPos lectern) { for (int steps = 1; steps <= 3; steps++) if (statue.m_5484_(facing, steps).equals(lectern)) return true; return false; }
    /**
     * Walks back from the lectern up to three blocks in each horizontal direction, accepting a
     * statue of this kind whose FACING points toward the lectern. The first hit in
     * Plane.HORIZONTAL order wins; null if none.
     */
    @Nullable public static StatueBlockEntity find(ServerLevel level, BlockPos lectern, StatueKind kind) {
        for (Direction facing : Direction.Plane.HORIZONTAL) for (int steps = 1; steps <= 3; steps++) { BlockPos pos = lectern.m_5484_(facing.m_122424_(), steps); BlockState state = level.m_8055_(pos); if (state.m_60734_() == kind.block() && state.m_61143_(StatueBlock.FACING) == facing && level.m_7702_(pos) instanceof StatueBlockEntity statue) return statue; } return null;
    }
    /**
     * The first kind whose proof matches the held item decides, and any failed check then returns
     * false without trying other kinds or taking the item. The statue must not already serve a
     * ritual in this dimension. On success, start is the current game time, one item leaves the
     * hand, and the statue animation is pointed at the lectern.
     */
    public boolean begin(ServerPlayer player, BlockPos lectern, InteractionHand hand) {
        ServerLevel level = player.m_284548_(); ItemStack held = player.m_21120_(hand);
        if (player.m_5833_() || !player.m_6084_() || locked(level, lectern) || !isValidOfferingPedestal(level.m_8055_(lectern))) return false;
        for (StatueKind kind : StatueKind.values()) { if (kind.patron == null || !held.m_150930_(kind.proof())) continue; StatueBlockEntity statue = find(level, lectern, kind); if (statue == null || pending.values().stream().anyMatch(job -> job.dimension.equals(level.m_46472_().m_135782_().toString()) && job.statue.equals(statue.m_58899_()))) return false; if (!FaithProgression.isUnlocked(player)) { player.m_5661_(Component.m_237115_("message.belnerix.ritual.faith_locked"), true); return false; } if (!FaithTrialData.allDone(player, kind.patron)) { player.m_5661_(Component.m_237115_("message.belnerix.ritual.trials_incomplete"), true); return false; } Pending ritual = new Pending(UUID.randomUUID(), player.m_20148_(), level.m_46472_().m_135782_().toString(), statue.m_58899_(), lectern.m_7949_(), kind, level.m_46467_(), new ItemStack(kind.reward())); pending.put(ritual.id, ritual); m_77762_(); held.m_41774_(1); player.m_150109_().m_6596_(); player.f_36096_.m_38946_(); AdventureProgress.offeringAccepted(player, kind.patron); statue.animation(lectern, ritual.start); return true; }
        return false;
    }
    public void tick(MinecraftServer server) {
        for (Pending ritual : List.copyOf(pending.values())) {
            // A ritual whose dimension no longer resolves is skipped but kept pending.
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(ritual.dimension))); if (level == null) continue;
            ChunkPos retainedChunk = new ChunkPos(ritual.lectern);
            // Running rituals keep their chunk loaded; finished ones are only checked once a second while loaded
            if (ritual.age < DURATION) level.m_7726_().m_8387_(TICKET, retainedChunk, 2, ritual.id);
            else if (!level.m_46805_(ritual.lectern) || level.m_46467_() % 20L != 0L) continue;
            // Without the lectern's chunk available the ritual pauses at its current age.
            if (!level.m_143319_(retainedChunk.m_45588_())) continue;
            ArtifactRitualStage beforeTick = ritual.phase();
            if (ritual.age < DURATION) {
                // start is rebuilt as game time minus age, so a paused ritual re-anchors the
                // statue animation; for example age 100 at game time 5000 gives 4900, and a stored
                // start of 4800 is replaced.
                ritual.age++; long derivedStart = level.m_46467_() - ritual.age; if (ritual.start != derivedStart) { ritual.start = derivedStart; if (level.m_7702_(ritual.statue) instanceof StatueBlockEntity statue) statue.animation(ritual.lectern, derivedStart); } m_77762_();
            }
            switch (ritual.phase()) {
                // If the ritual id belongs to some other entity or spawning fails, the rest of
                // this ritual's tick is skipped, including the stage sound and ticket removal.
                case ARTIFACT_MANIFEST, ARTIFACT_DISPLAY, DIVINE_RELEASE, PICKUP_READY, COMPLETE -> { ArtifactItemEntity artifact = ensureArtifact(level, ritual); if (artifact == null) continue; artifact.applyRitualAge(ritual.age); }
                default -> {}
            }
            if (beforeTick != ritual.phase()) {
                ArtifactRitualProfile profile = ArtifactRitualProfile.of(ritual.kind);
                // Only the DIVINE_RELEASE and DIVINE_RESPONSE transitions make a sound here, at
                // volumes 0.25 and 0.12; the manifest sound comes from ensureArtifact.
                SoundEvent sound = switch (ritual.phase()) { case ARTIFACT_MANIFEST -> null; case DIVINE_RELEASE -> profile.releaseSound(); case DIVINE_RESPONSE -> profile.responseSound(); default -> null; };
                if (sound != null) level.m_5594_(null, ritual.lectern, sound, SoundSource.BLOCKS, ritual.phase() == ArtifactRitualStage.DIVINE_RESPONSE ? 0.12F : ritual.phase() == ArtifactRitualStage.ARTIFACT_MANIFEST ? 0.30F : 0.25F, profile.pitch());
            }
            // A finished ritual drops its ticket and clears the statue each time it is visited,
            // but stays pending until pickup.
            if (ritual.age >= DURATION) { level.m_7726_().m_8438_(TICKET, retainedChunk, 2, ritual.id); clearAnimation(level, ritual); }
        }
    }
    @Nullable private ArtifactItemEntity ensureArtifact(ServerLevel level, Pending ritual) {
        // The entity is looked up by the ritual id as its UUID; a different entity type under that
        // id yields null rather than a duplicate spawn.
        Entity existing = level.m_8791_(ritual.id); if (existing instanceof ArtifactItemEntity artifact) return artifact; if (existing != null) return null;
        ArtifactItemEntity artifact = new ArtifactItemEntity(ArtifactRitualRegistry.ITEM_ENTITY, level); artifact.initialize(ritual); if (!level.m_7967_(artifact)) return null;
        // spawned limits the manifest sound to the first spawn, not to respawns after the entity
        // unloads.
        if (!ritual.spawned) { ArtifactRitualProfile profile = ArtifactRitualProfile.of(ritual.kind); level.m_5594_(null, ritual.lectern, profile.manifestSound(), SoundSource.BLOCKS, 0.72F, 1.0F); } ritual.spawned = true; m_77762_(); return artifact;
    }
    /**
     * Jumps a pending, unclaimed ritual straight to DURATION after loading the lectern chunk; if
     * that chunk is still unavailable, nothing changes.
     */
    public void settle(ServerLevel level, Pending ritual, @Nullable ServerPlayer player) {
        if (!pending.containsKey(ritual.id) || claims.contains(ritual.id)) { return; }
        level.m_46745_(ritual.lectern); if (!level.m_143319_(new ChunkPos(ritual.lectern).m_45588_())) return; ritual.age = DURATION; m_77762_();
        ArtifactItemEntity artifact = ensureArtifact(level, ritual); if (artifact != null) artifact.applyRitualAge(DURATION); clearAnimation(level, ritual);
    }
    /**
     * The statue is reset only when it is loaded and still animating for this ritual's lectern, so
     * another ritual's animation survives.
     */
    private static void clearAnimation(ServerLevel level, Pending ritual) { if (level.m_46805_(ritual.statue) && level.m_7702_(ritual.statue) instanceof StatueBlockEntity statue && ritual.lectern.equals(statue.lectern)) statue.animation(null, 0L); }
}
