/*
 * Tracks each player's progress on the ACHILLES and ARTEMIS faith trials, fed by Forge events and
 * by calls from other classes. For the Achilles endurance trial, hostileWound records each
 * distinct attacker type in an Encounter kept in ENCOUNTERS under the player's UUID. combatTick
 * ends the encounter when its window lapses or an attacker is lost, and attackerDied marks kills
 * and finishes the trial once every recorded type is dead. Arrows get a SHOT compound when they
 * enter the world, and killed reads it back for the longshot and night-hunt counters, which live
 * in FaithTrialData tags. complete sets the trial flag, grants the patron's proof item once, then
 * notifies OracleProgression, FaithNetwork and FaithFeedback.
 */
package dev.belnerix.faith;

import dev.belnerix.hebe.HebeHiddenTrial;
import dev.belnerix.oracle.OracleProgression;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class FaithTrials {
    /**
     * Key in an arrow's persistent data for a compound holding the shooter UUID, life epoch,
     * launch position, forest flag and dimension.
     */
    public static final String SHOT = "belnerix:faith_shot";
    /**
     * Set on arrows whose shooter was ineligible at launch, so the arrow is never given a SHOT tag
     * later, even if the shooter becomes eligible.
     */
    private static final String UNOBSERVED_SHOT = "belnerix:faith_unobserved_shot";
    /**
     * Entity-type tag that makes hostile() accept types that are neither Enemy nor in the MONSTER
     * category.
     */
    public static final TagKey<EntityType<?>> HOSTILES = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("belnerix", "faith_hostiles"));
    private FaithTrials() {}
    /**
     * State of one endurance attempt. level is fixed when the encounter is created, attackers
     * holds at most one entry per entity type in insertion order, and lastNewType is the game time
     * at which the latest new type was added.
     */
    private static final class Encounter {
        final ServerLevel level;
        final Map<ResourceLocation, Attacker> attackers = new LinkedHashMap<>();
        long lastNewType;

        Encounter(ServerPlayer player) {
            this.level = player.m_284548_();
        }
    }

    /**
     * The first entity of a given type that wounded the player; killed is set only by
     * attackerDied.
     */
    private static final class Attacker {
        final UUID uuid;
        boolean killed;

        Attacker(LivingEntity entity) {
            this.uuid = entity.m_20148_();
        }
    }

    /**
     * Static map from player UUID to their open encounter, emptied on logout, server stop, clone,
     * dimension change and accepted death.
     */
    private static final Map<UUID, Encounter> ENCOUNTERS = new HashMap<>();

    public static void clearCombat(Player player) {
        ENCOUNTERS.remove(player.m_20148_());
    }

    /**
     * Number of distinct attacker types in the player's open encounter, or 0 when there is none.
     */
    public static int combatTypes(ServerPlayer player) {
        Encounter encounter = ENCOUNTERS.get(player.m_20148_());
        return encounter == null ? 0 : encounter.attackers.size();
    }

    /**
     * Game time at which the window closes, e.g. lastNewType 1000 gives 1200; combatTick drops the
     * encounter on that tick because age 200 fails the age < 200 rule.
     */
    public static long combatDeadline(ServerPlayer player) {
        Encounter encounter = ENCOUNTERS.get(player.m_20148_());
        return encounter == null ? 0L : encounter.lastNewType + 200L;
    }

    /**
     * Runs combatTick first so a stale encounter is dropped before a new attacker type is added;
     * an accepted death discards the attempt outright.
     */
    public static void hostileWound(ServerPlayer player, DamageSource source, double healthLost, boolean acceptedDeath) {
        combatTick(player);
        if (acceptedDeath) { clearCombat(player); return; }
        if (!eligible(player) || !Double.isFinite(healthLost) || healthLost <= 0.0 || FaithTrialData.done(player, FaithPatron.ACHILLES, "endurance")) { return; }
        if (!(source.m_7639_() instanceof LivingEntity attacker) || !attacker.m_6084_() || attacker.m_9236_() != player.m_9236_() || !hostile(player, attacker)) { return; }
        // A new encounter is bound to the player's current level, so later level changes end it in
        // combatTick.
        Encounter encounter = ENCOUNTERS.computeIfAbsent(player.m_20148_(), uuid -> new Encounter(player));
        // Types with no registry key are never recorded, and a second entity of an already
        // recorded type is ignored, so neither its wounds nor its death count.
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(attacker.m_6095_());
        // Each new attacker type restarts the 200-tick window
        if (type != null && !encounter.attackers.containsKey(type)) { encounter.attackers.put(type, new Attacker(attacker)); encounter.lastNewType = player.m_284548_().m_46467_(); }
    }

    public static void combatTick(ServerPlayer player) {
        Encounter encounter = ENCOUNTERS.get(player.m_20148_());
        if (encounter == null) { return; }
        // Age is measured from the last new type; a negative age, which means the clock moved
        // back, also ends the encounter.
        long age = player.m_284548_().m_46467_() - encounter.lastNewType;
        if (!eligible(player) || encounter.level != player.m_284548_() || age < 0L || age >= 200L) { clearCombat(player); return; }
        // Any surviving attacker that is gone, no longer hostile or too far away ends the encounter
        for (Attacker attacker : encounter.attackers.values()) {
            if (attacker.killed) { continue; }
            // The lookup is by UUID in the encounter's level, so an entity that is unloaded there
            // or has moved elsewhere is not found and fails the check below.
            Entity live = encounter.level.m_8791_(attacker.uuid);
            // Distance is compared squared, so the limit is 96 blocks; killed attackers are
            // skipped so their deaths don't end the encounter.
            if (!(live instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_() || !hostile(player, living) || living.m_20280_(player) > 96D * 96D) { clearCombat(player); return; }
        }
    }

    /**
     * Scans every encounter because the same entity may be recorded for several players; calls on
     * the client side are ignored.
     */
    public static void attackerDied(LivingEntity entity, DamageSource source) {
        if (entity.m_9236_().f_46443_) { return; }
        for (Iterator<Map.Entry<UUID, Encounter>> iterator = ENCOUNTERS.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<UUID, Encounter> entry = iterator.next(); Encounter encounter = entry.getValue(); Attacker matched = null;
            for (Attacker candidate : encounter.attackers.values()) if (candidate.uuid.equals(entity.m_20148_())) { matched = candidate; break; }
            if (matched == null || matched.killed) continue;
            // The owning player is looked up among online players, with the killer used as a
            // fallback when its UUID matches the encounter's key.
            ServerPlayer player = entity.m_20194_().m_6846_().m_11259_(entry.getKey());
            if (player == null && source.m_7639_() instanceof ServerPlayer onlineSource && onlineSource.m_20148_().equals(entry.getKey())) player = onlineSource;
            long age = encounter.level.m_46467_() - encounter.lastNewType;
            // A recorded attacker dying to anyone other than that player, outside the window, in
            // another level, or after it stopped counting as hostile drops the whole encounter, so
            // that attempt fails.
            if (player == null || source.m_7639_() != player || !eligible(player) || player.m_284548_() != encounter.level || age < 0L || age >= 200L || !hostile(player, entity)) { iterator.remove(); continue; }
            matched.killed = true;
            // Needs at least five recorded types, all killed; e.g. five types with four killed
            // keeps waiting, and a sixth new type resets the 200-tick window. The entry is removed
            // before complete runs.
            if (encounter.attackers.size() >= 5 && encounter.attackers.values().stream().allMatch(stored -> stored.killed)) { iterator.remove(); complete(player, FaithPatron.ACHILLES, "endurance"); }
        }
    }

    @SubscribeEvent public static void left(PlayerEvent.PlayerLoggedOutEvent event) { clearCombat(event.getEntity()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { ENCOUNTERS.clear(); }

    /**
     * Eligibility requires the faith progression unlock plus two further checks on the player's
     * own state.
     */
    public static boolean eligible(ServerPlayer player) { return FaithProgression.isUnlocked(player) && !player.m_5833_() && player.m_6084_(); }
    public static boolean hostile(ServerPlayer player, LivingEntity target) {
        // Rules out the player itself, other players, armor stands, allied entities, entities this
        // player owns, and any tamed animal; what remains must be an Enemy, in the MONSTER
        // category, or tagged HOSTILES.
        return target != player && !(target instanceof Player) && !(target instanceof ArmorStand) && !player.m_7307_(target) && !(target instanceof OwnableEntity owned && player.m_20148_().equals(owned.m_21805_())) && !(target instanceof TamableAnimal tamable && tamable.m_21824_()) && (target instanceof Enemy || target.m_6095_().m_20674_() == MobCategory.MONSTER || target.m_6095_().m_204039_(HOSTILES));
    }

    /**
     * Does nothing for ineligible players or trials already done, and throws when trialId is not
     * in the patron's trials list. The flag is written before allDone so the feedback counts this
     * trial; grant runs before OracleProgression, sync and feedback.
     */
    public static void complete(ServerPlayer player, FaithPatron patron, String trialId) {
        if (!eligible(player) || FaithTrialData.done(player, patron, trialId)) { return; }
        boolean valid = false; for (String id : patron.trials) if (id.equals(trialId)) valid = true;
        if (!valid) throw new IllegalArgumentException("Unknown faith trial " + patron + "/" + trialId);
        CompoundTag tag = FaithTrialData.patron(player, patron); tag.m_128379_("trial_" + trialId, true);
        boolean complete = FaithTrialData.allDone(player, patron);
        grant(player, patron);
        OracleProgression.trialCompleted(player, patron, trialId);
        FaithNetwork.sync(player);
        FaithFeedback.show(player, patron, complete);
    }

    // Hands out proofs for trials finished before proofs were granted on completion
    public static void reconcileProofs(ServerPlayer player) {
        // Returns before stamping the policy version when the player is ineligible, so tick keeps
        // calling this each tick until the player qualifies.
        if (!eligible(player)) return;
        for (FaithPatron patron : FaithPatron.values()) if (FaithTrialData.anyDone(player, patron)) grant(player, patron);
        FaithTrialData.root(player).m_128405_("proof_policy_version", 1);
    }

    /**
     * The proof_granted flag in the patron tag limits each patron to one proof; it is set before
     * the item is handed over.
     */
    private static void grant(ServerPlayer player, FaithPatron patron) {
        CompoundTag tag = FaithTrialData.patron(player, patron); if (tag.m_128471_("proof_granted")) return;
        tag.m_128379_("proof_granted", true); ItemStack stack = new ItemStack(patron.proof());
        player.m_150109_().m_36054_(stack);
        // Whatever does not fit in the inventory is dropped for the player
        if (!stack.m_41619_()) { ItemEntity item = player.m_36176_(stack, false); if (item != null) { item.m_266426_(player.m_20148_()); item.m_32061_(); } }
        player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
    }

    /**
     * The caller supplies the count of unique targets; five or more completes the Achilles sweep
     * trial.
     */
    public static void sweep(ServerPlayer player, int unique) { if (unique >= 5) complete(player, FaithPatron.ACHILLES, "sweep"); }
    /**
     * Clears low_health_kills whenever health reaches 20% of max or the player is no longer alive,
     * so the ten kills must happen in one unbroken low-health stretch; e.g. with max health 20,
     * health 4 or more resets the count.
     */
    public static void healthChanged(ServerPlayer player) {
        if (!FaithProgression.isUnlocked(player)) return;
        PatronTrials.healthChanged(player);
        if (player.m_21223_() >= player.m_21233_() * 0.2F || !player.m_6084_()) FaithTrialData.patron(player, FaithPatron.ACHILLES).m_128473_("low_health_kills");
    }
    /**
     * Any finite positive damage resets the night-hunt count. A totem use or death resets life
     * data; otherwise, for an eligible player, a non-lethal fall from more than 100 blocks
     * completes the Artemis fall trial.
     */
    public static void receivedDamage(ServerPlayer player, double effectiveDamage, float maxHealthAtHit, boolean fall, float fallDistance, boolean lethal, boolean totem) {
        if (!FaithProgression.isUnlocked(player)) return;
        if (!Double.isFinite(effectiveDamage) || effectiveDamage <= 0.0) return;
        FaithTrialData.patron(player, FaithPatron.ARTEMIS).m_128473_("night_kills");
        healthChanged(player);
        if (totem || !player.m_6084_()) FaithTrialData.resetLife(player); else if (eligible(player) && fall && fallDistance > 100F && !lethal) complete(player, FaithPatron.ARTEMIS, "fall");
    }

    /**
     * Arrows are tagged when they join a server level; tridents and arrows not owned by a server
     * player are skipped.
     */
    @SubscribeEvent public static void arrowLaunched(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof AbstractArrow arrow) || arrow instanceof ThrownTrident || !(arrow.m_19749_() instanceof ServerPlayer player)) return;
        if (!eligible(player)) { arrow.getPersistentData().m_128379_(UNOBSERVED_SHOT, true); return; }
        // Arrows loaded from disk, arrows marked unobserved, and arrows that already have a
        // compound SHOT tag keep whatever they carry, so the recorded origin stays the launch
        // point.
        if (event.loadedFromDisk() || arrow.getPersistentData().m_128471_(UNOBSERVED_SHOT) || arrow.getPersistentData().m_128425_(SHOT, 10)) return;
        CompoundTag shot = new CompoundTag(); Vec3 origin = player.m_20182_();
        // The epoch ties the shot to the shooter's current life_epoch; ownArrow rejects the arrow
        // once that value differs.
        shot.m_128362_("shooter", player.m_20148_()); shot.m_128405_("epoch", FaithTrialData.root(player).m_128451_("life_epoch"));
        shot.m_128347_("x", origin.f_82479_); shot.m_128347_("y", origin.f_82480_); shot.m_128347_("z", origin.f_82481_);
        // Records whether the biome at the shooter's position is in the checked biome tag; killed
        // requires the target's biome to be in the same tag.
        shot.m_128379_("forest", player.m_9236_().m_204166_(player.m_20183_()).m_203656_(BiomeTags.f_207611_));
        shot.m_128359_("dimension", player.m_9236_().m_46472_().m_135782_().toString()); arrow.getPersistentData().m_128365_(SHOT, shot);
    }
    /**
     * Returns the arrow only when it is the direct source, is not a trident, and is both owned and
     * fired by this player, with a SHOT whose shooter and epoch match; an arrow without SHOT reads
     * as an empty compound and yields null.
     */
    private static AbstractArrow ownArrow(ServerPlayer player, DamageSource source) {
        if (!(source.m_7640_() instanceof AbstractArrow arrow) || arrow instanceof ThrownTrident || arrow.m_19749_() != player || source.m_7639_() != player) return null;
        CompoundTag shot = arrow.getPersistentData().m_128469_(SHOT);
        return shot.m_128403_("shooter") && shot.m_128342_("shooter").equals(player.m_20148_()) && shot.m_128451_("epoch") == FaithTrialData.root(player).m_128451_("life_epoch") ? arrow : null;
    }

    /**
     * Runs at lowest priority so other handlers see the death event first.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void killed(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !eligible(player)) return;
        LivingEntity target = event.getEntity(); AbstractArrow arrow = ownArrow(player, event.getSource());
        // A rabbit killed by the player's own arrow counts as a longshot when the shot was taken
        // in that biome tag, in the same dimension, and the rabbit also stands in a tagged biome.
        if (target instanceof Rabbit && arrow != null) {
            CompoundTag shot = arrow.getPersistentData().m_128469_(SHOT);
            if (shot.m_128403_("shooter") && shot.m_128342_("shooter").equals(player.m_20148_()) && shot.m_128471_("forest")
                    && shot.m_128461_("dimension").equals(target.m_9236_().m_46472_().m_135782_().toString())
                    && target.m_9236_().m_204166_(target.m_20183_()).m_203656_(BiomeTags.f_207611_)) {
                Vec3 origin = new Vec3(shot.m_128459_("x"), shot.m_128459_("y"), shot.m_128459_("z"));
                // Squared distance against 2500 means at least 50 blocks between launch point and
                // rabbit.
                if (origin.m_82557_(target.m_20182_()) >= 50D * 50D) complete(player, FaithPatron.ARTEMIS, "longshot");
            }
        }
        // The counters below count only hostile kills.
        if (!hostile(player, target)) return;
        // Called first so the low-health count is reset if health rose to 20% or more before this
        // kill.
        healthChanged(player);
        if (!FaithTrialData.done(player, FaithPatron.ACHILLES, "low_health") && player.m_21223_() < player.m_21233_() * 0.2F) {
            CompoundTag tag = FaithTrialData.patron(player, FaithPatron.ACHILLES); int kills = tag.m_128451_("low_health_kills") + 1;
            tag.m_128405_("low_health_kills", kills); if (kills >= 10) complete(player, FaithPatron.ACHILLES, "low_health");
        }
        // sameNight runs before the increment and may reset the count when a new night has
        // started, so ten arrow kills must fall within one night.
        if (arrow != null && sameNight(player) && !FaithTrialData.done(player, FaithPatron.ARTEMIS, "night_hunt")) {
            CompoundTag tag = FaithTrialData.patron(player, FaithPatron.ARTEMIS); int kills = tag.m_128451_("night_kills") + 1;
            tag.m_128405_("night_kills", kills); if (kills >= 10) complete(player, FaithPatron.ARTEMIS, "night_hunt");
        }
    }
    // Tracks whether the player is still within the same night; resets the night progress otherwise
    public static boolean sameNight(ServerPlayer player) {
        if (!FaithProgression.isUnlocked(player)) return false;
        // Time is split into 24000-tick days; e.g. time 37000 gives day 1 and phase 13000, which
        // is night, since night spans phases 13000 to 22999.
        long time = player.m_9236_().m_46468_();
        long phase = Math.floorMod(time, 24000L);
        long day = Math.floorDiv(time, 24000L);
        // Night tracking applies only in dimensions whose dimension type fails the check here.
        if (!player.m_9236_().m_6042_().m_63967_() && phase >= 13000L && phase < 23000L) {
            CompoundTag tag = FaithTrialData.patron(player, FaithPatron.ARTEMIS); String dimension = player.m_9236_().m_46472_().m_135782_().toString();
            // Progress restarts when no night is recorded yet, the day number or dimension
            // differs, or time ran backwards since the last call.
            if (!tag.m_128441_("night_day") || tag.m_128454_("night_day") != day || !dimension.equals(tag.m_128461_("night_dimension")) || time < tag.m_128454_("night_last_time")) { FaithTrialData.resetNight(player); tag.m_128356_("night_day", day); tag.m_128359_("night_dimension", dimension); }
            tag.m_128356_("night_last_time", time); return true;
        }
        // Any call outside night clears night progress, so a daytime tick wipes an unfinished
        // hunt.
        FaithTrialData.resetNight(player); return false;
    }

    @SubscribeEvent(priority=EventPriority.LOWEST) public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player && FaithProgression.isUnlocked(player)) FaithTrialData.resetLife(player); }
    /**
     * Also receives cancelled damage, forwarding it to FaithDamageHooks along with its source.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST, receiveCanceled=true) public static void cancelledDamage(LivingDamageEvent event) {
        if (event.isCanceled() && event.getEntity() instanceof ServerPlayer player) FaithDamageHooks.cancelledDamage(player, event.getSource());
    }
    /**
     * Copies oracle data and a copy of the faith_trials compound onto the new player entity so
     * progress carries over. On a respawn after death, war-life data, life data and the Hebe
     * hidden trial are also reset.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        OracleProgression.copy(event.getOriginal(), event.getEntity());
        if (event.getOriginal().getPersistentData().m_128425_("belnerix:faith_trials", 10)) event.getEntity().getPersistentData().m_128365_("belnerix:faith_trials", event.getOriginal().getPersistentData().m_128469_("belnerix:faith_trials").m_6426_());
        clearCombat(event.getOriginal());
        if (event.isWasDeath() && FaithProgression.isUnlocked(event.getEntity())) { FaithTrialData.resetWarLife(event.getEntity()); FaithTrialData.resetLife(event.getEntity()); HebeHiddenTrial.died(event.getEntity()); }
    }
    /**
     * Handles only the END phase for unlocked server players: it expires combat, runs proof
     * reconciliation once, applies the health reset, and keeps night state current until
     * night_hunt is done.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !FaithProgression.isUnlocked(player)) return;
        combatTick(player);
        if (FaithTrialData.root(player).m_128451_("proof_policy_version") < 1) reconcileProofs(player);
        healthChanged(player); if (!FaithTrialData.done(player, FaithPatron.ARTEMIS, "night_hunt")) sameNight(player);
    }
    /**
     * A dimension change ends any encounter and, for unlocked players, clears night progress.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clearCombat(event.getEntity()); if (FaithProgression.isUnlocked(event.getEntity())) FaithTrialData.resetNight(event.getEntity()); }
}
