/*
 * Splits a Fate Ring carrier's incoming damage hit by hit. begin pushes a frame that collects hook
 * results for one player and damage source. beforeLethal or afterDefenses decide whether to keep
 * part of the amount and pick a recipient: the nearest hostile mob, or else the attacker with the
 * kind set to backlash. finishDamage caps what the player takes, and end pops the frame and deals
 * the stored share to the recipient. Frames sit on a per-thread stack and every hook matches the
 * top frame by object identity, so begin and end must bracket each hit and nest for inner hits. A
 * per-thread RELAY depth is raised around relayed damage and contract payments so damage they
 * cause is not split again.
 */
package dev.belnerix.twins;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.hydra.HydraRelics;
import dev.belnerix.pegasus.PegasusBond;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.relics.RelicAuthority;
import dev.belnerix.relics.RelicDefense;
import dev.belnerix.relics.RelicItems;
import dev.belnerix.relics.RelicSecondarySource;
import dev.belnerix.titan.TitanForgeLevel;
import dev.belnerix.titan.TitanRelics;
import dev.belnerix.titan.TitanRevenge;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks per-hit frames that split Fate Ring damage onto a nearby hostile or the attacker. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class TwinsRelicDamage {
    /**
     * Damage type key for the FATE_TRANSFER kind; the backlash and contract kinds build their keys
     * through key(...) under the same namespace.
     */
    public static final ResourceKey<DamageType> TRANSFER =
            ResourceKey.m_135785_(Registries.f_268580_,
                    new ResourceLocation("belnerix", "shared_fate_transfer"));

    /**
     * Damage source dealt to the recipient in end. As a RelicSecondarySource that reports its
     * kind, it is what usable screens out through RelicSecondarySource.is, so a relayed hit
     * landing on another carrier is not split again.
     */
    public static class TransferSource extends DamageSource implements RelicSecondarySource {
        private final Kind kind;

        public TransferSource(ServerPlayer owner) { this(owner, Kind.FATE_TRANSFER); }

        public TransferSource(ServerPlayer owner, Kind kind) {
            this(owner.m_284548_(), owner, kind);
        }

        /**
         * Picks the damage type from kind: FATE_TRANSFER uses TRANSFER, FATE_BACKLASH uses
         * shared_fate_backlash, and any other kind falls to shared_fate_contract; the owner is
         * passed as the source's entity.
         */
        protected TransferSource(ServerLevel level, LivingEntity owner, Kind kind) {
            super(ModDamageSources.holder(level, kind == Kind.FATE_TRANSFER ? TRANSFER
                            : key(kind == Kind.FATE_BACKLASH ? "shared_fate_backlash"
                                    : "shared_fate_contract")),
                    owner);
            this.kind = kind;
        }

        @Override public Kind relicKind() { return kind; }
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("belnerix", name));
    }

    /**
     * Per-hit state shared by the hooks. health and lowest both start at the player's GuardLife
     * health when begin runs, and lowest only ever falls. fraction starts at 0.2 until split sets
     * it. prepared and contractChecked keep the two split points from running twice, while
     * recorded and finalized feed the wound decision in end.
     */
    private static final class Frame {
        final ServerPlayer player; final DamageSource source; final float health;
        float fraction = .2F; float lowest; float retained; float transfer;
        float effectiveRequest; float reserveReturned; float shieldSpent;
        LivingEntity recipient; boolean contract; boolean contractChecked;
        RelicSecondarySource.Kind kind = RelicSecondarySource.Kind.FATE_TRANSFER;
        LivingDamageEvent event;
        boolean prepared; boolean recorded; boolean finalized;
        Frame(ServerPlayer player, DamageSource source) {
            this.player = player; this.source = source; health = lowest = GuardLife.health(player);
        }
    }

    /**
     * One stack per thread, so a hit raised while another is being processed gets its own frame;
     * end removes the ThreadLocal value once the stack is empty.
     */
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Depth of relayed damage and contract payments on this thread; while it is above zero the
     * split points leave the amount unsplit.
     */
    private static final ThreadLocal<Integer> RELAY = ThreadLocal.withInitial(() -> 0);
    /**
     * Running counters for mob searches, relayed hits, accepted wounds and blocked re-splits.
     */
    public static long searches, transfers, acceptedWounds, recursionsPrevented;

    /**
     * Refreshes the relic attribute modifiers before the push, so the frame's starting health is
     * read after refresh has clamped it.
     */
    public static void begin(ServerPlayer player, DamageSource source) {
        TwinsRelics.refresh(player); FRAMES.get().push(new Frame(player, source));
    }

    /**
     * Returns the top frame only when both target and source are the very objects begin received;
     * any other source instance, or a player below the top, yields null and the hook does nothing.
     */
    private static Frame frame(LivingEntity target, DamageSource source) {
        Frame top = FRAMES.get().peek();
        return top != null && top.player == target && top.source == source ? top : null;
    }

    /**
     * Highest priority and receiveCanceled make sure the frame holds the event object. Later
     * checks read its cancelled flag when they run, so a cancellation by a later listener still
     * disables the split and the transfer.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void event(LivingDamageEvent event) {
        Frame frame = frame(event.getEntity(), event.getSource()); if (frame != null) frame.event = event;
    }

    /**
     * Every condition must hold: a finite positive amount, two player state checks, a source of
     * neither excluded damage type and not itself a relic secondary source, no cancelled event,
     * the Fate Ring carried and the fate.contract ability allowed.
     */
    private static boolean usable(Frame frame, float amount) {
        return Float.isFinite(amount) && amount > 0 && !frame.player.m_5833_()
                && !frame.player.m_7500_() && !frame.source.m_276093_(DamageTypes.f_286979_)
                && !frame.source.m_276093_(DamageTypes.f_268724_)
                && !RelicSecondarySource.is(frame.source)
                && (frame.event == null || !frame.event.isCanceled())
                && TwinsRelics.carries(frame.player, RelicItems.FATE_RING)
                && ArtifactAbilityRegistry.allowed(frame.player, "fate.contract");
    }

    /**
     * Adds an upper bound: amounts at or above the larger of 1024 and 10,000 times m_21233_ are
     * not split. With m_21233_ at 20 the bound is 200,000; with 0.05 it is 1024.
     */
    private static boolean eligible(Frame frame, float amount) {
        return usable(frame, amount)
                && amount < Math.max(1024F, frame.player.m_21233_() * 10_000F);
    }

    /**
     * A mob qualifies only if it passes the state checks, is not an Animal, has no owner when
     * ownable and is not allied with the player in either direction. It must also be an Enemy, be
     * in the MONSTER category, or return the player from m_5448_.
     */
    public static boolean hostile(ServerPlayer player, Mob mob) {
        return mob.m_6084_() && !mob.m_213877_() && !mob.m_20147_()
                && !(mob instanceof Animal)
                && !(mob instanceof OwnableEntity owned && owned.m_21805_() != null)
                && !mob.m_7307_(player) && !player.m_7307_(mob)
                && (mob instanceof Enemy || mob.m_6095_().m_20674_() == MobCategory.MONSTER
                || mob.m_5448_() == player);
    }

    /**
     * Keeps the qualifying mob with the smallest m_20280_ value. The start value, range squared,
     * accepts only values at or below it. Equal values go to the smaller m_20148_, so the pick
     * does not depend on list order. Returns null when no mob qualifies.
     */
    private static Mob nearest(ServerPlayer player) {
        searches++; double range = TwinsRelicConfig.radius();
        Mob best = null; double distance = range * range;
        for (Mob mob : player.m_284548_().m_6443_(Mob.class, player.m_20191_().m_82400_(range),
                candidate -> hostile(player, candidate))) {
            double current = player.m_20280_(mob);
            if (current < distance || (current == distance && (best == null || mob.m_20148_()
                    .compareTo(best.m_20148_()) < 0))) {
                distance = current; best = mob;
            }
        }
        return best;
    }

    /**
     * Uses the causing entity, or a projectile's m_19749_ when there is none. Returns null for
     * non-living entities, the player itself, allies either way, entities failing the state
     * checks, or those whose m_9236_ differs from the player's. A mob must also pass hostile;
     * another player needs three further server and target checks.
     */
    private static LivingEntity attacker(ServerPlayer player, DamageSource source) {
        Entity entity = source.m_7639_(); if (entity == null && source.m_7640_() instanceof Projectile p) entity = p.m_19749_();
        if (!(entity instanceof LivingEntity living) || living == player || !living.m_6084_() || living.m_213877_()
                || living.m_9236_() != player.m_9236_() || living.m_20147_()
                || player.m_7307_(living) || living.m_7307_(player)) return null;
        if (living instanceof Mob mob) return hostile(player, mob) ? mob : null;
        return living instanceof ServerPlayer target && !target.m_7500_() && !target.m_5833_()
                && player.f_8924_.m_129799_() && player.m_7099_(target) ? target : null;
    }

    /**
     * The first call per frame applies RelicDefense and then PegasusBond and stores the result as
     * retained. It splits only with no relay active, an eligible amount, no authority bond and a
     * Fate Ring titan level of 0; the other cases are left to afterDefenses. Later calls return
     * the amount unchanged when there is no recipient and otherwise cap it at retained, so neither
     * the reductions nor the split run twice.
     */
    public static float beforeLethal(ServerPlayer player, DamageSource source, float amount) {
        Frame frame = frame(player, source); if (frame == null) return amount;
        if (frame.prepared) return frame.recipient == null ? amount : Math.min(amount, frame.retained);
        frame.prepared = true;
        amount = RelicDefense.reduce(player, source, amount);
        amount = PegasusBond.finalDefense(player, source, amount);
        frame.retained = amount;
        // Damage raised during a relayed transfer or a contract payment is counted and left
        // unsplit.
        if (RELAY.get() > 0) { recursionsPrevented++; return amount; }
        if (!eligible(frame, amount)) return amount;
        if (RelicAuthorityBound(player) || TitanRelics.level(player, RelicItems.FATE_RING) > 0) return amount;
        return split(frame, amount);
    }

    /**
     * With neither a hostile mob nor an attacker the amount passes whole. The fraction comes from
     * the Fate Ring titan level through TitanForgeLevel with the values 0.2, 0.3 and 0.4. At
     * fraction 0.2, an amount of 10 gives a transfer of 2 and retained 8.
     */
    private static float split(Frame frame, float amount) {
        ServerPlayer player = frame.player; DamageSource source = frame.source;
        frame.recipient = nearest(player);
        if (frame.recipient == null) { frame.recipient = attacker(player, source);
            frame.kind = RelicSecondarySource.Kind.FATE_BACKLASH; }
        if (frame.recipient == null) return amount;
        frame.fraction = (float) TitanForgeLevel.value(TitanRelics.level(player, RelicItems.FATE_RING),
                .2, .3, .4);
        frame.transfer = amount * frame.fraction; frame.retained = amount - frame.transfer;
        return frame.retained;
    }

    /**
     * Bound players take the contract path in afterDefenses instead of a split.
     */
    private static boolean RelicAuthorityBound(ServerPlayer player) {
        return RelicAuthority.state(player).bound != null;
    }

    /**
     * Runs once per frame; repeat calls return 0 after a paid contract and the amount otherwise.
     * Unbound players with a Fate Ring titan level above 0 split here rather than in beforeLethal.
     * Bound players pay through FateContract with RELAY raised. A null result leaves the amount as
     * it was; any other result marks the contract, clears recipient and transfer, and the player
     * takes 0.
     */
    public static float afterDefenses(ServerPlayer player, DamageSource source, float amount) {
        Frame frame = frame(player, source); if (frame == null || frame.contractChecked) return frame != null && frame.contract ? 0F : amount;
        frame.contractChecked = true;
        if (RELAY.get() > 0 || !usable(frame, amount)) return amount;
        if (!RelicAuthorityBound(player)) {
            return TitanRelics.level(player, RelicItems.FATE_RING) <= 0
                    || !eligible(frame, amount) ? amount : split(frame, amount);
        }
        RELAY.set(RELAY.get() + 1);
        FateContract.Result result;
        try { result = FateContract.pay(player, amount);
        } finally { int depth = RELAY.get() - 1; if (depth == 0) RELAY.remove(); else RELAY.set(depth); }
        if (result == null) return amount;
        TitanRevenge.shared(player, true); frame.contract = true; frame.recipient = null;
        frame.transfer = 0; frame.retained = 0; return 0;
    }

    /**
     * finalized records whether the incoming amount is finite and positive. A cancelled event
     * clears the transfer and yields 0, and beforeLethal runs now if it has not yet. Contract
     * frames are capped at retained, which is 0 after payment.
     */
    public static float finishDamage(ServerPlayer player, DamageSource source, float amount) {
        Frame frame = frame(player, source); if (frame == null) return amount;
        frame.finalized = Float.isFinite(amount) && amount > 0;
        if (frame.event != null && frame.event.isCanceled()) {
            frame.transfer = 0; return 0;
        }
        if (!frame.prepared) amount = beforeLethal(player, source, amount);
        if (frame.contract) return Math.min(amount, frame.retained);
        if (frame.recipient == null) return amount;
        // A non-finite or non-positive amount drops the transfer unless a reserve return or shield
        // spend was reported, which keeps the share set earlier.
        if (!Float.isFinite(amount) || amount <= 0) {
            if (frame.reserveReturned <= 0 && frame.shieldSpent <= 0) frame.transfer = 0;
            return amount;
        }
        // Unless a reserve or shield was reported, the transfer is recomputed from the capped
        // result so the recipient's share follows any later reduction: at fraction 0.2 a result of
        // 4 gives 4 × 0.2 / 0.8 = 1.
        float result = Math.min(amount, frame.retained);
        if (frame.reserveReturned <= 0 && frame.shieldSpent <= 0)
            frame.transfer = result * frame.fraction / (1 - frame.fraction);
        return result;
    }

    /**
     * Negative values are stored as 0. A positive spend freezes the transfer in finishDamage and
     * by itself lets end relay the share even without a wound.
     */
    public static void shieldSpent(ServerPlayer player, DamageSource source, double spent) {
        Frame frame = frame(player, source);
        if (frame != null) frame.shieldSpent = (float) Math.max(0, spent);
    }

    /**
     * A positive effectiveRequest is required for end to call RelicDefense.wounded. A positive
     * reserve freezes the transfer and, together with a request, lets end relay the share.
     */
    public static void effectiveRequest(ServerPlayer player, DamageSource source, float effective, float reserve) {
        Frame frame = frame(player, source);
        if (frame != null) {
            frame.effectiveRequest = Math.max(0, effective);
            frame.reserveReturned = Math.max(0, reserve);
        }
    }

    /**
     * Matches the top frame's player without checking the source and keeps the lowest health seen,
     * so a heal before end still counts as a wound.
     */
    public static void observeHealth(LivingEntity victim) {
        Frame frame = FRAMES.get().peek();
        if (frame != null && frame.player == victim) frame.lowest = Math.min(frame.lowest, GuardLife.health(victim));
    }

    /**
     * Marks an accepted finite positive hit on an uncancelled event; end requires this for a
     * wound.
     */
    public static void acceptedDamage(LivingEntity victim, DamageSource source, float amount) {
        Frame frame = frame(victim, source);
        if (frame != null && Float.isFinite(amount) && amount > 0
                && (frame.event == null || !frame.event.isCanceled())) frame.recorded = true;
    }

    /**
     * A mismatch returns without touching the stack. A wound needs a finalized amount, an accepted
     * hit, the lowest health below the start and no cancellation.
     */
    public static void end(ServerPlayer player, DamageSource source) {
        Frame frame = frame(player, source); if (frame == null) return;
        Deque<Frame> frames = FRAMES.get(); frames.pop(); if (frames.isEmpty()) FRAMES.remove();
        float finalHealth = GuardLife.health(player);
        if (Float.isFinite(finalHealth)) frame.lowest = Math.min(frame.lowest, finalHealth);
        boolean reducedHealth = frame.lowest < frame.health;
        boolean wound = frame.finalized && frame.recorded && reducedHealth
                && (frame.event == null || !frame.event.isCanceled());
        if ((wound || frame.reserveReturned > 0) && frame.effectiveRequest > 0
                && (frame.event == null || !frame.event.isCanceled()))
            RelicDefense.wounded(player, source);
        if (wound) { acceptedWounds++; TwinsRelics.wounded(frame.player);
            // Health lost is capped at the starting health: going from 20 to 14 gives 6, and from
            // 20 to -3 gives 20.
            HydraRelics.wounded(frame.player, Math.min(frame.health, frame.health - frame.lowest)); }
        // The relay needs a wound, a reserve return with a request, or a shield spend, plus a
        // recipient still passing m_6084_ and a positive transfer.
        if ((!wound && !(frame.reserveReturned > 0 && frame.effectiveRequest > 0) && !(frame.shieldSpent > 0))
                || frame.recipient == null || frame.transfer <= 0 || !frame.recipient.m_6084_()) return;
        RELAY.set(RELAY.get() + 1);
        try {
            transfers++; float before = GuardLife.health(frame.recipient); float absorb = frame.recipient.m_6103_();
            boolean changed = frame.recipient.m_6469_(new TransferSource(player, frame.kind), frame.transfer);
            // TitanRevenge.shared fires only when the hit was taken and the recipient's health or
            // its m_6103_ value fell.
            if (changed && (GuardLife.health(frame.recipient) < before || frame.recipient.m_6103_() < absorb))
                TitanRevenge.shared(player, false);
        } finally { int depth = RELAY.get() - 1; if (depth == 0) RELAY.remove(); else RELAY.set(depth); }
    }

    private TwinsRelicDamage() {}
}
