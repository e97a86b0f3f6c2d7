/*
 * Judges whether a health getter's returned float traces only to the base LivingEntity getter, to
 * other ()F methods that pass the same test, or to unboxing a Float taken from a non-static
 * Object[] lookup or from synched entity data, and tags every getter return for runtime reporting.
 * markReturns rewrites classes as they are transformed, numbering each FRETURN; supportsReturn and
 * supports answer per return and per method at runtime, caching each answer per Class. Both share
 * the recursive method check, which loads bytecode through RuntimeClassView and follows stack
 * sources with origins.
 */
package dev.belnerix.combat.ex.runtime;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

public final class TransparentHealthGetter implements Opcodes {
    /**
     * Per-class cache of answers for each return site; a computed false is kept like a true.
     */
    private static final ClassValue<Map<HealthReadScope.ReturnSite, Boolean>> RETURNS = new ClassValue<>() {
        @Override protected Map<HealthReadScope.ReturnSite, Boolean> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    /**
     * Checks only the return with ordinal s.ordinal() in s.owner().s.method(), resolving classes
     * through type's loader; any exception or linkage error answers false.
     */
    public static boolean supportsReturn(Class<?> type, HealthReadScope.ReturnSite site) {
        return RETURNS.get(type).computeIfAbsent(site, s -> {
            try { return method(s.owner(), s.method(), "()F", type.getClassLoader(), new HashSet<>(), 0, s.ordinal()); }
            catch (Exception | LinkageError failure) { return false; }
        });
    }

    public static void markReturns(ClassNode node) {
        // Skips net/minecraft and dev/belnerix classes and, below, static or differently shaped
        // getters.
        if (node.name.startsWith("net/minecraft/") || node.name.startsWith("dev/belnerix/")) return;
        for (MethodNode m : node.methods) {
            if (!(m.name.equals("getHealth") || m.name.equals("m_21223_"))
                    || !m.desc.equals("()F") || (m.access & ACC_STATIC) != 0) continue;
            int ordinal = 0;
            // Iterates a snapshot so inserted hooks aren't revisited; ordinals run 0, 1, 2 in
            // instruction order, the order method counts returns in.
            for (AbstractInsnNode i : m.instructions.toArray()) {
                if (i.getOpcode() != FRETURN) continue;
                // Stack goes from [f] to [f, this, owner, name, ordinal], and returned must leave
                // the float for FRETURN.
                InsnList hook = new InsnList();
                hook.add(new VarInsnNode(ALOAD, 0));
                hook.add(new LdcInsnNode(node.name));
                hook.add(new LdcInsnNode(m.name));
                hook.add(new LdcInsnNode(ordinal++));
                hook.add(new MethodInsnNode(INVOKESTATIC, "dev/belnerix/combat/ex/runtime/HealthReadScope",
                        "returned", "(FLjava/lang/Object;Ljava/lang/String;Ljava/lang/String;I)F", false));
                m.instructions.insertBefore(i, hook);
            }
            // The hook pushes four operands above the returned float.
            m.maxStack += 4;
        }
    }

    /**
     * getMethod finds public methods, inherited ones included, preferring getHealth; the check
     * starts at the declaring class and covers every return.
     */
    private static final ClassValue<Boolean> CACHE = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            try {
                Method getter;
                try { getter = type.getMethod("getHealth"); }
                catch (NoSuchMethodException e) { getter = type.getMethod("m_21223_"); }
                return method(getter.getDeclaringClass().getName().replace('.', '/'),
                        getter.getName(), "()F", type.getClassLoader(), new HashSet<>(), 0);
            } catch (Exception | LinkageError e) { return false; }
        }
    };

    public static boolean supports(Class<?> type) { return CACHE.get(type); }

    private static boolean method(String owner, String name, String desc, ClassLoader loader,
                                  Set<String> visiting, int depth) throws Exception {
        return method(owner, name, desc, loader, visiting, depth, -1);
    }

    private static boolean method(String owner, String name, String desc, ClassLoader loader,
                                  Set<String> visiting, int depth, int requestedReturn) throws Exception {
        // Bounds recursion; the base LivingEntity getter itself counts as supported.
        if (depth > 12) return false;
        if (owner.equals("net/minecraft/world/entity/LivingEntity")
                && (name.equals("getHealth") || name.equals("m_21223_")) && desc.equals("()F")) return true;
        String key = owner + name + desc;
        // visiting holds only the current path and is cleared in finally, so a cycle answers false
        // while a method reached again by another path is rechecked.
        if (!visiting.add(key)) return false;
        try {
            ClassNode node = RuntimeClassView.named(owner, loader);
            if (node == null) return false;
            MethodNode m = node.methods.stream()
                    .filter(x -> x.name.equals(name) && x.desc.equals(desc)).findFirst().orElse(null);
            // An undeclared method is looked up in the superclass with the same name and
            // descriptor.
            if (m == null) return node.superName != null && method(node.superName, name, desc, loader, visiting, depth + 1);
            Analyzer<SourceValue> analyzer = new Analyzer<>(new SourceInterpreter());
            Frame<SourceValue>[] fs = analyzer.analyze(node.name, m);
            // returned stays false when no reachable FRETURN matches the requested ordinal, so the
            // answer is false.
            boolean returned = false;
            int ordinal = 0;
            for (AbstractInsnNode i : m.instructions) {
                if (i.getOpcode() != FRETURN) continue;
                int at = ordinal++;
                // requestedReturn -1 means every return is checked.
                if (requestedReturn >= 0 && at != requestedReturn) continue;
                Frame<SourceValue> f = fs[m.instructions.indexOf(i)];
                if (f == null) continue;
                returned = true;
                Set<AbstractInsnNode> returnedOrigins = origins(f.getStack(f.getStackSize() - 1), m, fs, new HashSet<>(), 0);
                // Empty origins, e.g. a value coming only from a parameter or a trace past depth
                // 16, answer false.
                if (returnedOrigins.isEmpty()) return false;
                for (AbstractInsnNode origin : returnedOrigins) {
                    if (origin instanceof MethodInsnNode c && c.owner.equals("java/lang/Float")
                            && c.name.equals("floatValue")) {
                        Frame<SourceValue> cf = fs[m.instructions.indexOf(c)];
                        Set<AbstractInsnNode> os = origins(cf.getStack(cf.getStackSize() - 1), m, fs, new HashSet<>(), 0);
                        if (os.isEmpty()) return false;
                        // Every boxed source must be an array-backed lookup or a synched data read.
                        for (AbstractInsnNode o : os) {
                            if (!(o instanceof MethodInsnNode source)
                                    || !((source.getOpcode() != INVOKESTATIC
                                    && source.desc.equals("([Ljava/lang/Object;)Ljava/lang/Object;"))
                                    || (source.owner.equals("net/minecraft/network/syncher/SynchedEntityData")
                                    && (source.name.equals("get") || source.name.equals("m_135370_"))))) return false;
                        }
                    } else if (!(origin instanceof MethodInsnNode c) || !c.desc.equals("()F")
                            || !method(c.owner, c.name, c.desc, loader, visiting, depth + 1)) return false;
                }
            }
            return returned;
        } finally { visiting.remove(key); }
    }

    /**
     * Follows loads to the stores that fed the slot and steps through stores, casts and DUPs to
     * their operand; e.g. float h = a(); return h; yields only the a() call.
     */
    private static Set<AbstractInsnNode> origins(SourceValue v, MethodNode m, Frame<SourceValue>[] fs,
                                                 Set<AbstractInsnNode> seen, int depth) {
        if (depth > 16) return Set.of();
        Set<AbstractInsnNode> out = new HashSet<>();
        for (AbstractInsnNode i : v.insns) {
            if (!seen.add(i)) continue;
            Frame<SourceValue> f = fs[m.instructions.indexOf(i)];
            int op = i.getOpcode();
            // Parameters and this at method entry have no source instruction, so loading them
            // contributes nothing.
            if (i instanceof VarInsnNode n && (op == Opcodes.FLOAD || op == Opcodes.ALOAD))
                out.addAll(origins(f.getLocal(n.var), m, fs, seen, depth + 1));
            else if (op == Opcodes.FSTORE || op == Opcodes.ASTORE || op == Opcodes.CHECKCAST || op == Opcodes.DUP)
                out.addAll(origins(f.getStack(f.getStackSize() - 1), m, fs, seen, depth + 1));
            else out.add(i);
        }
        return out;
    }

    private TransparentHealthGetter() { }
}
