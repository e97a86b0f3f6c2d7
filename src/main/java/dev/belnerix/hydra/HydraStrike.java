package dev.belnerix.hydra;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** A strike of the Hydra's venom; a Lernaean burst carries its whole amount as fixed damage. */
public final class HydraStrike extends DamageSource {
    public final boolean burst;
    /** The fixed part: for a burst, a tenth of the victim's max health. */
    public final float bonus;

    public HydraStrike(HydraEntity hydra, LivingEntity victim, boolean burst) {
        super(hydra.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(LernaeanMarsh.VENOM), hydra);
        this.burst = burst;
        this.bonus = burst ? victim.m_21233_() * 0.10F : 0F;
    }
}
