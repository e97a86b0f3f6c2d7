package dev.belnerix.kyknoscombat.mixin;

import dev.belnerix.kyknoscombat.HurtRegion;
import dev.belnerix.kyknoscombat.HurtRegions;
import dev.belnerix.kyknoscombat.KyknosFighter;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A player attack on a hurt region is redirected to the owning boss, and
 * repeated hits on the same boss within one swing are cancelled.
 */
@Mixin(value = Player.class, remap = false)
public abstract class PartAttackMixin {
    @ModifyVariable(method = {"attack", "m_5706_"}, at = @At("HEAD"),
        argsOnly = true, ordinal = 0, require = 1)
    private Entity kyknos$resolveBody(Entity target) {
        // Every HurtRegion's parent must be a KyknosFighter, or this cast throws.
        if (target instanceof HurtRegion r) {
            // Remember the centre of the struck part on the boss.
            ((KyknosFighter) r.getParent()).contactPoint = r.m_20191_().m_82399_();
        } else if (target instanceof KyknosFighter k) {
            // A direct body hit clears the point so a stale part position is not reused.
            k.contactPoint = null;
        }
        // The rest of attack, including the inject below, receives the boss instead of the part.
        return HurtRegions.parent(target);
    }

    /**
     * This runs before Forge's attack-target hook. The target is already the parent resolved at
     * HEAD.
     */
    @Inject(method = {"attack", "m_5706_"}, at = @At(value = "INVOKE",
        target = "Lnet/minecraftforge/common/ForgeHooks;onPlayerAttackTarget"
            + "(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;)Z",
        remap = false), cancellable = true, require = 1)
    private void kyknos$oneSwing(Entity target, CallbackInfo ci) {
        Player p = (Player) (Object) this;
        // Server side: drop the attack if this swing already counted against the boss.
        if (!p.m_9236_().f_46443_ && target instanceof KyknosFighter k
                && HurtRegions.duplicate(p, k)) {
            // A dropped hit must not leave its contact point behind for the next hit.
            k.contactPoint = null;
            ci.cancel();
        }
    }
}
