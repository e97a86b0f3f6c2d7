/*
 * Gives the Ex settlement direct control over a living entity's health, death and kill credit.
 * Through ExLivingAccess it reads and writes the synced health value without going through
 * getHealth or setHealth, invokes the totem check, and sets attacker credit. Hooks bracket hurt
 * and heal, observe health reads and writes, swap the cause and killer inside die, and report
 * finished loot and experience drops.
 */
package dev.belnerix.combat.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.belnerix.combat.ex.ExLivingAccess;
import dev.belnerix.combat.ex.runtime.HealthReadScope;
import dev.belnerix.combat.ex.runtime.MirrorSourceTrace;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ExHealthAccessMixin implements ExLivingAccess {

    /**
     * This is the key of the synced float holding health; ex$rawHealth and ex$writeHealth use it
     * to bypass the getHealth and setHealth hooks below.
     */
    @Shadow @Final private static EntityDataAccessor<Float> f_20961_;
    @Shadow protected Player f_20888_;
    @Shadow protected int f_20889_;
    @Shadow private DamageSource f_20958_;
    @Shadow private long f_20930_;
    @Shadow protected boolean f_20890_;

    @Inject(method = "getHealth", at = @At("RETURN"))
    private void ex$observeVanillaHealth(CallbackInfoReturnable<Float> cir) {
        // Hands every value getHealth returns to HealthReadScope as the vanilla read.
        HealthReadScope.vanilla(this, cir.getReturnValue());
    }

    @Inject(method = "setHealth", at = @At("HEAD"))
    private void ex$observeMirror(float value, CallbackInfo ci) {
        // Sees the requested value at HEAD, before setHealth stores it.
        MirrorSourceTrace.observe((LivingEntity) (Object) this, value);
    }

    @Override
    @Invoker("checkTotemDeathProtection")
    public abstract boolean ex$totem(DamageSource source);
    @Override public float ex$rawHealth() {
        return ((LivingEntity) (Object) this).m_20088_().m_135370_(f_20961_);
    }
    @Override public void ex$writeHealth(float hp) {
        // requireCommit runs before the raw write, and because the write goes straight to entity
        // data it skips setHealth, so MirrorSourceTrace never observes it.
        dev.belnerix.combat.ex.ExSettlement
                .requireCommit((LivingEntity) (Object) this);
        ((LivingEntity) (Object) this).m_20088_().m_135381_(f_20961_, hp);
    }
    @Override public boolean ex$dead() { return f_20890_; }
    @Override public void ex$credit(Player player, DamageSource source) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Credits the player through m_6703_, then sets the shadowed fields directly: the player,
        // a countdown of 100, the source and the level's m_46467_() time.
        entity.m_6703_(player);
        f_20888_ = player;
        f_20889_ = 100;
        f_20958_ = source;
        f_20930_ = entity.m_9236_().m_46467_();
    }
    @Inject(method = "hurt", at = @At("HEAD"))
    private void ex$enter(DamageSource source, float amount,
                          CallbackInfoReturnable<Boolean> ci) {
        // This pairs with ex$exit at RETURN, so ExSettlement knows when a native hurt call is in
        // progress.
        dev.belnerix.combat.ex.ExSettlement
                .nativeEnter((LivingEntity) (Object) this, source);
    }
    @Inject(method = "hurt", at = @At("RETURN"))
    private void ex$exit(DamageSource source, float amount,
                         CallbackInfoReturnable<Boolean> ci) {
        dev.belnerix.combat.ex.ExSettlement
                .nativeExit((LivingEntity) (Object) this, source);
    }
    @Inject(method = "heal", at = @At("HEAD"))
    private void ex$healStart(float amount, CallbackInfo ci) {
        dev.belnerix.combat.ex.ExSettlement.healing(
                (LivingEntity) (Object) this, true);
    }

    @Inject(method = "heal", at = @At("RETURN"))
    private void ex$healEnd(float amount, CallbackInfo ci) {
        dev.belnerix.combat.ex.ExSettlement.healing(
                (LivingEntity) (Object) this, false);
    }

    @Inject(method = "m_21262_", remap = false, at = @At("RETURN"))
    private void ex$totemUsed(DamageSource source, CallbackInfoReturnable<Boolean> ci) {
        dev.belnerix.combat.ex.ExSettlement.totem(
                (LivingEntity) (Object) this, ci.getReturnValue());
    }

    @ModifyVariable(method = "die", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private DamageSource ex$nativeCause(DamageSource source) {
        // Whatever nativeDeathCause returns replaces the source argument for the whole die body.
        return dev.belnerix.combat.ex.ExSettlement.nativeDeathCause(
                (LivingEntity) (Object) this, source);
    }

    @Inject(method = "die", at = @At("HEAD"))
    private void ex$die(DamageSource source, CallbackInfo ci) {
        dev.belnerix.combat.ex.ExSettlement.deathEntered(
                (LivingEntity) (Object) this, source);
    }

    @WrapOperation(method = "die",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;getKillCredit()Lnet/minecraft/world/entity/LivingEntity;"))
    private LivingEntity ex$delayedKiller(LivingEntity entity,
                                          Operation<LivingEntity> original) {
        // Vanilla getKillCredit still runs, and ExSettlement.killCredit receives its result and
        // chooses the killer that die uses.
        return dev.belnerix.combat.ex.ExSettlement
                .killCredit(entity, original.call(entity));
    }

    @Inject(method = "dropAllDeathLoot", at = @At("RETURN"))
    private void ex$loot(DamageSource source, CallbackInfo ci) {
        // Both drop hooks fire at RETURN, after vanilla has produced the loot or experience.
        dev.belnerix.combat.ex.ExSettlement.loot(
                (LivingEntity) (Object) this);
    }

    @Inject(method = "dropExperience", at = @At("RETURN"))
    private void ex$experience(CallbackInfo ci) {
        dev.belnerix.combat.ex.ExSettlement.experience(
                (LivingEntity) (Object) this);
    }
}
