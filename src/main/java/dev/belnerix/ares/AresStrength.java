/*
 * Keeps the Strength effect of a player holding the Ares gauntlet at or above a minimum level on
 * the server, while remembering Strength from other sources so it can be put back. The remembered
 * effect lives in a per-player State in a weak map and is mirrored into the player's Ares data
 * under BACKUP. The ACTIVE key marks that the gauntlet currently owns the effect, which lets state
 * rebuild the cache after it is dropped. tick and refresh enforce the level, addition and removed
 * intercept Strength changes made elsewhere, and release restores the remembered effect and clears
 * both keys.
 */
package dev.belnerix.ares;

import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.forge.ForgeTierBalance;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobEffectEvent;

public final class AresStrength {
    private static final String ACTIVE = "strength_owned";
    private static final String BACKUP = "strength_external";
    /**
     * Weak keys let a discarded player object drop out of the cache; the saved keys remain the
     * lasting record.
     */
    private static final Map<Player, State> STATES = new WeakHashMap<>();
    // Set while this class itself changes the Strength effect, so its own changes are not treated as external ones.
    private static final ThreadLocal<Boolean> INTERNAL = ThreadLocal.withInitial(() -> false);

    private static final class State {
        // Strength effect from other sources, restored when the gauntlet is no longer held.
        MobEffectInstance external;
    }

    private AresStrength() {
    }

    private static MobEffectInstance copy(MobEffectInstance source) {
        return MobEffectInstance.m_19560_(source.m_19555_(new CompoundTag()));
    }

    /**
     * When ACTIVE is already set, the Strength on the player is the gauntlet's own, so the
     * external effect is read back from BACKUP; otherwise any Strength the player has now came
     * from elsewhere and is copied as the external effect.
     */
    private static State state(Player player) {
        State state = STATES.get(player);
        if (state != null) {
            return state;
        }

        state = new State();
        CompoundTag data = AresSystem.data(player);
        if (data.m_128471_(ACTIVE)) {
            if (data.m_128425_(BACKUP, 10)) {
                state.external = MobEffectInstance.m_19560_(data.m_128469_(BACKUP));
            }
        } else if (player.m_21124_(MobEffects.f_19600_) != null) {
            state.external = copy(player.m_21124_(MobEffects.f_19600_));
        }
        STATES.put(player, state);
        // Marking ACTIVE here ensures that a later rebuild will not mistake the gauntlet's effect
        // for an external one.
        data.m_128379_(ACTIVE, true);
        save(player, state);
        return state;
    }

    private static void save(Player player, State state) {
        if (state.external == null) {
            AresSystem.data(player).m_128473_(BACKUP);
        } else {
            AresSystem.data(player).m_128365_(BACKUP, state.external.m_19555_(new CompoundTag()));
        }
    }

    public static void tick(Player player) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        if (AresSystem.held(player) == null || !player.m_6084_() || player.m_5833_()) {
            release(player);
            return;
        }

        State state = state(player);
        // Ticks the stored copy along with the real effect, so a timed external Strength runs out
        // on schedule even while it is not applied; once it reports expiry, it is dropped.
        if (state.external != null && !state.external.m_19552_(player, () -> {
        })) {
            state.external = null;
        }
        save(player, state);
        refresh(player, state);
    }

    public static void refresh(Player player) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        if (AresSystem.held(player) == null || !player.m_6084_() || player.m_5833_()) {
            release(player);
            return;
        }
        refresh(player, state(player));
    }

    private static void refresh(Player player, State state) {
        AresGauntletItem item = AresSystem.held(player);
        if (item == null) {
            return;
        }

        // Divine gauntlets use amplifier 4; others take the amplifier from the forge level of the
        // main-hand item through ForgeTierBalance.
        int floor = item.divine() ? 4 : ForgeTierBalance.strength(DivineForgeProgress.level(player.m_21205_()));
        // The stronger effect wins: with a floor of 4, an external amplifier of 5 is applied as
        // is, while an external amplifier of 2 is replaced by an endless (duration -1) amplifier-4
        // effect.
        MobEffectInstance desired = state.external != null && state.external.m_19564_() >= floor
                ? copy(state.external)
                : new MobEffectInstance(MobEffects.f_19600_, -1, floor, false, false, true);
        MobEffectInstance actual = player.m_21124_(MobEffects.f_19600_);
        // Returning when amplifier, duration and both flags already match avoids removing and
        // re-adding the effect on every tick.
        if (actual != null
                && actual.m_19564_() == desired.m_19564_()
                && actual.m_19557_() == desired.m_19557_()
                && actual.m_19571_() == desired.m_19571_()
                && actual.m_19572_() == desired.m_19572_()) {
            return;
        }

        // INTERNAL makes addition and removed ignore this swap, so the gauntlet's effect never
        // overwrites the stored external one.
        INTERNAL.set(true);
        try {
            player.m_21195_(MobEffects.f_19600_);
            player.m_7292_(desired);
        } finally {
            INTERNAL.remove();
        }
    }

    public static Boolean addition(LivingEntity entity, MobEffectInstance effect, Entity source) {
        return addition(entity, effect, source, false);
    }

    /**
     * Returns null when the change is not handled here, false when the player cannot receive the
     * effect, and otherwise whether the stored external effect changed. Unless forced, the Added
     * event is posted with the stored effect as the old one. Forced or first-time effects replace
     * the stored effect and others merge into it; refresh then applies the stronger of that effect
     * and the floor.
     */
    public static Boolean addition(LivingEntity entity, MobEffectInstance effect, Entity source, boolean forced) {
        if (INTERNAL.get() || entity.m_9236_().f_46443_
                || effect.m_19544_() != MobEffects.f_19600_
                || !(entity instanceof Player player)
                || AresSystem.held(player) == null) {
            return null;
        }
        if (!player.m_7301_(effect)) {
            return false;
        }

        State state = state(player);
        if (!forced) {
            MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(player, state.external, effect, source));
        }
        boolean changed;
        if (forced || state.external == null) {
            state.external = copy(effect);
            changed = true;
        } else {
            changed = state.external.m_19558_(effect);
        }
        save(player, state);
        refresh(player, state);
        return changed;
    }

    /**
     * Clears the remembered external effect; if the cache entry is gone but ACTIVE persists, the
     * saved backup is dropped directly.
     */
    public static void removed(LivingEntity entity, MobEffect effect) {
        if (INTERNAL.get() || entity.m_9236_().f_46443_
                || effect != MobEffects.f_19600_
                || !(entity instanceof Player player)) {
            return;
        }

        State state = STATES.get(player);
        if (state != null) {
            state.external = null;
            save(player, state);
        } else if (AresSystem.data(player).m_128471_(ACTIVE)) {
            AresSystem.data(player).m_128473_(BACKUP);
        }
    }

    public static void release(Player player) {
        State state = STATES.remove(player);
        // Checking the raw persistent tag first means players who never held the gauntlet return
        // before AresSystem.data is called.
        if (state == null && !player.getPersistentData().m_128425_("belnerix:ares", 10)) {
            return;
        }
        CompoundTag data = AresSystem.data(player);
        if (state == null && !data.m_128471_(ACTIVE)) {
            return;
        }
        // Without a cache entry, the effect to restore is rebuilt from BACKUP.
        if (state == null) {
            state = new State();
            if (data.m_128425_(BACKUP, 10)) {
                state.external = MobEffectInstance.m_19560_(data.m_128469_(BACKUP));
            }
        }

        // Replace the gauntlet's Strength with the saved external one, if any.
        INTERNAL.set(true);
        try {
            player.m_21195_(MobEffects.f_19600_);
            if (state.external != null) {
                player.m_7292_(copy(state.external));
            }
        } finally {
            // Clearing the keys in finally leaves the player unmarked even if re-adding the effect
            // throws.
            INTERNAL.remove();
            data.m_128473_(ACTIVE);
            data.m_128473_(BACKUP);
        }
    }

    /**
     * Drops only the cache; the saved keys stay, so the next state call reloads the external
     * effect from BACKUP.
     */
    public static void forget(Player player) {
        STATES.remove(player);
    }
}
