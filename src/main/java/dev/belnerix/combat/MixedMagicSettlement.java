package dev.belnerix.combat;

import java.util.ArrayDeque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Per-thread stack of frames recording the magic share of mixed damage.
 *
 * <p>Frames match by target and source identity, so an unrelated damage event never reads another
 * event's split.
 */
public final class MixedMagicSettlement {
    private static final class Frame {
        final LivingEntity target; final DamageSource source; float magicRatio;
        Frame(LivingEntity target, DamageSource source) { this.target = target; this.source = source; }
    }
    private static final ThreadLocal<ArrayDeque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    public static void begin(LivingEntity target, DamageSource source) { FRAMES.get().push(new Frame(target, source)); }
    /**
     * Every begin needs exactly one end; an extra end throws NoSuchElementException from pop. The
     * thread-local is cleared once the outermost frame ends.
     */
    public static void end() { ArrayDeque<Frame> stack = FRAMES.get(); stack.pop(); if (stack.isEmpty()) FRAMES.remove(); }

    private static Frame frame(LivingEntity target, DamageSource source) {
        Frame frame = FRAMES.get().peek();
        // Only the top frame is checked, by reference identity, so a nested event for another
        // target or source reads zero until it ends.
        return frame != null && frame.target == target && frame.source == source ? frame : null;
    }

    /** Sums physical and magic leftovers and records the magic share. */
    public static float armored(LivingEntity target, DamageSource source, float physical, float magic) {
        Frame frame = frame(target, source);
        // Negative parts clamp to zero before summing. For example, physical 6 and magic 2 give 8
        // and a recorded ratio of 0.25.
        float fullMagic = Math.max(0.0F, physical) + Math.max(0.0F, magic);
        // A zero total records 0 instead of dividing by zero.
        if (frame != null) frame.magicRatio = fullMagic > 0.0F ? magic / fullMagic : 0.0F;
        return fullMagic;
    }

    /** Magic share from the current armour calculation, or zero when no mixed magic is active. */
    public static float ratio(LivingEntity target, DamageSource source) {
        Frame frame = frame(target, source);
        return frame == null ? 0.0F : frame.magicRatio;
    }

    private MixedMagicSettlement() {}
}
