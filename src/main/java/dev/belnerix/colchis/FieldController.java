/*
 * Runs a multi-player arena trial in which a player takes a tooth token from an altar, drops it on
 * the surrounding field, and must then defeat twelve spawned warriors. Placed altars arrive
 * through a concurrent queue and are registered as sites during the server tick. The tick handler
 * then advances each site through tooth issue, emergence, combat and reset. Shared state lives in
 * the FieldSite records held by FieldData, and every change is followed by marking that data
 * dirty. Forge event handlers check item tokens at login, reset unfinished sites at startup, and
 * stop block breaking, placing and explosions inside active fields.
 */
package dev.belnerix.colchis;

import dev.belnerix.bulls.BullTrialCompletedEvent;
import dev.belnerix.bulls.BullTrials;
import dev.belnerix.colchis.court.CourtController;
import dev.belnerix.combat.GuardianStealth;
import dev.belnerix.mirror.rite.RiteOutput;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class FieldController {
    private FieldController() {
    }

    /**
     * One queued altar placement, waiting for the server tick to register it; court selects the
     * court layout and the court progress checks.
     */
    record Notice(ServerLevel level, BlockPos altar, Direction facing, boolean court) {
    }

    /**
     * Filled by notice from any caller and drained in tick, at most 24 entries per tick; any
     * entries left over wait for later ticks.
     */
    static final Queue<Notice> PLACED = new ConcurrentLinkedQueue<>();

    /**
     * Same as the four-argument form with court set to false, so the open field layout is used.
     */
    public static void notice(ServerLevel l, BlockPos at, Direction facing) {
        notice(l, at, facing, false);
    }

    /**
     * Stores an immutable copy of the position so a mutable BlockPos changed later by the caller
     * cannot move the queued altar.
     */
    public static void notice(ServerLevel l, BlockPos at, Direction facing, boolean court) {
        PLACED.add(new Notice(l, at.m_7949_(), facing, court));
    }

    /**
     * Builds a site only to learn its id; if a site with that id is already stored, that existing
     * site is kept and returned, and no second site is added.
     */
    public static FieldSite register(ServerLevel l, BlockPos at, Rotation rotation) {
        var d = FieldData.get(l);
        var s = new FieldSite(at, rotation);
        s = d.sites.computeIfAbsent(s.id, k -> new FieldSite(at, rotation));
        d.m_77762_();
        return s;
    }

    /**
     * Turns the altar's facing into a structure rotation, for example WEST gives
     * COUNTERCLOCKWISE_90; NORTH and every vertical or other direction fall to NONE.
     */
    static Rotation rotation(Direction f) {
        return switch (f) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Reads bull-trial progress from the server level returned by m_129783_, whichever level the
     * player is in.
     */
    public static boolean first(ServerPlayer p) {
        return BullTrials.get(p.f_8924_.m_129783_()).firstComplete(p.m_20148_());
    }

    /**
     * Court sites track first-trial progress per altar through CourtController; open sites use the
     * player's global first-trial flag.
     */
    public static boolean firstFor(ServerPlayer p, FieldSite s) {
        return s.courtLayout ? CourtController.firstAt(p, s.altar) : first(p);
    }

    public static boolean second(ServerPlayer p) {
        return BullTrials.get(p.f_8924_.m_129783_()).secondComplete(p.m_20148_());
    }

    /**
     * Linear scan over every site in the level; returns null when no site's altar is exactly at
     * this position.
     */
    public static FieldSite at(ServerLevel l, BlockPos altar) {
        for (var s : FieldData.get(l).sites.values()) {
            if (s.altar.equals(altar)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Every key is prefixed with "message.belnerix.teeth.", so callers pass only the suffix, such
     * as "sow".
     */
    public static void message(ServerPlayer p, String key, Object... args) {
        p.m_5661_(Component.m_237110_("message.belnerix.teeth." + key, args), false);
    }

    /**
     * Participants who are offline are skipped silently, so an absent player simply misses the
     * message.
     */
    static void all(ServerLevel l, FieldSite s, String key, Object... args) {
        for (UUID id : s.participants) {
            var p = l.m_7654_().m_6846_().m_11259_(id);
            if (p != null) {
                message(p, key, args);
            }
        }
    }

    /**
     * A site counts as ready only while a DragonAltarEntity still sits at the altar and all four
     * corner markers are present; tick runs this every 20 ticks and ground runs it before sowing a
     * tooth.
     */
    public static boolean ready(ServerLevel l, FieldSite s) {
        if (!(l.m_7702_(s.altar) instanceof DragonAltarEntity)) {
            return false;
        }
        // The four corner markers below the field must be loaded and intact
        for (int x : new int[]{-15, 15}) {
            // Corners are at local x of -15 or 15 and z of -13 or 13, one block below the field;
            // an unloaded corner fails the check just like a missing block.
            for (int z : new int[]{-13, 13}) {
                if (!l.m_46805_(s.local(x, -1, z)) || !l.m_8055_(s.local(x, -1, z)).m_60713_(Blocks.f_50225_)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Order of checks matters here: site validity, then court permission, then first-trial
     * progress, then joining a running fight, then the second-trial check, then clearing a
     * finished site, and last issuing a tooth.
     */
    public static void altar(ServerPlayer p, BlockPos altar) {
        // Dead, spectator and creative players are ignored, as is anyone whose squared distance
        // from the altar centre exceeds 36, that is, farther than 6 blocks.
        if (!p.m_6084_() || p.m_5833_() || p.m_7500_() || p.m_20238_(altar.m_252807_()) > 36) {
            return;
        }
        var l = p.m_284548_();
        var s = at(l, altar);
        if (s == null || !ready(l, s)) {
            message(p, "incomplete_field");
            return;
        }
        if (!CourtController.canSow(p, altar)) {
            return;
        }
        if (!firstFor(p, s)) {
            message(p, "first_required");
            return;
        }
        // While a fight is running, a new player can only join, and only from inside the field; a
        // player outside gets no message at all.
        if (s.active()) {
            if (s.contains(p.m_20182_())) {
                s.participants.add(p.m_20148_());
                s.bar.m_6543_(p);
                FieldData.get(l).m_77762_();
                message(p, "joined");
            }
            return;
        }
        // Court sites check completion per altar, while open sites use the global second-trial
        // flag, so each branch only fires for its own layout.
        if (s.courtLayout && CourtController.secondAt(p, altar)) {
            message(p, "already_complete");
            return;
        }
        if (second(p) && !s.courtLayout) {
            message(p, "already_complete");
            return;
        }
        // A finished site is reset here, and execution then continues on to issue a fresh tooth to
        // this player in the same call.
        if (s.state == FieldSite.State.COMPLETED) {
            reset(l, s, "next_party");
        }
        // Only the issuer, while sneaking, can cancel a pending tooth; the reset gives a new
        // attempt id, so the tooth already handed out stops validating.
        if (s.state == FieldSite.State.TOOTH_ISSUED) {
            if (p.m_6144_() && p.m_20148_().equals(s.issuer)) {
                reset(l, s, "tooth_recall");
                message(p, "recalled");
            } else {
                message(p, "tooth_issued");
            }
            return;
        }
        // A negative free-slot index means the inventory is full, and no tooth is issued into it.
        if (p.m_150109_().m_36062_() < 0) {
            message(p, "space");
            return;
        }
        // Issuing state is written before the token is built, because token copies the site's
        // current attempt id into the stack.
        s.tooth = UUID.randomUUID();
        s.issuer = p.m_20148_();
        s.participants.add(p.m_20148_());
        s.state = FieldSite.State.TOOTH_ISSUED;
        s.started = l.m_46467_();
        var stack = token(s, s.tooth, false);
        p.m_150109_().m_36054_(stack);
        p.f_36095_.m_38946_();
        FieldData.get(l).m_77762_();
        TeethSounds.play(l, altar.m_252807_(), "tooth_take", 0.7F, 1.0F);
        message(p, "sow");
    }

    /**
     * Tags the stack with the site id, the current attempt and this token's own id; tokenSite and
     * matches later compare against these tags.
     */
    public static ItemStack token(FieldSite s, UUID id, boolean stone) {
        var stack = new ItemStack(stone ? TeethModule.STONE.get() : TeethModule.TOOTH.get());
        var n = stack.m_41784_();
        n.m_128362_("Field", s.id);
        n.m_128362_("Attempt", s.attempt);
        n.m_128362_("Token", id);
        return stack;
    }

    /**
     * Returns null when any tag is missing, when the site no longer exists, or when the attempt
     * has changed; after a reset, every older token therefore stops resolving.
     */
    static FieldSite tokenSite(ServerLevel l, ItemStack stack) {
        var n = stack.m_41783_();
        if (n == null || !n.m_128403_("Field") || !n.m_128403_("Attempt") || !n.m_128403_("Token")) {
            return null;
        }
        var s = FieldData.get(l).sites.get(n.m_128342_("Field"));
        return s != null && s.attempt.equals(n.m_128342_("Attempt")) ? s : null;
    }

    /**
     * A tooth is valid only while its site is in TOOTH_ISSUED and its id equals the issued one; a
     * stone must be active, listed in stones and not yet in usedStones.
     */
    public static boolean validToken(ServerLevel l, ItemStack stack) {
        var s = tokenSite(l, stack);
        if (s == null) {
            return false;
        }
        var id = stack.m_41783_().m_128342_("Token");
        return stack.m_150930_(TeethModule.TOOTH.get())
                ? s.state == FieldSite.State.TOOTH_ISSUED && id.equals(s.tooth)
                : stack.m_150930_(TeethModule.STONE.get()) && s.active() && s.stones.contains(id) && !s.usedStones.contains(id);
    }

    // Handles a tooth or stone that a participant has thrown onto the field
    static void ground(ServerLevel l, ItemEntity item) {
        // Called on ground items every 4 ticks; an item marked DragonUsed or DiscordRejected is
        // never handled a second time.
        var stack = item.m_32055_();
        if (!stack.m_150930_(TeethModule.TOOTH.get()) && !stack.m_150930_(TeethModule.STONE.get())) {
            return;
        }
        // Invalid tokens that still carry a Field tag, such as those from an older attempt, are
        // deleted from the world.
        if (!validToken(l, stack)) {
            if (stack.m_41782_() && stack.m_41783_().m_128403_("Field")) {
                item.m_146870_();
            }
            return;
        }
        // Waits until the item has landed on the ground before acting, so a token still in flight
        // has no effect.
        if (!item.m_20096_() || item.getPersistentData().m_128471_("DragonUsed") || item.getPersistentData().m_128471_("DiscordRejected")) {
            return;
        }
        var s = tokenSite(l, stack);
        if (!s.contains(item.m_20182_())) {
            return;
        }
        // The thrower must be a live participant standing inside the field who has passed the
        // first trial; otherwise the item just stays where it is.
        var owner = item.m_19749_();
        var p = owner instanceof ServerPlayer player ? player : null;
        if (p == null || !s.participants.contains(p.m_20148_()) || !p.m_6084_() || !s.contains(p.m_20182_()) || !firstFor(p, s)) {
            return;
        }
        // Sowing the tooth moves the site to EMERGING and sets spawned to 0 and started to now,
        // which tick uses to schedule the warrior batches.
        if (stack.m_150930_(TeethModule.TOOTH.get())) {
            if (s.state != FieldSite.State.TOOTH_ISSUED || !ready(l, s)) {
                return;
            }
            item.getPersistentData().m_128379_("DragonUsed", true);
            s.state = FieldSite.State.EMERGING;
            CourtController.runes(l, s.altar, true);
            s.started = l.m_46467_();
            s.spawned = 0;
            s.absent = -1;
            item.m_146870_();
            TeethSounds.play(l, s.center(), "tooth_sow", 1.0F, 0.7F);
            all(l, s, "rise");
            FieldData.get(l).m_77762_();
            return;
        }
        // Stones only work during COMBAT; a stone dropped during emergence simply lies there until
        // combat starts.
        if (s.state != FieldSite.State.COMBAT) {
            return;
        }
        // While a discord is already running, the stone is flagged so it is not counted, and its
        // pickup delay is set to 0 so it can be picked up again.
        if (s.discord(l.m_46467_())) {
            item.getPersistentData().m_128379_("DiscordRejected", true);
            item.m_32010_(0);
            return;
        }
        var id = stack.m_41783_().m_128342_("Token");
        // A stone becomes used only when it is spent; tick checks usedStones after a discord ends,
        // and two of them trigger rage.
        s.usedStones.add(id);
        s.discord = item.m_20183_();
        s.discordUntil = l.m_46467_() + 100;
        item.getPersistentData().m_128379_("DragonUsed", true);
        item.m_146870_();
        // A discord lasts 100 ticks from now, distracts every living warrior and removes this
        // attempt's arrows.
        for (int i = 0; i < 12; i++) {
            var w = s.unit(l, i);
            if (w != null && w.m_6084_()) {
                w.distract();
            }
        }
        clearArrows(l, s);
        TeethSounds.play(l, s.discord.m_252807_(), "discord_start", 1.0F, 0.8F);
        all(l, s, "discord");
        FieldData.get(l).m_77762_();
    }

    // Spawns the next row of three warriors, one role per batch
    static void spawnBatch(ServerLevel l, FieldSite s) {
        // Batches run in order 0 to 3 as spawned grows in steps of three, and each batch takes its
        // role from the enum order; four roles times three warriors gives twelve slots.
        int batch = s.spawned / 3;
        var role = TeethModule.Role.values()[batch];
        for (int j = 0; j < 3; j++) {
            int slot = batch * 3 + j;
            // If an entity cannot be created or added, the whole attempt is reset, including
            // warriors already spawned in earlier batches.
            var w = TeethModule.type(role).get().m_20615_(l);
            if (w == null) {
                reset(l, s, "entity_create");
                return;
            }
            // Open layout uses a row of three warriors at local x of -9, 0 and 9, with the row's z
            // set by the role.
            int x = (j - 1) * 9;
            int z = switch (role) {
                case SPEAR -> -8;
                case SWORD -> -2;
                case SHIELD -> 5;
                case ARCHER -> 11;
            };
            // Court layout uses x = (j*5+7) for j = 0..2, giving 7, 12 and 17, made negative for
            // SPEAR and SWORD; z is -10 for SPEAR and ARCHER and 10 otherwise, and archers stand
            // one block higher.
            if (s.courtLayout) {
                x = (j * 5 + 7) * (role == TeethModule.Role.SPEAR || role == TeethModule.Role.SWORD ? -1 : 1);
                z = role == TeethModule.Role.SPEAR || role == TeethModule.Role.ARCHER ? -10 : 10;
            }
            var at = s.local(x, s.courtLayout && role == TeethModule.Role.ARCHER ? 1 : 0, z);
            w.configure(s, slot);
            w.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 180, 0);
            // The uuid goes into the slot before the entity is added, so tick can find a missing
            // warrior later by slot.
            s.units[slot] = w.m_20148_();
            if (!l.m_7967_(w)) {
                reset(l, s, "entity_add");
                return;
            }
            s.spawned++;
            TeethSounds.play(l, w.m_20182_(), "emerge", 0.6F, 0.8F + j * 0.05F);
        }
        FieldData.get(l).m_77762_();
    }

    /**
     * Picks the nearest eligible participant by squared distance to the warrior, skipping anyone
     * hidden by GuardianStealth; returns null when nobody qualifies.
     */
    public static ServerPlayer target(ServerLevel l, FieldSite s, Spartos w) {
        return s.participants.stream().map(id -> l.m_7654_().m_6846_().m_11259_(id))
                .filter(p -> p != null && p.m_6084_() && !p.m_5833_() && !p.m_7500_() && p.m_9236_() == l
                        && s.contains(p.m_20182_()) && !GuardianStealth.hidden(p))
                .min(Comparator.comparingDouble(w::m_20280_)).orElse(null);
    }

    /**
     * A single absent, dead, spectating, creative, other-dimension or out-of-field participant
     * interrupts the site; an empty participant set never does.
     */
    public static boolean interrupted(ServerLevel level, FieldSite site) {
        for (UUID id : site.participants) {
            var player = level.m_7654_().m_6846_().m_11259_(id);
            if (player == null || !player.m_6084_() || player.m_9236_() != level
                    || player.m_5833_() || player.m_7500_() || !site.contains(player.m_20182_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each kill may award a stone and then checks for interruption; only when all twelve are
     * spawned and dead does the site finish.
     */
    public static void killed(Spartos w, DamageSource source) {
        var l = (ServerLevel) w.m_9236_();
        var s = w.site();
        // The add to dead fails on a repeat call for the same warrior, so one death cannot be
        // counted twice.
        if (s == null || !s.active() || !w.registered(s) || !s.dead.add(w.m_20148_())) {
            return;
        }
        // The death must be credited to a participant; a kill by anything else resets the whole
        // attempt.
        var raw = RiteOutput.owner(source);
        var p = raw instanceof ServerPlayer player ? player : null;
        if (p == null || !s.participants.contains(p.m_20148_())) {
            reset(l, s, "unowned_death");
            return;
        }
        // Only the first two kills of an attempt create stones, each one owed to the killer and
        // delivered right away.
        if (s.stones.size() < 2) {
            var id = UUID.randomUUID();
            s.stones.add(id);
            s.pendingStones.put(id, p.m_20148_());
            deliver(l, s, p);
        }
        FieldData.get(l).m_77762_();
        if (interrupted(l, s)) {
            reset(l, s, "participant_left_or_died");
            return;
        }
        // When the last warrior dies, progress is recorded for every participant before the
        // completion event is posted.
        if (s.spawned == 12 && s.dead.size() == 12) {
            s.state = FieldSite.State.COMPLETED;
            CourtController.runes(l, s.altar, false);
            clearArrows(l, s);
            clearTokens(l, s);
            s.bar.m_7706_();
            var progress = BullTrials.get(l.m_7654_().m_129783_());
            for (UUID id : s.participants) {
                progress.secondCompleted(id, s.attempt, s.altar);
            }
            all(l, s, "victory");
            TeethSounds.play(l, s.center(), "victory", 1.1F, 0.85F);
            MinecraftForge.EVENT_BUS.post(new DragonFieldCompletedEvent(l, s.id, s.attempt, Set.copyOf(s.participants), s.altar));
        }
    }

    /**
     * Iterates over a copy because delivered entries are removed from pendingStones during the
     * loop.
     */
    static void deliver(ServerLevel l, FieldSite s, ServerPlayer p) {
        for (var entry : List.copyOf(s.pendingStones.entrySet())) {
            if (!entry.getValue().equals(p.m_20148_())) {
                continue;
            }
            var stack = token(s, entry.getKey(), true);
            // If the inventory is full, the stone is dropped as an item marked DiscordRejected, so
            // ground never counts that dropped entity; if the drop fails, the entry stays pending.
            if (!p.m_150109_().m_36054_(stack)) {
                var item = p.m_36176_(stack, false);
                if (item == null) {
                    continue;
                }
                item.m_266426_(p.m_20148_());
                item.m_32052_(p.m_20148_());
                item.getPersistentData().m_128379_("DiscordRejected", true);
            }
            s.pendingStones.remove(entry.getKey());
            p.f_36095_.m_38946_();
        }
    }

    /**
     * Searches the field box grown by 48 blocks and removes only arrows tagged with the current
     * attempt.
     */
    static void clearArrows(ServerLevel l, FieldSite s) {
        for (DragonArrow arrow : l.m_45976_(DragonArrow.class, box(s).m_82400_(48))) {
            if (s.attempt.equals(arrow.attempt)) {
                arrow.m_146870_();
            }
        }
    }

    /**
     * Sweeps every online player in the whole server, plus loose items near the field, because
     * tokens can leave the field.
     */
    static void clearTokens(ServerLevel l, FieldSite s) {
        for (var p : l.m_7654_().m_6846_().m_11314_()) {
            for (var stack : p.m_150109_().f_35974_) {
                if (matches(stack, s)) {
                    stack.m_41764_(0);
                }
            }
            if (matches(p.m_21206_(), s)) {
                p.m_21206_().m_41764_(0);
            }
            // The slot is replaced with the empty stack here, while the inventory lists above only
            // have their stack count set to zero.
            for (int i = 0; i < p.m_36327_().m_6643_(); i++) {
                if (matches(p.m_36327_().m_8020_(i), s)) {
                    p.m_36327_().m_6836_(i, ItemStack.f_41583_);
                }
            }
            p.f_36095_.m_38946_();
        }
        for (var item : l.m_45976_(ItemEntity.class, box(s).m_82400_(48))) {
            if (matches(item.m_32055_(), s)) {
                item.m_146870_();
            }
        }
    }

    /**
     * Matches by attempt id and item type only, so both the tooth and any stones of this attempt
     * are caught.
     */
    static boolean matches(ItemStack stack, FieldSite s) {
        return stack.m_41782_() && stack.m_41783_().m_128403_("Attempt") && stack.m_41783_().m_128342_("Attempt").equals(s.attempt)
                && (stack.m_150930_(TeethModule.TOOTH.get()) || stack.m_150930_(TeethModule.STONE.get()));
    }

    /**
     * Spans from the altar offset by -20,-6,-20 up to +21,+14,+21, a region 41 by 20 by 41 blocks.
     */
    public static AABB box(FieldSite s) {
        return new AABB(s.altar.m_7918_(-20, -6, -20), s.altar.m_7918_(21, 14, 21));
    }

    /**
     * Arrows and tokens are cleared before the attempt id is replaced, since both clear methods
     * match on the current attempt; swapping that order would leave the old tokens in place.
     */
    public static void reset(ServerLevel l, FieldSite s, String reason) {
        // RESETTING holds only during this method, and the final IDLE write closes it.
        s.state = FieldSite.State.RESETTING;
        CourtController.runes(l, s.altar, false);
        s.failure = reason;
        for (int i = 0; i < 12; i++) {
            var w = s.unit(l, i);
            if (w != null) {
                w.m_146870_();
            }
        }
        clearArrows(l, s);
        clearTokens(l, s);
        s.bar.m_7706_();
        s.bar.m_6451_(BossEvent.BossBarColor.YELLOW);
        // A fresh attempt id makes every token and arrow from the old attempt stale.
        s.attempt = UUID.randomUUID();
        s.issuer = null;
        s.tooth = null;
        s.spawned = 0;
        s.absent = -1;
        s.discord = null;
        s.discordUntil = 0;
        s.enraged = false;
        s.participants.clear();
        s.dead.clear();
        s.stones.clear();
        s.usedStones.clear();
        s.pendingStones.clear();
        Arrays.fill(s.units, null);
        s.state = FieldSite.State.IDLE;
        FieldData.get(l).m_77762_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Work runs once per server tick, in the END phase.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // Register a bounded number of newly placed altars per tick
        for (int n = 0; n < 24; n++) {
            var notice = PLACED.poll();
            if (notice == null) {
                break;
            }
            // Notices from another server instance are dropped without being registered.
            if (notice.level().m_7654_() == server) {
                var site = register(notice.level(), notice.altar(), rotation(notice.facing()));
                if (notice.court()) {
                    site.courtLayout = true;
                    FieldData.get(notice.level()).m_77762_();
                }
            }
        }
        for (var l : server.m_129785_()) {
            for (var s : List.copyOf(FieldData.get(l).sites.values())) {
                long now = l.m_46467_();
                // Idle and completed sites are skipped, so only pending-tooth and running sites
                // are supervised.
                if (!s.active() && s.state != FieldSite.State.TOOTH_ISSUED) {
                    continue;
                }
                if (interrupted(l, s)) {
                    reset(l, s, "participant_left_or_died");
                    continue;
                }
                // The arena is checked once every 20 game ticks, which keeps the corner block
                // lookups infrequent.
                if (now % 20 == 0 && !ready(l, s)) {
                    reset(l, s, "arena_unloaded_or_changed");
                    continue;
                }
                if (s.state == FieldSite.State.EMERGING) {
                    long age = now - s.started;
                    // Batch timing is 30 ticks per batch: ages 0, 30, 60 and 90 spawn batches 0 to
                    // 3.
                    if (s.spawned < 12 && age >= s.spawned / 3 * 30L) {
                        spawnBatch(l, s);
                    }
                    // Combat begins 130 ticks after sowing, once all twelve warriors exist.
                    if (s.spawned == 12 && age >= 130) {
                        s.state = FieldSite.State.COMBAT;
                        FieldData.get(l).m_77762_();
                        all(l, s, "combat");
                    }
                    // If all twelve have not spawned by age 241, the attempt is reset.
                    if (age > 240 && s.spawned < 12) {
                        reset(l, s, "emergence_timeout");
                        continue;
                    }
                }
                if (s.active()) {
                    for (int i = 0; i < s.spawned; i++) {
                        // A living warrior that can no longer be found resets the site, and the
                        // check below then skips the rest of this site's update.
                        if (!s.dead.contains(s.units[i]) && s.unit(l, i) == null) {
                            reset(l, s, "warrior_missing");
                            break;
                        }
                    }
                    if (!s.active()) {
                        continue;
                    }
                    // For example, 9 dead gives 3 remaining and a bar at 0.25.
                    int remaining = 12 - s.dead.size();
                    s.bar.m_6456_(Component.m_237110_(s.discord(now)
                            ? "boss.belnerix.dragon_teeth_discord"
                            : s.enraged ? "boss.belnerix.dragon_teeth_enraged" : "boss.belnerix.dragon_teeth",
                            remaining));
                    s.bar.m_142711_(remaining / 12.0F);
                    // Participants inside the field in this level see the bar; online participants
                    // elsewhere are removed from it.
                    for (UUID id : s.participants) {
                        var p = server.m_6846_().m_11259_(id);
                        if (p != null && p.m_9236_() == l && s.contains(p.m_20182_())) {
                            s.bar.m_6543_(p);
                        } else if (p != null) {
                            s.bar.m_6539_(p);
                        }
                    }
                    // When a discord expires with two or more stones spent, the site turns enraged
                    // once, and the bar turns red.
                    if (s.discord != null && now >= s.discordUntil) {
                        s.discord = null;
                        TeethSounds.play(l, s.center(), "discord_end", 0.9F, 1.1F);
                        all(l, s, "discord_end");
                        if (s.usedStones.size() >= 2 && !s.enraged) {
                            s.enraged = true;
                            for (int i = 0; i < 12; i++) {
                                var w = s.unit(l, i);
                                if (w != null && w.m_6084_()) {
                                    w.announceRage();
                                }
                            }
                            s.bar.m_6451_(BossEvent.BossBarColor.RED);
                            all(l, s, "enraged");
                        }
                        FieldData.get(l).m_77762_();
                    }
                }
                // Every 4 ticks, items in the field box are passed to ground.
                if (now % 4 == 0) {
                    for (var item : l.m_45976_(ItemEntity.class, box(s))) {
                        ground(l, item);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void bulls(BullTrialCompletedEvent e) {
        // Only trials completed in the Level.f_46428_ dimension are announced here.
        if (!e.level.m_46472_().equals(Level.f_46428_)) {
            return;
        }
        var trial = BullTrials.get(e.level).find(e.trialId);
        // Both bound flags must be set and the trial must be COMPLETED before any player is told
        // about the field.
        if (trial == null || trial.status != BullTrials.Status.COMPLETED || !trial.bound[0] || !trial.bound[1]) {
            return;
        }
        // Each credited online player gets a gold link that runs "/belnerix colchis field" when
        // clicked.
        for (UUID id : trial.credited) {
            var p = e.level.m_7654_().m_6846_().m_11259_(id);
            if (p != null) {
                message(p, "first_complete");
                p.m_213846_(Component.m_237115_("message.belnerix.teeth.follow")
                        .m_130938_(style -> style.m_131140_(ChatFormatting.GOLD)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/belnerix colchis field"))));
            }
        }
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent e) {
        // Unfinished or pending sites are reset when the server starts, which voids all tokens
        // from before the restart.
        for (var l : e.getServer().m_129785_()) {
            for (var s : List.copyOf(FieldData.get(l).sites.values())) {
                if (!s.active() && s.state != FieldSite.State.TOOTH_ISSUED) {
                    continue;
                }
                reset(l, s, "server_restart");
            }
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Clears notices that were never handled so they do not carry over to the next server
        // start in the same process.
        PLACED.clear();
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        for (var stack : p.m_150109_().f_35974_) {
            // Checks only main inventory slots; a RitualToken with a Field tag that no longer
            // validates has its count set to zero.
            if (stack.m_41720_() instanceof RitualToken && stack.m_41782_() && stack.m_41783_().m_128403_("Field") && !validToken(p.m_284548_(), stack)) {
                stack.m_41764_(0);
            }
        }
    }

    /**
     * Any active site containing the block's centre protects that block.
     */
    private static boolean protectedAt(ServerLevel l, BlockPos p) {
        return FieldData.get(l).sites.values().stream().anyMatch(s -> s.active() && s.contains(p.m_252807_()));
    }

    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent e) {
        if (e.getLevel() instanceof ServerLevel l && protectedAt(l, e.getPos())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void placing(BlockEvent.EntityPlaceEvent e) {
        if (e.getLevel() instanceof ServerLevel l && protectedAt(l, e.getPos())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void exploding(ExplosionEvent.Detonate e) {
        if (e.getLevel() instanceof ServerLevel l) {
            // Only the protected positions are dropped from the explosion, and the rest of it
            // still destroys blocks.
            e.getAffectedBlocks().removeIf(p -> protectedAt(l, p));
        }
    }
}
