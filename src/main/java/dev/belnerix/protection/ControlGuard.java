/*
 * Keeps per-thread records of which entity's tick is running and which entity is being teleported,
 * so movement hooks can tell when a protected player is moved from another entity's tick.
 * entityTick and teleport set these around an action and restore the outer value afterwards.
 * rewind, resetHistory and stopMotion only answer through external, and they share the frame's set
 * of rejected players.
 */
package dev.belnerix.protection;

import dev.belnerix.combat.ExProtectionRules;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Distinguishes exact entity-tick control from teleport and impulse work. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class ControlGuard {
    private ControlGuard() {}

    /**
     * The set is created on the first rejection and compares entities by object identity rather
     * than by equals.
     */
    private static final class Frame {
        final Entity actor;
        Set<Entity> rewound;

        Frame(Entity actor) {
            this.actor = actor;
        }

        void reject(Entity entity) {
            if (rewound == null) rewound = Collections.newSetFromMap(new IdentityHashMap<>());
            rewound.add(entity);
        }

        boolean rejected(Entity entity) {
            return rewound != null && rewound.contains(entity);
        }
    }

    private static final ThreadLocal<Frame> FRAME = new ThreadLocal<>();
    private static final ThreadLocal<Entity> TELEPORT = new ThreadLocal<>();

    /**
     * Restoring the outer frame in finally lets nested entity ticks unwind, and remove at the
     * outermost level leaves nothing on the thread.
     */
    public static void entityTick(Entity actor, Runnable action) {
        Frame previous = FRAME.get();
        FRAME.set(new Frame(actor));
        try {
            action.run();
        } finally {
            if (previous == null) FRAME.remove();
            else FRAME.set(previous);
        }
    }

    public static void teleport(Entity entity, Runnable action) {
        Frame frame = FRAME.get();
        // A teleport clears this entity's rejection, so later resetHistory and stopMotion calls in
        // the same tick return false.
        if (frame != null && frame.rewound != null) frame.rewound.remove(entity);
        Entity previous = TELEPORT.get();
        TELEPORT.set(entity);
        try {
            action.run();
        } finally {
            if (previous == null) TELEPORT.remove();
            else TELEPORT.set(previous);
        }
    }

    private static boolean eligible(Entity entity) {
        if (!(entity instanceof Player player)
                || player.m_150109_() == null
                || player.m_213877_()
                || !player.m_6084_()) return false;
        return ExProtectionRules.hasSharedProtection(player)
                || player.m_9236_().f_46443_
                        && player instanceof ControlGuardAccess sync && sync.oe$controlActive();
    }

    /**
     * Returns null, and so false from every query, unless another actor is ticking on the same
     * level object with a different m_20201_() result, the entity is not mid-teleport, and
     * eligible holds.
     */
    private static Frame external(Entity entity) {
        Frame frame = FRAME.get();
        if (frame == null || TELEPORT.get() == entity || frame.actor == entity
                || frame.actor.m_9236_() != entity.m_9236_()
                || frame.actor.m_20201_() == entity.m_20201_() || !eligible(entity)) return null;
        return frame;
    }

    public static Entity externalActor(Entity entity) {
        Frame frame = external(entity);
        return frame == null ? null : frame.actor;
    }

    public static boolean teleporting(Entity entity) {
        return TELEPORT.get() == entity;
    }

    /**
     * NaN fails a == a, so a NaN coordinate never matches.
     */
    private static boolean same(double a, double b) {
        return a == a && b == b && Math.abs(a - b) < 1.0e-7D;
    }

    /**
     * For example, writing back exactly the f_19854_ triple, or the f_19790_ triple, marks the
     * player rejected and returns true, while any other target clears an earlier rejection.
     */
    public static boolean rewind(Entity player, double x, double y, double z) {
        Frame frame = external(player);
        if (frame == null) return false;
        boolean oldTick = same(x, player.f_19854_) && same(y, player.f_19855_) && same(z, player.f_19856_);
        boolean oldRender = same(x, player.f_19790_) && same(y, player.f_19791_) && same(z, player.f_19792_);
        if (!oldTick && !oldRender) {
            if (frame.rewound != null) frame.rewound.remove(player);
            return false;
        }
        frame.reject(player);
        return true;
    }

    public static boolean resetHistory(Entity player) {
        Frame frame = external(player);
        return frame != null && frame.rejected(player);
    }

    /**
     * -0.0D compares equal to 0.0D here, so it also counts as stopped.
     */
    public static boolean stopMotion(Entity player, Vec3 motion) {
        Frame frame = external(player);
        return frame != null && frame.rejected(player)
                && motion.f_82479_ == 0.0D
                && motion.f_82480_ == 0.0D
                && motion.f_82481_ == 0.0D;
    }

    /**
     * Stores hasSharedProtection in the ControlGuardAccess flag that eligible reads when the
     * level's f_46443_ flag is set, though this handler itself skips such levels.
     */
    @SubscribeEvent
    public static void sync(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || event.player.m_9236_().f_46443_
                || !(event.player instanceof ControlGuardAccess access)) return;
        access.oe$controlActive(ExProtectionRules.hasSharedProtection(event.player));
    }
}
