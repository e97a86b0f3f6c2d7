/*
 * Exposes three shadowed final fields of ServerLevel through GuardWorldAccess: its entity section
 * manager, its EntityTickList and a set of Mob instances.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.GuardWorldAccess;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes the level's entity manager, tick list and navigating mobs. */
@Mixin(ServerLevel.class)
public abstract class GuardWorldAccessMixin implements GuardWorldAccess {
    @Shadow @Final private PersistentEntitySectionManager<Entity> f_143244_;
    @Shadow @Final private EntityTickList f_143243_;
    @Shadow @Final private Set<Mob> f_143246_;
    /**
     * Each getter returns the level's own object rather than a copy, so changes made through it
     * act directly on the level's state.
     */
    @Override public PersistentEntitySectionManager<Entity> oe$manager() { return f_143244_; }
    @Override public EntityTickList oe$ticks() { return f_143243_; }
    @Override public Set<Mob> oe$navigators() { return f_143246_; }
}
