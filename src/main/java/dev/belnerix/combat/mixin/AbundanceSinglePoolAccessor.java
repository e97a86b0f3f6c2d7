/*
 * Mixin interface on SinglePoolElement that calls its getTemplate method through a generated
 * invoker. Callers reach it by casting a pool element to this interface.
 */
package dev.belnerix.combat.mixin;

import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the template a single pool element loads. */
@Mixin(SinglePoolElement.class)
public interface AbundanceSinglePoolAccessor {
    /**
     * The manager is passed unchanged to getTemplate.
     */
    @Invoker("getTemplate")
    StructureTemplate abundance$template(StructureTemplateManager manager);
}
