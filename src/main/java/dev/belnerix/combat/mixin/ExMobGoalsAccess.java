/*
 * Gives code outside Mob access to its goalSelector field, returned as the entity's own
 * GoalSelector instance.
 */
package dev.belnerix.combat.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface ExMobGoalsAccess {
    @Accessor("goalSelector")
    GoalSelector ex$nativeGoals();
}
