/*
 * Brackets each bone meal use with PatronTrials.beforeBloom and afterBloom. The state captured
 * before the use is handed to the call after it, together with m_19077_ of the result.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.faith.PatronTrials;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BoneMealItem.class)
public abstract class PatronBonemealMixin {
    /**
     * Keeps one stack per thread, so nested useOn calls each pop the entry their own head pushed.
     * Optional wraps a null result because ArrayDeque rejects null elements.
     */
    @Unique
    private static final ThreadLocal<Deque<Optional<PatronTrials.Bloom>>> faith$blooms =
            ThreadLocal.withInitial(ArrayDeque::new);

    @Inject(method = "useOn", at = @At("HEAD"))
    private void faith$beforeBloom(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        faith$blooms.get().push(Optional.ofNullable(PatronTrials.beforeBloom(
                context.m_43725_(), context.m_8083_(), context.m_43723_())));
    }

    @Inject(method = "useOn", at = @At("RETURN"))
    private void faith$afterBloom(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        Deque<Optional<PatronTrials.Bloom>> stack = faith$blooms.get();
        PatronTrials.Bloom bloom = stack.pop().orElse(null);
        // Once the stack is empty the ThreadLocal is removed, so idle threads do not keep an empty
        // deque.
        if (stack.isEmpty()) {
            faith$blooms.remove();
        }
        // bloom is null whenever beforeBloom returned null, and afterBloom is still called in that
        // case.
        PatronTrials.afterBloom(bloom, cir.getReturnValue().m_19077_());
    }
}
