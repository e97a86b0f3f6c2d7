/*
 * Runs a three-dial sigil puzzle from a controller block that binds five linked parts (three
 * dials, a stele and a reward pedestal) and hands out one reward item once the puzzle is solved.
 * The parts are bound through configure, either directly or from the fixed sanctuary layout. The
 * puzzle is then seeded through initializeWithSeed. Dial turns and checks change selections and
 * the solved flag, and each change is pushed to the parts' block states by syncVisuals. A solve
 * starts a 48-tick ritual that holds the pedestal sealed. Afterwards claim grants the item once.
 * Everything is persisted in NBT and checked on load, and a copied controller is refused through
 * sameInstance.
 */
package dev.belnerix.delphi;

import dev.belnerix.ModItems;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OracleControllerBE extends OracleSyncBE {
    private static final Logger LOG = LoggerFactory.getLogger("belnerix/Delphi");
    /**
     * Read only from the saved "DelphiLayout" flag and never set in code shown here; when true,
     * bindSanctuaryLayout may bind parts at fixed offsets.
     */
    private boolean sanctuaryLayout;
    /**
     * Long.MIN_VALUE means no warning has been logged yet; it is tested explicitly because
     * subtracting it from a tick count would overflow.
     */
    private long lastInvalidLog = Long.MIN_VALUE;
    private UUID sanctuaryId;
    private long puzzleSeed, ritualUntil;
    /**
     * validData starts true and is cleared only by load-time checks; once false, checks, claims
     * and visual sync all refuse to act.
     */
    private boolean initialized, puzzleSolved, rewardClaimed, validData = true;
    private BlockPos instancePos;
    private String instanceDimension = "";
    /**
     * Indexed by phase ordinal: slot 0 is dawn, 1 noon, 2 dusk, matching the order of configure's
     * first three arguments.
     */
    private BlockPos[] dials = new BlockPos[3];
    private BlockPos inscriptionPos, rewardPedestalPos;
    /**
     * Selections and targets hold sigil indices 0 to 5; each selection is compared element by
     * element with targets to decide a solve.
     */
    private int[] targets = {0, 1, 2}, selections = {0, 0, 0}, variants = {0, 0, 0};
    /**
     * Each row is the order in which one dial steps through its six sigils; turn advances a
     * selection along this row.
     */
    private int[][] orders = {{0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};

    public OracleControllerBE(BlockPos pos, BlockState state) {
        super(DelphiModule.CONTROLLER_BE.get(), pos, state);
    }

    public UUID sanctuaryId() {
        return sanctuaryId;
    }

    public boolean initialized() {
        return initialized;
    }

    public boolean solved() {
        return puzzleSolved;
    }

    public boolean claimed() {
        return rewardClaimed;
    }

    public long puzzleSeed() {
        return puzzleSeed;
    }

    /**
     * Returns a copy so callers cannot change the stored arrays; selections and order do the same.
     */
    public int[] targets() {
        return targets.clone();
    }

    public int[] selections() {
        return selections.clone();
    }

    public int[] order(int slot) {
        return orders[slot].clone();
    }

    public BlockPos dialPos(int slot) {
        return dials[slot];
    }

    public BlockPos inscriptionPos() {
        return inscriptionPos;
    }

    public BlockPos rewardPos() {
        return rewardPedestalPos;
    }

    // A copied controller keeps its stored position and dimension, so it no longer matches where it stands.
    public boolean sameInstance() {
        return f_58857_ != null && (instancePos == null && !initialized || instancePos != null && instancePos.equals(
                f_58858_) && instanceDimension.equals(f_58857_.m_46472_().m_135782_().toString()));
    }

    /**
     * Dials are matched by position alone, while the stele and pedestal must also still be the
     * expected block type at that position.
     */
    public boolean owns(final OracleLinkBE part) {
        final BlockPos pos = part.m_58899_();
        if (part instanceof OracleDialBE) {
            return java.util.Arrays.asList(dials).contains(pos);
        }
        return pos.equals(inscriptionPos) && part.m_58900_().m_60713_(DelphiModule.STELE.get()) || pos.equals(
                rewardPedestalPos) && part.m_58900_().m_60713_(DelphiModule.PEDESTAL.get());
    }

    /**
     * Checked first by every method that changes state, so client-side calls do nothing.
     */
    private boolean server() {
        return f_58857_ instanceof ServerLevel && !f_58857_.f_46443_ && f_58857_.m_7654_().m_18695_();
    }

    /**
     * Returns null for a missing position, an unloaded or unavailable position, or a block entity
     * that is not an OracleLinkBE, so callers can treat any of these as an absent part.
     */
    private OracleLinkBE part(final BlockPos pos) {
        if (f_58857_ == null || pos == null || !f_58857_.m_46805_(pos)) {
            return null;
        }
        final var be = f_58857_.m_7702_(pos);
        return be instanceof OracleLinkBE l ? l : null;
    }

    /**
     * Binds only a fresh controller; once initialized, solved or claimed it refuses, so a running
     * puzzle cannot be rewired.
     */
    public boolean configure(
            final BlockPos dawn, final BlockPos noon, final BlockPos dusk, final BlockPos stele,
            final BlockPos pedestal
    ) {
        if (!server() || initialized || puzzleSolved || rewardClaimed || !sameInstance()) {
            return false;
        }
        final List<BlockPos> parts = List.of(dawn, noon, dusk, stele, pedestal);
        // Rejects duplicate positions, since five distinct parts give a set of size 5, and rejects
        // using the controller's own position as a part.
        if (new HashSet<>(parts).size() != 5 || parts.contains(f_58858_)) {
            return false;
        }
        // Keeps an existing sanctuary id so re-binding a controller that already has an id reuses
        // it and does not create a new one.
        final UUID id = sanctuaryId == null ? UUID.randomUUID() : sanctuaryId;
        // All five parts are validated before any of them is bound, so a failure part way through
        // leaves nothing bound.
        for (int i = 0; i < parts.size(); i++) {
            final BlockPos p = parts.get(i);
            if (!f_58858_.m_123314_(p, 49.0) || !f_58857_.m_46805_(p)) {
                return false;
            }
            final OracleLinkBE be = part(p);
            if (be == null || !be.canBind(f_58858_, id)) {
                return false;
            }
            // The dial in argument slot i must have a PHASE whose ordinal equals i, so dawn, noon
            // and dusk cannot be swapped.
            if (i < 3 && (!(be instanceof OracleDialBE d) || d.m_58900_().m_61143_(OracleStates.PHASE).ordinal(
            ) != i)) {
                return false;
            }
            if (i == 3 && !be.m_58900_().m_60713_(DelphiModule.STELE.get())) {
                return false;
            }
            if (i == 4 && !be.m_58900_().m_60713_(DelphiModule.PEDESTAL.get())) {
                return false;
            }
        }
        sanctuaryId = id;
        // Recording position and dimension here is what later lets sameInstance tell a copied
        // controller from the bound one.
        instancePos = f_58858_;

        instanceDimension = f_58857_.m_46472_().m_135782_().toString();
        dials = new BlockPos[]{dawn.m_7949_(), noon.m_7949_(), dusk.m_7949_()};
        inscriptionPos = stele.m_7949_();
        rewardPedestalPos = pedestal.m_7949_();
        for (final BlockPos p : parts) {
            part(p).bind(f_58858_, id);
        }
        changed();
        return true;
    }

    /**
     * With an id already set this only re-verifies the existing binding through complete().
     * Otherwise it derives the five positions from this block's rotation and binds them.
     */
    public boolean bindSanctuaryLayout() {
        if (!server() || !sanctuaryLayout || !validData || !sameInstance()) {
            return false;
        }
        if (sanctuaryId != null) {
            return complete();
        }
        if (initialized || puzzleSolved || rewardClaimed) {
            return false;
        }
        final Rotation rotation = OracleSanctuaryLayout.rotation(m_58900_());
        return configure(
                OracleSanctuaryLayout.part(f_58858_, 0, rotation),
                OracleSanctuaryLayout.part(f_58858_, 1, rotation),
                OracleSanctuaryLayout.part(f_58858_, 2, rotation),
                OracleSanctuaryLayout.part(f_58858_, 3, rotation),
                OracleSanctuaryLayout.part(f_58858_, 4, rotation));
    }

    /**
     * Verifies that every bound part is present with the right type or phase and points back at
     * this exact controller object; an unloaded part makes this false.
     */
    private boolean complete() {
        if (!sameInstance() || !validData || sanctuaryId == null) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            if (!(part(dials[i]) instanceof OracleDialBE d) || d.controller() != this || d.m_58900_().m_61143_(
                    OracleStates.PHASE).ordinal() != i) {
                return false;
            }
        }
        final OracleLinkBE stele = part(inscriptionPos), pedestal = part(rewardPedestalPos);
        return stele != null && pedestal != null && stele.m_58900_().m_60713_(DelphiModule.STELE.get()) && pedestal.m_58900_()
                .m_60713_(DelphiModule.PEDESTAL.get()) && stele.controller() == this && pedestal.controller() == this;
    }

    private void invalidReward(final String reason) {
        // Rate-limited to one warning per 200 ticks: after a log at tick 900, a refusal at 1000 is
        // silent (100 < 200) and one at 1100 logs again.
        if (f_58857_ != null && (lastInvalidLog == Long.MIN_VALUE || f_58857_.m_46467_() - lastInvalidLog >= 200)) {
            lastInvalidLog = f_58857_.m_46467_();
            LOG.warn(
                    "Refused Delphi reward at {} in {}: {} (instance {})",
                    f_58858_,
                    f_58857_.m_46472_().m_135782_(),
                    reason,
                    sanctuaryId);
        }
    }

    /**
     * The seed is built from a server value, this block's coordinates and the dimension id, so the
     * puzzle depends on where the controller stands.
     */
    public boolean initialize() {
        if (!(f_58857_ instanceof ServerLevel server)) {
            return false;
        }
        // A layout controller with no id must bind its parts first; if binding fails,
        // initialization stops.
        if (sanctuaryId == null && sanctuaryLayout && !bindSanctuaryLayout()) {
            return false;
        }
        return initializeWithSeed(PuzzleLayout.seed(
                server.m_7328_(),
                f_58858_.m_123341_(),
                f_58858_.m_123342_(),
                f_58858_.m_123343_(),
                server.m_46472_().m_135782_().toString()));
    }

    /**
     * Takes targets, starting selections, clue variants and the three orders together from one
     * PuzzleLayout, so they all come from the same seed.
     */
    public boolean initializeWithSeed(final long seed) {
        if (!server() || initialized || puzzleSolved || rewardClaimed || !complete()) {
            return false;
        }
        final PuzzleLayout layout = new PuzzleLayout(seed);
        puzzleSeed = seed;
        targets = layout.targets();
        selections = layout.selections();
        variants = layout.clueVariants();
        for (int i = 0; i < 3; i++) {
            orders[i] = layout.order(i);
        }
        initialized = true;
        changed();
        syncVisuals();
        return true;
    }

    public void turn(final OracleDialBE dial, final Player player) {
        if (!server()) {
            return;
        }
        // The first turn on an uninitialized controller initializes it lazily.
        if (!initialized && !initialize()) {
            say(player, "incomplete");
            return;
        }
        if (!complete()) {
            say(player, "incomplete");
            return;
        }
        // After a solve, turns are refused but visuals are re-synced to repair any stale dial
        // states.
        if (puzzleSolved || rewardClaimed) {
            say(player, rewardClaimed ? "claimed" : "solved");
            syncVisuals();
            return;
        }
        // The slot is found by the dial's position; a dial that is not bound here, or that is
        // bound to another controller, is ignored.
        final int slot = java.util.Arrays.asList(dials).indexOf(dial.m_58899_());
        if (slot < 0 || dial.controller() != this) {
            return;
        }
        // Advances this slot's selection to the next sigil in its order row, then persists and
        // shows the change.
        selections[slot] = PuzzleLayout.next(orders[slot], selections[slot]);
        changed();
        syncVisuals();
        OracleFeedback.dial((ServerLevel) f_58857_, dial.m_58899_(), dial.m_58900_());
        saySigil(player, selections[slot]);
    }

    /**
     * Checks run in a fixed order: copy or corrupt data, then claimed, then solved (which still
     * returns true), and only then lazy initialization and the comparison.
     */
    public boolean check(final Player player) {
        if (!server()) {
            return false;
        }
        if (!sameInstance() || !validData) {
            say(player, "invalid_instance");
            return false;
        }
        if (rewardClaimed) {
            say(player, "claimed");
            syncVisuals();
            return false;
        }
        if (puzzleSolved) {
            say(player, "solved");
            syncVisuals();
            return true;
        }
        if (!initialized && !initialize() || !complete()) {
            say(player, "incomplete");
            return false;
        }
        syncVisuals();
        if (!java.util.Arrays.equals(targets, selections)) {
            say(player, "wrong");
            OracleFeedback.tripod((ServerLevel) f_58857_, f_58858_, false);
            return false;
        }
        puzzleSolved = true;
        // The ritual window is 48 ticks from the solve; syncVisuals derives the solve tick back as
        // ritualUntil - 48.
        ritualUntil = f_58857_.m_46467_() + 48;
        changed();
        syncVisuals();
        // Schedules this block again 12 ticks later; advanceRitual keeps rescheduling until the
        // window ends.
        f_58857_.m_186460_(f_58858_, m_58900_().m_60734_(), 12);
        say(player, "success");
        OracleRitualNetwork.send((ServerLevel) f_58857_, this, false);
        OracleFeedback.tripod((ServerLevel) f_58857_, f_58858_, true);
        return true;
    }

    public void readClues(final Player player) {
        if (!server()) {
            return;
        }
        if (!initialized && !initialize() || !complete()) {
            say(player, "incomplete");
            return;
        }
        for (int i = 0; i < 3; i++) {
            // Sends one clue per phase; the key combines the phase name, the target's sigil name
            // and a clue variant of 0 or 1.
            player.m_213846_(Component.m_237110_(
                    "message.belnerix.delphi.clue",
                    Component.m_237115_("phase.belnerix.delphi." + OracleStates.Phase.values()[i].m_7912_()),
                    Component.m_237115_("clue.belnerix.delphi." + PuzzleLayout.SIGILS[targets[i]] + "." + variants[i])
            ).m_130940_(ChatFormatting.GOLD));
        }
    }

    /**
     * Refuses a pedestal that is not this controller's bound pedestal, a copied controller and
     * invalid data, and logs each refusal through the rate-limited warning.
     */
    public boolean claim(final OracleLinkBE pedestal, final ServerPlayer player) {
        if (!server() || !sameInstance() || !validData || pedestal.controller() != this || !pedestal.m_58899_()
                .equals(rewardPedestalPos) || !pedestal.m_58900_().m_60713_(DelphiModule.PEDESTAL.get())) {
            invalidReward("invalid controller / pedestal binding or copied instance");
            say(player, "unbound");
            return false;
        }
        if (!complete()) {
            invalidReward("required device chunk unloaded or device missing");
            say(player, "incomplete");
            return false;
        }
        if (!initialized || !puzzleSolved) {
            say(player, "sealed");
            return false;
        }
        if (rewardClaimed) {
            say(player, "claimed");
            syncVisuals();
            return false;
        }
        // The reward stays locked until the 48-tick ritual after the solve has run out.
        if (ritualPending()) {
            say(player, "ritual_pending");
            return false;
        }
        syncVisuals();
        // Refuses when the reward item is not registered or resolves to the placeholder item
        // compared here, so no empty stack is handed out.
        if (!ModItems.APOLLO_SOLAR_LAUREL.isPresent() || ModItems.APOLLO_SOLAR_LAUREL.get() == Items.f_41852_) {
            say(player, "missing_reward");
            return false;
        }
        // A negative slot means no free inventory slot, so nothing is given and the claim can be
        // tried again later.
        final int slot = player.m_150109_().m_36062_();
        if (slot < 0) {
            say(player, "full");
            return false;
        }
        // The item is placed and the inventory and menu are updated before rewardClaimed is set,
        // so the flag is only set after the item has been handed over.
        player.m_150109_().m_6836_(slot, new ItemStack(ModItems.APOLLO_SOLAR_LAUREL.get()));
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        rewardClaimed = true;
        changed();
        syncVisuals();
        say(player, "received");
        OracleFeedback.reward((ServerLevel) f_58857_, pedestal.m_58899_());
        OracleRitualNetwork.send((ServerLevel) f_58857_, this, true);
        say(player, "oracle_line");
        return true;
    }

    /**
     * True only between the solve and ritualUntil, and only while the reward is unclaimed.
     */
    public boolean ritualPending() {
        return puzzleSolved && !rewardClaimed && f_58857_ != null && f_58857_.m_46467_() < ritualUntil;
    }

    /**
     * 0 unsolved, 1 during the ritual, 2 solved and waiting to be claimed, 3 claimed; syncVisuals
     * writes this into the GLOW properties.
     */
    public int stableGlow() {
        return rewardClaimed ? 3 : puzzleSolved ? ritualPending() ? 1 : 2 : 0;
    }

    public void advanceRitual() {
        if (!server() || !puzzleSolved || rewardClaimed) {
            return;
        }
        syncVisuals();
        if (ritualPending()) {
            f_58857_.m_186460_(f_58858_, m_58900_().m_60734_(), 12);
        }
    }

    /**
     * Writes the dial orders, the selected sigils and the glow levels to the dials, the glow to
     * the tripod and the reward state to the pedestal; parts that are missing or bound elsewhere
     * are skipped.
     */
    public void syncVisuals() {
        if (!server() || !sameInstance() || !validData) {
            return;
        }
        final int controllerGlow = stableGlow();
        for (int i = 0; i < 3; i++) {
            if (part(dials[i]) instanceof OracleDialBE dial && dial.controller() == this) {
                dial.order(orders[i]);
                BlockState safe = dial.m_58900_().m_61124_(OracleStates.SIGIL, selections[i]);
                // During the ritual the dials light up one after another, 12 ticks apart.
                if (puzzleSolved && !rewardClaimed && f_58857_.m_46467_() < ritualUntil - 48 + i * 12) {
                    safe = safe.m_61124_(OracleStates.GLOW, 0);
                } else if (controllerGlow == 1) {
                    safe = safe.m_61124_(OracleStates.GLOW, 2);
                } else {
                    safe = safe.m_61124_(OracleStates.GLOW, controllerGlow);
                }
                f_58857_.m_7731_(dial.m_58899_(), safe, 3);
            }
        }
        BlockState self = m_58900_();
        if (self.m_60713_(DelphiModule.TRIPOD.get())) {
            f_58857_.m_7731_(f_58858_, self.m_61124_(OracleStates.GLOW, controllerGlow), 3);
        }
        final OracleLinkBE pedestal = part(rewardPedestalPos);
        if (pedestal != null && pedestal.controller() == this) {
            // The pedestal shows SEALED until the ritual ends, then AVAILABLE, then CLAIMED.
            OracleStates.Reward reward = rewardClaimed ? OracleStates.Reward.CLAIMED
                    : puzzleSolved && !ritualPending() ? OracleStates.Reward.AVAILABLE : OracleStates.Reward.SEALED;
            f_58857_.m_7731_(pedestal.m_58899_(), pedestal.m_58900_().m_61124_(OracleStates.REWARD, reward), 3);
        }
    }

    public static void say(final Player player, final String key) {
        player.m_213846_(Component.m_237115_("message.belnerix.delphi." + key));
    }

    public static void saySigil(final Player player, final int value) {
        player.m_5661_(
                Component.m_237115_("sigil.belnerix.delphi." + PuzzleLayout.SIGILS[value]),
                true);
    }

    @Override
    protected void m_183515_(final CompoundTag tag) {
        super.m_183515_(tag);
        if (sanctuaryLayout) {
            tag.m_128405_("DelphiLayout", 1);
        }
        // The targets are stored both as an array and as three named ints; load reads only the
        // array.
        tag.m_128405_("OracleDataVersion", 1);
        tag.m_128379_("DataValid", validData);
        if (sanctuaryId != null) {
            tag.m_128362_("SanctuaryId", sanctuaryId);
        }
        tag.m_128356_("RitualUntil", ritualUntil);
        tag.m_128356_("PuzzleSeed", puzzleSeed);
        tag.m_128379_("Initialized", initialized);
        tag.m_128379_("PuzzleSolved", puzzleSolved);
        tag.m_128379_("RewardClaimed", rewardClaimed);
        tag.m_128385_("Targets", targets);
        tag.m_128385_("Selections", selections);
        tag.m_128385_("ClueVariants", variants);
        tag.m_128405_("DawnTarget", targets[0]);
        tag.m_128405_("NoonTarget", targets[1]);
        tag.m_128405_("DuskTarget", targets[2]);
        for (int i = 0; i < 3; i++) {
            if (dials[i] != null) {
                // Positions are stored as packed longs; a null position writes no key, so load
                // turns it back into null.
                tag.m_128356_("Dial" + i, dials[i].m_121878_());
            }
            tag.m_128385_("Order" + i, orders[i]);
        }
        if (inscriptionPos != null) {
            tag.m_128356_("InscriptionPos", inscriptionPos.m_121878_());
        }
        if (rewardPedestalPos != null) {
            tag.m_128356_("RewardPedestalPos", rewardPedestalPos.m_121878_());
        }
        if (instancePos != null) {
            tag.m_128356_("InstancePos", instancePos.m_121878_());
        }
        // Written even when empty, so an unbound controller reads back an empty dimension.
        tag.m_128359_("InstanceDimension", instanceDimension);
    }

    @Override
    public void m_142466_(final CompoundTag tag) {
        super.m_142466_(tag);
        // Everything except the puzzle arrays is read before validation. The arrays are only read
        // when Initialized is set, so an uninitialized controller keeps its default arrays.
        sanctuaryLayout = tag.m_128451_("DelphiLayout") == 1;
        sanctuaryId = tag.m_128403_("SanctuaryId") ? tag.m_128342_("SanctuaryId") : null;
        ritualUntil = tag.m_128454_("RitualUntil");
        puzzleSeed = tag.m_128454_("PuzzleSeed");
        initialized = tag.m_128471_("Initialized");
        puzzleSolved = tag.m_128471_("PuzzleSolved");
        rewardClaimed = tag.m_128471_("RewardClaimed");
        instancePos = tag.m_128441_("InstancePos") ? BlockPos.m_122022_(tag.m_128454_("InstancePos")) : null;
        instanceDimension = tag.m_128461_("InstanceDimension");
        for (int i = 0; i < 3; i++) {
            dials[i] = tag.m_128441_("Dial" + i) ? BlockPos.m_122022_(tag.m_128454_("Dial" + i)) : null;
        }
        inscriptionPos = tag.m_128441_("InscriptionPos") ? BlockPos.m_122022_(tag.m_128454_("InscriptionPos")) : null;
        rewardPedestalPos = tag.m_128441_("RewardPedestalPos") ? BlockPos.m_122022_(tag.m_128454_("RewardPedestalPos")) : null;
        // A tag without DataValid counts as valid; a saved false stays false.
        validData = !tag.m_128441_("DataValid") || tag.m_128471_("DataValid");
        if (initialized) {
            targets = tag.m_128465_("Targets");
            selections = tag.m_128465_("Selections");
            variants = tag.m_128465_("ClueVariants");
            // Requires valid targets, three selections in 0 to 5, three variants of 0 or 1, and a
            // stored id and instance position.
            validData &= PuzzleLayout.validTargets(targets) && selections.length == 3 && java.util.Arrays
                    .stream(selections).allMatch(v -> v >= 0 && v < 6) && variants.length == 3 && java.util.Arrays
                    .stream(variants).allMatch(v -> v == 0 || v == 1) && sanctuaryId != null && instancePos != null;
            for (int i = 0; i < 3; i++) {
                final int[] order = tag.m_128465_("Order" + i);
                // An invalid order row marks the data invalid and leaves that row at its current
                // contents.
                if (!PuzzleLayout.validOrder(order)) {
                    validData = false;
                } else {
                    orders[i] = order;
                }
            }
            // On invalid data the arrays are reset to defaults. validData stays false, so the
            // controller refuses all further play.
            if (!validData) {
                targets = new int[]{0, 1, 2};
                selections = new int[]{0, 0, 0};
                variants = new int[]{0, 0, 0};
            }
        }
        // A claimed reward without a solve is an impossible combination and marks the data
        // invalid.
        if (rewardClaimed && !puzzleSolved) {
            validData = false;
        }
    }

    @Override
    public CompoundTag m_5995_() {
        final var tag = new CompoundTag();
        tag.m_128379_("Initialized", initialized);
        tag.m_128379_("PuzzleSolved", puzzleSolved);
        tag.m_128379_("RewardClaimed", rewardClaimed);
        return tag;
    }
}
