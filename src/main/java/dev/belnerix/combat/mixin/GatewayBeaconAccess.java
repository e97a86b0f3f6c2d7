/*
 * Exposes the levels int of BeaconBlockEntity to code outside the block entity.
 */
package dev.belnerix.combat.mixin;

import net.minecraft.world.level.block.entity.BeaconBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BeaconBlockEntity.class)
public interface GatewayBeaconAccess {
    @Accessor("levels")
    int gateway$levels();
}
