package dev.belnerix.hydra.mixin;

import dev.belnerix.hydra.HydraRegion;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Redirects a player's attack on a HydraRegion to the region's parent entity.
 * require = 1 makes a missing target method fail at startup instead of silently
 * leaving part hits unredirected.
 */
@Mixin(value = Player.class, remap = false)
public abstract class HydraPartAttackMixin {
    /**
     * Both method names are listed so either one can match. Ordinal 0 with argsOnly targets the
     * first Entity parameter.
     */
    @ModifyVariable(method = {"attack", "m_5706_"}, at = @At("HEAD"), ordinal = 0, argsOnly = true, require = 1)
    private Entity hydra$parent(Entity target) {
        // Targets that are not regions pass through unchanged.
        return target instanceof HydraRegion region ? region.getParent() : target;
    }
}
