package dev.belnerix.thyrsus;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** The divine wine's sustenance: feeds a player one hunger point every 40 ticks while it lasts. */
public final class DivineSustenanceEffect extends MobEffect {
    public DivineSustenanceEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xB03A6E);
    }

    /** Each amplifier level halves the interval. */
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        int every = 40 >> Math.min(amplifier, 5);
        return every <= 1 || duration % every == 0;
    }

    @Override
    public void m_6742_(LivingEntity target, int amplifier) {
        if (!target.m_9236_().f_46443_ && target instanceof Player player) player.m_36324_().m_38707_(1, 0.5F);
    }
}
