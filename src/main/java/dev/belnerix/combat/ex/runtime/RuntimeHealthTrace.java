/*
 * Runs as a Mixin extension that, after mixins are applied to a class, pairs a static
 * float-returning "reader" reached from the class's health getter with a static "writer" on the
 * same owner, whose descriptor is the reader's arguments plus a float and which returns void,
 * reached from its health setter. Each accepted pairing becomes a Plan stored in the shared PLANS
 * map under the internal class name, and every call to its reader is rewritten to report its
 * result through observed. install registers the extension once, postApply does all bytecode work,
 * and plans exposes the results at runtime. observe opens a per-thread scope for one target, runs
 * the getter, and collects what instrumented readers report while that scope is open.
 */
package dev.belnerix.combat.ex.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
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
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

public final class RuntimeHealthTrace implements IExtension {
    public record Member(String owner, String name, String descriptor) {
        /**
         * Concatenates with no separator between name and descriptor, e.g. owner a/B, name read,
         * descriptor (La/C;)F gives a/B.read(La/C;)F; this string is both the LDC constant passed
         * to observed and the key in Observation.reads.
         */
        String key() { return owner + "." + name + descriptor; }
    }

    /**
     * kind is health, entity or constant as set in findWriters; constant is non-null only for
     * constant and holds the Integer, Long, Float or Double pushed at the call site.
     */
    public record Argument(String kind, Number constant) {}

    /**
     * arguments lists, in call order, how the setter supplies each writer argument; staticWriter
     * records whether the writer was called with INVOKESTATIC or on this.
     */
    public record Plan(Member reader, Member writer, boolean staticWriter, List<Argument> arguments) {}

    /**
     * reads maps a reader key to the last value that reader returned for the target while the
     * getter ran.
     */
    public record Observation(float health, Map<String, Float> reads) {}

    /**
     * target is compared by identity in observed.
     */
    private record Scope(Object target, Map<String, Float> reads) {}

    /**
     * Null on a thread outside observe, so observed records nothing there.
     */
    private static final ThreadLocal<Scope> READING = new ThreadLocal<>();
    private static final Map<String, List<Plan>> PLANS = new ConcurrentHashMap<>();
    private static boolean installed;
    private static final String HOOK = "dev/belnerix/combat/ex/runtime/RuntimeHealthTrace";
    /**
     * When the belnerix.ex.audit system property is true, accepted and rejected classes are
     * printed.
     */
    private static final boolean DEBUG = Boolean.getBoolean("belnerix.ex.audit");

    /**
     * installed is set only after a successful registration, so a call made before a compatible
     * transformer is active can be repeated later.
     */
    public static synchronized void install() {
        if (installed) return;
        Object transformer = MixinEnvironment.getCurrentEnvironment().getActiveTransformer();
        if (transformer instanceof IMixinTransformer mixin && mixin.getExtensions() instanceof Extensions extensions) {
            extensions.add(new RuntimeHealthTrace());
            // Re-runs selection for the current environment so the added extension, whose
            // checkActive returns true, is counted among the active ones.
            extensions.select(MixinEnvironment.getCurrentEnvironment());
            installed = true;
        }
    }

    /**
     * Converts the binary name to internal form, e.g. a.b.C to a/b/C; classes with no plan or a
     * rejected search get an empty list.
     */
    public static List<Plan> plans(Class<?> owner) {
        return PLANS.getOrDefault(owner.getName().replace('.', '/'), List.of());
    }

    public static String readerKey(Plan plan) { return plan.reader.key(); }

    /**
     * The finally restores the enclosing scope, or clears the slot, so nested observe calls on one
     * thread, even for other targets, keep separate reads.
     */
    public static Observation observe(Object target, Supplier<Float> getter) {
        Scope previous = READING.get();
        Scope scope = new Scope(target, new LinkedHashMap<>());
        READING.set(scope);
        try {
            // getter.get() runs before the copy, so reads it triggers are included; Map.copyOf
            // gives an immutable snapshot.
            return new Observation(getter.get(), Map.copyOf(scope.reads));
        } finally {
            if (previous == null) READING.remove(); else READING.set(previous);
        }
    }

    /**
     * Receives the reader's result, the entity argument and the reader key from instrumented code;
     * returning value unchanged keeps the surrounding bytecode's stack as it was.
     */
    public static float observed(float value, Object target, String reader) {
        Scope scope = READING.get();
        if (scope != null && scope.target == target) scope.reads.put(reader, value);
        return value;
    }

    /**
     * All work happens in postApply; these hooks only satisfy the interface.
     */
    @Override public boolean checkActive(MixinEnvironment environment) { return true; }
    @Override public void preApply(ITargetClassContext context) { }
    @Override public void export(MixinEnvironment environment, String name, boolean force, ClassNode node) { }

    @Override
    public void postApply(ITargetClassContext context) {
        ClassNode node = context.getClassNode();
        HealthDispatchTransform.afterMixins(node);
        RuntimeClassView.capture(node);
        TransparentHealthGetter.markReturns(node);
        DelegatedHealthTransform.apply(node);
        // The four transforms above run for every target class; the plan search stops for
        // net/minecraft classes and once 256 classes have plans.
        if (node.name.startsWith("net/minecraft/") || PLANS.size() >= 256) return;

        MethodNode getter = canonical(node, "getHealth", "m_21223_", "()F");
        MethodNode setter = canonical(node, "setHealth", "m_21153_", "(F)V");
        if (getter == null || setter == null) return;

        try {
            Map<Member, List<MethodInsnNode>> readers = new LinkedHashMap<>();
            Set<MethodNode> inspected = new HashSet<>();
            // inspected ends up holding every scanned method and is later used to find which
            // method contains each reader call.
            findReaders(node, getter, inspected, readers, 0);
            List<Plan> plans = new ArrayList<>();
            for (Member reader : readers.keySet()) {
                List<Plan> writers = findWriters(node, setter, reader);
                // A reader is kept only when its search yields exactly one distinct plan; none or
                // several leave it uninstrumented.
                if (writers.size() == 1) plans.add(writers.get(0));
            }
            if (plans.isEmpty()) return;

            for (Plan plan : plans) {
                for (MethodInsnNode call : readers.get(plan.reader)) {
                    // A call found in no inspected method throws here, and the catch below then
                    // rejects the class without recording plans.
                    MethodNode owner = inspected.stream()
                            .filter(m -> m.instructions.contains(call)).findFirst().orElseThrow();
                    // Keep the reader's entity argument, then pass (value, entity, key) to observed.
                    owner.instructions.insertBefore(call, new InsnNode(Opcodes.DUP));
                    // Stack trace: before the call [entity]; after DUP [entity, entity]; the call
                    // leaves [entity, f]; SWAP gives [f, entity]; LDC gives [f, entity, key];
                    // observed leaves [f].
                    InsnList after = new InsnList();
                    after.add(new InsnNode(Opcodes.SWAP));
                    after.add(new LdcInsnNode(plan.reader.key()));
                    after.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOK, "observed",
                            "(FLjava/lang/Object;Ljava/lang/String;)F", false));
                    owner.instructions.insert(call, after);
                    // Raised for every call site so the method's bound covers the extra entity and
                    // key operands.
                    owner.maxStack += 3;
                }
            }
            // Stored only after every call site has been rewritten.
            PLANS.put(node.name, List.copyOf(plans));
            if (DEBUG) System.out.println("EX_RUNTIME_ACCESS " + node.name + " " + plans);
        } catch (RuntimeException | AnalyzerException failure) {
            if (DEBUG) System.out.println("EX_RUNTIME_ACCESS_REJECT " + node.name + " " + failure);
        }
    }

    /**
     * Matches either the mapped or the SRG name with the exact descriptor; the first match wins
     * and null means absent.
     */
    private static MethodNode canonical(ClassNode node, String named, String srg, String descriptor) {
        return node.methods.stream()
                .filter(m -> (m.name.equals(named) || m.name.equals(srg)) && m.desc.equals(descriptor))
                .findFirst().orElse(null);
    }

    private static MethodNode method(ClassNode node, String name, String descriptor) {
        return node.methods.stream()
                .filter(m -> m.name.equals(name) && m.desc.equals(descriptor)).findFirst().orElse(null);
    }

    /**
     * Groups every INVOKESTATIC returning float with one object argument (sort OBJECT, so arrays
     * are excluded) by called member, keeping each call instruction. It descends only into no-arg
     * float-returning calls on this class, at most six levels below the getter; visited stops
     * cycles and repeat scans.
     */
    private static void findReaders(ClassNode node, MethodNode method, Set<MethodNode> visited,
                                    Map<Member, List<MethodInsnNode>> readers, int depth) {
        if (depth > 6 || !visited.add(method)) return;
        for (AbstractInsnNode instruction : method.instructions) {
            if (!(instruction instanceof MethodInsnNode call)) continue;
            Type type = Type.getMethodType(call.desc);
            if (!type.getReturnType().equals(Type.FLOAT_TYPE)) continue;
            Type[] arguments = type.getArgumentTypes();
            if (call.getOpcode() == Opcodes.INVOKESTATIC && arguments.length == 1
                    && arguments[0].getSort() == Type.OBJECT) {
                Member reader = new Member(call.owner, call.name, call.desc);
                readers.computeIfAbsent(reader, ignored -> new ArrayList<>()).add(call);
            } else if (call.owner.equals(node.name) && arguments.length == 0) {
                MethodNode next = method(node, call.name, call.desc);
                if (next != null) findReaders(node, next, visited, readers, depth + 1);
            }
        }
    }

    private static String writeDescriptor(Member reader) {
        // Example: (La/C;)F becomes (La/C;F)V.
        return reader.descriptor.substring(0, reader.descriptor.indexOf(')')) + "F)V";
    }

    private static boolean isWriter(MethodInsnNode call, Member reader) {
        return call.getOpcode() == Opcodes.INVOKESTATIC && call.owner.equals(reader.owner)
                && call.desc.equals(writeDescriptor(reader));
    }

    /**
     * Depth-first from method through void calls on this class of any arity, up to four levels,
     * true as soon as any writer call appears.
     */
    private static boolean leadsToWriter(ClassNode node, MethodNode method, Member reader,
                                         Set<MethodNode> visited, int depth) {
        if (depth > 4 || !visited.add(method)) return false;
        for (AbstractInsnNode instruction : method.instructions) {
            if (!(instruction instanceof MethodInsnNode call)) continue;
            if (isWriter(call, reader)) return true;
            if (call.owner.equals(node.name) && Type.getReturnType(call.desc).equals(Type.VOID_TYPE)) {
                MethodNode next = method(node, call.name, call.desc);
                if (next != null && leadsToWriter(node, next, reader, visited, depth + 1)) return true;
            }
        }
        return false;
    }

    /**
     * Frame-analyses the setter and returns every distinct plan whose writer call, direct or
     * through a same-class wrapper, gets all its arguments from the setter's float, this, or a
     * numeric constant.
     */
    private static List<Plan> findWriters(ClassNode node, MethodNode setter, Member reader)
            throws AnalyzerException {
        Analyzer<SourceValue> analyzer = new Analyzer<>(new SourceInterpreter());
        Frame<SourceValue>[] frames = analyzer.analyze(node.name, setter);
        List<Plan> result = new ArrayList<>();
        for (AbstractInsnNode instruction : setter.instructions) {
            if (!(instruction instanceof MethodInsnNode call)) continue;
            Type[] types = Type.getArgumentTypes(call.desc);
            // Only void calls with exactly one float argument can stand for the write.
            if (!Type.getReturnType(call.desc).equals(Type.VOID_TYPE)
                    || Arrays.stream(types).filter(t -> t.equals(Type.FLOAT_TYPE)).count() != 1) continue;
            MethodNode wrapper = call.owner.equals(node.name) ? method(node, call.name, call.desc) : null;
            if (!isWriter(call, reader) && (wrapper == null
                    || !leadsToWriter(node, wrapper, reader, new HashSet<>(), 0))) continue;

            // A frame holds the state before its instruction runs, so the call's arguments sit on
            // top of the stack; unreachable code has a null frame.
            Frame<SourceValue> frame = frames[setter.instructions.indexOf(call)];
            if (frame == null) continue;
            boolean isStatic = call.getOpcode() == Opcodes.INVOKESTATIC;
            // ASM frames count long and double as one entry, e.g. stack size 5 with (La/C;FI)V
            // gives base 2, arguments at 2 to 4 and the receiver at 1.
            int base = frame.getStackSize() - types.length;
            if (!isStatic && !isThis(frame.getStack(base - 1), setter, frames, 0)) continue;
            List<Argument> args = new ArrayList<>();
            for (int i = 0; i < types.length; i++) {
                SourceValue value = frame.getStack(base + i);
                // The float must come straight from local slot 1, which in an instance (F)V setter
                // is its parameter.
                if (types[i].equals(Type.FLOAT_TYPE)) { if (isHealth(value)) args.add(new Argument("health", null)); else break; }
                else if (types[i].getSort() == Type.OBJECT && isThis(value, setter, frames, 0)) {
                    args.add(new Argument("entity", null));
                } else {
                    // Constants are accepted only for primitive parameters.
                    Number constant = constant(value);
                    if (constant != null && types[i].getSort() != Type.OBJECT
                            && types[i].getSort() != Type.ARRAY) args.add(new Argument("constant", constant));
                    else break;
                }
            }
            // Any break leaves args shorter than the descriptor, so this call is skipped.
            if (args.size() != types.length) continue;
            Plan plan = new Plan(reader, new Member(call.owner, call.name, call.desc), isStatic, List.copyOf(args));
            // Record equality drops repeated identical writes, so they still count as one plan.
            if (!result.contains(plan)) result.add(plan);
        }
        return result;
    }

    /**
     * True only when the value has one source that is ALOAD 0, directly or through up to four
     * CHECKCASTs, each traced via its own frame's stack top.
     */
    private static boolean isThis(SourceValue value, MethodNode method, Frame<SourceValue>[] frames, int depth) {
        if (depth > 4 || value.insns.size() != 1) return false;
        AbstractInsnNode instruction = value.insns.iterator().next();
        if (instruction instanceof VarInsnNode var) return var.getOpcode() == Opcodes.ALOAD && var.var == 0;
        if (instruction.getOpcode() == Opcodes.CHECKCAST) {
            Frame<SourceValue> frame = frames[method.instructions.indexOf(instruction)];
            return frame != null && isThis(frame.getStack(frame.getStackSize() - 1), method, frames, depth + 1);
        }
        return false;
    }

    private static boolean isHealth(SourceValue value) {
        return value.insns.size() == 1 && value.insns.iterator().next() instanceof VarInsnNode var
                && var.getOpcode() == Opcodes.FLOAD && var.var == 1;
    }

    /**
     * Only single-source values count; ICONST_M1 gives -1 as op minus ICONST_0, LCONST_1 gives 1L,
     * DCONST_0 gives 0.0, BIPUSH and SIPUSH give their operand, and anything else gives null.
     */
    private static Number constant(SourceValue value) {
        if (value.insns.size() != 1) return null;
        AbstractInsnNode instruction = value.insns.iterator().next();
        if (instruction instanceof LdcInsnNode ldc && ldc.cst instanceof Number number) return number;
        if (instruction instanceof IntInsnNode integer && (integer.getOpcode() == Opcodes.BIPUSH
                || integer.getOpcode() == Opcodes.SIPUSH)) return integer.operand;
        int op = instruction.getOpcode();
        if (op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5) return op - Opcodes.ICONST_0;
        if (op == Opcodes.LCONST_0 || op == Opcodes.LCONST_1) return (long) (op - Opcodes.LCONST_0);
        if (op == Opcodes.DCONST_0 || op == Opcodes.DCONST_1) return (double) (op - Opcodes.DCONST_0);
        return null;
    }
}
