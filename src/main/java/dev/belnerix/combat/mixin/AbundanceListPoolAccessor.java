/*
 * Exposes the elements list of a ListPoolElement through a generated Mixin accessor.
 */
package dev.belnerix.combat.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.pools.ListPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ListPoolElement.class)
public interface AbundanceListPoolAccessor {
    /**
     * The field's list object itself is returned.
     */
    @Accessor("elements")
    List<StructurePoolElement> abundance$elements();
}
