/*
 * Wraps the Forge changeDimension overload on Entity and ServerPlayer. The move runs inside
 * GuardBoundary with a permit and then inside GuardLifecycle.run for the entity, and the method
 * returns whatever entity those layers return.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLifecycle;

import java.lang.invoke.MethodHandles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.ITeleporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin({Entity.class, ServerPlayer.class})
public abstract class GuardDimensionMixin {
    // This initializer runs inside each target class, so lookupClass yields Entity or
    // ServerPlayer, and each target issues its own permit under the same name.
    @Unique private static final Object guard$dimensionPermit = GuardBoundary.issue(MethodHandles.lookup().lookupClass(), "guard$dimension");

    // remap is off because this overload takes Forge's ITeleporter and is matched by its
    // descriptor as written.
    @WrapMethod(method = "changeDimension(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraftforge/common/util/ITeleporter;)Lnet/minecraft/world/entity/Entity;", remap = false)
    private Entity guard$dimension(ServerLevel destination, ITeleporter teleporter, Operation<Entity> original) {
        return GuardBoundary.call(guard$dimensionPermit, this, () -> GuardLifecycle.run((Entity) (Object) this,
                () -> original.call(destination, teleporter)));
    }
}
