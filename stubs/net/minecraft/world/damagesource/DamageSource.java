// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: a damage event's type, direct and causing entities and position.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public boolean m_269014_() { return this.causingEntity != this.directEntity; }
    public Entity m_7640_() { return directEntity; }
    public Entity m_7639_() { return causingEntity; }
    public String m_19385_() { return type.m_203334_().msgId(); }
    public float m_19377_() { return type.m_203334_().exhaustion(); }
    public Vec3 m_7270_() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }
    public boolean m_269533_(TagKey<DamageType> tag) { return type.m_203656_(tag); }
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203565_(key); }
    public Holder<DamageType> m_269150_() { return type; }

    public Component m_6157_(LivingEntity victim) {
        String base = "death.attack." + m_19385_();
        if (causingEntity == null && directEntity == null) {
            LivingEntity killer = victim.m_21232_();
            return killer != null ? Component.m_237110_(base + ".player", victim.m_5446_(), killer.m_5446_()) : Component.m_237110_(base, victim.m_5446_());
        }
        Component attacker = causingEntity == null ? directEntity.m_5446_() : causingEntity.m_5446_();
        // Vanilla switches to a .item translation naming the causing entity's custom-named
        // main-hand item; this stub never does.
        return Component.m_237110_(base, victim.m_5446_(), attacker);
    }

    @Override
    public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
