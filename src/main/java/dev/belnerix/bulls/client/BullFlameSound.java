/*
 * Plays the flame sound event as a hostile-category sound tied to one bull, placed at the bull's
 * coordinates raised by 2. On each tick it stops itself once the bull reports removed or the
 * bull's visual State is no longer FLAME_CHANNELING. Otherwise it moves to the bull's current
 * coordinates.
 */
package dev.belnerix.bulls.client;

import dev.belnerix.bulls.BronzeBull;
import dev.belnerix.bulls.BullSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

final class BullFlameSound extends AbstractTickableSoundInstance {
    private final BronzeBull bull;
    BullFlameSound(BronzeBull bull) {
        super(BullSounds.event("flame"), SoundSource.HOSTILE, RandomSource.m_216327_());
        this.bull = bull; this.f_119573_ = 1f; this.f_119574_ = 1f; this.f_119578_ = true;
        this.f_119575_ = bull.m_20185_(); this.f_119576_ = bull.m_20186_() + 2; this.f_119577_ = bull.m_20189_();
    }

    @Override
    public void m_7788_() {
        if (bull.m_213877_() || !bull.visual().m_128461_("State").equals("FLAME_CHANNELING")) m_119609_();
        else { this.f_119575_ = bull.m_20185_(); this.f_119576_ = bull.m_20186_() + 2; this.f_119577_ = bull.m_20189_(); }
    }
}
