/*
 * Keeps two timed statuses, a corrosion that deals damage over time and an armor erosion, as
 * versioned compound tags in each entity's persistent data. The matching mob effects are only
 * mirrors rebuilt from that data. applyCorrosion and applyErosion validate their input, write a
 * fresh tag and call reconcile, while corrosion and erosion read the tags back and return null or
 * zero for anything out of range. The tick handler counts both timers down once per game tick,
 * fires a corrosion strike every 20 counted ticks, clears expired tags and reconciles the effects.
 * The removal handler cancels removal of an effect whose data is still live.
 */
package dev.belnerix.brazen;

import dev.belnerix.combat.ExAfflictions;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.OwnedAfflictions;
import dev.belnerix.combat.OwnedEffectStorage;
import dev.belnerix.hebe.HebeEffectState;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-owned Heated Corrosion and Armor Erosion state.  Data in persistent NBT is authoritative;
 * the mob effects are marked display-only mirrors of it.
 */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class BrazenStatuses {
    /**
     * Key of the corrosion tag in persistent data; clear picks this key when its boolean is true
     * and EROSION otherwise.
     */
    public static final String CORROSION = "belnerix:brazen_corrosion";
    public static final String EROSION = "belnerix:brazen_armor_erosion";
    /**
     * tick increments dotAttempts for each corrosion pulse that reaches BrazenDamage.strike, and
     * dotAccepted when strike returns true; nothing in this class resets either counter.
     */
    public static long dotAttempts;
    public static long dotAccepted;

    /**
     * Validated snapshot built by corrosion(), with remaining capped at 100 and pulse clamped to
     * 0..19.
     */
    public record Corrosion(UUID owner, int level, double capacity, double damage, int remaining, int pulse) {}

    /**
     * Both status reads return empty when this fails: the entity must pass the f_46443_ and
     * m_6084_ checks and must not have shared protection under ExProtectionRules.
     */
    private static boolean activeTarget(LivingEntity entity) {
        return !entity.m_9236_().f_46443_ && entity.m_6084_() && !ExProtectionRules.hasSharedProtection(entity);
    }

    /**
     * ExAfflictions.forcing overrides every other check; otherwise the target must be active and
     * OwnedAfflictions must allow this specific effect.
     */
    private static boolean legal(LivingEntity entity, MobEffect effect) {
        return ExAfflictions.forcing(entity) || activeTarget(entity) && OwnedAfflictions.allows(entity, effect);
    }

    public static Corrosion corrosion(LivingEntity entity) {
        CompoundTag root = entity.getPersistentData().m_128469_(CORROSION);
        // Returns null unless Version is 1, an Owner is stored, Remaining is positive, capacity
        // and damage are finite and positive, level is 2 to 5 and the entity is still an active
        // target.
        if (root.m_128451_("Version") != 1 || !root.m_128403_("Owner") || root.m_128451_("Remaining") <= 0) return null;
        double capacity = root.m_128459_("Capacity");
        double damage = root.m_128459_("Damage");
        int level = root.m_128451_("Level");
        if (!Double.isFinite(capacity) || !Double.isFinite(damage) || capacity <= 0D || damage <= 0D
                || level < 2 || level > 5 || !activeTarget(entity)) return null;
        // A stored Remaining of 250 reads as 100, and a Pulse of 25 reads as 19.
        return new Corrosion(root.m_128342_("Owner"), level, capacity, damage,
                Math.min(100, root.m_128451_("Remaining")), Math.max(0, Math.min(19, root.m_128451_("Pulse"))));
    }

    private static MobEffectInstance display(MobEffect type, int ticks, int amplifier) {
        // Duration is ticks + 1, and mirror compares against ticks + 1 so that it recognises an
        // instance it built itself.
        MobEffectInstance instance = new MobEffectInstance(type, ticks + 1, amplifier, false, false, true);
        ((HebeEffectState) instance).hebe$mark();
        ((HebeEffectState) instance).hebe$fixLevel();
        // With an empty curative list, no curative item matches this display instance.
        instance.setCurativeItems(List.of());
        return instance;
    }

    private static void mirror(LivingEntity entity, MobEffect type, int ticks, int amplifier) {
        // Zero or negative ticks means there is no live data, so any existing effect of this type
        // is removed.
        if (ticks <= 0) {
            if (entity.m_21023_(type)) entity.m_21195_(type);
            return;
        }
        MobEffectInstance current = OwnedEffectStorage.get(entity, type);
        // Rebuilds only when the stored instance differs in duration, amplifier, m_19572_ or
        // m_19575_, so an unchanged mirror is not replaced on every tick.
        if (current == null || current.m_19557_() != ticks + 1 || current.m_19564_() != amplifier
                || current.m_19572_() || !current.m_19575_()) {
            OwnedEffectStorage.replace(entity, display(type, ticks, amplifier), false);
        }
    }

    /**
     * Corrosion shows amplifier 0 with its remaining ticks. Erosion shows amplifier 1 above a 0.20
     * fraction and 0 otherwise, so 0.25 gives 1 and 0.20 gives 0.
     */
    public static void reconcile(LivingEntity entity) {
        if (entity.m_9236_().f_46443_) return;
        Corrosion corrosion = corrosion(entity);
        mirror(entity, BrazenModule.CORROSION.get(), corrosion == null ? 0 : corrosion.remaining, 0);
        double fraction = erosion(entity);
        CompoundTag root = entity.getPersistentData().m_128469_(EROSION);
        // Erosion's Remaining is read straight from the tag, without the 100-tick cap that
        // corrosion applies.
        mirror(entity, BrazenModule.ARMOR_EROSION.get(), fraction <= 0D ? 0 : root.m_128451_("Remaining"),
                fraction > 0.20D ? 1 : 0);
    }

    public static boolean applyCorrosion(LivingEntity target, UUID owner, int level, double capacity) {
        if (level < 2 || level > 5 || !Double.isFinite(capacity) || capacity <= 0D
                || !legal(target, BrazenModule.CORROSION.get())) return false;
        Corrosion current = corrosion(target);
        // Damage per pulse is a fifth of capacity; capacity 30 gives 6.
        double damage = capacity * 0.20D;
        // Another owner's corrosion is only replaced by stronger damage; equal damage goes to the lower UUID.
        if (current != null && !current.owner.equals(owner)) {
            if (damage < current.damage || damage == current.damage && owner.compareTo(current.owner) > 0) {
                return false;
            }
        }
        // The new tag replaces the old one wholesale, so an owner who reapplies restarts Remaining
        // and Pulse and drops LastTick.
        CompoundTag root = new CompoundTag();
        root.m_128405_("Version", 1);
        root.m_128359_("Authority", "belnerix:talos_brazen_core");
        root.m_128362_("Owner", owner);
        root.m_128405_("Level", level);
        root.m_128347_("Capacity", capacity);
        root.m_128347_("Damage", damage);
        // Remaining is in ticks. Because corrosion() caps reads at 100 and tick writes back the
        // capped value minus one, anything above 100 becomes 99 after the first countdown.
        root.m_128405_("Remaining", CoreData.corrosionSeconds(level) * 20);
        root.m_128405_("Pulse", 0);
        // AppliedAt lets tick skip the countdown on the tick the status was applied.
        root.m_128356_("AppliedAt", target.m_9236_().m_46467_());
        target.getPersistentData().m_128365_(CORROSION, root);
        reconcile(target);
        return true;
    }

    public static boolean applyErosion(LivingEntity target, double amount, int ticks) {
        if (!Double.isFinite(amount) || amount <= 0D || amount > 0.80D || ticks <= 0
                || !legal(target, BrazenModule.ARMOR_EROSION.get())) return false;
        double current = erosion(target);
        // Only a stronger existing erosion blocks the call; an equal or weaker one is replaced and
        // its timer restarts.
        if (current > amount) return false;
        CompoundTag root = new CompoundTag();
        root.m_128405_("Version", 1);
        root.m_128347_("Fraction", amount);
        root.m_128405_("Remaining", ticks);
        root.m_128356_("AppliedAt", target.m_9236_().m_46467_());
        target.getPersistentData().m_128365_(EROSION, root);
        reconcile(target);
        return true;
    }

    public static double erosion(LivingEntity entity) {
        CompoundTag root = entity.getPersistentData().m_128469_(EROSION);
        double fraction = root.m_128459_("Fraction");
        if (root.m_128451_("Version") != 1 || root.m_128451_("Remaining") <= 0
                || !Double.isFinite(fraction) || fraction <= 0D || !activeTarget(entity)) return 0D;
        // The 0.80 cap matches the upper limit enforced by applyErosion.
        return Math.min(0.80D, fraction);
    }

    public static double incomingMultiplier(LivingEntity target) {
        // Erosion of any strength gives a flat 1.30 multiplier, but only while the f_22284_
        // attribute value is below 5.
        return erosion(target) > 0D && target.m_21133_(Attributes.f_22284_) < 5D ? 1.30D : 1D;
    }

    public static void clear(LivingEntity entity, boolean corrosion) {
        String key = corrosion ? CORROSION : EROSION;
        // The tag is removed before the effect, so when removal raises the Remove event, removed
        // finds no live data and does not cancel it.
        entity.getPersistentData().m_128473_(key);
        entity.m_21195_(corrosion ? BrazenModule.CORROSION.get() : BrazenModule.ARMOR_EROSION.get());
    }

    /**
     * Cancels removal while the data behind the effect is still valid, so the effect lasts until
     * its data expires or becomes invalid.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void removed(MobEffectEvent.Remove event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        if (event.getEffect() == BrazenModule.CORROSION.get() && corrosion(entity) != null
                || event.getEffect() == BrazenModule.ARMOR_EROSION.get() && erosion(entity) > 0D) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        CompoundTag root = entity.getPersistentData();
        long now = entity.m_9236_().m_46467_();
        // An entity with neither tag but a leftover effect is reconciled, which strips the stale
        // effects.
        if (!root.m_128441_(CORROSION) && !root.m_128441_(EROSION)) {
            if (entity.m_21023_(BrazenModule.CORROSION.get()) || entity.m_21023_(BrazenModule.ARMOR_EROSION.get())) {
                reconcile(entity);
            }
            return;
        }
        if (root.m_128441_(CORROSION)) {
            Corrosion data = corrosion(entity);
            // Invalid data, including an entity that is no longer an active target, is cleared at
            // once.
            if (data == null) {
                clear(entity, true);
            } else {
                CompoundTag corrosion = root.m_128469_(CORROSION);
                // Count down at most once per game tick, never on the tick it was applied.
                if (corrosion.m_128454_("AppliedAt") != now && corrosion.m_128454_("LastTick") != now) {
                corrosion.m_128356_("LastTick", now);
                int remaining = data.remaining - 1;
                int pulse = data.pulse + 1;
                corrosion.m_128405_("Remaining", remaining);
                // Pulse wraps at 20: pulse 19 becomes 20, is stored as 0 and triggers a strike, so
                // strikes land on every 20th counted tick.
                corrosion.m_128405_("Pulse", pulse == 20 ? 0 : pulse);
                if (pulse == 20 && entity.m_9236_() instanceof ServerLevel level) {
                    ++dotAttempts;
                    if (BrazenDamage.strike(entity, BrazenDamage.owner(level, data.owner), data.owner,
                            BrazenDamage.Kind.CORROSION, data.level, data.capacity, data.damage)) ++dotAccepted;
                    BrazenNetwork.corrosion(entity, data.level);
                }
                // Clearing happens after the last decrement, so a strike due on that same tick
                // still fires first.
                if (remaining <= 0 || !entity.m_6084_()) clear(entity, true);
                }
            }
        }
        if (root.m_128441_(EROSION)) {
            CompoundTag data = root.m_128469_(EROSION);
            if (erosion(entity) <= 0D) {
                clear(entity, false);
            } else if (data.m_128454_("AppliedAt") != now && data.m_128454_("LastTick") != now) {
                data.m_128356_("LastTick", now);
                int remaining = data.m_128451_("Remaining") - 1;
                data.m_128405_("Remaining", remaining);
                if (remaining <= 0) clear(entity, false);
            }
        }
        // Runs after both updates so the effects match whatever data survived this tick.
        reconcile(entity);
    }

    private BrazenStatuses() {
    }
}
