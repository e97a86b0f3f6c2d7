/*
 * Finds, for a non-vanilla entity whose health is being set on a server, a float or double field
 * on a loaded SavedData that the setter's argument was read from. observe walks the stack to the
 * caller of the setter. It then reads that caller's bytecode with ASM and checks that the single
 * setter call on that source line takes its argument directly from one GETFIELD, passing only
 * through local copies and a double-to-float conversion. The result is cached per class, method
 * and line. Next, the one loaded instance of the field's class is located across all server
 * levels, and its current value must equal the value being set. Matches are tracked per entity in
 * SEEN. store returns the match only after it has been seen on at least two different ticks within
 * 40 ticks.
 */
package dev.belnerix.combat.ex.runtime;

import dev.belnerix.combat.mixin.ExSavedDataAccess;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

/** Proves a mirrored {@code setHealth} passed a value read from the same saved field. */
public final class MirrorSourceTrace implements Opcodes {
    /**
     * Uses record equality, so two Stores are equal when they have equal objects and the same
     * Field.
     */
    public record Store(SavedData object, Field field) {
        public float read() {
            // Casting to Number lets the same code read float and double fields.
            try { return ((Number) field.get(object)).floatValue(); }
            catch (IllegalAccessException exception) { throw new IllegalStateException(exception); }
        }
        public void write(float value) {
            try {
                // Double fields are widened from the float. m_77762_ is called on the owner after
                // every write.
                if (field.getType() == double.class) field.setDouble(object, value);
                else field.setFloat(object, value);
                object.m_77762_();
            }
            catch (IllegalAccessException exception) { throw new IllegalStateException(exception); }
        }
    }
    /**
     * count is the number of distinct ticks seen, capped at 3. tick is the most recent one.
     */
    private record Seen(Store store, int tick, int count, boolean damaged) {}
    /**
     * A weak map, so entries go away once an entity is no longer reachable.
     */
    private static final Map<LivingEntity, Seen> SEEN = new WeakHashMap<>();
    private static final StackWalker WALK = StackWalker
            .getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    /**
     * Each caller class gets its own map keyed by method, descriptor and line. Optional.empty
     * caches a failed inspection, so the class bytes are not parsed again.
     */
    private static final ClassValue<Map<String, Optional<Field>>> PLANS =
            new ClassValue<>() {
        @Override protected Map<String, Optional<Field>> computeValue(Class<?> type) {
            return new HashMap<>();
        }
    };

    /**
     * For example, with tick 100 and count 2, the store is returned up to f_19797_ 140 and is null
     * at 141. It is also null if f_19797_ drops below the recorded tick.
     */
    public static Store store(LivingEntity entity) {
        Seen seen = SEEN.get(entity);
        return seen != null && seen.count >= 2 && entity.f_19797_ >= seen.tick
                && entity.f_19797_ - seen.tick <= 40
                ? seen.store : null;
    }
    /** Whether damage was confirmed for the store currently tracked for the entity. */
    public static boolean damaged(LivingEntity entity, Store store) {
        // Checks against store(entity), so an expired or not yet confirmed entry reports false
        // even when its damaged flag is set.
        Seen seen = SEEN.get(entity);
        return seen != null && store.equals(store(entity)) && seen.damaged;
    }
    /**
     * Keeps the tick and count, and only flags the entry if it still holds the same store.
     */
    public static void confirmDamage(LivingEntity entity, Store store) {
        Seen seen = SEEN.get(entity);
        if (seen != null && seen.store.equals(store))
            SEEN.put(entity, new Seen(seen.store, seen.tick, seen.count, true));
    }

    public static void observe(LivingEntity entity, float value) {
        // Skips non-server levels, f_19797_ below 1, non-finite values and entity classes under
        // the net.minecraft package.
        if (!(entity.m_9236_() instanceof ServerLevel level) || entity.f_19797_ < 1
                || !Float.isFinite(value)
                || entity.getClass().getName().startsWith("net.minecraft.")) return;
        try {
            // Skips frames until the first setter frame, then skips all the setter frames. The
            // next frame is the setter's caller. If no setter is on the stack, the result is null.
            StackWalker.StackFrame frame = WALK.walk(stream -> stream
                    .dropWhile(f -> !setter(f.getMethodName()))
                    .dropWhile(f -> setter(f.getMethodName()))
                    .findFirst().orElse(null));
            // A negative line number means no line information, and inspect needs the line to find
            // the call.
            if (frame == null || frame.getLineNumber() < 0) return;
            Class<?> caller = frame.getDeclaringClass();
            String key = frame.getMethodName() + frame.getDescriptor() + ':' + frame.getLineNumber();
            Map<String, Optional<Field>> plans = PLANS.get(caller);
            Field field = plans.computeIfAbsent(key,
                    ignored -> Optional.ofNullable(inspect(caller, frame.getMethodName(),
                            frame.getDescriptor(), frame.getLineNumber()))).orElse(null);
            if (field == null) return;
            SavedData match = null;
            // The data may be in any level of the server. If two different instances of the
            // field's class are loaded, the owner is ambiguous and nothing is recorded.
            for (ServerLevel owned : level.m_7654_().m_129785_())
                for (SavedData data : ExSavedDataAccess.class.cast(owned
                        .m_8895_()).ex$loadedData().values())
                    if (data != null && field.getDeclaringClass().isInstance(data)) {
                        if (match != null && match != data) return;
                        match = data;
                    }
            if (match == null) return;
            Store store = new Store(match, field);
            float confirmed = store.read();
            // The field's current value must match the value being set within 0.002 and lie
            // between 0 and m_21233_().
            if (!Float.isFinite(confirmed) || Math.abs(confirmed - value) > 0.002f
                    || confirmed < 0f || confirmed > entity.m_21233_()) return;
            Seen old = SEEN.get(entity);
            boolean continuous = old != null && old.store.equals(store)
                    && entity.f_19797_ >= old.tick && entity.f_19797_ - old.tick <= 40;
            // A repeat on the same tick keeps the count. For example, old tick 100 with count 1
            // stays 1 at tick 100, becomes 2 at tick 101, and never rises above 3.
            int count = continuous ? old.count + (old.tick == entity.f_19797_ ? 0 : 1) : 1;
            // The damaged flag carries over only for a continuous store. A new or broken run
            // starts undamaged.
            SEEN.put(entity, new Seen(store, entity.f_19797_, Math.min(count, 3),
                            continuous && old.damaged));
        } catch (Exception | LinkageError ignored) {}
    }

    private static boolean setter(String name) { return name.equals("setHealth") || name.equals("m_21153_"); }

    /**
     * Loads the caller's class file through its own resource lookup. SourceInterpreter gives each
     * stack and local slot the set of instructions that produced it.
     */
    private static Field inspect(Class<?> caller, String name, String desc, int line) {
        try (InputStream in = caller.getResourceAsStream(
                "/" + caller.getName().replace('.', '/') + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode(); new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES);
            MethodNode method = node.methods.stream()
                    .filter(candidate -> candidate.name.equals(name) && candidate.desc.equals(desc))
                    .findFirst().orElse(null);
            if (method == null) return null;
            Frame<SourceValue>[] frames = new Analyzer<>(new SourceInterpreter())
                    .analyze(node.name, method);
            int current = -1;
            FieldInsnNode selected = null;
            int calls = 0;
            for (AbstractInsnNode node2 : method.instructions) {
                // Tracks the current source line from line-number markers, so only setter calls on
                // the caller's line are examined.
                if (node2 instanceof LineNumberNode lineNode) current = lineNode.line;
                if (current != line || !(node2 instanceof MethodInsnNode call)
                        || !setter(call.name) || !call.desc.equals("(F)V")
                        || call.getOpcode() == INVOKESTATIC) continue;
                calls++;
                // The frame before the call has the float argument on top of the stack.
                Frame<SourceValue> frame = frames[method.instructions.indexOf(call)];
                if (frame == null) return null;
                Set<AbstractInsnNode> origins = origins(frame.getStack(frame.getStackSize() - 1),
                        method, frames, new HashSet<>(), 0);
                // Only a single origin that is a GETFIELD of a float or double field is accepted.
                // Anything else rejects the whole method.
                if (origins.size() != 1 || !(origins.iterator().next() instanceof FieldInsnNode field)
                        || field.getOpcode() != GETFIELD || !(field.desc.equals("F") || field.desc.equals("D")))
                    return null;
                selected = field;
            }
            // Requires exactly one qualifying setter call on that line.
            if (calls != 1 || selected == null) return null;
            // The owner class is loaded without initialising it, through the caller's own class
            // loader.
            Class<?> owner = Class.forName(selected.owner.replace('/', '.'), false, caller.getClassLoader());
            if (!SavedData.class.isAssignableFrom(owner)) return null;
            Field field = owner.getDeclaredField(selected.name);
            // Final or static fields, or fields that cannot be made accessible, cannot serve as a
            // writable store.
            if (Modifier.isFinal(field.getModifiers()) || Modifier.isStatic(field.getModifiers())
                    || !field.trySetAccessible()) return null;
            return field;
        } catch (Exception | LinkageError ignored) { return null; }
    }

    /** Follows load/store and conversion copies while rejecting any derived arithmetic. */
    private static Set<AbstractInsnNode> origins(SourceValue value, MethodNode method,
            Frame<SourceValue>[] frames, Set<AbstractInsnNode> seen, int depth) {
        Set<AbstractInsnNode> result = new HashSet<>();
        // Past depth 24 the set is empty, and inspect then rejects it because it does not hold
        // exactly one origin.
        if (depth > 24) return result;
        for (AbstractInsnNode node : value.insns) {
            // seen is shared by the whole recursion, so loops between stores and loads end.
            if (!seen.add(node)) continue;
            Frame<SourceValue> frame = frames[method.instructions.indexOf(node)];
            int opcode = node.getOpcode();
            // A local load is traced back to the stores that wrote that local slot.
            if (node instanceof VarInsnNode local && (opcode == FLOAD || opcode == DLOAD)) {
                result.addAll(origins(frame.getLocal(local.var), method, frames, seen, depth + 1));
            } else if (opcode == D2F || opcode == FSTORE || opcode == DSTORE) {
                result.addAll(origins(frame.getStack(frame.getStackSize() - 1), method, frames,
                        seen, depth + 1));
            } else result.add(node);
        }
        return result;
    }
    private MirrorSourceTrace() {}
}
