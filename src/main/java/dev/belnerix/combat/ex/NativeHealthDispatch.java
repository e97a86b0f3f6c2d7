/*
 * Routes health reads through the virtual m_21223_. For entities flagged in persistent data,
 * readMirror can replace a boxed Float health read with GuardLife's accepted value. It does so
 * only when the two nearest outside frames match a site that HealthDispatchTransform reports as
 * substituted.
 */
package dev.belnerix.combat.ex;

import dev.belnerix.combat.ex.runtime.HealthDispatchTransform;
import dev.belnerix.protection.GuardLife;

import java.util.List;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;

public final class NativeHealthDispatch {
    private static final Function<LivingEntity,Float> VIRTUAL=LivingEntity::m_21223_;
    private static final StackWalker WALKER=StackWalker.getInstance();
    /**
     * Blocks re-entry: while a mirrored read runs, nested readMirror calls on this thread return
     * the original value.
     */
    private static final ThreadLocal<Boolean> READING = ThreadLocal.withInitial(() -> false);

    public static float health(LivingEntity e){return VIRTUAL.apply(e);}

    static final String ACTIVE="belnerix:ex_native_life";
    /**
     * Skipped for null, when e.m_9236_().f_46443_ is set, or when already flagged; otherwise sets
     * the flag once and calls NativeLifeNetwork.send.
     */
    public static void engage(LivingEntity e){if(e==null||e.m_9236_().f_46443_||engaged(e))return;e.getPersistentData().m_128379_(ACTIVE,true);NativeLifeNetwork.send(e);}

    public static boolean engaged(LivingEntity e){return e.getPersistentData().m_128471_(ACTIVE);}

    public static Object readMirror(LivingEntity entity, Object original) {
        if(!(original instanceof Float)||READING.get()||!engaged(entity)||!substitutedRead())return original;
        READING.set(true);
        try {
            float accepted=GuardLife.accepted(entity);
            // A non-finite accepted value falls back to the native virtual read.
            return Float.isFinite(accepted)?accepted:VIRTUAL.apply(entity);
        } finally {READING.remove();}
    }

    private static boolean substitutedRead(){
        return WALKER.walk(s->{
            // Looks at the first 16 frames, skips this class and SynchedEntityData, and takes the
            // next two as the adapter and its caller; fewer than two means no substitution.
            List<StackWalker.StackFrame> frames=s
                .limit(16)
                .filter(f->!f.getClassName().equals(NativeHealthDispatch.class.getName())
                    && !f.getClassName().equals(
                        "net.minecraft.network.syncher.SynchedEntityData"))
                .limit(2)
                .toList();
            if(frames.size()!=2)return false;
            StackWalker.StackFrame adapter=frames.get(0),caller=frames.get(1);
            return HealthDispatchTransform.substituted(caller.getClassName(),
                caller.getMethodName(),caller.getDescriptor(),caller.getLineNumber(),
                adapter.getClassName(),adapter.getMethodName(),adapter.getDescriptor());
        });
    }

    private NativeHealthDispatch(){}
}
