/*
 * Adds a flat bonus to three player attributes, sized as a share of their values captured once in
 * a locked NBT snapshot. Fixed modifier UUIDs make each reapply replace the previous bonus instead
 * of stacking. transition marks an entity in a thread-local set while a change runs; during that
 * time remove keeps the snapshot, and afterwards the snapshot is cleared only if REVENGE is gone.
 * bonus, beforeLimit and afterLimit let callers take the bonus out of a value or put it back.
 */
package dev.belnerix.titan;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class TitanRevengeAttributes {
    public static final String KEY = "belnerix:revenge_attribute_snapshot";
    private static final Attribute[] TYPES = { Attributes.f_22281_, Attributes.f_22284_, Attributes.f_22285_ };
    /**
     * IDS[i] names the modifier placed on TYPES[i], so both arrays must keep the same length and
     * order.
     */
    private static final UUID[] IDS = {
            UUID.fromString("f9a4148e-efef-4909-a641-7fda8d488501"),
            UUID.fromString("f9a4148e-efef-4909-a641-7fda8d488502"),
            UUID.fromString("f9a4148e-efef-4909-a641-7fda8d488503") };
    /**
     * Identity-based, so entities are matched by instance; in nested transitions on one entity,
     * only the outermost call removes it.
     */
    private static final ThreadLocal<Set<LivingEntity>> RETAIN = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));
    public static void transition(LivingEntity e, Runnable change) {
        Set<LivingEntity> set = RETAIN.get();
        boolean added = set.add(e);
        try { change.run(); } finally {
            if (added) set.remove(e);
            // The thread-local is dropped once empty so no set stays attached to the thread.
            if (set.isEmpty()) RETAIN.remove();
            if (!e.m_21023_(TitanRelicEffects.REVENGE)) e.getPersistentData().m_128473_(KEY);
        }
    }
    private static void removeModifiers(LivingEntity e) {
        for (int i = 0; i < TYPES.length; i++) { AttributeInstance instance = e.m_21051_(TYPES[i]); if (instance != null) instance.m_22120_(IDS[i]); }
    }
    public static void apply(LivingEntity e, int amplifier) {
        if (!(e instanceof Player)) return;
        removeModifiers(e);
        CompoundTag root = e.getPersistentData();
        CompoundTag snapshot = root.m_128469_(KEY);
        // Own modifiers are removed first, so the captured values exclude this bonus. Negative or
        // non-finite values are stored as 0, and the snapshot is reused for as long as Locked is
        // set.
        if (!snapshot.m_128471_("Locked")) {
            snapshot = new CompoundTag();
            for (int i = 0; i < TYPES.length; i++) {
                AttributeInstance instance = e.m_21051_(TYPES[i]);
                double value = instance == null ? 0.0 : instance.m_22135_();
                snapshot.m_128347_("Final" + i, Double.isFinite(value) ? Math.max(0, value) : 0);
            }
            snapshot.m_128379_("Locked", true);
            root.m_128365_(KEY, snapshot);
        }
        // Amplifier 0 grants half of each captured value and 1 or more grants all of it, so a
        // captured 8.0 becomes +4.0 or +8.0.
        double ratio = amplifier >= 1 ? 1 : .5;
        for (int i = 0; i < TYPES.length; i++) {
            AttributeInstance instance = e.m_21051_(TYPES[i]);
            double bonus = snapshot.m_128459_("Final" + i) * ratio;
            if (instance != null && Double.isFinite(bonus) && bonus > 0) instance.m_22118_(new AttributeModifier(IDS[i], "Revenge locked final bonus", bonus, AttributeModifier.Operation.ADDITION));
        }
    }
    public static void remove(LivingEntity e) {
        removeModifiers(e);
        // Outside a transition, removing the modifiers also discards the snapshot.
        if (!RETAIN.get().contains(e)) e.getPersistentData().m_128473_(KEY);
    }
    public static double bonus(AttributeInstance instance) {
        for (int i = 0; i < TYPES.length; i++) if (instance.m_22099_() == TYPES[i]) {
            AttributeModifier m = instance.m_22111_(IDS[i]);
            // Returns 0 when this class's modifier is missing or is not an addition.
            return m == null || m.m_22217_() != AttributeModifier.Operation.ADDITION ? 0.0 : m.m_22218_();
        }
        return 0.0;
    }
    // Strips the locked bonus as it would appear after the multiplying modifiers are applied.
    public static double beforeLimit(AttributeInstance i, double value) {
        double b = bonus(i);
        if (b == 0) return value;
        // A bonus of 4 with MULTIPLY_BASE 0.5 and one MULTIPLY_TOTAL of 0.2 subtracts 4 * 1.5 *
        // 1.2 = 7.2.
        double base = 1, total = 1;
        for (AttributeModifier m : i.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) base += m.m_22218_();
        for (AttributeModifier m : i.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) total *= 1 + m.m_22218_();
        return value - b * base * total;
    }
    /**
     * Adds back only the flat bonus, without the multipliers that beforeLimit accounts for.
     */
    public static double afterLimit(AttributeInstance i, double value) { return value + bonus(i); }
    private TitanRevengeAttributes() {}
}
