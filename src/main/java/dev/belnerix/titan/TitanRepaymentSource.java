/*
 * Damage source tied to the lyre_repayment damage type that carries a fraction chosen by tier; cap
 * limits damage from such a source to that fraction of the player's current health and passes any
 * other source through unchanged.
 */
package dev.belnerix.titan;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public final class TitanRepaymentSource extends DamageSource {
    public final float fraction;
    public TitanRepaymentSource(ServerPlayer p, int tier) {
        super(p.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("belnerix", "lyre_repayment"))));
        // Tier 2 or higher keeps 0.1, so at 40 health a repayment hit deals at most 4; any lower
        // tier allows half of current health.
        this.fraction = tier >= 2 ? .1f : .5f;
    }
    public static float cap(ServerPlayer p, DamageSource source, float amount) {
        return source instanceof TitanRepaymentSource debt ? Math.min(amount, p.m_21223_() * debt.fraction) : amount;
    }
}
