/*
 * Routes each Entity.move call through OrionStillness.movement, so the vector that is actually
 * applied may differ from the one requested.
 */
package dev.belnerix.orionextras.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.orion.OrionStillness;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
public abstract class OrionStillnessMixin
{
    @WrapMethod(method = "move")
    private void orion$stillness(MoverType type, Vec3 delta, Operation<Void> original)
    {
        // OrionStillness gets the entity, mover type and requested delta, and the original move
        // runs with the same type and whatever vector it returns.
        original.call(type, OrionStillness.movement((Entity) (Object) this, type, delta));
    }
}
