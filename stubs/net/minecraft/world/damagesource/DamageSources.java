// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: factory of common damage sources of a level's registries.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registries) {
        // Unlike vanilla, which only reads this registry, the stub also registers any listed
        // vanilla type the registry lacks.
        this.damageTypes = registries.m_175515_(Registries.f_268580_);
        // vanilla's DamageTypes.bootstrap: make sure every vanilla type is present
        for (java.util.Map.Entry<ResourceKey<DamageType>, DamageType> e : DamageTypes.VANILLA.entrySet())
            if (!this.damageTypes.m_7804_(e.getKey().m_135782_())) Registry.m_194579_(this.damageTypes, e.getKey(), e.getValue());
    }

    public DamageSource m_269079_(ResourceKey<DamageType> key) { return new DamageSource(damageTypes.m_246971_(key)); }
    public DamageSource m_268998_(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(damageTypes.m_246971_(key), entity); }
    public DamageSource m_269298_(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(damageTypes.m_246971_(key), direct, causing); }

    /**
     * Each call builds a new source, whereas vanilla returns one instance cached per
     * DamageSources.
     */
    public DamageSource m_269549_() { return m_269079_(DamageTypes.f_268546_); }   // onFire
    public DamageSource m_268989_() { return m_269079_(DamageTypes.f_268671_); }   // fall
    public DamageSource m_269264_() { return m_269079_(DamageTypes.f_268433_); }   // generic
    public DamageSource m_287172_() { return m_269079_(DamageTypes.f_286979_); }   // genericKill
    public DamageSource m_269425_() { return m_269079_(DamageTypes.f_268515_); }   // magic
    public DamageSource m_269251_() { return m_269079_(DamageTypes.f_268493_); }   // wither
    public DamageSource m_269387_() { return m_269079_(DamageTypes.f_268468_); }   // inFire
    public DamageSource m_269104_(Entity direct, Entity causing) { return m_269298_(DamageTypes.f_268530_, direct, causing); } // indirectMagic
    /**
     * Always uses the explosion type, whereas vanilla picks player_explosion when both entities
     * are non-null.
     */
    public DamageSource m_269036_(Entity direct, Entity causing) { return m_269298_(DamageTypes.f_268565_, direct, causing); } // explosion
    public DamageSource m_269093_(net.minecraft.world.level.Explosion explosion) {
        return explosion != null ? m_269036_(explosion.m_252906_(), explosion.m_252906_()) : m_269036_(null, null);
    }
    public DamageSource m_269333_(LivingEntity mob) { return m_268998_(DamageTypes.f_268566_, mob); } // mobAttack

    public DamageSource m_269075_(Player player) { return m_268998_(DamageTypes.f_268464_, player); } // playerAttack
    public DamageSource m_269418_(AbstractArrow arrow, Entity owner) { return m_269298_(DamageTypes.f_268739_, arrow, owner); } // arrow
}
