package dev.belnerix.fleece;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.titan.TitanForgeLevel;
import dev.belnerix.twins.TwinsRelicDamage;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

/**
 * Each thread keeps a stack of frames so a hit is resolved only once between begin() and end(). A
 * nested hit pushes its own frame on top.
 */
public final class FleeceDamage {
    private static final class Frame { final ServerPlayer player; final DamageSource source; boolean resolved; boolean pendingOath; Frame(ServerPlayer p, DamageSource s){ player=p; source=s; } }
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);
    public record Result(float incoming, float afterShield, float remaining, double reserveBefore, double reserveAfter,
        double shieldSpent, boolean oathBefore, boolean oathAfter){}
    /**
     * Weak keys, so a stored result does not keep a player object alive.
     */
    private static final java.util.Map<ServerPlayer, Result> LAST = new java.util.WeakHashMap<>();
    public static Result last(ServerPlayer p){ return LAST.get(p); }

    public static void begin(ServerPlayer p, DamageSource s){ FRAMES.get().push(new Frame(p,s)); }

    /** Resolves a hit once per frame. Returns the damage left after the Fleece shield and reserve. */
    public static float resolve(ServerPlayer p, DamageSource s, float amount){
        Frame f = FRAMES.get().peek();
        // Only the innermost frame, matched on player and source by identity, is resolved. Any
        // other call passes the damage through unchanged.
        if (f == null || f.player != p || f.source != s || f.resolved) return amount;
        // The frame is marked before the early returns, so a second resolve in the same frame
        // never runs twice, even for non-finite or zero amounts.
        f.resolved = true;
        if (!Float.isFinite(amount) || amount <= 0.0F) return amount;
        if (SharedGuard.admin(p)) return amount;
        FleeceInventory.Binding b = FleeceInventory.active(p);
        if (b == null) { TwinsRelicDamage.effectiveRequest(p, s, amount, 0f); return amount; }
        // Sampled before resist(), so a shield that this hit empties still counts for the guard.
        double before = b.reserve(); boolean titanFullGuard = ArtifactAbilityRegistry.allowed(p, b.stack(), "fleece.shield")
            && TitanForgeLevel.level(b.stack()) >= 2 && FleeceShield.current(b) > 0.0;
        FleeceShield.Absorption absorption = FleeceShield.resist(b, amount); double shield = absorption.spent();
        float afterShield = (float)Math.max(0.0, amount - absorption.blocked());
        TwinsRelicDamage.shieldSpent(p, s, shield);
        // Excluded damage is unaffected by the Fleece reserve and by the oath.
        if (s.m_276093_(DamageTypes.f_286979_)||SharedGuard.abnormal(p,amount)||s.m_269533_(TagKey.m_203882_(Registries.f_268580_,
                new ResourceLocation("belnerix","bypasses_golden_fleece")))) {
            TwinsRelicDamage.effectiveRequest(p, s, afterShield, 0f);
            if (shield>0) FleeceVisuals.shield(p);
            boolean oath=FleeceSystem.blocked(p); LAST.put(p,new Result(amount,afterShield,afterShield,before,b.reserve(),shield,oath,oath)); return afterShield;
        }
        boolean oathBefore = FleeceSystem.blocked(p);
        // A depleted or blocked reserve does not repay ordinary damage: it is taken directly by life.
        float returned = oathBefore ? 0.0F : (float)Math.min(afterShield, before);
        if (returned > 0) b.reserve(before - returned);
        TwinsRelicDamage.effectiveRequest(p, s, afterShield, returned);
        float remaining = (float)Math.max(0.0, afterShield - returned);
        // Forge level two or higher with an active shield caps the damage at the health above maximum.
        if (titanFullGuard) remaining = Math.min(remaining, (float)Math.max(0.0, p.m_21223_() - p.m_21233_()));
        // The oath threshold advances once per resolved hit; the oath itself is triggered in end().
        f.pendingOath = FleeceOath.record(p, b, before, afterShield);
        if (shield > 0.0) FleeceVisuals.shield(p);
        LAST.put(p,new Result(amount,afterShield,remaining,before,b.reserve(),shield,oathBefore,oathBefore||f.pendingOath));
        return remaining;
    }

    /** Pops the matching frame and triggers a pending oath. */
    public static void end(ServerPlayer p, DamageSource s) {
        Deque<Frame> frames = FRAMES.get(); Frame f = frames.peek();
        // A frame is popped only when it matches the top of the stack. The oath is triggered after
        // the pop.
        if (f != null && f.player == p && f.source == s) { frames.pop(); if (f.pendingOath) FleeceOath.trigger(p); }
        // Clears the thread-local once no frames are left.
        if (frames.isEmpty()) FRAMES.remove();
    }
    private FleeceDamage(){}
}
