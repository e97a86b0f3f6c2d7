/*
 * Defines a neutral mob effect coloured 0x287F88, whose client extension comes from
 * TideEffectClient. maintain() adds an instance with duration -1 and amplifier 0 to a
 * KyknosFighter that passes its entity checks, and only when the effect is missing, so repeated
 * calls never stack it.
 */
package dev.belnerix.kyknoscombat;

import java.util.function.Consumer;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

/** Permanent effect kept on the living Kyknos; it never ticks. */
public final class CallOfTheTide extends MobEffect {
    public CallOfTheTide() { super(MobEffectCategory.NEUTRAL, 0x287F88); }
    /**
     * Returns false for every duration and amplifier.
     */
    @Override public boolean m_6584_(int duration, int amplifier) { return false; }
    @Override public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) { consumer.accept(new TideEffectClient()); }
    public static void maintain(KyknosFighter kyknos) {
        // Returns early unless m_9236_().f_46443_ is false, m_6084_() is true and m_213877_() is
        // false.
        if (kyknos.m_9236_().f_46443_ || !kyknos.m_6084_() || kyknos.m_213877_()) return;
        if (!kyknos.m_21023_(CombatMod.CALL_OF_TIDE.get()))
            kyknos.m_7292_(new MobEffectInstance(CombatMod.CALL_OF_TIDE.get(), -1, 0, false, false, true));
    }
}
