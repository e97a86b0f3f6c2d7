// Stand-in for Dummmmmmy's net.mehvahdjukaar.dummmmmmy.network.ClientBoundDamageNumberMessage (mixin target): a damage number sent to clients.
package net.mehvahdjukaar.dummmmmmy.network;

import net.mehvahdjukaar.dummmmmmy.common.CritRecord;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * This stub only stores the fields: it has no encoding or client handling, so no damage number is
 * sent or shown.
 */
public class ClientBoundDamageNumberMessage {
    private final int entityID;
    private final float damageAmount;
    private final ResourceLocation damageType;
    private final boolean isCrit;
    private final float critMult;

    public ClientBoundDamageNumberMessage(LivingEntity target, float damageAmount, DamageSource source, CritRecord crit) {
        this(target.m_19879_(), damageAmount, source, crit);
    }

    public ClientBoundDamageNumberMessage(int entityID, float damageAmount, DamageSource source, CritRecord crit) {
        this.entityID = entityID;
        this.damageAmount = damageAmount;
        this.damageType = new ResourceLocation("dummmmmmy", source.m_19385_());
        this.isCrit = crit != null && crit.isCrit();
        this.critMult = crit == null ? 1.0F : crit.critMult();
    }

}
