/*
 * Rewrites an entity class outside the net/minecraft and dev/belnerix packages that declares both
 * a float health getter and setter, so its delegated calls pass through HealthReadScope. apply
 * gathers the getter and the argument-free float methods of the same class it reaches, then wraps
 * each non-static call with descriptor OP in them so HealthReadScope.delegated sees the receiver,
 * the argument array and the result. It then analyses the setter with a SourceInterpreter. For the
 * first such call whose array is built locally with the setter's float boxed at one constant
 * index, HealthReadScope.arguments replaces the array before the call.
 */
package dev.belnerix.combat.ex.runtime;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

/** Routes delegated health reads and setter arguments of non-Minecraft classes through HealthReadScope. */
public final class DelegatedHealthTransform implements Opcodes {
    private static final String HOOK = "dev/belnerix/combat/ex/runtime/HealthReadScope";
    /**
     * Intercepted calls take one Object array and return an Object; static calls with this
     * descriptor are never touched.
     */
    private static final String OP = "([Ljava/lang/Object;)Ljava/lang/Object;";

    public static void apply(ClassNode node) {
        if (node.name.startsWith("net/minecraft/") || node.name.startsWith("dev/belnerix/")) return;
        MethodNode getter = canonical(node, true), setter = canonical(node, false);
        // A class with only one of the two methods is left unchanged.
        if (getter == null || setter == null) return;
        Set<MethodNode> readers = new HashSet<>(); collect(node, getter, readers, 0);
        // toArray snapshots the list, so inserting around a call does not disturb the loop.
        for (MethodNode method : readers) for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode call) || call.getOpcode() == INVOKESTATIC || !call.desc.equals(OP)) continue;
            // DUP2 copies receiver and array, which stay under the result; once the key is pushed,
            // delegated consumes all four and leaves one Object where the result was.
            method.instructions.insertBefore(call, new InsnNode(DUP2));
            InsnList after = new InsnList();
            after.add(new LdcInsnNode(key(call)));
            after.add(new MethodInsnNode(INVOKESTATIC, HOOK, "delegated", "(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false));
            method.instructions.insert(call, after);
            method.maxStack += 4;
        }
        // A setter that cannot be analysed leaves the instrumented readers in place; the rejection
        // is printed only when the belnerix.ex.audit system property is true.
        try { instrumentSetter(node, setter); }
        catch (AnalyzerException | RuntimeException unsupported) { if (Boolean.getBoolean("belnerix.ex.audit")) System.out.println("EX_DELEGATE_REJECT " + node.name + " " + unsupported); }
    }

    private static String key(MethodInsnNode call) { return call.name + call.desc; }
    private static MethodNode canonical(ClassNode node, boolean get) {
        // Picks the first getHealth or m_21223_ with ()F, or setHealth or m_21153_ with (F)V; null
        // if none matches.
        return node.methods.stream().filter(m -> (get ? m.name.equals("getHealth") || m.name.equals("m_21223_") : m.name.equals("setHealth") || m.name.equals("m_21153_")) && m.desc.equals(get ? "()F" : "(F)V")).findFirst().orElse(null);
    }
    private static void collect(ClassNode node, MethodNode method, Set<MethodNode> seen, int depth) {
        // Follows calls to argument-free float methods of this class; the seen set stops cycles,
        // and nine levels (depth 0 through 8) are expanded at most.
        if (depth > 8 || !seen.add(method)) return;
        for (AbstractInsnNode insn : method.instructions) if (insn instanceof MethodInsnNode call && call.owner.equals(node.name) && call.desc.equals("()F")) for (MethodNode next : node.methods) if (next.name.equals(call.name) && next.desc.equals(call.desc)) collect(node, next, seen, depth + 1);
    }

    private static void instrumentSetter(ClassNode node, MethodNode method) throws AnalyzerException {
        // Each frame gives the stack and locals before its instruction, every value tagged with
        // the instructions that may have produced it.
        Frame<SourceValue>[] frames = new Analyzer<>(new SourceInterpreter()).analyze(node.name, method);
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode call) || call.getOpcode() == INVOKESTATIC || !call.desc.equals(OP)) continue;
            Frame<SourceValue> frame = frames[method.instructions.indexOf(call)];
            if (frame == null) continue;
            // The top of the stack before the call is the array argument; it qualifies only if it
            // traces back to exactly one ANEWARRAY.
            Set<AbstractInsnNode> producers = origins(frame.getStack(frame.getStackSize() - 1), method, frames, new HashSet<>(), 0);
            if (producers.size() != 1 || producers.iterator().next().getOpcode() != ANEWARRAY) continue;
            int slot = -1; boolean updatesRead = false;
            for (AbstractInsnNode candidate : method.instructions) {
                if (candidate.getOpcode() != AASTORE) continue;
                Frame<SourceValue> f = frames[method.instructions.indexOf(candidate)];
                if (f == null) continue;
                int size = f.getStackSize();
                // Before an AASTORE the stack holds array, index and value from bottom to top;
                // only stores of the boxed setter parameter into that same array count.
                if (!origins(f.getStack(size - 3), method, frames, new HashSet<>(), 0).equals(producers) || !healthBox(f.getStack(size - 1), method, frames)) continue;
                Integer index = constant(f.getStack(size - 2));
                // A non-constant index or two different constant indexes make this call be
                // skipped.
                if (index == null || (slot >= 0 && slot != index)) { updatesRead = true; break; }
                slot = index;
            }
            if (updatesRead || slot < 0) continue;
            // maxLocals grows to give two fresh slots for the array and the call receiver.
            int arrayLocal = method.maxLocals++, saved = method.maxLocals++;
            InsnList before = new InsnList();
            // Pops the array, then the receiver; after the hook the stack is receiver and returned
            // array, so the original call proceeds with that array.
            before.add(new VarInsnNode(ASTORE, arrayLocal));
            before.add(new VarInsnNode(ASTORE, saved));              // call-arg receiver
            before.add(new VarInsnNode(ALOAD, saved));
            before.add(new VarInsnNode(ALOAD, 0));                  // instrumented setter receiver
            before.add(new VarInsnNode(ALOAD, saved));
            before.add(new VarInsnNode(ALOAD, arrayLocal));
            before.add(new LdcInsnNode(slot));
            before.add(new LdcInsnNode(key(call)));
            before.add(new MethodInsnNode(INVOKESTATIC, HOOK, "arguments", "(Ljava/lang/Object;Ljava/lang/Object;[Ljava/lang/Object;ILjava/lang/String;)[Ljava/lang/Object;", false));
            method.instructions.insertBefore(call, before);
            method.maxStack += 6;
            // Only the first matching call in the setter is rewritten.
            return;
        }
    }

    private static boolean healthBox(SourceValue value, MethodNode method, Frame<SourceValue>[] frames) {
        if (value.insns.size() != 1) return false;
        AbstractInsnNode insn = value.insns.iterator().next();
        if (!(insn instanceof MethodInsnNode call) || !call.owner.equals("java/lang/Float") || !call.name.equals("valueOf") || !call.desc.equals("(F)Ljava/lang/Float;")) return false;
        Frame<SourceValue> f = frames[method.instructions.indexOf(call)];
        SourceValue arg = f.getStack(f.getStackSize() - 1);
        // Local 1 is the float parameter of an instance (F)V setter, so only a direct boxing of
        // that parameter matches.
        return arg.insns.size() == 1 && arg.insns.iterator().next() instanceof VarInsnNode v && v.getOpcode() == FLOAD && v.var == 1;
    }

    private static Integer constant(SourceValue value) {
        if (value.insns.size() != 1) return null;
        AbstractInsnNode insn = value.insns.iterator().next();
        int op = insn.getOpcode();
        // ICONST_M1 through ICONST_5 are consecutive opcodes, so subtracting ICONST_0 gives -1
        // through 5.
        if (op >= ICONST_M1 && op <= ICONST_5) return op - ICONST_0;
        if (insn instanceof IntInsnNode i) return i.operand;
        return insn instanceof LdcInsnNode l && l.cst instanceof Integer integer ? integer : null;
    }

    private static Set<AbstractInsnNode> origins(SourceValue value, MethodNode method, Frame<SourceValue>[] frames, Set<AbstractInsnNode> visiting, int depth) {
        // Past depth 16 the set is empty, which callers treat as no match.
        Set<AbstractInsnNode> result = new HashSet<>(); if (depth > 16) return result;
        for (AbstractInsnNode insn : value.insns) {
            // The visiting set is shared across the recursion, so each instruction is expanded
            // once.
            if (!visiting.add(insn)) continue;
            Frame<SourceValue> f = frames[method.instructions.indexOf(insn)];
            // Example: ANEWARRAY, ASTORE 2, later ALOAD 2; the load follows local 2 back to the
            // ASTORE, whose stack top is the ANEWARRAY, returned as the origin.
            if (insn instanceof VarInsnNode v && v.getOpcode() == ALOAD && f != null) result.addAll(origins(f.getLocal(v.var), method, frames, visiting, depth + 1));
            else if ((insn.getOpcode() == DUP || insn.getOpcode() == ASTORE || insn.getOpcode() == CHECKCAST) && f != null) result.addAll(origins(f.getStack(f.getStackSize() - 1), method, frames, visiting, depth + 1));
            else result.add(insn);
        }
        return result;
    }
    private DelegatedHealthTransform() {}
}
