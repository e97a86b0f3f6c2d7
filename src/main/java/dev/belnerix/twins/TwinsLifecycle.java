/*
 * Drives the twin-boss encounter after one brother falls. died turns the fallen boss into a saved
 * tag plus a TwinsCorpse and flags deathPending. The server tick then moves the encounter through
 * ROAR, then REVENGE or FINAL_REVENGE, and ends in a revive back to DUAL, in LAST_STAND, or in
 * VICTORY once both are down. All progress lives in TwinsEncounter records held by TwinsWorldData,
 * which is marked with m_77762_ after each change. flameUntil and roar only read those same
 * records.
 */
package dev.belnerix.twins;

import dev.belnerix.alo.AloAnimations;
import dev.belnerix.alo.AloEntity;
import dev.belnerix.alo.AloModule;
import dev.belnerix.ares.AresSystem;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.oracle.BossOracleProgress;
import dev.belnerix.orpheus.RequiemControl;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class TwinsLifecycle {

    /**
     * Returns the tick at which the survivor's revenge fire ends, or -1 when there is none. Only
     * the brother still standing after its twin died qualifies; for Ade that means deadA and not
     * deadD. During ROAR the end is phaseUntil plus the 600-tick revenge window that the tick
     * starts when the roar finishes, so phaseUntil 1000 gives 1600. In REVENGE or FINAL_REVENGE it
     * is phaseUntil while the level's m_46467_() is still below it, and -1 after that.
     */
    public static long flameUntil(AloEntity boss) {
        if (!boss.m_6084_() || boss.m_20194_() == null || boss.encounterId == null) return -1L;
        TwinsEncounter encounter = TwinsWorldData.get(boss.m_20194_()).encounters.get(boss.encounterId);
        if (encounter == null) return -1L;
        boolean after = boss.isAde() ? encounter.deadA && !encounter.deadD : encounter.deadD && !encounter.deadA;
        if (!after) return -1L;
        if (encounter.state.equals("ROAR")) return encounter.phaseUntil + 600L;
        return encounter.state.equals("REVENGE") || encounter.state.equals("FINAL_REVENGE")
                ? boss.m_9236_().m_46467_() < encounter.phaseUntil ? encounter.phaseUntil : -1L : -1L;
    }

    /**
     * True only while the encounter is in ROAR and the boss passes m_6084_(); a missing server,
     * encounterId or encounter gives false.
     */
    public static boolean roar(AloEntity boss) {
        if (boss.m_20194_() == null || boss.encounterId == null) return false;
        TwinsEncounter encounter = TwinsWorldData.get(boss.m_20194_()).encounters.get(boss.encounterId);
        return encounter != null && encounter.state.equals("ROAR") && boss.m_6084_();
    }

    /**
     * Handles a brother's death, unless the encounter is already in VICTORY or the other brother
     * is already marked dead, in which case nothing changes.
     */
    public static void died(AloEntity boss, String animation, double seconds, DamageSource source) {
        TwinsEncounter encounter = boss.combat.encounter();
        if (encounter.state.equals("VICTORY") || (boss.isAde() ? encounter.deadD : encounter.deadA)) {
            return;
        }
        // The tag is written before the corpse exists and is kept as savedA or savedD, so revive
        // can later rebuild this exact boss from it.
        CompoundTag saved = new CompoundTag(); boss.m_20240_(saved);
        TwinsCorpse corpse = TwinsModule.CORPSE.get().m_20615_(boss.m_9236_()); corpse.initialize(boss, animation, seconds); boss.m_9236_().m_7967_(corpse);
        // Ade's death fills the D fields and Alo's the A fields; the corpse id lets body find the
        // corpse again in any level.
        if (boss.isAde()) { encounter.deadD = true; encounter.bodyD = corpse.m_20148_(); encounter.savedD = saved; }
        else { encounter.deadA = true; encounter.bodyA = corpse.m_20148_(); encounter.savedA = saved; }
        // Records the killing blow for loot, then sets deathPending so the next end-phase tick
        // starts the roar; firstHits and tactics are cleared for the new phase.
        TwinsLoot.record(encounter, boss, source); encounter.deathPending = true; encounter.firstHits.clear(); encounter.tactics.reset(); boss.combat.cancel(); TwinsWorldData.get(boss.m_20194_()).m_77762_();
    }

    /**
     * Picks the server level whose dimension id string equals encounter.dimension; null makes the
     * tick skip that encounter.
     */
    private static ServerLevel level(MinecraftServer server, TwinsEncounter encounter) {
        for (ServerLevel level : server.m_129785_()) if (level.m_46472_().m_135782_().toString().equals(encounter.dimension)) return level;
        return null;
    }

    /**
     * Searches every server level, not just the given one, for a TwinsCorpse with this id; a null
     * id or no match gives null.
     */
    private static TwinsCorpse body(ServerLevel requested, UUID id) {
        if (id == null) return null;
        for (ServerLevel level : requested.m_7654_().m_129785_()) if (level.m_8791_(id) instanceof TwinsCorpse corpse) return corpse;
        return null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        TwinsWorldData data = TwinsWorldData.get(server);
        // Loops over a copy of the encounter values, so the map can change during this pass
        // without breaking the loop.
        for (TwinsEncounter encounter : List.copyOf(data.encounters.values())) {
            ServerLevel level = level(server, encounter); if (level == null) continue;
            AloEntity alo = encounter.entity(server, false), ade = encounter.entity(server, true);
            long gameTime = level.m_46467_();
            if (event.phase == TickEvent.Phase.START) {
                // While frozen by the requiem, running timers are pushed back one tick
                for (AloEntity boss : new AloEntity[]{alo, ade}) if (boss != null && boss.m_6084_()) {
                    boolean req = RequiemControl.frozen(boss); boss.pauseForRequiem(req);
                    // Only the boss that owns the current attack has its occupiedUntil pushed
                    // back, and only while that timer is still running.
                    if (req && boss.m_20148_().equals(encounter.attackOwner) && encounter.occupiedUntil > gameTime) encounter.occupiedUntil = encounter.occupiedUntil + 1L;
                    if (req && encounter.state.equals("ROAR")) { encounter.phaseUntil = encounter.phaseUntil + 1L; data.m_77762_(); }
                }
                // The START phase only adjusts timers; every state transition below runs on the
                // other phase.
                continue;
            }
            if (encounter.state.equals("VICTORY")) continue;
            // deathPending is consumed here and set again when the survivor entity cannot be
            // resolved yet, so the roar is retried on the next tick.
            if (encounter.deathPending) {
                encounter.deathPending = false;
                // A brother counts as down when dead or when its id is null, so an encounter with
                // one missing brother ends after a single death.
                if ((encounter.deadA || encounter.alo == null) && (encounter.deadD || encounter.ade == null)) {
                    victory(level, encounter); data.m_77762_(); continue;
                }
                AloEntity living = encounter.deadA ? ade : alo;
                if (living == null) { encounter.deathPending = true; continue; }
                // A survivor that fails m_6084_() leaves the flag cleared, so no roar starts.
                if (!living.m_6084_()) continue;
                living.combat.cancel(); living.halt(); living.m_21573_().m_26573_(); living.m_21195_(TwinsModule.REVENGE.get()); living.play("Skill_01", false);
                ((ServerLevel) living.m_9236_()).m_5594_(null, living.m_20183_(), SoundEvents.f_12363_, SoundSource.HOSTILE, 1.4f, 0.7f);
                // The roar lasts the Skill_01 animation length rounded up to ticks; for example,
                // 1.5 seconds gives ceil(30.0) = 30 ticks.
                encounter.state = "ROAR"; encounter.phaseUntil = gameTime + (int) Math.ceil(AloAnimations.find("Skill_01").seconds() * 20.0D); encounter.attackOwner = null; encounter.firstHits.clear(); living.syncRevengeFire(); data.m_77762_();
            }
            // The survivor is the brother whose twin is dead; with neither brother dead, the rest
            // of the tick is skipped.
            AloEntity surviving = encounter.deadA ? ade : encounter.deadD ? alo : null;
            if (surviving == null || !surviving.m_6084_()) continue;
            if (encounter.state.equals("ROAR")) {
                surviving.combat.cancel(); surviving.m_21573_().m_26573_();
                // The roar ends only once phaseUntil has passed and the survivor is not frozen.
                // usedA or usedD shows that the dead brother was already revived once, which leads
                // to FINAL_REVENGE instead of a second revive.
                if (gameTime >= encounter.phaseUntil && !RequiemControl.frozen(surviving)) {
                    surviving.halt(); boolean used = encounter.deadA ? encounter.usedA : encounter.usedD;
                    encounter.state = used ? "FINAL_REVENGE" : "REVENGE";
                    if (surviving.isAde()) encounter.revengeD = true; else encounter.revengeA = true;
                    encounter.tactics.reset();
                    // Either revenge phase lasts 600 ticks from the end of the roar.
                    encounter.phaseUntil = gameTime + 600L; data.m_77762_();
                }
            }
            if (!encounter.state.equals("REVENGE") && !encounter.state.equals("FINAL_REVENGE")) continue;
            // Re-applies REVENGE for the remaining ticks unless AresSystem denies it or it is
            // already present; Math.max keeps the duration at least 1 tick at the boundary.
            if (!AresSystem.denied(surviving, TwinsModule.REVENGE.get()) && !surviving.m_21023_(TwinsModule.REVENGE.get()))
                surviving.m_7292_(new MobEffectInstance(TwinsModule.REVENGE.get(), (int) Math.max(1L, encounter.phaseUntil - gameTime), 0, false, false, true));
            TwinsCorpse corpse = body(level, encounter.deadA ? encounter.bodyA : encounter.bodyD);
            // Only a plain REVENGE tells the corpse its return time, because a FINAL_REVENGE
            // corpse is never revived.
            if (corpse != null && encounter.state.equals("REVENGE")) corpse.returnAt(encounter.phaseUntil);
            if (gameTime >= encounter.phaseUntil) {
                // LAST_STAND is neither revenge state, so later ticks stop at the state check
                // above and the survivor fights on alone.
                if (encounter.state.equals("FINAL_REVENGE")) {
                    surviving.m_21195_(TwinsModule.REVENGE.get()); encounter.state = "LAST_STAND"; surviving.syncRevengeFire(); data.m_77762_(); continue;
                }
                // If the corpse is missing or revive fails, the state stays REVENGE and revive is
                // retried on every later tick.
                if (corpse != null && revive(level, encounter, surviving, corpse)) data.m_77762_();
            }
        }
    }

    /**
     * Rebuilds the dead brother from its saved tag at the corpse's position and returns the pair
     * to DUAL. The boss is built from a copy of the tag with DeathTime and HurtTime zeroed and
     * Health set to half of m_21233_() (at least 1).
     */
    private static boolean revive(ServerLevel any, TwinsEncounter encounter, AloEntity survivor, TwinsCorpse corpse) {
        ServerLevel level = (ServerLevel) corpse.m_9236_();
        // deadD being true means Ade is the brother being revived.
        boolean ade = encounter.deadD;
        AloEntity boss = (ade ? AloModule.ADE : AloModule.ALO).get().m_20615_(level);
        CompoundTag tag = ade ? encounter.savedD : encounter.savedA; tag = tag.m_6426_();
        tag.m_128376_("DeathTime", (short) 0); tag.m_128376_("HurtTime", (short) 0); tag.m_128350_("Health", Math.max(1.0F, boss.m_21233_() * 0.5F)); boss.m_20258_(tag);
        boss.encounterId = encounter.id; boss.m_146884_(corpse.m_20182_()); boss.m_21153_(boss.m_21233_() * 0.5F); boss.m_20256_(Vec3.f_82478_); boss.m_21195_(TwinsModule.REVENGE.get());
        // If the position check or m_7967_ fails, false is returned before any encounter field
        // changes, so the tick can simply retry.
        if (!level.m_45756_(boss, boss.m_20191_()) || !level.m_7967_(boss)) return false;
        // Setting usedA or usedD means this brother's next death ends in FINAL_REVENGE instead of
        // another revive.
        if (ade) { encounter.deadD = false; encounter.usedD = true; encounter.bodyD = null; encounter.savedD = new CompoundTag(); }
        else { encounter.deadA = false; encounter.usedA = true; encounter.bodyA = null; encounter.savedA = new CompoundTag(); }
        // The survivor is restored to at least half of m_21233_(), or to its current GuardLife
        // health if that is higher.
        SharedGuard.recover(survivor, Math.max(survivor.m_21233_() * 0.5F, GuardLife.health(survivor))); survivor.m_21195_(TwinsModule.REVENGE.get()); survivor.combat.cancel(); survivor.halt();
        // finalKill is emptied so that a kill recorded before the revive cannot earn rewards
        // later.
        encounter.hasAnyBrotherRevived = true; encounter.finalKill = new CompoundTag(); encounter.tactics.reset(); encounter.state = "DUAL"; encounter.phaseUntil = 0L; encounter.firstHits.clear(); encounter.attackOwner = null; encounter.lastAttacker = null;
        survivor.syncRevengeFire(); boss.syncRevengeFire(); corpse.m_146870_(); return true;
    }

    /**
     * Enters VICTORY; rewards run at most once per encounter, guarded by rewardSettled.
     */
    private static void victory(ServerLevel level, TwinsEncounter encounter) {
        encounter.state = "VICTORY"; encounter.phaseUntil = 0L; encounter.attackOwner = null; encounter.firstHits.clear();
        if (!encounter.rewardSettled) {
            encounter.rewardSettled = true;
            // Forge growth is settled only when both brothers existed and are dead, and the
            // recorded last kill has a player and is flagged divineChallengeKill.
            if (encounter.alo != null && encounter.ade != null && encounter.deadA && encounter.deadD && encounter.finalKill.m_128403_("player") && encounter.finalKill.m_128471_("divineChallengeKill")) {
                ForgeBossGrowth.settle(level, encounter.forgeGrowthKey, encounter.finalKill.m_128342_("player"));
            }
            BossOracleProgress.twinsDefeated(level, encounter);
            encounter.victories++; TwinsWorldData.get(level.m_7654_()).m_77762_(); TwinsLoot.settle(level, encounter);
        }
        // Both corpses cancel any pending return and are set to clean up 40 ticks from now.
        for (UUID id : new UUID[]{encounter.bodyA, encounter.bodyD}) {
            TwinsCorpse corpse = body(level, id); if (corpse != null) { corpse.returnAt(-1L); corpse.cleanupAt = level.m_46467_() + 40L; }
        }
    }
}
