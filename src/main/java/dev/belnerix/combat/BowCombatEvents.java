/*
 * Tags arrows shot from ArtemisBowItem bows with a versioned shot compound, turns that compound
 * into a damage source, and follows each hit through the damage pipeline with a per-target stack
 * of damage frames. The hooks are meant to run in order on one source object: beginDamage pushes a
 * frame, then onHurt, addTitanMagic, typedMultiplier, afterHurtEvents, captureFinalEvent,
 * afterDamageEvents and confirmDamage all find the hit context only while that frame is on top,
 * and endDamage pops it. A per-player guardian state arms after a quiet stretch holding an
 * awakened bow and boosts one qualifying hit per arming. Confirmed damage dealt or taken disarms
 * it. All frames and reservations are dropped at the end of each server tick.
 */
package dev.belnerix.combat;

import dev.belnerix.ArtemisBowItem;
import dev.belnerix.ModEffects;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.brazen.BrazenTransactions;
import dev.belnerix.combat.mixin.TitanMagicAccess;
import dev.belnerix.core.ModIds;
import dev.belnerix.crown.CrownCombat;
import dev.belnerix.crown.CrownInventory;
import dev.belnerix.effects.ArrowVfxDataAccess;
import dev.belnerix.effects.ArtemisArrowSync;
import dev.belnerix.effects.BowVisualSync;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.forge.ForgeTierBalance;
import dev.belnerix.heracles.HeraclesWoundSource;
import dev.belnerix.mirror.rite.RiteRules;
import dev.belnerix.relics.ForgedBow;
import dev.belnerix.titan.TitanForgeLevel;
import dev.belnerix.twins.FateContract;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Arrow truth, guardian state, combat markers, and final-damage correlation. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class BowCombatEvents {
    /**
     * SHOT_KEY names the compound that configureArrow writes into the arrow's persistent data and
     * createArrowSource reads back; BOW_ID_KEY names the UUID that bowIdentity keeps in the bow's
     * own tag.
     */
    public static final String SHOT_KEY = "belnerix:ArtemisShot";
    public static final String BOW_ID_KEY = "belnerix:ArtemisBowId";
    /**
     * createArrowSource picks one of these three keys: TRUE_ARROW for a true shot from an awakened
     * or forged bow, else AWAKENED_ARROW for an awakened bow, else ARROW.
     */
    public static final ResourceKey<DamageType> ARROW = ResourceKey.m_135785_(Registries.f_268580_,
            ModIds.id("artemis_arrow"));
    public static final ResourceKey<DamageType> AWAKENED_ARROW = ResourceKey.m_135785_(Registries.f_268580_,
            ModIds.id("artemis_awakened_arrow"));
    public static final ResourceKey<DamageType> TRUE_ARROW = ResourceKey.m_135785_(Registries.f_268580_,
            ModIds.id("artemis_true_arrow"));

    /**
     * Weak keys let an entry go once its player or target is no longer strongly held; logout also
     * removes the player's entries.
     */
    private static final Map<Player, GuardianState> GUARDIANS = new WeakHashMap<>();
    /**
     * Newest frame is on top, so a damage call nested inside another pushes above the outer one
     * and must be popped first.
     */
    private static final Map<LivingEntity, Deque<DamageFrame>> HITS = new WeakHashMap<>();
    /**
     * Context is null for frames pushed only to keep nesting aligned under an existing stack.
     */
    private record DamageFrame(DamageSource source, @Nullable HitContext context) { }

    private BowCombatEvents() { }

    /**
     * quietSince is the tick the quiet timer restarted, activation counts successful armings, held
     * is compared by reference with the current guardian bow, and reservedHit marks that this
     * arming's bonus has been spent.
     */
    private static final class GuardianState {
        long quietSince;
        long activation;
        @Nullable ItemStack held;
        boolean armed;
        @Nullable HitContext reservedHit;
        GuardianState(long now) {
            this.quietSince = now;
        }
    }

    /**
     * Per-hit data shared by the pipeline hooks; the event fields are kept only until
     * releaseEvents clears them.
     */
    private static final class HitContext {
        float baseline;
        float multiplier;
        float magicRaw;
        float magicShare;
        boolean magicJoined;
        final boolean trueShot;
        final @Nullable Player guardian;
        final long activation;
        boolean defensiveReplacement;
        @Nullable LivingHurtEvent hurtEvent;
        @Nullable LivingDamageEvent damageEvent;

        /**
         * Baseline is the raw amount times the critical multiplier, floored at zero: amount 6 with
         * multiplier 1.5 gives 9. The guardian and its activation count are snapshotted here, and
         * the GUARDIANS lookup relies on isGuarded having found a state.
         */
        HitContext(DamageSource source, float amount) {
            float critical = source instanceof ArtemisArrowDamageSource arrow ? arrow.criticalMultiplier() : 1.0F;
            this.guardian = source.m_7639_() instanceof Player player && isGuarded(player) ? player : null;
            this.activation = this.guardian == null ? -1L
                    : GUARDIANS.get(this.guardian).activation;
            this.multiplier = critical;
            this.baseline = Math.max(0.0F, amount * this.multiplier);
            this.trueShot = source instanceof ArtemisArrowDamageSource arrow && arrow.isTrueShot();
        }
    }

    /**
     * Base 0.6 awakened or 0.2 otherwise, plus 0.2 or 0.1 each for forest and night: awakened in a
     * forest at night gives 1.0, unawakened in a forest by day gives 0.3.
     */
    public static float criticalChance(boolean awakened, boolean forest, boolean night) {
        return (awakened ? 0.6F : 0.20F)
                + (forest ? (awakened ? 0.20F : 0.10F) : 0.0F)
                + (night ? (awakened ? 0.20F : 0.10F) : 0.0F);
    }

    /**
     * Base 2.0 or 1.5, plus 0.25 or 0.20 each for forest and night: awakened with both gives 2.5,
     * unawakened at night only gives 1.7.
     */
    public static float criticalDamage(boolean awakened, boolean forest, boolean night) {
        return (awakened ? 2.0F : 1.5F)
                + (forest ? (awakened ? 0.25F : 0.20F) : 0.0F)
                + (night ? (awakened ? 0.25F : 0.20F) : 0.0F);
    }

    /**
     * Awakened bows ignore the tier and use the fixed table; other bows start from the tier's
     * chance and add 0.10 each for forest and night.
     */
    public static float criticalChance(
            boolean awakened, int tier, boolean forest, boolean night) {
        return awakened ? criticalChance(true, forest, night)
                : ForgeTierBalance.bowChance(tier)
                        + (forest ? 0.10F : 0.0F) + (night ? 0.10F : 0.0F);
    }

    /**
     * Same split as the chance: tier critical for unawakened bows, plus 0.20 each for forest and
     * night.
     */
    public static float criticalDamage(
            boolean awakened, int tier, boolean forest, boolean night) {
        return awakened ? criticalDamage(true, forest, night)
                : ForgeTierBalance.bowCritical(tier)
                        + (forest ? 0.20F : 0.0F) + (night ? 0.20F : 0.0F);
    }

    public static boolean isForest(Player player) {
        return player.m_9236_().m_204166_(player.m_20183_())
                .m_203656_(BiomeTags.f_207611_);
    }

    public static boolean isNight(Player player) {
        // floorMod keeps the day time in 0 to 23999 even when negative; 37000 maps to 13000, which
        // is inside the night window of 13000 up to but excluding 23000, and the dimension flag
        // f_223549_ must also be set.
        long time = Math.floorMod(player.m_9236_().m_46468_(), 24000L);
        return player.m_9236_().m_6042_().f_223549_()
                && time >= 13_000L && time < 23_000L;
    }

    /**
     * The first call writes a random UUID into the stack's tag, so later calls return the same id.
     */
    public static UUID bowIdentity(ItemStack bow) {
        CompoundTag data = bow.m_41784_();
        if (!data.m_128403_(BOW_ID_KEY)) {
            data.m_128362_(BOW_ID_KEY, UUID.randomUUID());
        }
        return data.m_128342_(BOW_ID_KEY);
    }

    public static void configureArrow(
            AbstractArrow arrow, Player player, ItemStack bow, int usedTicks) {
        // Full draw means drawPower reached 1.0; a non-Artemis item yields false, and the overload
        // then returns early anyway.
        configureArrow(arrow, player, bow, usedTicks,
                bow.m_41720_() instanceof ArtemisBowItem item
                        && item.drawPower(usedTicks) >= 1.0F);
    }

    public static void configureArrow(
            AbstractArrow arrow, Player player, ItemStack bow, int usedTicks,
            boolean fullDraw) {
        // Works only while f_46443_ is false and only for ArtemisBowItem stacks.
        if (player.m_9236_().f_46443_ || !(bow.m_41720_() instanceof ArtemisBowItem item)) return;
        boolean forest = isForest(player);
        boolean night = isNight(player);
        boolean awakened = item.isAwakened();
        boolean forged = ForgedBow.isForged(bow);
        int titan = TitanForgeLevel.level(bow);
        // An awakened bow needs at least trueShotTicks of draw; otherwise the ability must be
        // allowed before ForgedBow.nextIsTrueShot is called at all.
        boolean trueShot = awakened
                ? usedTicks >= ArtemisBowItem.trueShotTicks(bow)
                : ArtifactAbilityRegistry.allowed(player, bow, "bow.forged_shot")
                        && ForgedBow.nextIsTrueShot(bow, fullDraw);
        CompoundTag shot = new CompoundTag();
        shot.m_128405_("Titan", titan);
        // createArrowSource rejects any compound whose Version is not 1.
        shot.m_128405_("Version", 1);
        shot.m_128362_("BowId", bowIdentity(bow));
        shot.m_128379_("Awakened", awakened);
        shot.m_128379_("Forged", forged);
        // ForgeLevel is written first because the critical roll below reads it back as the tier.
        shot.m_128405_("ForgeLevel", DivineForgeProgress.level(bow));
        shot.m_128379_("Forest", forest);
        shot.m_128379_("Night", night);
        // The random roll happens only when the critical ability is allowed, and RiteRules.chance
        // may adjust the computed chance.
        shot.m_128379_("Critical", ArtifactAbilityRegistry.allowed(player, bow, "bow.critical")
                && player.m_217043_().m_188501_() < RiteRules.chance(player, "bow_chance",
                        criticalChance(awakened, shot.m_128451_("ForgeLevel"), forest, night)));
        // Half of the rite snapshot's bow multiplier is stored: 3.0 becomes 1.5.
        if (RiteRules.active(player)) {
            shot.m_128350_("RiteCriticalMultiplier",
                    (float) RiteRules.snapshot(player).m_128469_("Critical")
                            .m_128459_("bow_multiplier") * 0.5F);
        }
        shot.m_128379_("TrueShot", trueShot);
        // The compound must be complete before this point, since the crown snapshot and the visual
        // style both follow it; the star trail shows for awakened or true shots.
        arrow.getPersistentData().m_128365_(SHOT_KEY, shot);
        CrownCombat.snapshot(arrow, player, fullDraw);
        ((ArrowVfxDataAccess) arrow).belnerix$moonStyle(BowVisualSync.style(shot));
        ((ArrowVfxDataAccess) arrow).imaginationkiller$setStarTrail(awakened || trueShot);
    }

    public static @Nullable ArtemisArrowDamageSource createArrowSource(
            AbstractArrow arrow, @Nullable Entity owner) {
        // 10 is the compound tag type id
        if (arrow.m_9236_().f_46443_ || !arrow.getPersistentData().m_128425_(SHOT_KEY, 10)) return null;
        CompoundTag shot = arrow.getPersistentData().m_128469_(SHOT_KEY);
        if (shot.m_128451_("Version") != 1 || !shot.m_128403_("BowId")) return null;
        // A stored TrueShot flag counts only when the shot was also Awakened or Forged.
        boolean trueShot = shot.m_128471_("TrueShot")
                && (shot.m_128471_("Awakened") || shot.m_128471_("Forged"));
        ResourceKey<DamageType> type = trueShot ? TRUE_ARROW
                : shot.m_128471_("Awakened") ? AWAKENED_ARROW : ARROW;
        return ModDamageSources.arrow(arrow, owner, shot, type);
    }

    private static boolean holdsAwakenedBow(Player player) {
        // The bow comes from CrownInventory.guardianBow, not from a fixed hand.
        ItemStack bowStack = CrownInventory.guardianBow(player);
        return bowStack.m_41720_() instanceof ArtemisBowItem bow
                && bow.isAwakened() && ArtifactAbilityRegistry.allowed(player, bowStack, "bow.guardian");
    }

    public static boolean isGuarded(Player player) {
        if (!holdsAwakenedBow(player)) return false;
        // While f_46443_ is set the answer is the tracked flag that refreshGuardian keeps, not the
        // state map.
        if (player.m_9236_().f_46443_) return ((GuardianStateAccess) player).imaginationkiller$isGuardianTracked();
        if (!player.m_21023_(ModEffects.SOLITARY_GUARDIAN.get())) return false;
        GuardianState state = GUARDIANS.get(player);
        // Reference equality means any other stack object, even an identical copy, is not guarded
        // until refreshGuardian resets and rearms.
        return state != null && state.armed && state.held == CrownInventory.guardianBow(player);
    }

    /**
     * Runs each player tick end; losing the bow, being dead or matching m_5833_ resets the timer
     * and disarms, and a new stack object restarts the timer.
     */
    public static void refreshGuardian(Player player) {
        if (player.m_9236_().f_46443_) return;
        long now = player.m_9236_().m_46467_();
        GuardianState state = GUARDIANS.computeIfAbsent(player, ignored -> new GuardianState(now));
        if (!holdsAwakenedBow(player) || !player.m_6084_() || player.m_5833_()) {
            state.held = null;
            state.quietSince = now;
            disarm(player, state);
            return;
        }
        ItemStack held = CrownInventory.guardianBow(player);
        if (state.held != held) {
            state.held = held;
            state.quietSince = now;
            disarm(player, state);
        }
        // Pulls the timer back if the clock went behind it, so the quiet period cannot be
        // stretched by a past value.
        if (now < state.quietSince) state.quietSince = now;
        // Arms only after more than 100 quiet ticks: quiet since tick 1000 arms at tick 1101, with
        // an endless effect; activation rises only if the effect was added.
        if (!state.armed && now - state.quietSince > 100L) {
            state.armed = player.m_7292_(new MobEffectInstance(ModEffects.SOLITARY_GUARDIAN.get(), -1, 0, false, false, true));
            if (state.armed) { state.activation++; GuardianStealth.activated(player); }
        } else if (state.armed && !player.m_21023_(ModEffects.SOLITARY_GUARDIAN.get())) {
            GuardianStealth.deactivated(player); state.armed = false; state.quietSince = now;
        }
        ((GuardianStateAccess) player).imaginationkiller$setGuardianTracked(isGuarded(player));
    }

    /**
     * Clears the reservation too, so the next arming can spend its bonus again.
     */
    private static void disarm(Player player, GuardianState state) {
        GuardianStealth.deactivated(player);
        state.armed = false; state.reservedHit = null;
        ((GuardianStateAccess) player).imaginationkiller$setGuardianTracked(false);
        if (player.m_21023_(ModEffects.SOLITARY_GUARDIAN.get())) player.m_21195_(ModEffects.SOLITARY_GUARDIAN.get());
    }

    /**
     * Any confirmed damage dealt or taken restarts the quiet timer and drops guardian status.
     */
    private static void enteredCombat(Player player) {
        GuardianState state = GUARDIANS.computeIfAbsent(player, ignored -> new GuardianState(player.m_9236_().m_46467_()));
        state.quietSince = player.m_9236_().m_46467_();
        disarm(player, state);
    }

    /**
     * Only the top frame counts, and only for the very same source object, so hooks for a nested
     * or different source see null.
     */
    private static @Nullable HitContext context(LivingEntity target, DamageSource source) {
        Deque<DamageFrame> frames = HITS.get(target);
        return frames != null && !frames.isEmpty() && frames.peek().source() == source
                ? frames.peek().context() : null;
    }

    /** Pushes a damage frame; only relevant hits carry a hit context. */
    public static void beginDamage(LivingEntity target, DamageSource source, float amount) {
        if (target.m_9236_().f_46443_) return;
        boolean relevant = !(source instanceof HeraclesWoundSource)
                && !(source instanceof FateContract.ContractSource)
                && (source instanceof ArtemisArrowDamageSource
                    || source.m_7639_() instanceof Player player && isGuarded(player));
        // Irrelevant sources are still pushed when the target has a stack, so endDamage pops
        // frames in step with nested calls.
        if (!relevant && !HITS.containsKey(target)) return;
        HitContext hit = relevant ? new HitContext(source, amount) : null;
        HITS.computeIfAbsent(target, ignored -> new ArrayDeque<>()).push(
                new DamageFrame(source, hit));
    }

    public static void endDamage(LivingEntity target, DamageSource source) {
        if (target.m_9236_().f_46443_) return;
        Deque<DamageFrame> frames = HITS.get(target);
        // A mismatched source leaves the stack untouched; the map entry is dropped once empty.
        if (frames == null || frames.isEmpty() || frames.peek().source() != source) return;
        frames.pop(); if (frames.isEmpty()) HITS.remove(target);
    }

    public static float addTitanMagic(LivingEntity target, DamageSource source, float ordinary) {
        HitContext hit = context(target, source);
        // magicJoined limits the extra magic damage to one addition per hit.
        if (hit == null || hit.magicJoined || !(source instanceof ArtemisArrowDamageSource arrow)
                || arrow.magicFraction() <= 0.0F) return ordinary;
        hit.magicJoined = true;
        DamageSource magic = new DamageSource(
                ModDamageSources.holder(target.m_9236_(), DamageTypes.f_268530_),
                source.m_7640_(), source.m_7639_());
        // The magic part uses the hurt event's amount when captured, else the baseline, times the
        // arrow's magic fraction.
        float extra = ((TitanMagicAccess) target).titan$magic(
                magic, (hit.hurtEvent != null
                        ? Math.max(0.0F, hit.hurtEvent.getAmount()) : hit.baseline)
                        * arrow.magicFraction());
        // Non-finite or negative extra damage is treated as zero; with ordinary 6 and extra 2 the
        // magic share is 0.25.
        extra = Float.isFinite(extra) ? Math.max(0.0F, extra) : 0.0F;
        hit.magicShare = ordinary + extra > 0.0F ? extra / (ordinary + extra) : 0.0F;
        return ordinary + extra;
    }

    public static double typedMultiplier(
            LivingEntity target, DamageSource source, double physical, double magical) {
        HitContext hit = context(target, source);
        // The physical multiplier slides toward the magical one by the magic share: physical 1.0,
        // magical 0.5, share 0.25 gives 0.875.
        return CrownCombat.typedMultiplier(target, source,
                hit == null ? physical : physical + (magical - physical) * hit.magicShare, magical);
    }

    /**
     * Dropping the event references keeps the context from holding finished events.
     */
    private static void releaseEvents(@Nullable HitContext hit) {
        if (hit != null) { hit.hurtEvent = null; hit.damageEvent = null; }
    }

    /**
     * Highest priority so later listeners see the critical-scaled amount; canceled events are
     * still recorded so afterHurtEvents can see the cancellation.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        HitContext hit = context(event.getEntity(), event.getSource());
        if (hit == null) return;
        hit.hurtEvent = event;
        if (!event.isCanceled()) event.setAmount(event.getAmount() * hit.multiplier);
    }

    /** Captures the final damage event for the current hit. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void captureFinalEvent(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        HitContext hit = context(event.getEntity(), event.getSource());
        if (hit != null) hit.damageEvent = event;
    }

    public static float afterHurtEvents(
            LivingEntity target, DamageSource source, float amount) {
        HitContext hit = context(target, source);
        if (hit == null) return amount;
        // A canceled hurt event leaves the amount as is and ends the hit's tracking of events.
        if (hit.hurtEvent != null && hit.hurtEvent.isCanceled()) {
            releaseEvents(hit);
            return amount;
        }
        hit.magicRaw = Math.max(0.0F, amount);
        // True shots never fall below the baseline: baseline 9 and amount 7 returns 9, and the
        // raised baseline feeds finalizeDamage.
        if (hit.trueShot) {
            hit.baseline = Math.max(hit.baseline, amount);
            return hit.baseline;
        }
        if (amount <= 0.0F) releaseEvents(hit);
        return amount;
    }

    public static float finalizeDamage(LivingEntity target, DamageSource source, float amount) {
        HitContext hit = context(target, source);
        // The baseline floor applies only to true shots whose damage TrueDamageSettlement does not
        // already manage.
        return hit != null && hit.trueShot
                && !TrueDamageSettlement.managed(target, source)
                ? Math.max(amount,
                        BrazenTransactions.withBonusFloor(target, source, hit.baseline)) : amount;
    }

    public static void markDefensiveReplacement(LivingEntity target, DamageSource source) {
        HitContext hit = context(target, source);
        // A defensive replacement blocks the guardian bonus unless the hit is a true shot.
        if (hit != null) hit.defensiveReplacement = true;
    }

    public static float afterDamageEvents(
            LivingEntity target, DamageSource source, float amount) {
        HitContext hit = context(target, source);
        if (hit == null) return amount;
        if (hit.damageEvent != null && hit.damageEvent.isCanceled()) {
            releaseEvents(hit);
            return amount;
        }
        float result = finalizeDamage(target, source, amount);
        // The bonus needs positive finite damage, a guardian captured at hit time who is still
        // guarded, and an unchanged activation count with nothing reserved yet.
        if (result > 0.0F && Float.isFinite(result)
                && (hit.trueShot || !hit.defensiveReplacement)
                && hit.guardian != null && isGuarded(hit.guardian)) {
            GuardianState state = GUARDIANS.get(hit.guardian);
            if (state.activation == hit.activation && state.reservedHit == null) {
                state.reservedHit = hit;
                // A titan-forged bow doubles the hit, otherwise 1.5 times: 10 becomes 20 or 15,
                // and the settlement's fixed part is scaled the same way.
                float guardianMultiplier =
                        TitanForgeLevel.level(state.held) > 0 ? 2.0F : 1.5F;
                result *= guardianMultiplier;
                TrueDamageSettlement.scaleFixed(target, source, guardianMultiplier);
            }
        }
        // The protection cap runs after the guardian bonus and only for hits that are not true
        // shots.
        if (!hit.trueShot) {
            result = ExProtectionRules.cap(target, source, result);
        }
        releaseEvents(hit);
        return result;
    }

    public static void confirmDamage(LivingEntity target, DamageSource source, float amount) {
        // Zero, negative or non-finite amounts do not count as combat.
        if (target.m_9236_().f_46443_ || amount <= 0.0F
                || !Float.isFinite(amount)) return;
        if (target instanceof Player victim) enteredCombat(victim);
        // Heracles wounds and fate contract damage do not put their attacker into combat.
        if (source.m_7639_() instanceof Player attacker
                && !(source instanceof HeraclesWoundSource)
                && !(source instanceof FateContract.ContractSource)) {
            enteredCombat(attacker);
        }
        if (source.m_7640_() instanceof AbstractArrow arrow
                && ArtemisArrowSync.owns(arrow)) {
            Vec3 point = ((ArrowVfxDataAccess) arrow).belnerix$contact();
            // Uses the stored contact point when set, otherwise the ballistic estimate; no impact
            // is sent if both are null.
            if (point == null) {
                point = ArtemisBallistics.contact(arrow);
            }
            if (point != null) {
                ArtemisArrowSync.impact(arrow, point, true, target.m_19879_());
            }
        }
        releaseEvents(context(target, source));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs in the END phase so the guardian check sees the player's state after the tick.
        if (event.phase == TickEvent.Phase.END) refreshGuardian(event.player);
    }

    @SubscribeEvent
    public static void endServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Clears every frame and reservation so nothing carries over between server ticks.
        HITS.clear();
        for (GuardianState state : GUARDIANS.values()) state.reservedHit = null;
    }

    /**
     * Drops stealth, guardian state and effect, and any damage frames on the leaving player.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        GuardianStealth.deactivated(event.getEntity());
        GuardianState state = GUARDIANS.remove(event.getEntity());
        if (state != null) disarm(event.getEntity(), state);
        HITS.remove(event.getEntity());
    }

}
