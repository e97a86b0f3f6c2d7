/*
 * Temporarily lowers a living entity's max health per hit, tracking the theft in an NBT compound
 * under KEY in its persistent data. Each hit() adds one hit, up to 25, and restarts a 200-tick
 * window. apply() turns the hit count into a modifier under MODIFIER through CoeusAttributeTheft.
 * limit() bounds a max-health reading using the pre-theft value from original(). The tick and join
 * handlers re-apply the modifier while the window runs, and otherwise clear both the modifier and
 * the tag.
 */
package dev.belnerix.crown;

import dev.belnerix.coeus.CoeusAttributeTheft;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CrownTheft {
    public static final String KEY = "belnerix:seeker_theft";
    public static final UUID MODIFIER = UUID.fromString("20c181f3-5415-4f4f-8e64-2934626efb27");
    // Guards against re-entering limit() while the original max health is being read.
    private static final ThreadLocal<Boolean> READING = ThreadLocal.withInitial(() -> false);

    private static long now(LivingEntity e) {
        // All "Until" values are stored and compared on this clock. It needs m_20194_ to be
        // non-null, which active() checks first.
        return e.m_20194_().m_129783_().m_46467_();
    }

    private static boolean active(LivingEntity e, CompoundTag n) {
        // Active means a server is present, at least one hit is recorded, and "Until" lies in the
        // future.
        return e.m_20194_() != null && n.m_128451_("Hits") > 0
                && n.m_128454_("Until") > now(e);
    }

    // Max health before the theft, rescaled by how much the unaffected value changed since it was recorded.
    public static double original(LivingEntity e) {
        CompoundTag n = e.getPersistentData().m_128469_(KEY);
        // With no recorded hits, the current max health is already the reference.
        if (n.m_128451_("Hits") <= 0) return e.m_21233_();
        double nativeValue = CoeusAttributeTheft.valueWithout(e.m_21051_(Attributes.f_22276_), MODIFIER);
        double saved = n.m_128459_("Native");
        // For example, Original 20 recorded at Native 20 becomes 30 once the unaffected value is
        // 30. A saved Native of 0 falls back to the raw Original.
        return saved > 0 ? n.m_128459_("Original") * nativeValue / saved : n.m_128459_("Original");
    }

    public static void hit(LivingEntity e) {
        // Does nothing on the client or when the m_6084_ check fails.
        if (e.m_9236_().f_46443_ || !e.m_6084_()) return;
        CompoundTag n = e.getPersistentData().m_128469_(KEY);
        // Clearing first removes the previous theft modifier, so Original and Native are recorded
        // without it.
        if (!active(e, n)) {
            clear(e);
            n = new CompoundTag();
            n.m_128347_("Original", e.m_21233_());
            n.m_128347_("Native", CoeusAttributeTheft.valueWithout(e.m_21051_(Attributes.f_22276_), MODIFIER));
        }
        // The cap of 25 hits matches the 50% cap in CrownRules.theft.
        n.m_128405_("Hits", Math.min(25, n.m_128451_("Hits") + 1));
        // Every hit restarts the 200-tick window, so steady hits keep the theft alive.
        n.m_128356_("Until", now(e) + 200);
        // Writing back is needed at least for the fresh compound built above, which is not yet in
        // persistent data.
        e.getPersistentData().m_128365_(KEY, n);
        apply(e, n);
    }

    private static void apply(LivingEntity e, CompoundTag n) {
        double nativeValue = CoeusAttributeTheft.valueWithout(e.m_21051_(Attributes.f_22276_), MODIFIER);
        // For example, a native value of 20 with 5 hits gives a 10% theft, so the loss is 2.
        double loss = nativeValue * CrownRules.theft(n.m_128451_("Hits"));
        AttributeInstance instance = e.m_21051_(Attributes.f_22276_);
        // multiplier is (1 + sum of MULTIPLY_BASE) times the product of (1 + each MULTIPLY_TOTAL).
        // One base 0.5 and one total 0.2 give 1.5 × 1.2 = 1.8, so a loss of 2 is passed as about
        // 1.11. A non-positive multiplier passes 0.
        double multiplier = 1;
        if (instance != null) {
            double baseFactor = 1;
            for (AttributeModifier m : instance.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE))
                baseFactor += m.m_22218_();
            multiplier = baseFactor;
            for (AttributeModifier m : instance.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL))
                multiplier *= 1 + m.m_22218_();
        }
        // The additive modifier is scaled down so the final loss survives the multiplying modifiers.
        CoeusAttributeTheft.modifier(e, Attributes.f_22276_, MODIFIER,
                multiplier > 0 ? loss / multiplier : 0, "Seeker temporary life theft");
    }

    public static double limit(LivingEntity e, double actual) {
        // Returns actual unchanged on the client, without a server, during a nested read, or when
        // no theft tag exists.
        if (e.m_9236_() == null || e.m_9236_().f_46443_ || e.m_20194_() == null || READING.get() ||
                !e.getPersistentData().m_128441_(KEY)) return actual;
        CompoundTag n = e.getPersistentData().m_128469_(KEY);
        if (!active(e, n)) return actual;
        // While READING is set, any nested limit() call triggered by original() returns actual
        // directly. The finally block resets the flag even if reading throws.
        READING.set(true);
        try {
            double reference = original(e);
            // Passes actual, the reference value and the stolen amount to ceiling. For example, a
            // reference of 20 with 10 hits gives 20 × .2 = 4.
            return CoeusAttributeTheft.ceiling(actual, reference,
                    reference * CrownRules.theft(n.m_128451_("Hits")), 0);
        } finally { READING.remove(); }
    }

    public static void clear(LivingEntity e) {
        // The modifier is set to 0 before the tag is removed, so no stale reduction outlives the
        // tag.
        CoeusAttributeTheft.modifier(e, Attributes.f_22276_, MODIFIER, 0, "Seeker temporary life theft");
        e.getPersistentData().m_128473_(KEY);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.m_9236_().f_46443_) return;
        // Independently of any theft, this drops the separate "belnerix:seeker_death" tag whenever
        // m_6084_ passes and f_20919_ is 0.
        if (e.m_6084_() && e.f_20919_ == 0) e.getPersistentData().m_128473_("belnerix:seeker_death");
        if (!e.getPersistentData().m_128441_(KEY)) return;
        CompoundTag n = e.getPersistentData().m_128469_(KEY);
        // Re-applying every tick keeps the scaled modifier in step with changes to the other
        // max-health modifiers.
        if (active(e, n) && e.m_6084_()) apply(e, n);
        else clear(e);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof LivingEntity e) ||
                !e.getPersistentData().m_128441_(KEY)) return;
        CompoundTag n = e.getPersistentData().m_128469_(KEY);
        // On load, a theft still inside its window is restored; an expired one is cleared.
        if (active(e, n)) apply(e, n);
        else clear(e);
    }

    private CrownTheft() {}
}
