// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity: entity with an owner (looked up by UUID).
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_();

    net.minecraft.world.level.Level m_9236_();

    default LivingEntity m_269323_() {
        UUID id = this.m_21805_();
        return id == null ? null : this.m_9236_().m_46003_(id);
    }
}
