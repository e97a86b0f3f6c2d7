/*
 * Tracks each court site's progress and links the bull trial, the dragon field and the fleece
 * reward. Progress runs in order. begin starts a bull trial. The bull event sets first and
 * firstParty when that trial completes with both bulls bound. The field event then sets second,
 * fieldAttempt and secondParty once all 12 are dead. Only a player in both parties may open the
 * gate and claim the fleece. Placed controllers wait in a concurrent queue and are registered on
 * the server tick. Every 40 ticks, loaded sites get their record blocks relit and an open gate
 * cleared again.
 */
package dev.belnerix.colchis.court;

import dev.belnerix.ModItems;
import dev.belnerix.bulls.BullModule;
import dev.belnerix.bulls.BullTrialCompletedEvent;
import dev.belnerix.bulls.BullTrials;
import dev.belnerix.coeus.CoeusHistory;
import dev.belnerix.colchis.DragonFieldCompletedEvent;
import dev.belnerix.colchis.FieldController;
import dev.belnerix.colchis.FieldData;
import dev.belnerix.colchis.FieldSite;
import dev.belnerix.dragon.DragonTrial;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
@SuppressWarnings("removal")
public final class CourtController {
    /**
     * A placed controller waiting to be registered: its level, position and facing.
     */
    record Notice(ServerLevel level, BlockPos pos, Direction facing) {}
    /**
     * Drained by tick, at most four per tick, and emptied when the server stops.
     */
    static final Queue<Notice> PLACED = new ConcurrentLinkedQueue<>();

    public static void notice(ServerLevel level, BlockPos controller, Direction facing) {
        // Stores an immutable copy, so a mutable position the caller reuses cannot change the
        // queued notice.
        PLACED.add(new Notice(level, controller.m_7949_(), facing));
    }

    public static void message(ServerPlayer player, String key) {
        // Sends the translated line message.belnerix.court.<key> to chat rather than to the action
        // bar.
        player.m_5661_(Component.m_237115_("message.belnerix.court." + key), false);
    }

    /**
     * Registers the court at its origin, then registers the dragon field at the site's altar
     * marker with the same rotation. The field is flagged courtLayout so canSow sends that altar
     * back to the court. FieldData is marked dirty to save the flag.
     */
    public static CourtData.Site register(ServerLevel level, BlockPos controller, Rotation rotation) {
        CourtData data = CourtData.get(level);
        CourtData.Site site = data.register(controller, rotation);
        FieldSite field = FieldController.register(level, site.at("dragon_tooth_altar"), rotation);
        field.courtLayout = true;
        FieldData.get(level).m_77762_();
        return site;
    }

    /**
     * The first trial counts only when it is flagged, linked to a bull trial id and credited to at
     * least one player.
     */
    public static boolean firstValid(ServerLevel level, CourtData.Site site) {
        return site != null && site.first && site.bullTrial != null && !site.firstParty.isEmpty();
    }

    /**
     * Second also requires first, so clearing the first party also voids the second.
     */
    public static boolean secondValid(ServerLevel level, CourtData.Site site) {
        return firstValid(level, site) && site.second
                && site.fieldAttempt != null && !site.secondParty.isEmpty();
    }

    /**
     * A player must be in both parties; being in only one is not enough.
     */
    public static boolean personal(ServerPlayer player, CourtData.Site site) {
        return secondValid(player.m_284548_(), site) && site.firstParty.contains(player.m_20148_())
                && site.secondParty.contains(player.m_20148_());
    }

    /**
     * nearest can return another site, so the returned site's altar marker must equal altar
     * exactly.
     */
    public static boolean firstAt(ServerPlayer player, BlockPos altar) {
        CourtData.Site site = CourtData.get(player.m_284548_()).nearest(altar);
        return site != null && site.at("dragon_tooth_altar").equals(altar)
                && firstValid(player.m_284548_(), site)
                && site.firstParty.contains(player.m_20148_());
    }

    public static boolean secondAt(ServerPlayer player, BlockPos altar) {
        CourtData.Site site = CourtData.get(player.m_284548_()).nearest(altar);
        return site != null && site.at("dragon_tooth_altar").equals(altar)
                && secondValid(player.m_284548_(), site)
                && site.secondParty.contains(player.m_20148_());
    }

    /**
     * Altars that belong to no court layout return true, so ordinary fields sow freely. A
     * courtLayout field with no known site is registered on the spot. After that, the player must
     * be credited for the first trial.
     */
    public static boolean canSow(ServerPlayer player, BlockPos altar) {
        ServerLevel level = player.m_284548_();
        FieldSite field = FieldController.at(level, altar);
        CourtData.Site site = CourtData.get(level).nearest(altar);
        if (site == null || !site.at("dragon_tooth_altar").equals(altar)) {
            if (field == null || !field.courtLayout) return true;
            // The origin is the altar minus the rotated altar marker. For example, a marker
            // (0,1,10) with NONE and an altar at (100,65,210) gives (100,64,200).
            site = register(level, altar.m_121996_(
                            CourtPlan.MARKERS.get("dragon_tooth_altar").m_7954_(field.rotation)),
                    field.rotation);
        }
        if (firstValid(level, site) && site.firstParty.contains(player.m_20148_())) return true;
        message(player, "first_required");
        return false;
    }

    public static void begin(ServerPlayer player, BlockPos controller) {
        ServerLevel level = player.m_284548_();
        CourtData.Site site = CourtData.get(level).nearest(controller);
        // 36 is a squared distance, limiting use to 6 blocks from the exact controller block.
        if (site == null || !site.at("court_controller").equals(controller)
                || player.m_20238_(controller.m_252807_()) > 36.0) return;
        // Refuses creative, spectator and dead players.
        if (player.m_7500_() || player.m_5833_() || !player.m_6084_()) {
            message(player, "survival_required");
            return;
        }
        // After the first trial, the controller only points to the next step and never starts
        // another bull trial.
        if (firstValid(level, site)) {
            message(player, secondValid(level, site) ? "grove_path" : "field_path");
            return;
        }
        BullTrials trials = BullTrials.get(level);
        // A trial that is still ACTIVE is kept. One that has finished or cannot be found lets a
        // new trial start.
        BullTrials.Trial old = site.bullTrial == null ? null : trials.find(site.bullTrial);
        if (old != null && old.status == BullTrials.Status.ACTIVE) {
            message(player, "bull_path");
            return;
        }
        BlockPos center = site.at("bull_arena_center");
        // Every anchor and spawn marker must be loaded and pass the m_280296_ check on the block
        // beneath it, or nothing starts.
        for (String key : List.of("chain_anchor_0", "chain_anchor_1",
                "bull_spawn_0", "bull_spawn_1")) {
            BlockPos target = site.at(key);
            if (!level.m_46805_(target) || !level.m_8055_(target.m_7495_()).m_280296_()) {
                message(player, "arena_unloaded");
                return;
            }
        }
        // The starting player becomes the first participant, and the trial id is stored so the
        // completion event can match this site.
        BullTrials.Trial trial = trials.start(center, null, site.rotation,
                site.at("bull_spawn_0"), site.at("bull_spawn_1"));
        trial.participants.add(player.m_20148_());
        site.bullTrial = trial.id;
        CourtData.get(level).m_77762_();
        message(player, "bull_path");
    }

    /**
     * Only reports status: trial 1 checks first and any other number checks second. Nothing is
     * changed.
     */
    public static void record(ServerPlayer player, BlockPos block, int trial) {
        CourtData.Site site = CourtData.get(player.m_284548_()).nearest(block);
        if (site == null) return;
        boolean ready = trial == 1
                ? firstValid(player.m_284548_(), site)
                : secondValid(player.m_284548_(), site);
        message(player, trial == 1 ? (ready ? "first_recorded" : "first_waiting")
                : (ready ? "second_recorded" : "second_waiting"));
    }

    public static boolean gate(ServerPlayer player, BlockPos block) {
        ServerLevel level = player.m_284548_();
        CourtData.Site site = CourtData.get(level).nearest(block);
        // Squared distance over 100 (10 blocks) from the gate marker returns false, leaving the
        // click unhandled. Every other outcome returns true, even a refusal.
        if (site == null || block.m_123331_(site.at("sacred_gate")) > 100.0) return false;
        if (!personal(player, site)) {
            message(player, "dual_required");
            return true;
        }
        // gateOpen is saved, so the 40-tick pass keeps clearing the seal while the controller is
        // loaded.
        site.gateOpen = true;
        open(level, site);
        CourtData.get(level).m_77762_();
        message(player, "gate_open");
        return true;
    }

    // Removes the seal blocks filling the sacred gate opening
    static void open(ServerLevel level, CourtData.Site site) {
        // Seal volume in site-local coordinates: x -3..3, y 19..25, z -16..-15, which is 7×7×2 =
        // 98 positions. Only loaded SEAL blocks are removed.
        for (int x = -3; x <= 3; x++) for (int y = 19; y < 26; y++) for (int z = -16; z <= -15; z++) {
            BlockPos pos = site.local(x, y, z);
            if (level.m_46805_(pos) && level.m_8055_(pos).m_60713_(CourtModule.SEAL.get()))
                level.m_7471_(pos, false);
        }
    }

    /**
     * Sets LIT on the rune under each teeth_ marker, but only for the nearest site's exact altar.
     */
    public static void runes(ServerLevel level, BlockPos altar, boolean active) {
        CourtData.Site site = CourtData.get(level).nearest(altar);
        if (site == null || !site.at("dragon_tooth_altar").equals(altar)) return;
        for (String key : CourtPlan.MARKERS.keySet()) if (key.startsWith("teeth_")) {
            BlockPos pos = site.at(key).m_7495_();
            if (level.m_46805_(pos) && level.m_8055_(pos).m_60713_(CourtModule.RUNE.get()))
                level.m_7731_(pos, level.m_8055_(pos).m_61124_(CourtModule.LIT, active), 3);
        }
    }

    public static void reset(ServerLevel level, CourtData.Site site) {
        // Dragon, bull and field state are reset first. Then every progress flag and party is
        // cleared, all 98 seal positions are refilled and both chain anchors are replaced.
        DragonTrial.reset(level, site);
        if (site.bullTrial != null) {
            BullTrials.Trial bull = BullTrials.get(level).find(site.bullTrial);
            if (bull != null) bull.cleanup(true);
        }
        FieldSite field = FieldController.at(level, site.at("dragon_tooth_altar"));
        if (field != null) FieldController.reset(level, field, "court_administrator_reset");
        site.gateOpen = false;
        site.first = false;
        site.second = false;
        site.fieldAttempt = null;
        site.bullTrial = null;
        site.firstParty.clear();
        site.secondParty.clear();
        for (int x = -3; x <= 3; x++) for (int y = 19; y < 26; y++) for (int z = -16; z <= -15; z++)
            level.m_7731_(site.local(x, y, z), CourtModule.SEAL.get().m_49966_(), 3);
        for (String key : List.of("chain_anchor_0", "chain_anchor_1"))
            level.m_7731_(site.at(key), BullModule.ANCHOR.get().m_49966_(), 3);
        // Runs after the flags are cleared, so both record pairs turn off.
        records(level, site);
        CourtData.get(level).m_77762_();
    }

    public static void fleece(ServerPlayer player, BlockPos block) {
        ServerLevel level = player.m_284548_();
        CourtData.Site site = CourtData.get(level).nearest(block);
        // Only the exact fleece anchor within 6 blocks counts.
        if (site == null || !site.at("golden_fleece_anchor").equals(block)
                || player.m_20238_(block.m_252807_()) > 36.0) return;
        if (!personal(player, site)) {
            message(player, "dual_required");
            return;
        }
        // The guardian must be resolved for this site and player before the reward is given.
        if (!CourtGuardianBridge.resolved(level, site, player)) {
            message(player, "guardian_pending");
            return;
        }
        // A claimed site never gives another fleece. Creative and spectator players are ignored
        // without a message.
        if (site.claimed || player.m_7500_() || player.m_5833_()) return;
        ItemStack reward = new ItemStack(ModItems.GOLDEN_FLEECE.get());
        // The reward is added before claimed is set, so a full inventory leaves the site open for
        // another try.
        if (!player.m_150109_().m_36054_(reward)) {
            message(player, "inventory_full");
            return;
        }
        site.claimed = true;
        // History gets its own stack because adding reward to the inventory can empty it. The
        // receipt is keyed by dimension id and packed block position.
        CoeusHistory.acquired(player, new ItemStack(ModItems.GOLDEN_FLEECE.get()), "colchis_fleece",
                CoeusHistory.receipt("colchis_fleece", player.m_20148_(),
                        level.m_46472_().m_135782_() + "/" + block.m_121878_()));
        DragonTrial.claimed(player);
        level.m_7731_(block, level.m_8055_(block).m_61124_(CourtModule.CLAIMED, true), 3);
        player.f_36095_.m_38946_();
        CourtData.get(level).m_77762_();
        message(player, "fleece_taken");
    }

    /**
     * Syncs record blocks to progress: trial_record_1 and the x -5 record follow first,
     * trial_record_2 and the x 5 record follow second. A block is written only when LIT differs,
     * so a pass with no change causes no block update.
     */
    static void records(ServerLevel level, CourtData.Site s) {
        for (String key : List.of("trial_record_1", "trial_record_2")) {
            BlockPos pos = s.at(key);
            if (!level.m_46805_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            boolean lit = key.endsWith("1") ? firstValid(level, s) : secondValid(level, s);
            if (state.m_60713_(CourtModule.RECORD.get()) && state.m_61143_(CourtModule.LIT) != lit)
                level.m_7731_(pos, state.m_61124_(CourtModule.LIT, lit), 3);
        }
        for (int x : new int[]{-5, 5}) {
            BlockPos pos = s.local(x, 22, -13);
            BlockState state = level.m_8055_(pos);
            if (!state.m_60713_(CourtModule.RECORD.get())) continue;
            boolean lit = x < 0 ? firstValid(level, s) : secondValid(level, s);
            if (state.m_61143_(CourtModule.LIT) != lit)
                level.m_7731_(pos, state.m_61124_(CourtModule.LIT, lit), 3);
        }
    }

    @SubscribeEvent
    public static void bull(BullTrialCompletedEvent event) {
        // A site is credited only for its own trial id, and only when that trial completed with
        // both bulls bound.
        for (CourtData.Site site : CourtData.get(event.level).sites.values())
            if (event.trialId.equals(site.bullTrial)) {
                BullTrials.Trial trial = BullTrials.get(event.level).find(event.trialId);
                if (trial != null && trial.status == BullTrials.Status.COMPLETED
                        && trial.bound[0] && trial.bound[1]) {
                    site.first = true;
                    site.firstParty.addAll(trial.credited);
                    records(event.level, site);
                    CourtData.get(event.level).m_77762_();
                }
            }
    }

    @SubscribeEvent
    public static void field(DragonFieldCompletedEvent event) {
        for (CourtData.Site site : CourtData.get(event.level).sites.values())
            if (event.altar.equals(site.at("dragon_tooth_altar")) && firstValid(event.level, site)) {
                FieldSite field = FieldController.at(event.level, event.altar);
                if (field == null || field.state != FieldSite.State.COMPLETED
                        || field.dead.size() != 12) continue;
                site.second = true;
                site.fieldAttempt = event.attempt;
                site.secondParty.addAll(event.participants);
                records(event.level, site);
                CourtData.get(event.level).m_77762_();
            }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the end phase.
        if (event.phase != TickEvent.Phase.END) return;
        // Handles at most four notices per tick, spreading many placements over several ticks.
        for (int count = 0; count < 4; count++) {
            Notice notice = PLACED.poll();
            if (notice == null) break;
            // The controller's facing decides the rotation of the whole court
            Rotation rotation = switch (notice.facing) {
                // SOUTH, UP and DOWN fall through to NONE. The origin is the controller position
                // minus the rotated court_controller marker.
                case WEST -> Rotation.CLOCKWISE_90;
                case NORTH -> Rotation.CLOCKWISE_180;
                case EAST -> Rotation.COUNTERCLOCKWISE_90;
                default -> Rotation.NONE;
            };
            register(notice.level, notice.pos.m_121996_(
                    CourtPlan.MARKERS.get("court_controller").m_7954_(rotation)), rotation);
        }
        // Maintenance runs every 40 ticks, two seconds at 20 ticks per second.
        if (event.getServer().m_129921_() % 40 != 0) return;
        for (ServerLevel level : event.getServer().m_129785_())
            for (CourtData.Site site : CourtData.get(level).sites.values()) {
                // The palette upgrade runs even when the controller is unloaded, but records and
                // gate clearing need it loaded.
                CourtPalette.upgrade(level, site);
                if (!level.m_46805_(site.at("court_controller"))) continue;
                records(level, site);
                if (site.gateOpen) open(level, site);
            }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears the static state so nothing from a stopped server carries into the next one.
        PLACED.clear();
        CourtPalette.clear();
    }

    private CourtController() {}
}
