/*
 * Keeps a damage shield in the bound stack's data, sized in layers by how far the binding's
 * reserve exceeds the player's maximum health. tick runs reconcile first, which grants shield for
 * newly reached layers, then counts ShieldTicks down and refills one unit at a time. resist routes
 * incoming damage through absorb, which drains the stored Shield. Each write goes to the binding's
 * data tag and absorb and tick follow theirs with flush.
 */
package dev.belnerix.fleece;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.titan.TitanForgeLevel;

import net.minecraft.nbt.CompoundTag;

public final class FleeceShield {
    public static final double DAMAGE_MULTIPLIER = 0.1;

    public record Absorption(double spent, double blocked) {}

    /**
     * Example: 20 damage with 1.5 shield left asks absorb for 2.0, spends 1.5 and reports 15
     * blocked; with 5 left it spends 2.0 and blocks all 20, as min caps the scaled value at the
     * damage.
     */
    public static Absorption resist(FleeceInventory.Binding binding, double damage) {
        if (!ArtifactAbilityRegistry.allowed(binding.player(), binding.stack(), "fleece.shield"))
            return new Absorption(0, 0);
        if (!Double.isFinite(damage) || damage <= 0) return new Absorption(0, 0);
        // Only a tenth of the damage is drawn from the shield; the blocked amount is scaled back up.
        double spent = absorb(binding, damage * DAMAGE_MULTIPLIER);
        return new Absorption(spent, Math.min(damage, spent / DAMAGE_MULTIPLIER));
    }

    public static int layers(double reserve, double maximum) {
        if (maximum <= 0) return 0;
        // Each fifth of maximum above a full reserve adds a layer, capped at five: reserve 30 and
        // maximum 20 give (1.5 - 1) * 5 = 2.5, so 2. The 1e-7 keeps exact ratios such as 1.2 from
        // rounding down a layer.
        return Math.max(0, Math.min(5, (int) Math.floor((reserve / maximum - 1) * 5 + 1e-7)));
    }

    public static double unit(FleeceInventory.Binding binding) {
        return TitanForgeLevel.level(binding.stack()) > 0 ? 0.1 : 0.06;
    }
    public static int interval(FleeceInventory.Binding binding) {
        return (int) TitanForgeLevel.value(binding.stack(), 200, 160, 120);
    }
    /**
     * Same formula on the binding's reserve, with the cap raised to ten at forge level 2 or more;
     * ten layers fit in the low bits of UnlockedMask.
     */
    public static int layers(FleeceInventory.Binding binding) {
        double max = binding.player().m_21233_();
        return max > 0 ? Math.max(0, Math.min(TitanForgeLevel.level(binding.stack()) >= 2 ? 10 : 5,
                (int)Math.floor((binding.reserve()/max - 1) * 5 + 1e-7))) : 0;
    }
    public static double capacity(FleeceInventory.Binding binding) {
        return binding.player().m_21233_() * unit(binding) * layers(binding);
    }
    public static double current(FleeceInventory.Binding binding) {
        // Clamped on read, so a shield left from a higher layer count never exceeds the current
        // capacity; for maximum 20, unit 0.1 and 3 layers that is 6.
        return Math.min(capacity(binding), FleeceInventory.finite(binding.data().m_128459_("Shield")));
    }

    public static void reconcile(FleeceInventory.Binding binding) {
        CompoundTag data = binding.data();
        double maximum = binding.player().m_21233_();
        int count = layers(binding);
        int seen = data.m_128451_("UnlockedMask");
        double shield = FleeceInventory.finite(data.m_128459_("Shield"));
        boolean changedMax = data.m_128441_("Maximum") && Math.abs(data.m_128459_("Maximum") - maximum) > 1e-5;
        // Bits stay set after layers are lost, so dropping below a layer and climbing back never
        // grants its unit twice; the bit is set even when a changed maximum skips the grant.
        for (int layer=1; layer <= count; layer++) {
            int bit=1 << (layer-1);
            if ((seen & bit)==0) {
                // A newly unlocked layer grants one unit of shield unless the maximum health changed.
                if (!changedMax) shield += maximum * unit(binding);
                seen |= bit;
            }
        }
        data.m_128405_("UnlockedMask", seen);
        data.m_128347_("Shield", Math.min(shield, maximum * unit(binding) * count));
        if (!data.m_128441_("ShieldTicks"))
            data.m_128405_("ShieldTicks", interval(binding));
    }

    public static double absorb(FleeceInventory.Binding binding, double damage) {
        double available = current(binding);
        double used=Math.min(available, Math.max(0, damage));
        if (used > 0) {
            // Hitting a full shield restarts the countdown at a full interval, so regeneration
            // counts from the first loss.
            if (available + 1e-6 >= capacity(binding)) binding.data().m_128405_("ShieldTicks", interval(binding));
            binding.data().m_128347_("Shield", available-used);
            binding.flush();
        }
        return used;
    }

    public static void tick(FleeceInventory.Binding binding) {
        if (!ArtifactAbilityRegistry.allowed(binding.player(), binding.stack(), "fleece.shield")) return;
        reconcile(binding);
        CompoundTag data=binding.data();
        double cap=capacity(binding), shield=current(binding);
        // A full or zero-capacity shield leaves ShieldTicks untouched, pausing the countdown.
        if (cap <= 0 || shield + 1e-6 >= cap) return;
        // The stored count is clamped into 1..interval before decrementing: zero becomes 1 and
        // refills on this tick, and a value above a shorter interval drops to it. With interval
        // 200, stored 1 refills now and resets to 200.
        int ticks=Math.max(1, Math.min(interval(binding), data.m_128451_("ShieldTicks"))) - 1;
        if (ticks == 0) {
            data.m_128347_("Shield", Math.min(cap,
                shield + binding.player().m_21233_() * unit(binding)));
            ticks=interval(binding);
        }
        data.m_128405_("ShieldTicks", ticks);
        binding.flush();
    }
    private FleeceShield() {}
}
