/*
 * Keeps per-level saved state for four-member Talos groups and runs them from the level tick. A
 * group starts either at a control block, where four new members are spawned around it, or from a
 * fortress with four existing dormant actors. Each Encounter stores member ids, mirrored health
 * and a dead-slot bitmask by slot, and the anchors map ties a packed control position to the group
 * holding it, which blocks a second start there. recordDeath flags a pending death, and the next
 * tick turns it into a group retribution: the members track one player, lock their aim and fire
 * eye beams, then return to combat. When all four slots are dead, the tick marks the group
 * completed and posts TalosEncounterCompletedEvent; completed() rewards players and frees the seal
 * for non-fortress groups.
 */
package dev.belnerix.talos;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosscore.BossRuntime;
import dev.belnerix.bosshud.TrialBossBars;
import dev.belnerix.brazen.BrazenRewards;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.fortress.FortressProgress;
import dev.belnerix.fortress.FortressRules;
import dev.belnerix.protection.SharedGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class TalosEncounters extends SavedData {
    /**
     * One group's state. Slot index i (0 to 3) is shared by members, health, maxHealth and bit i
     * of deadMask, and equals the member's TalosEntity.encounterSlot.
     */
    public static final class Encounter {
        public final UUID id;
        public final BlockPos center;
        public final UUID[] members = new UUID[4];
        /**
         * Mirrored from loaded members each tick and summed for the boss bar fill; 350 is used
         * until a real value is known.
         */
        public final float[] health = {350F, 350F, 350F, 350F};
        public final float[] maxHealth = {350F, 350F, 350F, 350F};
        public boolean fortress;
        /**
         * Insertion-ordered, so target() scans players in joining order, and with its strict
         * comparison a tie goes to the earliest joiner.
         */
        public final Set<UUID> participants = new LinkedHashSet<>();
        /**
         * Bit i set means slot i has died; 15 (all four bits) marks the group as defeated and
         * triggers completion in tick.
         */
        public int deadMask;
        public boolean completed;
        public boolean completionDispatched;
        public long awakeningUntil;
        /**
         * -1 means no retribution is running; otherwise it is the tick it began, and the 24- and
         * 40-tick steps are measured from it.
         */
        public long revengeStart = -1;
        /**
         * revengeSequence and revengeStarts both grow on each beginRevenge, and revengeFires grows
         * on each volley; all three are saved.
         */
        public long revengeSequence;
        public int revengeStarts;
        public int revengeFires;
        /**
         * Results of the latest volley only. save() does not write them, so they are zero after a
         * reload.
         */
        public int lastRevengeHits;
        public double lastRevengeDamage;
        public UUID target;
        /**
         * Set by recordDeath only when the damage source's entity is a participating player;
         * target() tries this player first.
         */
        public UUID killer;
        /**
         * Follows the target's eye position until the aim is locked at age 24, then stays fixed
         * for the volley.
         */
        public Vec3 aim;
        public boolean aimLocked;
        /**
         * Raised by recordDeath and consumed on the next tick, which calls beginRevenge.
         */
        private boolean pendingDeath;
        /**
         * When true, load() does not put the center back into anchors, so a freed position stays
         * free after a reload.
         */
        private boolean anchorReleased;
        /**
         * Created lazily by bar() and never saved.
         */
        private ServerBossEvent bar;

        Encounter(UUID id, BlockPos center) {
            this.id = id;
            this.center = center;
        }

        /**
         * Rebuilds a group written by save(). Missing keys give defaults, and RevengeStart falls
         * back to -1 when it is absent.
         */
        Encounter(CompoundTag t) {
            id = t.m_128342_("Id");
            center = BlockPos.m_122022_(t.m_128454_("Center"));
            deadMask = t.m_128451_("Dead") & 0xF;
            completed = t.m_128471_("Completed");
            completionDispatched = t.m_128471_("CompletionDispatched");
            awakeningUntil = t.m_128454_("AwakeningUntil");
            revengeStart = t.m_128441_("RevengeStart") ? t.m_128454_("RevengeStart") : -1;
            revengeSequence = t.m_128454_("RevengeSequence");
            revengeStarts = t.m_128451_("RevengeStarts");
            revengeFires = t.m_128451_("RevengeFires");
            aimLocked = t.m_128471_("AimLocked");
            fortress = t.m_128471_("Fortress");
            for (int i = 0; i < 4; i++) {
                if (t.m_128403_("Member" + i)) members[i] = t.m_128342_("Member" + i);
                float saved = t.m_128457_("MaxHealth" + i);
                // A stored max health must be finite and positive; a stored 0 or NaN becomes 350.
                maxHealth[i] = Float.isFinite(saved) && saved > 0F ? saved : 350F;
                // Health is clamped to [0, maxHealth]; for example, a saved 400 with a max of 350
                // loads as 350, and a missing key means full health.
                health[i] = t.m_128441_("Health" + i)
                        ? Math.max(0F, Math.min(maxHealth[i], t.m_128457_("Health" + i))) : maxHealth[i];
            }
            // 8 = string tags
            for (var p : t.m_128437_("Participants", 8)) try {
                // A malformed UUID string drops only that entry, so one bad participant does not
                // fail the whole load.
                participants.add(UUID.fromString(p.m_7916_()));
            } catch (IllegalArgumentException ignored) {
            }
            if (t.m_128403_("Target")) target = t.m_128342_("Target");
            if (t.m_128403_("Killer")) killer = t.m_128342_("Killer");
            if (t.m_128441_("AimX")) aim = new Vec3(t.m_128459_("AimX"), t.m_128459_("AimY"), t.m_128459_("AimZ"));
            pendingDeath = t.m_128471_("PendingDeath");
            anchorReleased = t.m_128471_("AnchorReleased");
        }

        /**
         * Writes each field the loading constructor reads. RevengeStart is always written, so -1
         * comes back as -1; the last-volley fields and the bar are not written.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", id);
            t.m_128356_("Center", center.m_121878_());
            t.m_128405_("Dead", deadMask);
            t.m_128379_("Completed", completed);
            t.m_128379_("CompletionDispatched", completionDispatched);
            t.m_128356_("AwakeningUntil", awakeningUntil);
            t.m_128356_("RevengeStart", revengeStart);
            t.m_128356_("RevengeSequence", revengeSequence);
            t.m_128405_("RevengeStarts", revengeStarts);
            t.m_128405_("RevengeFires", revengeFires);
            t.m_128379_("AimLocked", aimLocked);
            t.m_128379_("PendingDeath", pendingDeath);
            t.m_128379_("AnchorReleased", anchorReleased);
            t.m_128379_("Fortress", fortress);
            for (int i = 0; i < 4; i++) {
                if (members[i] != null) t.m_128362_("Member" + i, members[i]);
                t.m_128350_("Health" + i, health[i]);
                t.m_128350_("MaxHealth" + i, maxHealth[i]);
            }
            ListTag p = new ListTag();
            participants.forEach(x -> p.add(StringTag.m_129297_(x.toString())));
            t.m_128365_("Participants", p);
            if (target != null) t.m_128362_("Target", target);
            if (killer != null) t.m_128362_("Killer", killer);
            if (aim != null) {
                t.m_128347_("AimX", aim.f_82479_);
                t.m_128347_("AimY", aim.f_82480_);
                t.m_128347_("AimZ", aim.f_82481_);
            }
            return t;
        }

        /**
         * Living count from the mask; for example, a deadMask of 0b0101 gives 4 - 2 = 2.
         */
        public int alive() {
            return 4 - Integer.bitCount(deadMask);
        }

        /**
         * Keeps members whose slot is not dead, whose id is set and that resolve in this level to
         * a TalosEntity passing m_6084_ and not m_213877_. Members that do not resolve are left
         * out, so the list can be shorter than alive(), and callers treat that as grounds to stop
         * a retribution.
         */
        public List<TalosEntity> loaded(ServerLevel level) {
            List<TalosEntity> result = new ArrayList<>(4);
            for (int i = 0; i < 4; i++) if ((deadMask & 1 << i) == 0 && members[i] != null
                    && level.m_8791_(members[i]) instanceof TalosEntity t && t.m_6084_() && !t.m_213877_())
                result.add(t);
            return result;
        }

        /**
         * The title gets the alive count at creation; tick then rewrites the title, progress and
         * color each run.
         */
        public ServerBossEvent bar() {
            if (bar == null) bar = new ServerBossEvent(
                    Component.m_237110_("boss.belnerix.talos", alive()),
                    BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
            return bar;
        }
    }

    /**
     * Encounters keyed by id. Entries are not removed here; completed ones stay and tick skips
     * them.
     */
    public final Map<UUID, Encounter> encounters = new LinkedHashMap<>();
    /**
     * Packed control position (m_121878_) to the id of the group holding it. Its presence is the
     * lock checked by both start methods.
     */
    private final Map<Long, UUID> anchors = new HashMap<>();

    /**
     * Refuses to start when the position is already held, or when the player is in another level,
     * not alive, m_5833_, or beyond the 64 limit from the block center.
     */
    public static Optional<UUID> activateTalosEncounter(ServerLevel level, BlockPos control, ServerPlayer player) {
        TalosEncounters data = get(level);
        if (data.anchors.containsKey(control.m_121878_())
        || player.m_9236_() != level || !player.m_6084_()
        || player.m_5833_() || player.m_20238_(Vec3.m_82512_(control)) > 64D) return Optional.empty();
        // Places the four members at the corners of a 20-by-20 square centered on the block: slot
        // 0 at (-10,-10), 1 at (10,-10), 2 at (10,10), 3 at (-10,10).
        double[][] offsets = {{-10D, -10D}, {10D, -10D}, {10D, 10D}, {-10D, 10D}};
        List<TalosEntity> created = new ArrayList<>();
        Encounter group = new Encounter(UUID.randomUUID(), control);
        group.participants.add(player.m_20148_());
        // The awakening lasts 60 ticks from now.
        group.awakeningUntil = level.m_46467_() + 60L;
        for (int i = 0; i < 4; i++) {
            double x = control.m_123341_() + .5D + offsets[i][0], z = control.m_123343_() + .5D + offsets[i][1];
            double y = control.m_123342_() + 1;
            BlockPos foot = BlockPos.m_274561_(x, y, z);
            // A failing check at any corner returns empty before anything has been added to the
            // level, so no partial group is spawned.
            if (!level.m_46805_(foot) || !level.m_46805_(foot.m_6630_(6))
            || level.m_8055_(foot.m_7495_()).m_60812_(level, foot.m_7495_()).m_83281_()) return Optional.empty();
            TalosEntity t = TalosModule.TALOS.get().m_20615_(level);
            if (t == null) return Optional.empty();
            // face the control block
            t.m_7678_(x, y, z, (float) Math.toDegrees(Math.atan2(
                    control.m_123343_() + .5D - z, control.m_123341_() + .5D - x)) - 90F, 0F);
            // The member is only linked to the group and given its slot once the fit checks pass;
            // otherwise the whole start is abandoned.
            if (level.m_6857_().m_61935_(t.m_20191_())
            && level.m_45786_(t)) {
                t.encounterId = group.id; t.encounterSlot = i; group.members[i] = t.m_20148_();
                t.combat.change(TalosCombat.Action.AWAKENING);
                // Staggers the first slams: 60 ticks after the start plus TalosPacing.ticks(18)
                // per slot, so slot 0 slams first and slot 3 last.
                t.combat.nextSlam = level.m_46467_() + 60L + i * TalosPacing.ticks(18);
                created.add(t);
            } else return Optional.empty();
        }
        List<TalosEntity> added = new ArrayList<>();
        // If any add fails, the members already added are killed through
        // SharedGuard.administratorKill and nothing is registered, so no half group remains.
        for (TalosEntity t : created) if (level.m_7967_(t)) added.add(t);
        else {
            for (TalosEntity old : added) SharedGuard.administratorKill(old);
            return Optional.empty();
        }
        // The group and anchor are registered only after all four members are in the level.
        data.encounters.put(group.id, group); data.anchors.put(control.m_121878_(), group.id); data.m_77762_();
        for (TalosEntity t : added) {
            BossRuntime runtime = BossCore.of(t);
            // The anchor is the block above the control block, with a radius of 32. The same
            // values go into the "OlympianBossCore" persistent tag with revision 1.
            runtime.anchor = Vec3.m_82539_(control.m_7494_()); runtime.radius = 32.0;
            CompoundTag anchor = new CompoundTag();
            anchor.m_128347_("x", control.m_123341_()+.5); anchor.m_128347_("y", control.m_123342_()+1); anchor.m_128347_("z", control.m_123343_()+.5);
            anchor.m_128347_("radius", 32D); anchor.m_128405_("revision", 1);
            t.getPersistentData().m_128365_("OlympianBossCore", anchor); t.publish();
        }
        return Optional.of(group.id);
    }

    /**
     * Requires exactly four actors that are alive, not m_213877_, in this level and DORMANT, plus
     * a free control position; otherwise nothing changes. List order decides each actor's slot.
     */
    public static Optional<UUID> startFortressEncounter(
            ServerLevel level, BlockPos control, ServerPlayer player,
            List<TalosEntity> actors, Set<UUID> participants) {
        TalosEncounters data = get(level);
        if (actors.size() != 4 || data.anchors.containsKey(control.m_121878_())
                || actors.stream().anyMatch(t -> !t.m_6084_() || t.m_213877_()
                || t.m_9236_() != level || t.combat.action != TalosCombat.Action.DORMANT))
            return Optional.empty();
        Encounter e = new Encounter(UUID.randomUUID(), control);
        e.fortress = true; e.participants.addAll(participants);
        e.awakeningUntil = level.m_46467_() + 60L;
        // Registered before the actors are touched. The loop below has no early exit, so the
        // registration always ends up complete.
        data.encounters.put(e.id, e); data.anchors.put(control.m_121878_(), e.id);
        for (int i = 0; i < 4; i++) {
            TalosEntity t = actors.get(i);
            // Health and max health are copied from each actor, so the bar starts from real values
            // instead of 350.
            e.members[i] = t.m_20148_(); e.health[i] = t.m_21223_();
            e.maxHealth[i] = t.m_21233_();
            t.encounterId = e.id; t.encounterSlot = i; t.m_21557_(false);
            t.combat.enabled = true;
            t.combat.change(TalosCombat.Action.AWAKENING);
            t.combat.nextSlam = level.m_46467_() + 60L + i * TalosPacing.ticks(18);
            BossRuntime runtime = BossCore.of(t);
            // Fortress anchor is two blocks below the control block with radius 16, half the
            // seal-started radius.
            runtime.anchor = Vec3.m_82539_(control.m_6625_(2)); runtime.radius = 16D;
            CompoundTag anchor = new CompoundTag();
            anchor.m_128347_("x", runtime.anchor.f_82479_); anchor.m_128347_("y", runtime.anchor.f_82480_);
            anchor.m_128347_("z", runtime.anchor.f_82481_); anchor.m_128347_("radius", 16D);
            anchor.m_128405_("revision", 1);
            t.getPersistentData().m_128365_("OlympianBossCore", anchor);
            // Gives the starting player a threat entry of four times the member's max health (1400
            // for a 350 member) and sets them as m_6710_ target.
            runtime.threat(player, t.m_21233_() * 4F, "fortress_awakened");
            t.m_6710_(player);
            t.publish();
        }
        data.m_77762_();
        return Optional.of(e.id);
    }

    /**
     * Only acts on fortress groups. Setting completed and completionDispatched makes tick skip the
     * group and never post the completion event.
     */
    public static void abortFortressEncounter(ServerLevel level, UUID id) {
        TalosEncounters data = get(level);
        Encounter e = data.encounters.get(id);
        if (e == null || !e.fortress) return;
        e.completed = true; e.completionDispatched = true; e.pendingDeath = false;
        e.revengeStart = -1; e.target = null; e.aim = null; e.aimLocked = false;
        e.anchorReleased = true;
        if (e.bar != null) e.bar.m_7706_();
        // The two-argument remove frees the position only if it still maps to this id.
        data.anchors.remove(e.center.m_121878_(), id);
        data.m_77762_();
    }

    /**
     * Returns true when the position is free or has just been freed, and false when an unfinished
     * group holds it. A missing encounter also returns false and leaves the anchor in place.
     */
    public static boolean resetTalosEncounter(ServerLevel level, BlockPos control) {
        TalosEncounters data = get(level);
        UUID id = data.anchors.get(control.m_121878_());
        if (id == null) return true;
        Encounter e = data.encounters.get(id);
        if (e == null || !e.completed) return false;
        e.anchorReleased = true;
        data.anchors.remove(control.m_121878_());
        data.m_77762_();
        return true;
    }

    /**
     * A seal-started group rewards its online participants as a fortress victory does (a core
     * for a first clear, else a ring) and frees its seal; fortress groups are left to FortressData.
     */
    @SubscribeEvent public static void completed(TalosEncounterCompletedEvent event) {
        Encounter e = get(event.level).encounters.get(event.encounterId);
        if (e == null || e.fortress) return;
        for (UUID id : event.participants) {
            ServerPlayer p = event.level.m_7654_().m_6846_().m_11259_(id);
            // Uses the player's FortressProgress count to choose the first-clear core over the
            // ring; participants who are not online get nothing.
            if (p != null && FortressRules.firstReward(FortressProgress.get(event.level).count(id))) BrazenRewards.grantLevelOneCore(p);
            else if (p != null) BrazenRewards.grantFurnaceVeinRing(p);
        }
        // Frees the seal so a later activation at the same block can succeed.
        resetTalosEncounter(event.level, event.center);
    }

    public static void recordDeath(TalosEntity owner, DamageSource source) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) return;
        TalosEncounters data = get(level);
        Encounter e = data.find(owner);
        // Skips completed groups and slots already marked dead, so a repeated call for the same
        // death is not counted twice.
        if (e == null || e.completed || (e.deadMask & 1 << owner.encounterSlot) != 0)
            return;
        e.deadMask |= 1 << owner.encounterSlot; e.health[owner.encounterSlot] = 0F;
        // The next tick sees this flag and starts a retribution with the remaining members.
        e.pendingDeath = true;
        if (source.m_7639_() instanceof ServerPlayer p && e.participants.contains(p.m_20148_()))
            e.killer = p.m_20148_();
        data.m_77762_();
    }

    public static boolean canSlam(TalosEntity owner) {
        // Members outside any group may always slam.
        if (!(owner.m_9236_() instanceof ServerLevel level) || owner.encounterId == null) return true;
        Encounter e = get(level).find(owner);
        // at most two other members may be winding up a slam at once
        return e != null && e.revengeStart < 0 && e.loaded(level).stream()
                .filter(t -> t != owner && t.combat.action == TalosCombat.Action.SLAM
                        && t.combat.age() < TalosPacing.SLAM_WINDUP).count() < 2;
    }

    public static Vec3 flank(TalosEntity owner, LivingEntity target) {
        // Ungrouped members aim straight at the target's position.
        if (owner.encounterId == null) return target.m_20182_();
        // Each slot moves 2.8 blocks off the target in its own direction: slot 0 toward +z, slot 1
        // toward +x, slot 2 toward -z and slot 3 toward -x.
        double angle = owner.encounterSlot * Math.PI / 2D;
        return target.m_20182_().m_82520_(Math.sin(angle) * 2.8D, 0D, Math.cos(angle) * 2.8D);
    }

    /**
     * A player qualifies only if alive in this level, not m_5833_ or m_7500_, a participant,
     * within 56 blocks of the center (squared test against 3136), and legal for at least one
     * loaded member.
     */
    private static boolean valid(ServerLevel level, Encounter e, ServerPlayer p, List<TalosEntity> actors) {
        return p != null && p.m_9236_() == level && p.m_6084_() && !p.m_5833_() && !p.m_7500_()
                && e.participants.contains(p.m_20148_())
                && p.m_20182_().m_82557_(Vec3.m_82539_(e.center)) < 56D * 56D
                && !actors.isEmpty() && actors.stream().anyMatch(a -> BossCore.legal(a, p));
    }

    /**
     * Prefers the recorded killer when valid. Otherwise each valid participant scores damage + 20
     * for every threat entry on each loaded member, minus a tenth of m_20270_ from each member.
     */
    private static ServerPlayer target(ServerLevel level, Encounter e, List<TalosEntity> actors) {
        ServerPlayer killer = e.killer == null ? null : level.m_7654_().m_6846_().m_11259_(e.killer);
        if (valid(level, e, killer, actors)) return killer;
        // Starts below any real score, so a valid player is chosen even when the distance terms
        // make their score negative. For example, one threat of 30 and distances of 10 and 20 give
        // 50 - 1 - 2 = 47.
        ServerPlayer best = null; double score = -Double.MAX_VALUE;
        for (UUID id : e.participants) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
            if (!valid(level, e, p, actors)) continue;
            double value = 0;
            for (TalosEntity t : actors) {
                for (BossRuntime.Threat threat : BossCore.of(t).threats())
                    if (threat.id.equals(id)) value += threat.damage + 20D;
                value -= t.m_20270_(p) * .1D;
            }
            if (value > score) { score = value; best = p; }
        }
        return best;
    }

    private void beginRevenge(ServerLevel level, Encounter e, List<TalosEntity> actors) {
        // Cleared first so a start that fails is not retried on every tick.
        e.pendingDeath = false;
        ServerPlayer p = target(level, e, actors);
        // Gives up when no player qualifies or when some living member is not loaded, because the
        // volley needs every survivor present.
        if (p == null || actors.size() != e.alive()) { endRevenge(level, e, actors); return; }
        e.target = p.m_20148_();
        e.aim = p.m_146892_();
        e.aimLocked = false;
        e.revengeStart = level.m_46467_();
        e.revengeSequence++; e.revengeStarts++;
        for (TalosEntity t : actors) {
            t.combat.change(TalosCombat.Action.GROUP_RETRIBUTION);
            // All members share revengeStart as their action start, so their timing lines up.
            t.combat.actionStart = e.revengeStart;
            t.m_5496_(SoundEvents.f_11736_, 1.5F, .5F); t.publish();
        }
        m_77762_();
    }

    private void endRevenge(ServerLevel level, Encounter e, List<TalosEntity> actors) {
        e.revengeStart = -1; e.target = null; e.aim = null; e.aimLocked = false;
        // Only members still in GROUP_RETRIBUTION are moved, to WEAKENED or COMBAT; the
        // non-weakened ones also lose weakUntil and coreDamage.
        for (TalosEntity t : actors) if (t.combat.action == TalosCombat.Action.GROUP_RETRIBUTION) {
            t.combat.change(t.weakened() ? TalosCombat.Action.WEAKENED : TalosCombat.Action.COMBAT);
            if (!t.weakened()) { t.combat.weakUntil = 0; t.combat.coreDamage = 0F; }
            // Staggers the next slams after the volley by TalosPacing.ticks(20 + 8 × slot), so
            // slot 0 comes back first.
            t.combat.nextSlam = level.m_46467_() + TalosPacing.ticks(20 + t.encounterSlot * 8);
            t.publish();
        }
        m_77762_();
    }

    private void fire(ServerLevel level, Encounter e, List<TalosEntity> actors) {
        // Counters are updated and the data marked before any beam is traced.
        e.revengeFires++;
        e.lastRevengeHits = 0;
        e.lastRevengeDamage = 0;
        m_77762_();
        // Each victim is struck at most once per volley, credited to the first shooter whose beam
        // reached it (putIfAbsent).
        Map<LivingEntity, TalosEntity> victims = new LinkedHashMap<>();
        for (TalosEntity shooter : actors) {
            for (String eye : new String[] {"eye_lumen_left", "eye_lumen_right"}) {
                Vec3 start = TalosRig.point(shooter, eye);
                Vec3 direction = e.aim.m_82546_(start).m_82541_();
                // Skips an eye that sits on the aim point, where no direction can be formed.
                if (direction.m_82556_() < .00000001D) continue;
                // Beam length is the distance to the aim plus 12, capped at 64: an aim 20 blocks
                // away gives 32, one 60 away gives 64. A collider block hit shortens it further.
                Vec3 end = start.m_82549_(direction.m_82490_(Math.min(64D, start.m_82554_(e.aim) + 12D)));
                BlockHitResult wall = level.m_45547_(new ClipContext(
                        start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
                if (wall.m_6662_() != HitResult.Type.MISS) end = wall.m_82450_();
                TalosNetwork.cue(shooter, 4, start, end);
                for (LivingEntity victim : level.m_6443_(LivingEntity.class,
                        new AABB(start, end).m_82400_(.4D), shooter.combat::legal)) {
                    if (victim instanceof Player p && !e.participants.contains(p.m_20148_())) continue;
                    if (victim.m_20191_().m_82400_(.24D).m_82371_(start, end).isPresent())
                        victims.putIfAbsent(victim, shooter);
                }
            }
            shooter.m_5496_(SoundEvents.f_11738_, 2F, .5F);
        }
        for (var entry : victims.entrySet()) {
            LivingEntity victim = entry.getKey();
            var hit = TalosDamage.strike(entry.getValue(), victim, TalosDamage.Kind.REVENGE);
            // Only effective hits add to the counters and apply 300 ticks of Erosion at level 0,
            // and Erosion is skipped for victims with shared protection.
            if (hit.effective()) {
                e.lastRevengeHits++; e.lastRevengeDamage += hit.health();
                if (!ExProtectionRules.hasSharedProtection(victim))
                    victim.m_7292_(new MobEffectInstance(TalosModule.EROSION.get(), 300, 0, false, true, true));
            }
        }
    }

    private void tick(ServerLevel level) {
        for (Encounter e : encounters.values()) {
            if (e.completed) continue;
            List<TalosEntity> actors = e.loaded(level);
            // all four members dead
            if (e.deadMask == 15) {
                e.completed = true; e.revengeStart = -1;
                if (e.bar != null) e.bar.m_7706_();
                // completionDispatched is saved and set before posting, so the event goes out once
                // even across reloads.
                if (!e.completionDispatched) {
                    e.completionDispatched = true; m_77762_();
                    MinecraftForge.EVENT_BUS.post(new TalosEncounterCompletedEvent(
                            level, e.id, e.center, Set.copyOf(e.participants)));
                }
                m_77762_(); continue;
            }
            long now = level.m_46467_();
            // Every 20 ticks, non-fortress groups admit any living player within 32 blocks who is
            // not m_5833_ or m_7500_; fortress groups keep their fixed list. Viewers are
            // participants within 64 blocks in this level.
            if (now % 20L == 0) {
                if (!e.fortress) for (ServerPlayer p : level.m_6907_())
                    if (p.m_6084_() && !p.m_5833_() && !p.m_7500_()
                            && p.m_20182_().m_82557_(Vec3.m_82539_(e.center)) < 32D * 32D)
                        e.participants.add(p.m_20148_());
                ServerBossEvent bar = e.bar();
                Set<ServerPlayer> viewers = new HashSet<>();
                for (UUID id : e.participants) {
                    ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
                    if (p != null && p.m_9236_() == level && p.m_6084_()
                            && p.m_20182_().m_82557_(Vec3.m_82539_(e.center)) < 64D * 64D)
                        viewers.add(p);
                }
                // Iterates a copy so players can be removed from the bar while looping.
                for (ServerPlayer p : List.copyOf(bar.m_8324_())) if (!viewers.contains(p)) bar.m_6539_(p);
                viewers.forEach(bar::m_6543_);
            }
            for (TalosEntity t : actors) {
                // Only loaded members are mirrored; the others keep their last stored health.
                e.health[t.encounterSlot] = t.m_21223_();
                // A member still in GROUP_RETRIBUTION when none is running is put back into
                // WEAKENED or COMBAT.
                if (t.combat.action == TalosCombat.Action.GROUP_RETRIBUTION && e.revengeStart < 0) {
                    t.combat.change(t.weakened() ? TalosCombat.Action.WEAKENED : TalosCombat.Action.COMBAT);
                    t.publish();
                }
            }
            // Starts in the same tick the death is seen, so the block below runs at once with age
            // 0.
            if (e.pendingDeath) beginRevenge(level, e, actors);
            if (e.revengeStart >= 0) {
                ServerPlayer p = e.target == null ? null : level.m_7654_().m_6846_().m_11259_(e.target);
                // Ends early if the target no longer qualifies or any living member is not loaded.
                if (!valid(level, e, p, actors) || actors.size() != e.alive()) {
                    endRevenge(level, e, actors); continue;
                }
                // track the target for 24 ticks, then lock the aim and fire at tick 40
                long age = now - e.revengeStart;
                // Ages 0 to 23 follow the target, turning at most 8 per tick. Age 24 locks the aim
                // and snaps by up to 180. The volley fires at exactly 40, and the same tick ends
                // it.
                if (age < 24) {
                    e.aim = p.m_146892_();
                    for (TalosEntity t : actors) t.face(e.aim, 8F);
                } else if (!e.aimLocked) {
                    e.aim = p.m_146892_(); e.aimLocked = true;
                    for (TalosEntity t : actors) t.face(e.aim, 180F);
                    m_77762_();
                }
                if (age == 40) { fire(level, e, actors);
                    for (TalosEntity t : actors) t.forceAnimation("revenge_fire"); }
                if (age >= 40) endRevenge(level, e, actors);
            }
            ServerBossEvent bar = e.bar();
            // Fill is the summed health over the summed max health, clamped to [0,1]; for example,
            // 350 + 175 + 0 + 0 over 1400 gives 0.375.
            float total = 0; for (float h : e.health) total += h;
            bar.m_142711_(Math.max(0F, Math.min(1F, total / (
                    e.maxHealth[0] + e.maxHealth[1] + e.maxHealth[2] + e.maxHealth[3]))));
            bar.m_6456_(Component.m_237110_("boss.belnerix.talos", e.alive()));
            // The bar turns red while a retribution runs.
            bar.m_6451_(e.revengeStart >= 0 ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.YELLOW);
            TrialBossBars.send(level, bar, TrialBossBars.TALOS, false, !actors.isEmpty(), e.health, e.maxHealth);
            // Marks the data every 20 ticks so the mirrored health is stored.
            if (now % 20L == 0) m_77762_();
        }
    }

    /**
     * One instance per level under "belnerix_talos", created empty when none is stored.
     */
    public static TalosEncounters get(ServerLevel level) {
        return level.m_8895_().m_164861_(TalosEncounters::load,
                TalosEncounters::new, "belnerix_talos");
    }

    public static TalosEncounters load(CompoundTag tag) {
        TalosEncounters data = new TalosEncounters();
        // 10 = compound tags
        for (Tag raw : tag.m_128437_("Encounters", 10)) {
            Encounter e = new Encounter((CompoundTag) raw);
            data.encounters.put(e.id, e);
            // anchors is not saved itself; it is rebuilt from the encounters whose anchor was not
            // released.
            if (!e.anchorReleased) data.anchors.put(e.center.m_121878_(), e.id);
        }
        return data;
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        encounters.values().forEach(e -> list.add(e.save()));
        tag.m_128365_("Encounters", list);
        return tag;
    }

    public Encounter find(TalosEntity owner) {
        // Null for an ungrouped member or one whose id has no stored encounter.
        return owner.encounterId == null ? null : encounters.get(owner.encounterId);
    }

    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per tick in the END phase, and only on server levels.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level)
            get(level).tick(level);
    }
}
