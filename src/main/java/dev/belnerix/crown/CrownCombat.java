/*
 * Applies crown effects to one server-side damage application at a time. begin pushes a Hit
 * snapshot onto a per-thread stack, and each later hook finds it by comparing target and source by
 * identity with the top entry, so damage nested inside a hit gets its own entry. The hooks add
 * resonance magic, raise spear damage to a floor, scale crown defence and settle the Ex path, and
 * end pops the entry and applies counter, purge and theft effects once health or absorption
 * actually fell. Kills by players with memory are queued in PENDING and rewarded at the end of a
 * later server tick.
 */
package dev.belnerix.crown;

import dev.belnerix.ares.AresDamageSource;
import dev.belnerix.ares.AresSystem;
import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.brazen.BrazenTransactions;
import dev.belnerix.coeus.CoeusHistoryData;
import dev.belnerix.coeus.CoeusSword;
import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.combat.SpearDamageSource;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.combat.ex.ExSettlement;
import dev.belnerix.combat.mixin.TitanMagicAccess;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CrownCombat {
    /**
     * Key of the persistent-data compound that snapshot writes onto arrows and the Hit constructor
     * reads back.
     */
    public static final String SHOT = "belnerix:CrownShot";

    /** State of one damage application, captured before the hurt pipeline runs. */
    private static final class Hit {
        final LivingEntity target;
        final DamageSource source;
        final ServerPlayer attacker;
        final float health;
        final float absorption;
        final float raw;
        /**
         * Maximum reported by CrownTheft.original when the hit began; acceptedDeath uses it in
         * place of a fresh lookup.
         */
        final double originalMaximum;
        /**
         * Fraction of the base damage requested as extra magic damage; 0 turns the magic step off.
         */
        final double resonance;
        /**
         * Spear tier, or -1 when no spear floor applies.
         */
        final int spear;
        final boolean purge;
        final boolean victimCrown;
        /**
         * True when the attacker counted as crowned for this hit, through a worn crown or a frozen
         * arrow snapshot.
         */
        final boolean active;
        /**
         * Filled in by the HIGHEST-priority listeners so later hooks can see whether the event was
         * canceled and what amount it carries.
         */
        LivingHurtEvent hurt;
        LivingDamageEvent damage;
        /**
         * Guards that make magic, defense and finishEx act at most once per Hit.
         */
        boolean joined;
        boolean defended;
        boolean confirmed;
        boolean exJoined;
        /**
         * Extra magic granted by magic and the ordinary plus magic total; their ratio is the magic
         * share used by floor, finishEx and typedMultiplier.
         */
        float magic;
        float combined;
        /**
         * Damage event amount as first seen, compared with its later amount in finishEx.
         */
        float damageInput;

        Hit(LivingEntity target, DamageSource source, float raw) {
            this.target = target;
            this.source = source;
            this.health = target.m_21223_();
            this.absorption = target.m_6103_();
            this.originalMaximum = CrownTheft.original(target);
            this.raw = raw;
            // A self-inflicted hit leaves attacker null, which turns off every attacker-side
            // effect.
            this.attacker = source.m_7639_() instanceof ServerPlayer p && p != target ? p : null;
            this.victimCrown = CrownInventory.worn(target);
            // With no direct entity the empty compound makes the arrow test below fail.
            CompoundTag shot = source.m_7640_() == null
                    ? new CompoundTag()
                    : source.m_7640_().getPersistentData().m_128469_(SHOT);
            // Arrows carry a snapshot of the shooter's crown taken when they were fired.
            boolean arrow = source instanceof ArtemisArrowDamageSource
                    && shot.m_128441_("Enabled");
            // An Artemis arrow with a snapshot uses only the snapshot: Enabled false leaves the
            // hit inactive even if the shooter wears the crown now, while other sources check the
            // worn crown live.
            boolean frozen = arrow && shot.m_128471_("Enabled");
            boolean active = attacker != null
                    && (frozen || !arrow && CrownInventory.worn(attacker));
            this.active = active;
            // Frozen arrows reuse the stored resonance; live hits compute it only when the
            // resonance module is enabled.
            this.resonance = active
                    ? frozen ? shot.m_128459_("Resonance")
                    : CrownInventory.enabled(attacker, "resonance")
                    ? CrownRules.resonance(CrownInventory.resonance(attacker)) : 0.0
                    : 0.0;
            // Frozen arrows get a spear tier only from a full draw; live hits need a divine Ares
            // source or an awakened spear, take the tier from the slot-1 provider when that stack
            // is not empty, and purge when slot 3 holds a provider.
            int tier = -1;
            boolean strip = false;
            if (active) {
                if (frozen) {
                    tier = shot.m_128471_("FullDraw") ? shot.m_128451_("Spear") : -1;
                    strip = shot.m_128471_("Purge");
                } else if (source instanceof AresDamageSource a && a.divine()
                        || source instanceof SpearDamageSource s && s.isAwakened()) {
                    ItemStack provider = CrownInventory.provider(attacker, 1);
                    if (!provider.m_41619_()) {
                        tier = TitanForgeLevel.level(provider);
                    }
                    strip = !CrownInventory.provider(attacker, 3).m_41619_();
                }
            }
            this.spear = tier;
            this.purge = strip;
        }
    }

    /**
     * One stack per thread, so a hit started inside another hit's pipeline sits on top and the
     * outer hit is matched again once end pops the inner one.
     */
    private static final ThreadLocal<ArrayDeque<Hit>> HITS =
            ThreadLocal.withInitial(ArrayDeque::new);

    public static final String DEATH = "belnerix:seeker_death";

    /**
     * A queued kill reward: killer, maximum health used for the reward, game time of the death and
     * the victim's receipt id.
     */
    private record Death(LivingEntity target, ServerPlayer player, double maximum, long tick,
                         UUID receipt) {
    }

    /**
     * Keyed by victim id, so a victim has at most one queued reward at a time.
     */
    private static final Map<UUID, Death> PENDING = new LinkedHashMap<>();

    public static void begin(LivingEntity target, DamageSource source, float amount) {
        // Client-side levels record nothing, matching the early return in end.
        if (!target.m_9236_().f_46443_) {
            HITS.get().push(new Hit(target, source, amount));
        }
    }

    private static Hit hit(LivingEntity target, DamageSource source) {
        Hit hit = HITS.get().peek();
        // Only the top entry can match; a lookup for any other target or source instance returns
        // null and the caller falls back to its pass-through value.
        return hit != null && hit.target == target && hit.source == source ? hit : null;
    }

    public static boolean finalizationRequired(LivingEntity target, DamageSource source) {
        Hit hit = hit(target, source);
        // True when the hit has resonance, a spear tier or a crowned victim.
        return hit != null && (hit.resonance > 0 || hit.spear >= 0 || hit.victimCrown);
    }

    /**
     * Runs first and also for canceled events, so the Hit holds the event even when another
     * listener cancels it; later hooks read isCanceled from it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void hurt(LivingHurtEvent event) {
        Hit hit = hit(event.getEntity(), event.getSource());
        if (hit != null) {
            hit.hurt = event;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void damage(LivingDamageEvent event) {
        Hit hit = hit(event.getEntity(), event.getSource());
        if (hit != null) {
            hit.damage = event;
            // Stored before lower-priority listeners change the amount, giving finishEx the input
            // to compare against.
            hit.damageInput = event.getAmount();
        }
    }

    public static boolean block(LivingEntity target, DamageSource source, float amount) {
        // Blocking needs a crowned player with counter enabled, a finite positive amount, a source
        // not of the excluded damage type and an armed counter charge, which consume spends; in
        // every other case the damage goes through.
        if (!(target instanceof ServerPlayer player)
                || !CrownInventory.enabled(player, "counter")
                || !Float.isFinite(amount) || amount <= 0.0F
                || source.m_276093_(DamageTypes.f_286979_)
                || !CrownData.get(player.f_8924_).consume(player.m_20148_())) {
            return false;
        }
        ExSettlement.crownImmunity(target, source);
        return true;
    }

    /**
     * Records the shooter's crown state on the arrow when it is fired, for the Hit constructor to
     * read in place of the live crown; without the crown and weapon type 2 in the main hand only
     * Enabled false is written.
     */
    public static void snapshot(AbstractArrow arrow, Player player,
                                boolean full) {
        CompoundTag n = new CompoundTag();
        boolean enabled = CrownInventory.worn(player)
                && CrownInventory.weapon(player.m_21205_()) == 2;
        n.m_128379_("Enabled", enabled);
        if (enabled) {
            n.m_128347_("Resonance", CrownInventory.enabled(player, "resonance")
                    ? CrownRules.resonance(CrownInventory.resonance(player)) : 0.0);
            ItemStack spear = CrownInventory.provider(player, 1);
            n.m_128405_("Spear", spear.m_41619_() ? -1 : TitanForgeLevel.level(spear));
            n.m_128379_("FullDraw", full);
            n.m_128379_("Purge", !CrownInventory.provider(player, 3).m_41619_());
        }
        arrow.getPersistentData().m_128365_(SHOT, n);
    }

    /**
     * Spear floor as a fraction of the target's maximum health; e.g. if sweepFraction gave 0.25
     * for the tier, a target with maximum 40 gets a floor of 10. Zero without a tier.
     */
    public static float minimum(LivingEntity target, DamageSource source) {
        Hit hit = hit(target, source);
        return hit != null && hit.spear >= 0
                ? (float) (target.m_21233_() * SpearDamageSource.sweepFraction(hit.spear)) : 0.0F;
    }

    /**
     * Adds resonance magic once per hit: the base is the hurt-event amount, or the raw amount if
     * no event was recorded, raised to the spear minimum, and base times resonance goes through
     * titan$magic as a magic-typed source with the same entities. E.g. base 10 and resonance 0.5
     * ask for 5; if 4 comes back and ordinary is 8, combined becomes 12.
     */
    public static float magic(LivingEntity target, DamageSource source, float ordinary) {
        Hit hit = hit(target, source);
        if (hit == null || hit.joined || hit.resonance <= 0
                || (hit.hurt != null && hit.hurt.isCanceled())) {
            return ordinary;
        }
        hit.joined = true;
        float base = Math.max(minimum(target, source), hit.hurt == null
                ? Math.max(0.0F, hit.raw) : Math.max(0.0F, hit.hurt.getAmount()));
        DamageSource magic = new DamageSource(ModDamageSources.holder(target.m_9236_(),
                DamageTypes.f_268530_), source.m_7640_(), source.m_7639_());
        float extra = ((TitanMagicAccess) target).titan$magic(magic,
                (float) (base * hit.resonance));
        // A non-finite or negative result counts as no extra magic.
        hit.magic = Float.isFinite(extra) ? Math.max(0.0F, extra) : 0.0F;
        hit.combined = ordinary + hit.magic;
        return hit.combined;
    }

    public static float floor(LivingEntity target, DamageSource source, float amount) {
        Hit hit = hit(target, source);
        if (hit == null || hit.spear < 0
                || (hit.damage != null && hit.damage.isCanceled()) || amount <= 0.0F) {
            return amount;
        }
        // Only the ordinary part is raised to the spear floor; the magic share passes unchanged.
        float share = hit.combined > 0.0F
                ? Math.max(0.0F, Math.min(1.0F, hit.magic / hit.combined)) : 0.0F;
        // The fixed part from TrueDamageSettlement is left out of the split. E.g. amount 12, fixed
        // 0 and share 4/12 give magic 4 and ordinary 8; a floor of 10 returns 10 + 4 = 14.
        float magic = Math.max(0.0F, amount - TrueDamageSettlement.fixedPart(
                target, source, amount)) * share;
        return Math.max(amount - magic, BrazenTransactions.withBonusFloor(
                target, source, minimum(target, source))) + magic;
    }

    public static float defense(LivingEntity target, DamageSource source, float amount) {
        Hit hit = hit(target, source);
        // Applies at most once, and only when the victim wore the crown at begin, is a server
        // player and the source is not of the excluded type.
        if (hit == null || hit.defended || !hit.victimCrown
                || !(target instanceof ServerPlayer) || source.m_276093_(DamageTypes.f_286979_)
                || amount <= 0.0F) {
            return amount;
        }
        hit.defended = true;
        return amount * defenseMultiplier(target, source);
    }

    public static void confirmed(LivingEntity target, DamageSource source, float amount) {
        Hit hit = hit(target, source);
        if (hit != null && amount > 0.0F) {
            hit.confirmed = true;
        }
    }

    /**
     * Must be the last hook for a hit: it pops the entry only when it is the top one for this
     * target and source, and drops the thread-local once the stack is empty.
     */
    public static void end(LivingEntity target, DamageSource source) {
        if (target.m_9236_().f_46443_) {
            return;
        }
        ArrayDeque<Hit> stack = HITS.get();
        Hit hit = hit(target, source);
        if (hit == null) {
            return;
        }
        stack.pop();
        if (stack.isEmpty()) {
            HITS.remove();
        }
        // A canceled hurt or damage event gets no crown effects, though its entry has already been
        // popped.
        if (hit.damage != null && hit.damage.isCanceled()
                || hit.hurt != null && hit.hurt.isCanceled()) {
            return;
        }
        // A hit counts only if health or absorption is lower than at begin; e.g. 3 damage landing
        // entirely on absorption still counts.
        boolean effective = target.m_21223_() < hit.health
                || target.m_6103_() < hit.absorption;
        if (effective) {
            ExSettlement.crownObserved(target, source);
        }
        if (!effective) {
            return;
        }
        // Each effective hit on a crowned player with counter enabled adds one wound toward arming
        // the counter.
        if (hit.victimCrown && target instanceof ServerPlayer player
                && CrownInventory.enabled(player, "counter")
                && !source.m_276093_(DamageTypes.f_286979_)) {
            CrownData.get(player.f_8924_).wounded(player.m_20148_());
        }
        // The active state captured at begin also qualifies the attacker, which covers frozen
        // arrows after the crown is taken off.
        if (hit.attacker != null && (hit.active || CrownInventory.worn(hit.attacker))) {
            // Purge and theft apply on every effective hit by a qualifying attacker; theft checks
            // the attacker's current module state.
            if (hit.purge) {
                AresSystem.suppress(target, true);
            }
            if (CrownInventory.enabled(hit.attacker, "theft")) {
                CrownTheft.hit(target);
            }
        }
    }

    /**
     * Queues a kill reward for a player killer with memory enabled, ignoring client levels,
     * self-kills and the excluded damage type; the reward is settled in endTick, not here.
     */
    public static void acceptedDeath(LivingEntity target, DamageSource source) {
        if (target.m_9236_().f_46443_ || source.m_276093_(DamageTypes.f_286979_)) {
            return;
        }
        Hit hit = hit(target, source);
        ServerPlayer player = source.m_7639_() instanceof ServerPlayer p ? p : null;
        if (player == null || player == target
                || !CrownInventory.enabled(player, "memory")) {
            return;
        }
        // A per-victim receipt keeps one death from being rewarded twice.
        CompoundTag data = target.getPersistentData();
        // Generated only when the victim has none yet, so every later call reads back the same id.
        if (!data.m_128403_(DEATH)) {
            data.m_128362_(DEATH, UUID.randomUUID());
        }
        // putIfAbsent keeps the first queued entry for a victim; the maximum falls back to a fresh
        // CrownTheft.original lookup when no Hit is on the stack.
        PENDING.putIfAbsent(target.m_20148_(), new Death(target, player,
                hit == null ? CrownTheft.original(target) : hit.originalMaximum,
                target.m_9236_().m_46467_(), data.m_128342_(DEATH)));
    }

    @SubscribeEvent
    public static void endTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Iterates over a copy because entries are removed inside the loop.
        for (var entry : List.copyOf(PENDING.entrySet())) {
            Death death = entry.getValue();
            // Entries wait until the game time moves past the recorded tick, giving the death at
            // least one tick to settle.
            if (death.target.m_9236_().m_46467_() <= death.tick) {
                continue;
            }
            // Pays only if the victim is still dead and not alive, with a running death timer or a
            // KILLED removal; a victim that recovered is dropped without reward, and either way
            // the entry is removed.
            if (death.target.m_21224_() && !death.target.m_6084_()
                    && (death.target.f_20919_ > 0
                    || death.target.m_146911_() == Entity.RemovalReason.KILLED)) {
                CrownData.get(event.getServer()).reward(death.player.m_20148_(), death.receipt,
                        death.maximum);
                CrownState.refresh(death.player);
            }
            PENDING.remove(entry.getKey());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // HITS.remove clears only the stack of the thread handling this event.
        PENDING.clear();
        HITS.remove();
    }

    /**
     * Returns 1 unless the player has proof and the source isn't the excluded type; otherwise 1 -
     * reduction × (1 - erosion). E.g. reduction 0.3 and erosion 0.5 give 0.85, so 15% less damage.
     */
    public static float defenseMultiplier(LivingEntity target, DamageSource source) {
        if (!(target instanceof ServerPlayer player)
                || !CrownInventory.enabled(player, "proof")
                || source.m_276093_(DamageTypes.f_286979_)) {
            return 1.0F;
        }
        CoeusHistoryData.History history =
                CoeusHistoryData.get(player.f_8924_).history(player.m_20148_());
        return (float) (1.0 - CrownRules.reduction(CrownInventory.acquired(history), history.titan,
                CrownData.get(player.f_8924_).player(player.m_20148_()).maxReduction)
                * (1.0F - CoeusSword.erosion(player)));
    }

    /**
     * Settles the magic share once on the verified Ex path. Magic is cut to the part of combined
     * left after absorption, then by how far the damage event lowered its amount, and capped by
     * accepted: magic 4, combined 12 and absorption 3 give 3, and an input of 12 falling to 6
     * halves it to 1.5. The ordinary remainder may be raised to the companion amount before the
     * crown magic is added.
     */
    public static float finishEx(LivingEntity target, DamageSource source, float accepted) {
        Hit hit = hit(target, source);
        if (hit == null || hit.exJoined || !hit.joined || hit.magic <= 0.0F
                || accepted <= 0.0F || !BossDamagePolicy.verifiedEx(source)) {
            return accepted;
        }
        hit.exJoined = true;
        float extra = hit.magic * (hit.combined > 0.0F
                ? Math.max(0.0F, hit.combined - hit.absorption) / hit.combined : 0.0F);
        if (hit.damageInput > 0.0F && hit.damage != null) {
            extra *= Math.min(1.0F, Math.max(0.0F, hit.damage.getAmount()) / hit.damageInput);
        }
        extra = Math.min(accepted, extra);
        DamageSource magic = new DamageSource(ModDamageSources.holder(target.m_9236_(),
                DamageTypes.f_268530_), source.m_7640_(), source.m_7639_());
        float crown = BossDamagePolicy.crownMagic(target, magic, extra);
        float companion = ExSettlement.crownCompanion(target, source, crown);
        return Math.max(accepted - extra, companion) + crown;
    }

    /**
     * Blends the normal and base multipliers by the hit's magic share; e.g. normal 1.0, base 0.5
     * and share 0.25 give 0.875. Without a hit or magic it returns normal.
     */
    public static double typedMultiplier(LivingEntity target, DamageSource source,
                                         double normal, double base) {
        Hit hit = hit(target, source);
        double share = hit == null || hit.combined <= 0.0F
                ? 0.0 : hit.magic / hit.combined;
        return normal + (base - normal) * Math.max(0.0, Math.min(1.0, share));
    }

    /**
     * Applies the counter wound and theft for the Ex path without a Hit: the victim's counter
     * module and the causing player's theft module are checked live.
     */
    public static void exCompleted(LivingEntity target, DamageSource source) {
        if (target instanceof ServerPlayer victim
                && CrownInventory.enabled(victim, "counter")) {
            CrownData.get(victim.f_8924_).wounded(victim.m_20148_());
        }
        if (source.m_7639_() instanceof ServerPlayer attacker
                && CrownInventory.enabled(attacker, "theft")) {
            CrownTheft.hit(target);
        }
    }

    private CrownCombat() {
    }
}
