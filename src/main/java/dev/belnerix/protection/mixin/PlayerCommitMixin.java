/*
 * Replaces the health write inside Player's damage handling with a guarded chain. A
 * settlement-permit boundary wraps GuardDamage.settle for the damage source, and inside that a
 * writer-permit GuardBoundary.write passes the value to SharedGuard.commit. The redirect never
 * makes the original setHealth call itself; SharedGuard.commit receives the value instead.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardDamage;
import dev.belnerix.protection.SharedGuard;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Routes the health write in player damage through guard settlement; exactly one of the two redirects applies. */
@Mixin(value=Player.class,remap=false)
public abstract class PlayerCommitMixin {
    @Unique private static final Object guard$writerPermit=GuardBoundary.issue(Player.class,"guard$write");
    @Unique private static final Object guard$settlementPermit=GuardBoundary.issue(Player.class,"ikguard$commit");

    /**
     * Matches the SRG-named target. require=0 lets this handler miss, and the shared group with a
     * minimum and maximum of one fails the mixin unless exactly one of the two handlers applies.
     */
    @Redirect(method={"actuallyHurt","m_6475_"},at=@At(value="INVOKE",target="Lnet/minecraft/world/entity/player/Player;m_21153_(F)V"),require=0)@Group(name="playerCommit",min=1,max=1)private void ikguard$commitSrg(Player player,float value,DamageSource source,float ignoredAmount){GuardBoundary.run(guard$settlementPermit,player,()->GuardDamage.settle(player,source,()->GuardBoundary.write(guard$writerPermit,player,value,()->SharedGuard.commit(player,value))));}

    /**
     * Has the same body as the handler above but matches the plain method name, so any change must
     * be copied to both.
     */
    @Redirect(method={"actuallyHurt","m_6475_"},at=@At(value="INVOKE",target="Lnet/minecraft/world/entity/player/Player;setHealth(F)V"),require=0)@Group(name="playerCommit",min=1,max=1)private void ikguard$commitDev(Player player,float value,DamageSource source,float ignoredAmount){GuardBoundary.run(guard$settlementPermit,player,()->GuardDamage.settle(player,source,()->GuardBoundary.write(guard$writerPermit,player,value,()->SharedGuard.commit(player,value))));}
}
