package dev.belnerix.crown.mixin;

import dev.belnerix.coeus.CoeusAttributeTheft;
import dev.belnerix.crown.CrownState;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While the crown's armor ({@link CrownState#ARMOR}) or toughness ({@link CrownState#TOUGHNESS})
 *  modifier is present, the attribute value never reads below the value computed by
 *  {@link CoeusAttributeTheft#valueWithout} for the nil id. */
@Mixin(AttributeInstance.class)
public abstract class CrownAttributeMixin {
    /**
     * Runs at RETURN, after vanilla computed the value, and can only raise it.
     */
    @Inject(method = "getValue", at = @At("RETURN"),
            cancellable = true)
    private void crown$range(final CallbackInfoReturnable<Double> cir) {
        // The double cast is needed because the mixin class is not an AttributeInstance at compile
        // time.
        final AttributeInstance self = (AttributeInstance) (Object) this;
        // only attributes carrying the crown's modifier pay for the extra read
        if (!((self.m_22099_() == Attributes.f_22284_
                    && self.m_22111_(CrownState.ARMOR) != null)
                || (self.m_22099_() == Attributes.f_22285_
                    && self.m_22111_(CrownState.TOUGHNESS) != null)))
            return;
        final double raw = CoeusAttributeTheft
            .valueWithout(self, new UUID(0L, 0L));
        // A NaN or infinite raw is ignored, since Math.max would pass NaN through. Example:
        // vanilla 4, raw 10 returns 10.
        if (Double.isFinite(raw))
            cir.setReturnValue(Math.max(cir.getReturnValue(), raw));
    }
}
