/*
 * Runs a seated opening cutscene for the Kyknos boss before combat and keeps it consistent across
 * reloads. bind pins the boss at a seat; tick then waits for a qualifying player near the center,
 * records that challenger and a dialogue branch from its inventory, and derives the phase from
 * ticks elapsed since then. It sends one dialogue line during SPEAK and hands over to combat at
 * TOTAL. Progress is checkpointed to KoronaiEncounters under the center position and also saved in
 * the entity tag; after a load, the first tick reconciles the two.
 */
package dev.belnerix.kyknoscombat;

import dev.belnerix.dialogue.InventoryDialogue;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.koronai.KoronaiEncounters;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class RoyalIntro {
    public static final int WAIT = 1;
    public static final int RISE = 2;
    public static final int TURN = 3;
    public static final int POINT = 4;
    public static final int SPEAK = 5;
    public static final int SETTLE = 6;
    public static final int COMBAT = 7;
    /**
     * TOTAL is the age at which tick switches to COMBAT; the inner boundaries 50, 70, 105 and 245
     * are repeated literally in tick and visual, so they must change together.
     */
    public static final int TOTAL = 265;
    /**
     * Indexed by branch, which readState clamps to 0..2 so it always fits these three keys.
     */
    public static final String[] LINES = {
            "dialogue.belnerix.kyknos.intro.0",
            "dialogue.belnerix.kyknos.intro.1",
            "dialogue.belnerix.kyknos.intro.2"
    };
    private final KyknosFighter boss;
    private boolean enabled;
    private boolean spoken;
    private boolean finished;
    /**
     * False only after load, telling the next tick to compare the saved tag with the encounter
     * checkpoint once.
     */
    private boolean reconciled;
    private BlockPos seat = BlockPos.f_121853_;
    private BlockPos center = BlockPos.f_121853_;
    /**
     * -1 means no challenger yet; otherwise the level time when one was picked, the zero point of
     * every phase boundary.
     */
    private long begin = -1L;
    private int phase;
    private int branch;
    private float facing;
    private java.util.UUID challenger;

    public RoyalIntro(KyknosFighter boss) { this.boss = boss; }
    public boolean bound() { return enabled; }
    public BlockPos center() { return center; }
    public boolean protectedNow() { return enabled && !finished; }
    public int phase() { return phase; }
    public int branch() { return branch; }
    public long begin() { return begin; }
    public BlockPos seat() { return seat; }

    /**
     * Puts the boss in WAIT at the seat, cancelling actions, slash and rage and clearing its
     * target, so nothing carries into the intro; begin and finished are left for restart and load
     * to decide.
     */
    public void bind(BlockPos seatPos, BlockPos center, float facing) {
        this.seat = seatPos.m_7949_();
        this.center = center.m_7949_();
        this.facing = facing;
        enabled = true; phase = WAIT;
        boss.actions.cancel(boss.m_9236_().m_46467_()); boss.slash.clear(); boss.rage.clear();
        boss.mobility.reset("royal_wait"); boss.m_6710_(null); pin(); boss.mobilityChanged();
    }

    public void restart() {
        if (!enabled) return;
        // reconciled is set true so the next tick cannot replace this fresh state with an older
        // checkpoint; the checkpoint call below overwrites the stored one with begin -1.
        begin = -1L; finished = false; spoken = false; reconciled = true; branch = 0; challenger = null;
        bind(seat, center, facing); boss.manual(false);
        checkpoint((ServerLevel) boss.m_9236_());
    }

    public static int inventoryBranch(ServerPlayer player) {
        return InventoryDialogue.branch(player,
                "belnerix:achilles_spear", "belnerix:achilles_spear_false",
                true);
    }

    /**
     * Used both to choose the challenger and to decide whether it becomes the target at COMBAT.
     */
    private boolean legal(ServerPlayer player) {
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_() && player.m_9236_() == boss.m_9236_();
    }

    public void tick() {
        if (!enabled || boss.m_9236_().f_46443_ || !boss.m_6084_()) return;
        ServerLevel level = (ServerLevel) boss.m_9236_();
        long now = level.m_46467_();
        if (!reconciled) {
            reconciled = true;
            CompoundTag saved = KoronaiEncounters.opening(level, center);
            // Adopts the checkpoint only when it is further along: it has started while the local
            // copy has not, it is finished, or it has the same begin and has already spoken.
            if (saved != null && (begin < 0L && saved.m_128454_("Begin") >= 0L
                    || saved.m_128471_("Finished")
                    || saved.m_128454_("Begin") == begin && saved.m_128471_("Spoken"))) {
                readState(saved);
            }
        }
        if (finished) { phase = COMBAT; return; }
        if (begin < 0L) {
            ServerPlayer chosen = null;
            double best = Double.MAX_VALUE;
            for (ServerPlayer player : level.m_6907_()) {
                // Skips players more than 10.5 from the center block's middle on either offset
                // coordinate, or below the center's base level or more than 7 above it; of the
                // rest, the smallest m_20280_ from the boss wins.
                if (!legal(player) || Math.abs(player.m_20185_() - (center.m_123341_() + .5)) > 10.5
                        || Math.abs(player.m_20189_() - (center.m_123343_() + .5)) > 10.5
                        || player.m_20186_() < center.m_123342_()
                        || player.m_20186_() > center.m_123342_() + 7) continue;
                double d = boss.m_20280_(player);
                if (d < best) { best = d; chosen = player; }
            }
            if (chosen != null) {
                // Choosing the challenger also fixes the branch and locks growth for the site,
                // then checkpoints at once so a reload resumes from the same begin.
                begin = now; challenger = chosen.m_20148_(); branch = inventoryBranch(chosen);
                ForgeBossGrowth.lock(boss, ForgeBossGrowth.site(boss, "kyknos",
                        center.m_121878_()), "kyknos", Vec3.m_82512_(center), 32.0,
                        ForgeBossGrowth.nearby(level, Vec3.m_82512_(center), 24.0));
                checkpoint(level);
            }
        }
        // Phase timeline in ticks since the challenger was seen
        int age = begin < 0L ? -1 : (int) Math.min(Integer.MAX_VALUE,
                Math.max(0L, now - begin));
        int next = age < 0 ? WAIT : age < 50 ? RISE : age < 70 ? TURN
                : age < 105 ? POINT : age < 245 ? SPEAK : age < TOTAL ? SETTLE : COMBAT;
        if (next != phase) { phase = next; boss.mobilityChanged(); }
        if (phase == COMBAT) {
            // Reached once per encounter, since finished makes later ticks return at the top; the
            // challenger becomes the target only if still legal.
            finished = true; checkpoint(level); boss.manual(false);
            boss.mobilityChanged();
            Player attacker = challenger == null ? null : level.m_46003_(challenger);
            if (attacker instanceof ServerPlayer player && legal(player))
                boss.m_6710_(player);
            return;
        }
        // From the TURN boundary on, facing moves toward the challenger by at most the 2.5F step
        // per tick, and pin applies it.
        if (age >= 50 && challenger != null) {
            Player attacker = level.m_46003_(challenger);
            if (attacker != null && attacker.m_6084_())
                facing = Mth.m_14148_(facing, boss.angleTo(attacker), 2.5F);
        }
        if (phase == SPEAK && !spoken) {
            // spoken is set and checkpointed before sending so a reload during SPEAK cannot repeat
            // the line; each player with m_20280_ under 4096 gets LINES[branch].
            spoken = true;
            checkpoint(level);
            for (ServerPlayer player : level.m_6907_())
                if (player.m_20280_(boss) < 4096)
                    InventoryDialogue.send(player, LINES[branch]);
        }
        pin();
        // Besides phase changes, mobilityChanged is also signalled every fifth tick while the
        // intro runs.
        if (now % 5L == 0L) boss.mobilityChanged();
    }

    public void pin() {
        // Does nothing once finished or unbound; otherwise holds the boss at the middle of the
        // seat block with zero motion and copies facing into its three rotation fields.
        if (!protectedNow()) return;
        boss.m_21573_().m_26573_();
        boss.m_6034_(seat.m_123341_() + .5, seat.m_123342_(),
                seat.m_123343_() + .5);
        boss.m_20256_(Vec3.f_82478_); boss.m_6853_(true);
        boss.f_19789_ = 0F; boss.m_20095_();
        boss.m_146922_(facing); boss.f_20883_ = facing; boss.f_20885_ = facing;
    }

    /**
     * royalStart is begin plus the start of the current phase. Example: begin 1000 in SPEAK gives
     * 1105; in WAIT begin is -1, and so is royalStart.
     */
    public void visual(CompoundTag tag) {
        tag.m_128405_("royalPhase", phase);
        tag.m_128405_("royalBranch", branch);
        long shift = switch (phase) {
            case TURN -> 50L;
            case POINT -> 70L;
            case SPEAK -> 105L;
            case SETTLE -> 245L;
            default -> 0L;
        };
        tag.m_128356_("royalStart", begin + shift);
    }

    /**
     * This is the part shared with KoronaiEncounters; save adds seat, center and facing, which
     * only the entity tag keeps.
     */
    private CompoundTag state() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Begin", begin);
        tag.m_128405_("Branch", branch);
        tag.m_128379_("Spoken", spoken);
        tag.m_128379_("Finished", finished);
        if (challenger != null) tag.m_128362_("Challenger", challenger);
        return tag;
    }

    private void readState(CompoundTag tag) {
        begin = tag.m_128454_("Begin");
        branch = Mth.m_14045_(tag.m_128451_("Branch"), 0, 2);
        spoken = tag.m_128471_("Spoken");
        finished = tag.m_128471_("Finished");
        challenger = tag.m_128403_("Challenger") ? tag.m_128342_("Challenger") : null;
    }

    private void checkpoint(ServerLevel level) {
        KoronaiEncounters.checkpoint(level, center, state());
    }

    public void save(CompoundTag tag) {
        if (!enabled) return;
        CompoundTag data = state();
        data.m_128356_("Seat", seat.m_121878_());
        data.m_128356_("Center", center.m_121878_());
        data.m_128350_("Facing", facing);
        tag.m_128365_("KoronaiRoyalIntro", data);
    }

    public void load(CompoundTag tag) {
        if (!tag.m_128441_("KoronaiRoyalIntro")) return;
        CompoundTag data = tag.m_128469_("KoronaiRoyalIntro");
        enabled = true;
        seat = BlockPos.m_122022_(data.m_128454_("Seat"));
        center = BlockPos.m_122022_(data.m_128454_("Center"));
        facing = data.m_128457_("Facing");
        readState(data);
        // The exact phase is not stored: finished maps to COMBAT, unstarted to WAIT and anything
        // else to RISE until the next tick recomputes it from begin.
        phase = finished ? COMBAT : begin < 0L ? WAIT : RISE;
        reconciled = false; boss.mobilityChanged();
    }
}
