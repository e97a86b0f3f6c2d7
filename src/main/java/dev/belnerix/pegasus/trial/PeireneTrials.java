/*
 * Runs a per-player flying trial at registered sites. A player first pays gold at each of a site's
 * twelve pedestals, then pays at the altar to get a bound saddle token. Using the token spawns a
 * trial pegasus, and the player must fly it through ten rings within the time limit. Progress
 * lives in the shared PeireneData accounts and sites, and PeirenePayments records each payment and
 * handout. The per-move hook, the server tick and login/startup/shutdown hooks all funnel runs
 * into end (failure) or finish (success), which return the player near the site and grant the
 * bridle reward.
 */
package dev.belnerix.pegasus.trial;

import dev.belnerix.ModItems;
import dev.belnerix.castalia.knowledge.OracleKnowledge;
import dev.belnerix.castalia.knowledge.SpringKnowledge;
import dev.belnerix.pegasus.PegasusEntity;
import dev.belnerix.pegasus.PegasusModule;
import dev.belnerix.pegasus.PegasusService;
import dev.belnerix.pegasus.trial.PeireneData.Account;
import dev.belnerix.pegasus.trial.PeireneData.Offering;
import dev.belnerix.pegasus.trial.PeireneData.Phase;
import dev.belnerix.pegasus.trial.PeireneData.Run;
import dev.belnerix.pegasus.trial.PeireneData.Site;
import dev.belnerix.pegasus.trial.PeireneRoutes.Plan;
import dev.belnerix.sacred.SacredRegistry;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.util.FakePlayer;

public final class PeireneTrials {
    /**
     * Sends the translatable text "message.belnerix.peirene." + key with args to the player,
     * passing true as the display flag.
     */
    public static void message(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("message.belnerix.peirene." + key, args), true);
    }
    /**
     * True only while the player's account has a run. It reads the accounts map directly instead
     * of going through data.account.
     */
    public static boolean protectedPlayer(ServerPlayer player) { var account = PeireneData.get(player.f_8924_).accounts.get(player.m_20148_()); return account != null && account.run != null; }
    /**
     * A horse counts as valid only in a server level, when flagged as trial, and when it has an
     * owner whose current run matches its trial id, its own UUID and its site. A horse left over
     * from an earlier run fails the id check.
     */
    public static boolean valid(PegasusEntity horse) { if(!(horse.m_9236_() instanceof ServerLevel level) || !horse.isTrial() || horse.m_21805_() == null) return false; Account account = PeireneData.get(level.m_7654_()).accounts.get(horse.m_21805_()); return account != null && account.run != null && account.run.id.equals(horse.trialId()) && account.run.horse.equals(horse.m_20148_()) && account.run.site.equals(horse.trialSite()); }

    /**
     * Resolves a site only in the Level.f_46428_ dimension. The offering flag picks a pedestal
     * lookup over an altar lookup, and the result is null when nothing matches.
     */
    static Site loadedSite(ServerPlayer player, BlockPos pos, boolean offering) {
        if(!player.m_284548_().m_46472_().equals(Level.f_46428_)) return null;
        PeireneData data = PeireneData.get(player.f_8924_);
        return offering ? data.pedestal(pos) : data.altar(pos);
    }

    /**
     * Returns false only when pos is not a known pedestal, so other handling can run. Every later
     * refusal returns true and consumes the interaction.
     */
    public static boolean offer(ServerPlayer player, BlockPos pos, InteractionHand hand) {
        Site site = loadedSite(player, pos, true); if(site == null) return false; if(hand != InteractionHand.MAIN_HAND) return true;
        // The block at pos must still be an offering pedestal, so a registered position whose
        // block was replaced does nothing.
        if(!eligible(player) || !player.m_284548_().m_8055_(pos).m_60713_(SacredRegistry.OFFERING_PEDESTAL)) return true;
        PeireneData data = PeireneData.get(player.f_8924_); PeireneData.Account account = data.account(player.m_20148_());
        if(account.completed) { message(player, "completed"); return true; }
        // A pedestal's place in site.pedestals picks its bit, so index 3 maps to bit 8. A position
        // missing from the list is ignored.
        int index = site.pedestals.indexOf(pos); if(index < 0) return true; Offering progress = account.offering(site.id); int bit = 1 << index;
        // A pedestal already paid for only repeats the count and resends the site view. It never
        // charges twice.
        if((progress.mask & bit) != 0) { message(player, "offered", Integer.bitCount(progress.mask)); PeireneNetwork.personal(player, site); return true; }
        if(!player.m_21120_(hand).m_150930_(Items.f_41912_)) { message(player, "gold_needed"); return true; }
        // The pedestal index tells the payment which bit it covers. Progress is re-read afterwards
        // so the count shown is the one pay recorded.
        if(!PeirenePayments.pay(player, site, hand, index)) { message(player, "save_retry"); return true; }
        // 4095 means all twelve pedestal bits are set
        progress = account.offering(site.id); message(player, progress.mask == 4095 ? "gold_complete" : "offered", Integer.bitCount(progress.mask)); pulse(player.m_284548_(), pos, .6F); PeireneNetwork.personal(player, site); return true;
    }

    /**
     * Checks run in a fixed order: pending payments are replayed, then completion, an active run,
     * full pedestal progress, a fault permit, the held item, the site lock, structure damage and
     * route planning. Only after all of these is the altar payment taken.
     */
    public static void altar(ServerPlayer player, BlockPos pos, InteractionHand hand) {
        Site site = loadedSite(player, pos, false); if(site == null) { message(player, "unbound_altar"); return; } if(!eligible(player)) return;
        PeireneData data = PeireneData.get(player.f_8924_); PeireneData.Account account = data.account(player.m_20148_()); PeirenePayments.replay(player);
        // Once the trial is completed, the altar only retries the reward claim.
        if(account.completed) { claim(player, account); message(player, account.rewardGiven ? "completed" : "reward_waiting"); return; }
        if(account.run != null) { message(player, "already"); return; }
        Offering offering = account.offering(site.id); if(offering.mask != 4095) { message(player, "incomplete", Integer.bitCount(offering.mask)); PeireneNetwork.personal(player, site); return; }
        // A permit left by a faulted run reissues the saddle without a new payment, but only at
        // the site it was issued for.
        if(account.permit != null) { if(!site.id.equals(account.readySite)) { message(player, "other_permit"); return; } saddle(player, site, offering); message(player, "ready"); return; }
        // Without the required item, a saddle already credited to this site is handed out again.
        // The player is still told the item is needed.
        if(!player.m_21120_(hand).m_150930_(Items.f_42716_)) { if(offering.saddle != null) saddle(player, site, offering); message(player, "heart_needed"); return; }
        if(site.lock != null) { message(player, "busy"); return; }
        if(!intact(player.m_284548_(), site)) { message(player, "damaged"); return; }
        // The route is replanned and stored on the site before payment, so the saddle is issued
        // against the current rings, variant and lift.
        Optional<Plan> plan = PeireneRoutes.replan(player.m_284548_(), site); if(plan.isEmpty()) { message(player, "blocked"); return; }
        site.rings = plan.get().rings(); site.variant = plan.get().variant(); site.lift = plan.get().lift();
        // Index -1 marks this as the altar payment rather than a pedestal bit.
        if(!PeirenePayments.pay(player, site, hand, -1)) { message(player, "save_retry"); return; }
        // The offering is fetched again because the payment is what sets its saddle credential.
        saddle(player, site, account.offering(site.id)); message(player, "accepted"); pulse(player.m_284548_(), pos, .9F); PeireneNetwork.personal(player, site);
    }

    /**
     * Rejects fake players and players failing either of the first two state checks without a
     * message. Knowledge is reconciled before checking for belnerix:pegasus_bridle, and only that
     * case is messaged.
     */
    static boolean eligible(ServerPlayer player) { if(!player.m_6084_() || player.m_5833_() || player instanceof FakePlayer) return false; OracleKnowledge.reconcile(player); if(!SpringKnowledge.knows(player, "belnerix:pegasus_bridle")) { message(player, "knowledge_required"); return false; } return true; }
    /**
     * Requires the altar block itself plus a 5×5×4 block volume starting at the altar and going
     * upward, which is 100 positions that must all be the altar block, and every pedestal must
     * still be in place.
     */
    static boolean intact(ServerLevel level, Site site) {
        if(!level.m_8055_(site.altar).m_60713_(PeireneModule.ALTAR.get())) return false;
        for(int x=-2;x<=2;x++) for(int z=-2;z<=2;z++) for(int y=0;y<4;y++) if(!level.m_8055_(site.altar.m_7918_(x,y,z)).m_60713_(PeireneModule.ALTAR.get())) return false;
        for(BlockPos q : site.pedestals) if(!level.m_8055_(q).m_60713_(SacredRegistry.OFFERING_PEDESTAL)) return false;
        return true;
    }

    /**
     * Does nothing until the offering has a credential. The token records owner, site and
     * credential, and the credential is also the key passed to give.
     */
    private static void saddle(ServerPlayer player, Site site, Offering offering) {
        if(offering.saddle == null) return; ItemStack stack = new ItemStack(PeireneModule.SADDLE.get()); CompoundTag tag = stack.m_41784_();
        tag.m_128362_("PeireneOwner", player.m_20148_()); tag.m_128362_("PeireneSite", site.id); tag.m_128362_("PeireneCredential", offering.saddle);
        if(!PeirenePayments.give(player, stack, offering.saddle)) message(player, "saddle_waiting");
    }
    /**
     * The token is accepted only if its owner, site and credential tags match the account's
     * permit, readySite and that site's offering. The player must also be within 32 blocks of the
     * altar centre (squared distance 1024).
     */
    public static boolean start(ServerPlayer player, ItemStack token) {
        PeireneData data = PeireneData.get(player.f_8924_); PeireneData.Account account = data.account(player.m_20148_());
        if(!eligible(player) || !token.m_150930_(PeireneModule.SADDLE.get())) return false; if(account.completed) { message(player, "completed"); return false; } if(account.run != null || player.m_20159_() || PegasusService.active(player) != null) { message(player, "already"); return false; }
        CompoundTag tag = token.m_41783_(); if(tag == null || !player.m_20148_().equals(PeireneData.uuid(tag, "PeireneOwner")) || account.permit == null || account.readySite == null || !account.readySite.equals(PeireneData.uuid(tag, "PeireneSite"))) { message(player, "unauthorized"); return false; }
        Site site = data.sites.get(account.readySite); Offering offering = account.offering(account.readySite); if(site == null || offering.mask != 4095 || offering.saddle == null || !offering.saddle.equals(PeireneData.uuid(tag, "PeireneCredential"))) { message(player, "unauthorized"); return false; }
        if(!player.m_284548_().m_46472_().equals(Level.f_46428_) || player.m_20182_().m_82557_(Vec3.m_82512_(site.altar)) > 1024D) { message(player, "outside_summon"); return false; }
        // Lock, structure and route are checked again here, because they may have changed since
        // the saddle was issued.
        if(site.lock != null) { message(player, "busy"); return false; } if(!intact(player.m_284548_(), site)) { message(player, "damaged"); return false; } Optional<Plan> plan = PeireneRoutes.replan(player.m_284548_(), site); if(plan.isEmpty()) { message(player, "blocked"); return false; }
        PegasusEntity horse = PegasusModule.PEGASUS.get().m_20615_(player.m_284548_()); if(horse == null) return false; Vec3 spawn = site.spawn; horse.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, player.m_146908_(), 0F);
        // Both the horse's box and a 0.64-wide, 1.8-tall rider box starting 1.48 above the spawn
        // must pass the level's collision check.
        if(!player.m_9236_().m_45756_(horse, horse.m_20191_()) || !player.m_9236_().m_45756_(player, new AABB(spawn.f_82479_-.32D, spawn.f_82480_+1.48D, spawn.f_82481_-.32D, spawn.f_82479_+.32D, spawn.f_82480_+3.28D, spawn.f_82481_+.32D))) { message(player, "spawn_blocked"); return false; }
        // A fresh trial id binds the horse and locks the site to this run. expires is set to
        // Long.MAX_VALUE.
        UUID trial = UUID.randomUUID(); horse.bind(player); horse.markTrial(trial, site.id); horse.expires = Long.MAX_VALUE; site.rings = plan.get().rings(); site.variant = plan.get().variant(); site.lift = plan.get().lift(); site.lock = trial;
        // The run is stored and the permit spent before the entity is added. If adding fails, a
        // fault end restores the permit from the run id.
        account.run = new Run(trial, site.id, horse.m_20148_(), spawn); account.permit = null; data.flush(player.f_8924_); if(!player.m_284548_().m_7967_(horse)) { end(player.f_8924_, player.m_20148_(), true, "interrupted"); return false; }
        message(player, "summoned"); pulse(player.m_284548_(), site.altar, 1F); PeireneNetwork.broadcast(player.f_8924_, site, account, player.m_20148_()); return true;
    }

    /**
     * Gets the horse position before and after each move.
     */
    public static void motion(PegasusEntity horse, Vec3 before, Vec3 after) {
        if(!horse.isTrial() || !valid(horse)) return; ServerPlayer player = horse.owner(); if(player == null) return; PeireneData data = PeireneData.get(player.f_8924_); Account account = data.account(player.m_20148_()); Run run = account.run; Site site = data.sites.get(run.site);
        // Moves during the success return are ignored. Unridden moves only update the last known
        // position.
        if(run.phase == Phase.SUCCESS_PENDING) return; if(!horse.m_20363_(player) || player.m_20202_() != horse) { run.last = after; return; }
        // The first ridden move switches PREPARING to RUNNING, resets the clock and places the
        // first ring.
        if(run.phase == Phase.PREPARING) { run.phase = Phase.RUNNING; run.elapsed = 0; run.last = before; if(!newRing(player, site, run)) { end(player.f_8924_, player.m_20148_(), true, "blocked"); return; } message(player, "begin"); PeireneNetwork.broadcast(player.f_8924_, site, account, player.m_20148_()); }
        // The run fails as illegal if the site is gone, the position is not finite, the move
        // starts more than 0.4 from the last known position, the move is longer than 8 blocks, or
        // either player flag is set.
        if(site == null || !TrialRing.finite(after) || before.m_82557_(run.last) > .16D || after.m_82557_(before) > 64D || player.m_150110_().f_35935_ || player.m_21255_()) { end(player.f_8924_, player.m_20148_(), false, "illegal"); return; }
        // Ring scoring stops once 1200 ticks have elapsed or ten rings are passed.
        run.last = after; data.m_77762_(); if(run.elapsed >= 1200 || run.passed >= 10) return;
        // The movement segment is raised 1.65 before the crossing test, and a ring counts only
        // while its age is below 120 ticks.
        if(run.activeRing != null && run.ringAge < 120 && run.activeRing.crosses(before.m_82520_(0D, 1.65D, 0D), after.m_82520_(0D, 1.65D, 0D))) {
            run.passed++; retireRing(run); pulse(player.m_284548_(), BlockPos.m_274446_(after), .5F);
            // The tenth ring completes the account, fixes a reward id once, and flushes before the
            // success message.
            if(run.passed == 10) { run.phase = Phase.SUCCESS_PENDING; run.returnTicks = 0; account.completed = true; account.completedAt = player.f_8924_.m_129783_().m_46467_(); account.firstSite = site.id; if(account.rewardId == null) account.rewardId = UUID.randomUUID(); data.flush(player.f_8924_); message(player, "success"); } else { data.m_77762_(); message(player, "ring", run.passed); }
            PeireneNetwork.broadcast(player.f_8924_, site, account, player.m_20148_());
        }
    }

    /**
     * Keeps the passed or expired ring as previousRing for the next placement. It also sets a
     * four-tick gap that the tick counts down before a new ring appears.
     */
    private static void retireRing(Run run) { run.previousRing = run.activeRing; run.activeRing = null; run.ringAge = 0; run.ringGap = 4; }
    /**
     * Tries up to 12 placements. Each try bumps ringSerial, so randomRing gets new input every
     * time, and false means none was clear.
     */
    private static boolean newRing(ServerPlayer player, Site site, Run run) {
        if(site == null) return false; for(int attempt = 0; attempt < 12; attempt++) {
            TrialRing ring = PeireneRoutes.randomRing(site, run.id, ++run.ringSerial, run.passed, run.previousRing);
            if(PeireneRoutes.clearRing(player.m_284548_(), site, ring)) { run.activeRing = ring; run.ringAge = 0; run.ringGap = 0; return true; }
        } return false;
    }

    public static boolean returning(PegasusEntity horse) { return horse.isTrial() && valid(horse) && PeireneData.get(horse.m_9236_().m_7654_()).account(horse.m_21805_()).run.phase == Phase.SUCCESS_PENDING; }
    /**
     * Moves the horse toward the spawn point by at most 0.7 per call. A 2.1-long delta is scaled
     * to 0.7, while a 0.5 delta is used whole. A missing site ends the run at once.
     */
    public static void returnStep(PegasusEntity horse) {
        ServerPlayer player = horse.owner(); if(player == null) return; PeireneData data = PeireneData.get(player.f_8924_); Account account = data.account(player.m_20148_()); Site site = data.sites.get(account.run.site);
        if(site == null) { finish(player.f_8924_, player.m_20148_()); return; } Vec3 target = site.spawn; Vec3 delta = target.m_82546_(horse.m_20182_()); Vec3 step = delta.m_82553_() > .7D ? delta.m_82541_().m_82490_(.7D) : delta; horse.trialReturnStep(step);
    }

    public static void tick(MinecraftServer server) {
        PeireneData data = PeireneData.get(server);
        // Walks a snapshot of the entries, so the map can change during the loop.
        for(Map.Entry<UUID, Account> item : new ArrayList<>(data.accounts.entrySet())) {
            UUID owner = item.getKey(); Account account = item.getValue(); ServerPlayer player = server.m_6846_().m_11259_(owner);
            // For accounts with no run, an unclaimed reward is retried every 20 of the player's
            // own ticks.
            if(account.run == null) { if(player != null && account.completed && !account.rewardGiven && player.f_19797_ % 20 == 0) claim(player, account); continue; }
            Run run = account.run; Site site = data.sites.get(run.site);
            if(run.phase == Phase.SUCCESS_PENDING) {
                // The success return lasts 60 ticks, or ends at once if the owner is offline.
                // Every 8 ticks a pedestal pulses: tick 8 hits index 2, tick 48 gives 12, which is
                // capped to 11.
                if(++run.returnTicks >= 60 || player == null) { finish(server, owner); continue; }
                else if(player != null && site != null && run.returnTicks % 8 == 0) pulse(server.m_129783_(), site.pedestals.get(Math.min(11, run.returnTicks / 4)), .3F);
            } else {
                // A fault end (true) keeps a free permit for interruptions, damage or blocked
                // rings. Player-caused endings pass false.
                if(player == null || !player.m_6084_()) { end(server, owner, false, "failed"); continue; }
                if(!player.m_284548_().m_46472_().equals(Level.f_46428_)) { end(server, owner, false, "illegal"); continue; }
                Entity entity = server.m_129783_().m_8791_(run.horse); if(!(entity instanceof PegasusEntity horse) || !valid(horse)) { end(server, owner, true, "interrupted"); continue; }
                if(site == null || !intact(server.m_129783_(), site)) { end(server, owner, true, "damaged"); continue; }
                // A horse left unmounted for more than 100 ticks ends the run.
                if(run.phase == Phase.PREPARING) { if(++run.prepare > 100) { end(server, owner, false, "not_mounted"); continue; } }
                else {
                    if(!horse.m_20363_(player) || player.m_20202_() != horse) { end(server, owner, false, "dismounted"); continue; }
                    if(++run.elapsed >= 1200) { end(server, owner, false, "timeout"); continue; }
                    // An active ring expires after 120 ticks. After that the gap counts down, and
                    // then a new ring is placed.
                    if(run.activeRing != null) { if(++run.ringAge >= 120) { retireRing(run); PeireneNetwork.broadcast(server, site, account, owner); } }
                    else if(run.ringGap > 0) run.ringGap--;
                    else { if(!newRing(player, site, run)) { end(server, owner, true, "blocked"); continue; } PeireneNetwork.broadcast(server, site, account, owner); }
                    // Plays a warning sound every 20 ticks during the last 200 ticks of the
                    // 1200-tick limit.
                    if(run.elapsed >= 1000 && run.elapsed % 20 == 0) player.m_6330_(SoundEvents.f_12211_.m_203334_(), SoundSource.PLAYERS, .35F, 1.1F);
                }
                // Both horse and player must stay inside the arena, including while preparing.
                boolean out = !inside(site, horse.m_20182_(), server.m_129783_()) || !inside(site, player.m_20182_(), server.m_129783_());
                if(out) { message(player, "boundary"); end(server, owner, false, "outside"); continue; }
                // Catches horse movement that bypassed motion: motion updates run.last on every
                // move, so a larger jump shows up here.
                run.outside = 0; if(horse.m_20182_().m_82557_(run.last) > .16D) { end(server, owner, false, "illegal"); continue; }
            }
            // Sends a run broadcast every 10 server ticks, including during the return.
            data.m_77762_(); if(server.m_129921_() % 10 == 0 && site != null) PeireneNetwork.broadcast(server, site, account, owner);
        }
        // Every 40 ticks, each player within 32 blocks of an altar gets a one-time discovery
        // message for that site and a personal update. Only the first site that matches is used.
        if(server.m_129921_() % 40 == 0) for(ServerPlayer player : server.m_6846_().m_11314_()) {
            if(!player.m_284548_().m_46472_().equals(Level.f_46428_)) continue;
            for(Site site : data.sites.values()) if(player.m_20182_().m_82557_(Vec3.m_82512_(site.altar)) < 1024D) { Offering offering = data.account(player.m_20148_()).offering(site.id); if(!offering.visited) { offering.visited = true; data.m_77762_(); message(player, "discover"); } PeireneNetwork.personal(player, site); break; }
        }
    }
    /**
     * The arena is a cylinder of radius 250 around the origin block's centre. Its floor is 16
     * below the origin, and its ceiling is the lower of the level value minus 3 and origin y +
     * lift + 146. With origin y 64 and lift 20, the ceiling is 230 unless the level value is
     * lower.
     */
    static boolean inside(Site site, Vec3 pos, ServerLevel level) { return Math.hypot(pos.f_82479_-site.origin.m_123341_()-.5D, pos.f_82481_-site.origin.m_123343_()-.5D) <= 250D && pos.f_82480_ >= site.origin.m_123342_()-16 && pos.f_82480_ < Math.min(level.m_151558_()-3, site.origin.m_123342_()+site.lift+146); }

    /**
     * Completed runs are handed to finish. Otherwise a fault end stores the run id as a permit so
     * the altar can reissue a saddle free; a non-fault end clears it.
     */
    public static void end(MinecraftServer server, UUID owner, boolean fault, String reason) {
        PeireneData data = PeireneData.get(server); Account account = data.account(owner); Run run = account.run; if(run == null) return;
        if(account.completed || run.phase == Phase.SUCCESS_PENDING) { finish(server, owner); return; }
        // returnPending stays set when the player is offline, and stays set for a live player
        // until safeReturn verifies the save. The site lock is cleared only if this run still
        // holds it.
        Site site = data.sites.get(run.site); ServerPlayer player = server.m_6846_().m_11259_(owner); account.readySite = run.site; account.permit = fault ? run.id : null; account.returnPending = player == null || player.m_6084_(); account.run = null; if(site != null && run.id.equals(site.lock)) site.lock = null; data.flush(server); remove(server, run); if(player != null) { if(player.m_6084_()) safeReturn(player, site); message(player, reason); } if(site != null) PeireneNetwork.clear(server, site, owner);
    }
    /**
     * Does nothing unless the account is completed. The site comes from the run, or from firstSite
     * when no run remains.
     */
    private static void finish(MinecraftServer server, UUID owner) {
        PeireneData data = PeireneData.get(server); Account account = data.account(owner); Run run = account.run; Site site = run == null ? data.sites.get(account.firstSite) : data.sites.get(run.site); ServerPlayer player = server.m_6846_().m_11259_(owner);
        // State is flushed before the horse is removed and the player moved, and bound saddles are
        // then taken away before the reward claim.
        if(!account.completed) return; account.permit = null; account.run = null; account.returnPending = player == null || player.m_6084_(); if(site != null) site.lock = null; data.flush(server); if(run != null) remove(server, run);
        if(player != null) { if(player.m_6084_()) safeReturn(player, site); consumeSaddles(player); claim(player, account); if(site != null) pulse(server.m_129783_(), site.altar.m_6630_(3), 1.4F); }
        if(site != null) PeireneNetwork.clear(server, site, owner);
    }
    /**
     * The reward id is created and flushed before giving, so retries reuse one key. rewardGiven is
     * set only when give succeeds.
     */
    static void claim(ServerPlayer player, Account account) { if(!account.completed || account.rewardGiven || !player.m_6084_()) return; if(account.rewardId == null) { account.rewardId = UUID.randomUUID(); PeireneData.get(player.f_8924_).flush(player.f_8924_); } if(PeirenePayments.give(player, new ItemStack(ModItems.PEGASUS_BRIDLE.get()), account.rewardId)) { account.rewardGiven = true; consumeSaddles(player); PeireneData.get(player.f_8924_).flush(player.f_8924_); message(player, "reward"); } }
    /**
     * Empties every inventory slot holding a trial saddle whose owner tag is this player.
     */
    private static void consumeSaddles(ServerPlayer player) { for(int i=0;i<player.m_150109_().m_6643_();i++){ ItemStack stack = player.m_150109_().m_8020_(i); if(stack.m_150930_(PeireneModule.SADDLE.get()) && stack.m_41783_() != null && player.m_20148_().equals(PeireneData.uuid(stack.m_41783_(), "PeireneOwner"))) player.m_150109_().m_6836_(i, ItemStack.f_41583_); } player.m_150109_().m_6596_(); player.f_36096_.m_38946_(); }
    /**
     * Searches every level for the run's horse, and only removes an entity whose trial id matches
     * this run.
     */
    private static void remove(MinecraftServer server, Run run) { for(ServerLevel level : server.m_129785_()) { Entity h = level.m_8791_(run.horse); if(h instanceof PegasusEntity horse && run.id.equals(horse.trialId())) { horse.m_20153_(); horse.m_146870_(); } } }

    /**
     * Tries rings of radius 0, 2, 4, 6 and 8 around the spawn point, with one point at radius 0
     * and 12 points 30° apart elsewhere. At each point it scans upward from one block below for up
     * to 20 blocks, looking for a floor that has a collision shape and no fluid.
     */
    static void safeReturn(ServerPlayer player, Site site) {
        if(!player.m_6084_()) return; player.m_8127_(); ServerLevel level = player.f_8924_.m_129783_(); Vec3 at = null;
        // A spot is taken only if the player's box fits the world border, has no collisions and
        // has no fluid at that block.
        if(site != null) for(int radius=0; radius<=8 && at == null; radius += 2) for(int i=0; i<(radius == 0 ? 1 : 12) && at == null; i++) { double angle = i * Math.PI / 6D; Vec3 point = site.spawn.m_82520_(Math.cos(angle)*radius, 0D, Math.sin(angle)*radius); for(int y=(int)Math.floor(point.f_82480_)-1; y < point.f_82480_ + 20D; y++) { BlockPos floor = BlockPos.m_274561_(point.f_82479_, y, point.f_82481_); BlockState state = level.m_8055_(floor); VoxelShape shape = state.m_60812_(level, floor); if(shape.m_83281_() || !state.m_60819_().m_76178_()) continue; Vec3 spot = new Vec3(point.f_82479_, y + shape.m_83297_(net.minecraft.core.Direction.Axis.Y), point.f_82481_); AABB box = player.m_20191_().m_82383_(spot.m_82546_(player.m_20182_())); if(level.m_6857_().m_61935_(box) && level.m_45756_(player, box) && level.m_6425_(BlockPos.m_274446_(spot)).m_76178_()) { at = spot; break; } } }
        // When nothing fits, the player goes to the level's shared spawn, one block above the
        // heightmap.
        if(at == null) { BlockPos pos = level.m_220360_(); int y=level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_()); at = new Vec3(pos.m_123341_()+.5D, y+1D, pos.m_123343_()+.5D); }
        player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_()); player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0F; PegasusService.fallGrace(player); Vec3 savedPosition = player.m_20182_();
        // returnPending is cleared only after the saved position is confirmed within 0.1 of the
        // teleport target. Otherwise login retries the return.
        if(PeirenePayments.saveAndVerify(player, tag -> { var pos = tag.m_128437_("Pos", 6); return pos.size() == 3 && new Vec3(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2)).m_82557_(savedPosition) < .01D; })) { PeireneData data = PeireneData.get(player.f_8924_); data.account(player.m_20148_()).returnPending = false; data.flush(player.f_8924_); }
    }
    /**
     * Inventory restore and payment replay run before any pending return or reward claim.
     */
    public static void login(ServerPlayer player) { PeirenePayments.restoreLatestInventory(player); PeirenePayments.replay(player); PeireneData data = PeireneData.get(player.f_8924_); Account account = data.account(player.m_20148_()); if(account.returnPending) safeReturn(player, data.sites.get(account.completed ? account.firstSite : account.readySite)); if(account.completed) { consumeSaddles(player); claim(player, account); } }
    /**
     * On startup, leftover runs are ended as interrupted faults, or finished if completed. Every
     * site lock is then cleared.
     */
    public static void recover(MinecraftServer server) { PeireneData data = PeireneData.get(server); for(Map.Entry<UUID, Account> item : new ArrayList<>(data.accounts.entrySet())) if(item.getValue().run != null) { Account account = item.getValue(); account.returnPending = true; if(account.completed) finish(server, item.getKey()); else end(server, item.getKey(), true, "interrupted"); } for(Site s : data.sites.values()) s.lock = null; data.flush(server); }
    /**
     * For the player picked out by the two server checks, the run ends as a non-fault failure and
     * the permit is lost. Everyone else gets a fault end that keeps it.
     */
    public static void shutdown(MinecraftServer server) { PeireneData data = PeireneData.get(server); for(Map.Entry<UUID, Account> item : new ArrayList<>(data.accounts.entrySet())) if(item.getValue().run != null) { ServerPlayer player = server.m_6846_().m_11259_(item.getKey()); boolean voluntaryHost = server.m_129792_() && player != null && server.m_7779_(player.m_36316_()); end(server, item.getKey(), !voluntaryHost, voluntaryHost ? "failed" : "interrupted"); } data.flush(server); }
    /**
     * Plays the sound at the block and spawns nine particles 1.1 above its centre.
     */
    static void pulse(ServerLevel level, BlockPos pos, float volume) { level.m_5594_(null, pos, SoundEvents.f_276532_, SoundSource.BLOCKS, volume, .75F); level.m_8767_(ParticleTypes.f_123810_, pos.m_123341_()+.5D, pos.m_123342_()+1.1D, pos.m_123343_()+.5D, 9, .32D, .35D, .32D, .025D); }
    private PeireneTrials() {}
}
