package dev.belnerix.colchis.mixin;

import dev.belnerix.colchis.BattleSettlement;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Records, in the hit's settlement frame, the amount that enters the magic stage, so afterMagic can
 * give back the corrosion's share of what that stage took. It reads the argument at the call in
 * actuallyHurt (LivingEntity's and Player's own), so a stage split inside the method still counts
 * as one.
 */
@Mixin(value = {LivingEntity.class, Player.class}, remap = false)
public abstract class SettlementMagicMixin {
    @ModifyArg(method = {"actuallyHurt", "m_6475_"}, index = 1, at = @At(value = "INVOKE",
            target = "m_6515_(Lnet/minecraft/world/damagesource/DamageSource;F)F"))
    private float colchis$magicInput(DamageSource source, float amount) {
        return BattleSettlement.magicInput((LivingEntity) (Object) this, source, amount);
    }
}
