/*
 * Builds a damage source credited to Coeus, optionally through a different direct entity such as a
 * projectile or summon. The damage type is picked by attack kind from the level's damage-type
 * registry.
 */
package dev.belnerix.coeus;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/** Damage caused by Coeus, optionally through another direct entity. */
public final class CoeusDamage extends DamageSource {
    /** The kind of attack; it selects the damage type. */
    public enum Kind {QUESTION,ATTENDANT,SILENCE,SERPENT,EAGLE,GOAT,SWORD}
    /**
     * CoeusCopies.physical treats any CoeusDamage as non-physical, whatever its kind.
     */
    public final Kind kind;
    /**
     * The boss serves as both the direct entity and the causing entity.
     */
    public CoeusDamage(CoeusEntity boss, Kind kind){this(boss,boss,kind);}
    public CoeusDamage(CoeusEntity boss, Entity direct, Kind kind){
        // SILENCE, GOAT, EAGLE and SWORD each map to their own type; QUESTION, ATTENDANT and
        // SERPENT share coeus_magic.
        super(boss.m_9236_().m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_268580_)
        .m_246971_(ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_268580_,new ResourceLocation("belnerix",
                kind==Kind.SILENCE?"coeus_silence":kind==Kind.GOAT?"coeus_goat":kind==Kind.EAGLE?"coeus_eagle":kind==Kind.SWORD?"coeus_sword":"coeus_magic"))),direct,boss);
        this.kind=kind;
    }
    @Override public boolean m_269014_(){return true;}
}
