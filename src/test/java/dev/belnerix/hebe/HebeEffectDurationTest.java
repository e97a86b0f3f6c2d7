/*
 * Checks how the carried true chalice rescales mob effects on a dedicated server. Beneficial
 * durations double, harmful ones halve, and harmful ones under 200 ticks are refused. A rescaled
 * effect carries a HebeDurationProcessed mark, so saving, loading or copying it does not rescale
 * it again.
 */
package dev.belnerix.hebe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Hebe's true chalice: carried, it doubles beneficial effects, halves harmful ones and turns away short harmful ones
 * (HebeSystem through the MobEffectInstance and LivingEntity mixins).
 */
class HebeEffectDurationTest {
    private Boot boot;
    private ServerPlayer player;

    @BeforeEach
    void carryTheChalice() {
        // Each test boots afresh and clears effects and inventory, so the chalice given here is
        // the only item carried.
        boot = Host.boot(Dist.DEDICATED_SERVER);
        player = boot.player();
        player.m_21219_();
        player.m_150109_().m_6211_();
        assertEquals("holding 1 belnerix:hebe_chalice", Console.execute(boot, "give belnerix:hebe_chalice"));
    }

    /**
     * Removes any held instance first, so the result reflects only this addition. It then adds the
     * effect and returns the duration held, or null when the effect was refused.
     */
    private Integer durationAfterAdding(MobEffect effect, int ticks) {
        player.m_21195_(effect);
        player.m_7292_(new MobEffectInstance(effect, ticks));
        MobEffectInstance held = player.m_21124_(effect);
        return held == null ? null : held.m_19557_();
    }

    @Test
    void carriedChaliceDoublesBlessingsAndHalvesAfflictions() {
        // 10 seconds is 200 ticks, doubled to 400; poison's 30 seconds, 600 ticks, halves to 300.
        assertEquals("-> 1", Console.execute(boot, "/effect give @s minecraft:jump_boost 10"));
        assertEquals(400, player.m_21124_(MobEffects.f_19603_).m_19557_());
        assertEquals("-> 1", Console.execute(boot, "/effect give @s minecraft:poison 30"));
        assertEquals(300, player.m_21124_(MobEffects.f_19614_).m_19557_());
    }

    @Test
    void harmfulEffectsShorterThan200TicksAreTurnedAway() {
        // 199 ticks is under the threshold and refused; 200 is kept and halved to 100.
        assertNull(durationAfterAdding(MobEffects.f_19614_, 199));
        assertEquals(100, durationAfterAdding(MobEffects.f_19614_, 200));
        assertEquals(200, durationAfterAdding(MobEffects.f_19603_, 100)); // beneficial ones are never turned away
        player.m_150109_().m_6211_();
        assertEquals(150, durationAfterAdding(MobEffects.f_19614_, 150)); // without the chalice nothing changes
    }

    @Test
    void scaledEffectIsNotScaledAgainAfterSavingAndLoading() {
        // 300 ticks of jump boost become 600 and are saved with the mark; loaded back, they stay
        // 600 instead of doubling to 1200.
        durationAfterAdding(MobEffects.f_19603_, 300);
        CompoundTag saved = player.m_21124_(MobEffects.f_19603_).m_19555_(new CompoundTag());
        assertTrue(saved.m_128471_("HebeDurationProcessed"));
        player.m_21195_(MobEffects.f_19603_);
        player.m_7292_(MobEffectInstance.m_19560_(saved));
        assertEquals(600, player.m_21124_(MobEffects.f_19603_).m_19557_());
        player.m_7292_(new MobEffectInstance(player.m_21124_(MobEffects.f_19603_))); // a copy keeps the mark
        assertEquals(600, player.m_21124_(MobEffects.f_19603_).m_19557_());
    }
}
