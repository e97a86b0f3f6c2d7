/*
 * A damage source with a fixed type, no direct entity and the given owner as its cause. It also
 * carries a first-owner UUID and the amount originally requested.
 */
package dev.belnerix.heracles;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class HeraclesWoundSource extends DamageSource {
    private final UUID firstOwner;
    private final double requested;

    public HeraclesWoundSource(LivingEntity target, Entity owner, UUID firstOwner, double requested) {
        // The type is looked up from the target level's registries, so the target must already be
        // in a level.
        super(target.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268530_),
                null, owner);
        this.firstOwner = firstOwner;
        this.requested = requested;
    }

    public UUID firstOwner() {
        return this.firstOwner;
    }

    public double requested() {
        return this.requested;
    }
}
