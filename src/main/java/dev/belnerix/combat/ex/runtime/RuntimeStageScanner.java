/*
 * Recognizes a low-health stage from the bytecode of an entity class and a goal class. The goal's
 * canUse must test a health threshold and boolean getters on an entity field, and its tick or
 * start must call one boolean setter with true. The entity's aiStep and hurt must also show
 * healing, an exit at full health, and refused damage while the stage is active. discover runs
 * these checks in order (parseEntry, parseActivation, flag for the setter and each getter, then
 * recoveryProof and denialProof) and gives up with null at the first mismatch. inspect caches one
 * result per entity and goal class pair, and Flow supplies ASM source-value frames so the proofs
 * can tell whether a value is the receiver or the constant zero.
 */
package dev.belnerix.combat.ex.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

public final class RuntimeStageScanner {
    /**
     * Type descriptor of a synched-data accessor field; flag uses it to find the one data slot a
     * bitmask helper reads or writes.
     */
    private static final String DATA =
            "Lnet/minecraft/network/syncher/EntityDataAccessor;";
    /**
     * Read once from a system property; when true, accept and reject decisions are printed to
     * standard output.
     */
    private static final boolean DEBUG =
            Boolean.getBoolean("belnerix.ex.audit");
    /**
     * For each entity class, a concurrent map from goal class to result; a refused or failed scan
     * is stored as Optional.empty, so it is not scanned again.
     */
    private static final ClassValue<Map<Class<?>, Optional<Definition>>> CACHE =
            new ClassValue<>() {
                @Override
                protected Map<Class<?>, Optional<Definition>> computeValue(
                        Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };

    /**
     * One entity getter and the boolean it must return for canUse to pass, built from a Condition
     * once the getter is resolved reflectively.
     */
    public record Guard(Method method, boolean expected) {
    }

    /**
     * Run-time form of an accepted stage. owner is the goal field holding the entity; ratio and
     * strict give the threshold (strict means health must be below max times ratio, otherwise at
     * most equal). targetRequired means canUse rejects a null target, and active is the getter
     * reporting the stage is running.
     */
    public record Definition(
            Field owner,
            float ratio,
            boolean strict,
            boolean targetRequired,
            List<Guard> guards,
            Method active
    ) {
        /**
         * Compares by identity, so the goal matches only the exact entity object stored in its
         * field; an access failure counts as not belonging.
         */
        public boolean belongs(Object goal, Object entity) {
            try { return owner.get(goal) == entity; }
            catch (IllegalAccessException ignored) { return false; }
        }

        /**
         * True only when every guard returns its expected value, checked in canUse order; a
         * reflective failure gives false. The active guard itself expects false, so this is false
         * while the stage runs.
         */
        public boolean ready(Object entity) {
            try {
                for (Guard guard : guards) {
                    if (((Boolean) guard.method.invoke(entity))
                            != guard.expected) return false;
                }
                return true;
            } catch (ReflectiveOperationException ignored) {
                return false;
            }
        }

        /**
         * A reflective failure reads as inactive.
         */
        public boolean active(Object entity) {
            try { return (Boolean) active.invoke(entity); }
            catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
    }

    /**
     * Owner internal name, member name and descriptor of a field or method seen in bytecode;
     * record equality lets discover match one member across several methods.
     */
    private record Ref(String owner, String name, String desc) {
    }

    /**
     * Where a boolean lives: storage is owner.name plus descriptor of a plain boolean field or of
     * a synched-data accessor, and mask is 0 for a plain field or the positive bit mask given to a
     * helper. A getter and setter share a flag only when both parts are equal.
     */
    private record Flag(String storage, int mask) {
    }

    /**
     * Symbolic stack entry for parseEntry: kind says what was pushed, number holds a constant or
     * the running max-health multiplier, and ref holds the getter behind a flag.
     */
    private record Value(String kind, float number, Ref ref) {
    }

    /**
     * A boolean getter called in canUse and the value it must return for canUse not to exit with
     * false.
     */
    private record Condition(Ref method, boolean expected) {
    }

    private record Entry(
            Ref owner,
            float ratio,
            boolean strict,
            boolean targetRequired,
            List<Condition> guards
    ) {
    }

    /**
     * Returns null when the pair does not fit the pattern. Any Exception or LinkageError from
     * discover, such as a missing class or field, is printed when debugging and cached as no
     * match.
     */
    public static Definition inspect(Class<?> entity, Class<?> goal) {
        return CACHE.get(entity).computeIfAbsent(goal, ignored -> {
            try {
                return Optional.ofNullable(discover(entity, goal));
            } catch (Exception | LinkageError failure) {
                if (DEBUG) System.out.println("EX_STAGE_REJECT "
                        + goal.getName() + " " + failure.getClass().getSimpleName());
                return Optional.empty();
            }
        }).orElse(null);
    }

    private static Definition discover(Class<?> entity, Class<?> goal)
            throws ReflectiveOperationException {
        ClassNode host = RuntimeClassView.of(entity);
        ClassNode task = RuntimeClassView.of(goal);
        // Without bytecode for either class there is nothing to match.
        if (host == null || task == null) return null;
        // canUse is accepted under either of two names, always with descriptor ()Z.
        MethodNode canUse = canonical(task, "canUse", "m_8036_", "()Z");
        if (canUse == null) return null;
        Entry entry = parseEntry(canUse);
        if (entry == null) return null;

        // Loads the field's declaring class with the goal's loader and without initializing it, so
        // the scan runs no static initializers.
        Class<?> ownerType = Class.forName(
                entry.owner.owner.replace('/', '.'), false, goal.getClassLoader());
        Field owner = ownerType.getDeclaredField(entry.owner.name);
        // The field must be an instance field whose type can hold this entity class and must be
        // made accessible, because Definition.belongs reads it.
        if (Modifier.isStatic(owner.getModifiers())
                || !owner.getType().isAssignableFrom(entity)
                || !owner.trySetAccessible()) return null;

        Ref activate = null;
        // Either method may be missing or not match. Where both call a setter it must be the same
        // one, otherwise the stage is ambiguous and rejected.
        for (String[] names : new String[][]{
                {"tick", "m_8037_"}, {"start", "m_8056_"}}) {
            MethodNode method = canonical(task, names[0], names[1], "()V");
            if (method == null) continue;
            Ref called = parseActivation(method, entry.owner);
            if (called == null) continue;
            if (activate != null && !activate.equals(called)) return null;
            activate = called;
        }
        // The setter must be declared on the entity class itself, since flag and both proofs
        // search only host's own methods.
        if (activate == null || !activate.owner.equals(host.name)) return null;
        MethodNode activator = method(host, activate.name, activate.desc);
        // proof names the storage the setter writes; a guard whose getter reads that same storage
        // is how the active flag is recognized.
        Flag proof = flag(host, activator, true);
        if (proof == null) return null;

        Ref active = null;
        List<Guard> guards = new ArrayList<>();
        // Each guard must be a getter on the entity class in a form flag accepts; getMethod finds
        // only public methods, inherited ones included.
        for (Condition condition : entry.guards) {
            if (!condition.method.owner.equals(host.name)) return null;
            MethodNode method = method(host,
                    condition.method.name, condition.method.desc);
            Flag candidate = flag(host, method, false);
            if (candidate == null) return null;
            Method reader = entity.getMethod(condition.method.name);
            if (reader.getReturnType() != boolean.class
                    || !reader.trySetAccessible()) return null;
            guards.add(new Guard(reader, condition.expected));
            // The active getter is the one guard that reads the setter's storage and must be false
            // for canUse to pass, for example canUse requiring !x() while start calls setX(true)
            // on the same field. A second such guard is ambiguous.
            if (candidate.equals(proof) && !condition.expected) {
                if (active != null) return null;
                active = condition.method;
            }
        }
        if (active == null) return null;
        // Both proofs are computed before the test so the debug line can report each result.
        boolean recovery = recoveryProof(host, active, activate);
        boolean denial = denialProof(host, active);
        if (!recovery || !denial) {
            if (DEBUG) System.out.println("EX_STAGE_PROOF_REJECT "
                    + entity.getName() + " recovery=" + recovery
                    + " denial=" + denial);
            return null;
        }
        // Looked up again as a public zero-argument method; it is also one of the guards.
        Method activeMethod = entity.getMethod(active.name);
        if (!activeMethod.trySetAccessible()) return null;
        Definition definition = new Definition(owner, entry.ratio, entry.strict,
                entry.targetRequired, List.copyOf(guards), activeMethod);
        if (DEBUG) System.out.println("EX_NATIVE_STAGE " + entity.getName()
                + " goal=" + goal.getName()
                + " ratio=" + entry.ratio
                + " strict=" + entry.strict
                + " active=" + active.name);
        return definition;
    }

    /**
     * Drops labels, line numbers and frames, whose opcode is -1, so pattern positions count only
     * real instructions. A null method yields an empty list, which the size checks then reject.
     */
    private static List<AbstractInsnNode> code(MethodNode method) {
        List<AbstractInsnNode> out = new ArrayList<>();
        if (method == null) return out;
        Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode node = iterator.next();
            if (node.getOpcode() >= 0) out.add(node);
        }
        return out;
    }

    /**
     * Exact name and descriptor lookup among the class's own methods, returning the first match or
     * null.
     */
    private static MethodNode method(ClassNode type, String name,
                                     String descriptor) {
        Stream<MethodNode> stream = type.methods.stream();
        return stream.filter(method -> method.name.equals(name)
                        && method.desc.equals(descriptor))
                .findFirst().orElse(null);
    }

    /**
     * Same lookup, but either of two names is accepted.
     */
    private static MethodNode canonical(ClassNode type, String official,
                                        String boundary, String descriptor) {
        Stream<MethodNode> stream = type.methods.stream();
        return stream.filter(method ->
                        (method.name.equals(official)
                                || method.name.equals(boundary))
                                && method.desc.equals(descriptor))
                .findFirst().orElse(null);
    }

    private static Ref ref(MethodInsnNode call) {
        return new Ref(call.owner, call.name, call.desc);
    }

    private static Ref ref(FieldInsnNode field) {
        return new Ref(field.owner, field.name, field.desc);
    }

    /**
     * Returns the first real instruction after from, or null at the end; this shows where a jump
     * label actually lands.
     */
    private static AbstractInsnNode next(AbstractInsnNode from) {
        AbstractInsnNode cursor = from;
        do { cursor = cursor.getNext(); } while (cursor != null && cursor.getOpcode() < 0);
        return cursor;
    }

    private static boolean named(MethodInsnNode call, String official,
                                 String boundary, String descriptor) {
        return (call.name.equals(official) || call.name.equals(boundary))
                && call.desc.equals(descriptor);
    }

    /**
     * Returns the constant pushed by a single instruction, or null. This covers an LDC of any
     * number, a BIPUSH or SIPUSH operand (opcodes 16 and 17), and the ICONST and FCONST forms read
     * from their offset. For example ICONST_M1 gives -1 and FCONST_2 gives 2.0f.
     */
    private static Number number(AbstractInsnNode node) {
        if (node instanceof LdcInsnNode ldc && ldc.cst instanceof Number value) return value;
        if (node instanceof IntInsnNode push
                && (push.getOpcode() == 16 || push.getOpcode() == 17)) return push.operand;
        if (node.getOpcode() >= Opcodes.ICONST_M1
                && node.getOpcode() <= Opcodes.ICONST_5) {
            return node.getOpcode() - Opcodes.ICONST_0;
        }
        if (node.getOpcode() >= Opcodes.FCONST_0
                && node.getOpcode() <= Opcodes.FCONST_2) {
            return (float) (node.getOpcode() - Opcodes.FCONST_0);
        }
        return null;
    }

    /**
     * Reads canUse symbolically and accepts only a chain of early exits to return false, followed
     * by return true. Each exit tests health against a max-health threshold, a null target, or a
     * boolean getter on the entity. The result needs the entity field, a ratio and at least one
     * boolean guard.
     */
    private static Entry parseEntry(MethodNode method) {
        List<AbstractInsnNode> code = code(method);
        // Between 12 and 100 real instructions, which bounds the walk.
        if (code.size() < 12 || code.size() > 100) return null;
        // The tail must be ICONST_1, GOTO, ICONST_0, IRETURN with the GOTO landing on the IRETURN:
        // a fall-through return true and a shared return false at ICONST_0.
        int start = code.size() - 4;
        if (code.get(start).getOpcode() != Opcodes.ICONST_1) return null;
        if (!(code.get(start + 1) instanceof JumpInsnNode terminal)
                || terminal.getOpcode() != Opcodes.GOTO
                || code.get(start + 2).getOpcode() != Opcodes.ICONST_0
                || code.get(start + 3).getOpcode() != Opcodes.IRETURN
                || next(terminal.label) != code.get(start + 3)) return null;

        Deque<Value> stack = new ArrayDeque<>();
        Ref owner = null;
        float ratio = 0.0f;
        boolean strict = false;
        boolean target = false;
        List<Condition> guards = new ArrayList<>();

        for (int index = 0; index < start; index++) {
            AbstractInsnNode node = code.get(index);
            int opcode = node.getOpcode();
            // Loading this pushes a goal marker; reading a reference field from it turns the
            // marker into the entity.
            if (node instanceof VarInsnNode var && opcode == Opcodes.ALOAD
                    && var.var == 0) {
                stack.push(new Value("goal", 0.0f, null));
                continue;
            }
            if (node instanceof FieldInsnNode field
                    && opcode == Opcodes.GETFIELD
                    && field.desc.startsWith("L")) {
                // Every object field read must consume the goal and name the same field, which
                // becomes the owner.
                if (stack.isEmpty()
                        || !stack.pop().kind.equals("goal")) return null;
                Ref current = ref(field);
                if (owner != null && !owner.equals(current)) return null;
                owner = current;
                stack.push(new Value("entity", 0.0f, null));
                continue;
            }
            if (node instanceof MethodInsnNode call
                    && opcode == Opcodes.INVOKEVIRTUAL
                    && Type.getArgumentTypes(call.desc).length == 0) {
                // A no-argument virtual call must be made on the entity. Health, max health and
                // target are recognized by name, any other ()Z getter becomes a flag, and any
                // other call rejects the method.
                if (stack.isEmpty()
                        || !stack.pop().kind.equals("entity")) return null;
                if (named(call, "getHealth", "m_21223_", "()F")) {
                    stack.push(new Value("health", 1.0f, null));
                } else if (named(call, "getMaxHealth", "m_21233_", "()F")) {
                    // The multiplier starts at 1.0 so later FMUL and FDIV fold into the ratio.
                    stack.push(new Value("max", 1.0f, null));
                } else if (named(call, "getTarget", "m_5448_",
                        "()Lnet/minecraft/world/entity/LivingEntity;")) {
                    stack.push(new Value("target", 0.0f, null));
                } else if (call.desc.equals("()Z")) {
                    stack.push(new Value("flag", 0.0f, ref(call)));
                } else return null;
                continue;
            }
            Number constant = number(node);
            if (constant != null) {
                stack.push(new Value("constant", constant.floatValue(), null));
                continue;
            }
            if (opcode == Opcodes.FDIV || opcode == Opcodes.FMUL) {
                if (stack.size() < 2) return null;
                Value right = stack.pop();
                Value left = stack.pop();
                // Only max health may be scaled, and only by a positive constant. For example
                // getMaxHealth() * 0.5F leaves 0.5, getMaxHealth() / 4.0F leaves 1.0 / 4.0 = 0.25,
                // and both chained leave 0.125.
                if (!left.kind.equals("max")
                        || !right.kind.equals("constant")
                        || right.number <= 0.0f) return null;
                stack.push(new Value("max", opcode == Opcodes.FDIV
                        ? left.number / right.number : left.number * right.number, null));
                continue;
            }
            if (opcode == Opcodes.FCMPG || opcode == Opcodes.FCMPL) {
                if (stack.size() < 2) return null;
                Value right = stack.pop();
                Value left = stack.pop();
                // Operands must be health then max, so the threshold carries the accumulated
                // multiplier.
                if (!left.kind.equals("health") || !right.kind.equals("max")) return null;
                stack.push(new Value("threshold", right.number, null));
                continue;
            }
            if (!(node instanceof JumpInsnNode branch)) return null;
            // Anything else must be a conditional jump to the shared ICONST_0, taken with only the
            // tested value on the stack.
            if (stack.size() != 1 || next(branch.label) != code.get(start + 2)) return null;
            Value value = stack.pop();
            // IFGT exits when health is above the threshold and IFGE also when it is equal, so
            // IFGE sets strict. The ratio may be set once and must lie strictly between 0 and 1.
            if (value.kind.equals("threshold")
                    && (opcode == Opcodes.IFGT || opcode == Opcodes.IFGE)) {
                if (ratio != 0.0f || value.number <= 0.0f
                        || value.number >= 1.0f
                        || !Float.isFinite(value.number)) return null;
                ratio = value.number;
                strict = opcode == Opcodes.IFGE;
            } else if (value.kind.equals("target")
                    && opcode == Opcodes.IFNULL) {
                // IFNULL exits on a null target, so canUse needs one.
                target = true;
            } else if (value.kind.equals("flag")
                    && (opcode == Opcodes.IFNE || opcode == Opcodes.IFEQ)) {
                // IFEQ exits when the getter is false, so the expected value is true; IFNE gives
                // false.
                guards.add(new Condition(value.ref, opcode == Opcodes.IFEQ));
            } else return null;
        }
        return stack.isEmpty() && owner != null
                && ratio > 0.0f && !guards.isEmpty()
                ? new Entry(owner, ratio, strict, target,
                List.copyOf(guards)) : null;
    }

    /**
     * Accepts a body that is exactly this.<owner field>.setter(true); return; and returns the
     * setter, or null for any other shape, such as extra statements.
     */
    private static Ref parseActivation(MethodNode method, Ref owner) {
        List<AbstractInsnNode> code = code(method);
        if (code.size() != 5) return null;
        if (!(code.get(0) instanceof VarInsnNode load)
                || load.getOpcode() != Opcodes.ALOAD || load.var != 0
                || !(code.get(1) instanceof FieldInsnNode field)
                || !ref(field).equals(owner)
                || code.get(2).getOpcode() != Opcodes.ICONST_1
                || !(code.get(3) instanceof MethodInsnNode call)
                || call.getOpcode() != Opcodes.INVOKEVIRTUAL
                || !call.desc.equals("(Z)V")
                || code.get(4).getOpcode() != Opcodes.RETURN) return null;
        return ref(call);
    }

    /**
     * Finds the storage behind a boolean getter (setter false) or setter (setter true) on the
     * owner class. A plain form reads or writes a boolean field and yields mask 0. Otherwise the
     * method passes a positive constant mask, and for a setter its argument, to a helper on the
     * same class that reads one synched-data slot.
     */
    private static Flag flag(ClassNode owner, MethodNode method,
                             boolean setter) {
        List<AbstractInsnNode> code = code(method);
        if (code.isEmpty()) return null;
        // Getter form: return this.field for a boolean field.
        if (!setter && code.size() == 3
                && code.get(0) instanceof VarInsnNode load
                && load.getOpcode() == Opcodes.ALOAD
                && load.var == 0
                && code.get(1) instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.GETFIELD
                && field.desc.equals("Z")
                && code.get(2).getOpcode() == Opcodes.IRETURN) {
            return new Flag(field.owner + "." + field.name + field.desc, 0);
        }
        // Setter form: this.field = argument for a boolean field.
        if (setter && code.size() == 4
                && code.get(0) instanceof VarInsnNode receiver
                && receiver.getOpcode() == Opcodes.ALOAD
                && receiver.var == 0
                && code.get(1) instanceof VarInsnNode value
                && value.getOpcode() == Opcodes.ILOAD
                && value.var == 1
                && code.get(2) instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.PUTFIELD
                && field.desc.equals("Z")
                && code.get(3).getOpcode() == Opcodes.RETURN) {
            return new Flag(field.owner + "." + field.name + field.desc, 0);
        }
        // Masked getter: ALOAD 0, mask, call (I)Z, IRETURN, 4 instructions. The setter adds ILOAD
        // 1 before the call and ends with RETURN, 5 instructions.
        int length = setter ? 5 : 4;
        if (code.size() != length
                || !(code.get(0) instanceof VarInsnNode load)
                || load.getOpcode() != Opcodes.ALOAD
                || load.var != 0) return null;
        Number mask = number(code.get(1));
        // The mask must be positive, for example 4 from ICONST_4.
        if (mask == null || mask.intValue() <= 0) return null;
        int callIndex = setter ? 3 : 2;
        if (setter) {
            if (!(code.get(2) instanceof VarInsnNode value)
                    || value.getOpcode() != Opcodes.ILOAD
                    || value.var != 1) return null;
        }
        if (!(code.get(callIndex) instanceof MethodInsnNode call)
                || !call.owner.equals(owner.name)
                || !call.desc.equals(setter ? "(IZ)V" : "(I)Z")
                || code.get(length - 1).getOpcode()
                != (setter ? Opcodes.RETURN : Opcodes.IRETURN)) return null;
        MethodNode helper = method(owner, call.name, call.desc);
        if (helper == null) return null;

        String slot = null;
        boolean bitwiseRead = false;
        boolean dataWrite = false;
        // The helper may not write fields, create objects or use invokedynamic. Its only calls may
        // be a synched-data get or set or Byte/Integer boxing, so it can touch nothing but the
        // data slot.
        for (AbstractInsnNode node : code(helper)) {
            int opcode = node.getOpcode();
            if (opcode == Opcodes.PUTFIELD || opcode == Opcodes.PUTSTATIC
                    || opcode == Opcodes.INVOKEDYNAMIC
                    || opcode == Opcodes.NEW) return null;
            if (opcode == Opcodes.IAND) bitwiseRead = true;
            if (node instanceof FieldInsnNode field
                    && field.desc.equals(DATA)) {
                String current = field.owner + "." + field.name + field.desc;
                // All accessor references must name the same slot.
                if (slot != null && !slot.equals(current)) return null;
                slot = current;
            }
            if (!(node instanceof MethodInsnNode invoke)) continue;
            if (invoke.owner.equals("net/minecraft/network/syncher/SynchedEntityData")) {
                if (invoke.desc.equals("(Lnet/minecraft/network/syncher/EntityDataAccessor;Ljava/lang/Object;)V")) {
                    dataWrite = true;
                } else if (!invoke.desc.equals(
                        "(Lnet/minecraft/network/syncher/EntityDataAccessor;)Ljava/lang/Object;")) return null;
            } else if (!boxing(invoke)) return null;
        }
        // Both kinds need an IAND, and a setter also needs a data set call. Pairing slot with mask
        // makes different bits of one slot distinct flags.
        return slot != null && bitwiseRead && (!setter || dataWrite)
                ? new Flag(slot, mask.intValue()) : null;
    }

    /**
     * Accepts only Byte.byteValue, Byte.valueOf, Integer.intValue and Integer.valueOf with their
     * exact descriptors.
     */
    private static boolean boxing(MethodInsnNode call) {
        return call.owner.equals("java/lang/Byte")
                && (call.name.equals("byteValue")
                && call.desc.equals("()B")
                || call.name.equals("valueOf")
                && call.desc.equals("(B)Ljava/lang/Byte;"))
                || call.owner.equals("java/lang/Integer")
                && (call.name.equals("intValue")
                && call.desc.equals("()I")
                || call.name.equals("valueOf")
                && call.desc.equals("(I)Ljava/lang/Integer;"));
    }

    // Traces single-source values through local loads, stores, dups and casts
    // to find constants and references to the receiver.
    private static final class Flow {
        final ClassNode owner;
        /**
         * Keyed by identity because MethodNode does not define equality. A method that fails
         * analysis maps to an empty array, which self and returnsFalse treat as no information.
         */
        final Map<MethodNode, Frame<SourceValue>[]> cache = new IdentityHashMap<>();

        Flow(ClassNode owner) {
            this.owner = owner;
        }

        @SuppressWarnings("unchecked")
        Frame<SourceValue>[] frames(MethodNode method) {
            return cache.computeIfAbsent(method, unused -> {
                try {
                    return new Analyzer<>(new SourceInterpreter()).analyze(
                            owner.name, method);
                } catch (AnalyzerException ignored) {
                    return (Frame<SourceValue>[]) new Frame<?>[0];
                }
            });
        }

        /**
         * Argument -1 means the receiver. Each stacked value takes one entry, so the entry is
         * stack size minus argument count plus argument; for (IZ)V at stack size 5, the receiver
         * is entry 2 and argument 1 is entry 4.
         */
        boolean self(MethodNode method, MethodInsnNode call, int argument,
                     Set<Integer> locals) {
            Frame<SourceValue>[] frames = frames(method);
            int index = method.instructions.indexOf(call);
            if (index < 0 || index >= frames.length
                    || frames[index] == null) return false;
            Frame<SourceValue> frame = frames[index];
            int slot = frame.getStackSize()
                    - Type.getArgumentTypes(call.desc).length + argument;
            return slot >= 0 && slot < frame.getStackSize()
                    && selfValue(method, frame.getStack(slot), locals, 0);
        }

        /**
         * Follows a value with exactly one source through DUP, ILOAD and ISTORE back to a
         * constant. It gives up after 12 steps, or where branches merge several sources.
         */
        Integer intValue(MethodNode method, SourceValue source, int depth) {
            if (depth > 12 || source.insns.size() != 1) return null;
            AbstractInsnNode node = source.insns.iterator().next();
            Number number = RuntimeStageScanner.number(node);
            if (number != null) return number.intValue();
            if (node.getOpcode() == Opcodes.DUP) {
                // Before a DUP or ISTORE, the copied or stored value is on top of the stack;
                // before an ILOAD, the local holds the value being loaded.
                Frame<SourceValue> frame = frames(method)[method.instructions.indexOf(node)];
                return frame == null ? null : intValue(method, frame.getStack(frame.getStackSize() - 1), depth + 1);
            }
            if (node instanceof VarInsnNode var) {
                Frame<SourceValue> frame = frames(method)[method.instructions.indexOf(node)];
                if (frame == null) return null;
                if (var.getOpcode() == Opcodes.ILOAD) return intValue(method, frame.getLocal(var.var), depth + 1);
                if (var.getOpcode() == Opcodes.ISTORE) return intValue(method, frame.getStack(frame.getStackSize() - 1), depth + 1);
            }
            return null;
        }

        /**
         * True when the value an IRETURN returns traces to the constant 0, that is return false.
         */
        boolean returnsFalse(MethodNode method, AbstractInsnNode instruction) {
            Frame<SourceValue>[] frames = frames(method);
            int index = method.instructions.indexOf(instruction);
            if (index < 0 || index >= frames.length || frames[index] == null) return false;
            Frame<SourceValue> frame = frames[index];
            return Integer.valueOf(0).equals(intValue(method,
                    frame.getStack(frame.getStackSize() - 1), 0));
        }

        /**
         * An ALOAD of a listed slot succeeds at once; other loads follow the local's source,
         * ASTORE follows the stored value and CHECKCAST its operand. For example, Object o = this;
         * ((T) o).m() traces back to slot 0.
         */
        boolean selfValue(MethodNode method, SourceValue source,
                          Set<Integer> locals, int depth) {
            if (depth > 12 || source.insns.size() != 1) return false;
            AbstractInsnNode node = source.insns.iterator().next();
            if (node instanceof VarInsnNode var) {
                if (var.getOpcode() == Opcodes.ALOAD && locals.contains(var.var)) return true;
                Frame<SourceValue> frame = frames(method)[method.instructions.indexOf(node)];
                if (frame == null) return false;
                if (var.getOpcode() == Opcodes.ALOAD) {
                    return selfValue(method, frame.getLocal(var.var), locals, depth + 1);
                }
                if (var.getOpcode() == Opcodes.ASTORE) {
                    return selfValue(method, frame.getStack(frame.getStackSize() - 1), locals, depth + 1);
                }
            }
            if (node.getOpcode() == Opcodes.CHECKCAST) {
                Frame<SourceValue> frame = frames(method)[method.instructions.indexOf(node)];
                return frame != null && selfValue(method,
                        frame.getStack(frame.getStackSize() - 1), locals, depth + 1);
            }
            return false;
        }
    }

    private static boolean same(MethodInsnNode call, Ref reference) {
        return call.owner.equals(reference.owner)
                && call.name.equals(reference.name)
                && call.desc.equals(reference.desc);
    }

    /**
     * Looks in aiStep for a block guarded by this.active() with IFEQ directly after it. The block
     * must heal this and also contain if (this.getHealth() >= this.getMaxHealth()) calling the
     * activation setter on this with false. Both findings must come from the same guarded block.
     */
    private static boolean recoveryProof(ClassNode owner, Ref active, Ref activation) {
        MethodNode step = canonical(owner, "aiStep", "m_8107_", "()V");
        if (step == null) return false;
        List<AbstractInsnNode> code = code(step);
        Flow flow = new Flow(owner);
        for (int activeIndex = 0; activeIndex + 1 < code.size(); activeIndex++) {
            if (!(code.get(activeIndex) instanceof MethodInsnNode readActive)
                    || !same(readActive, active)
                    || !flow.self(step, readActive, -1, Set.of(0))
                    || !(code.get(activeIndex + 1) instanceof JumpInsnNode activeGate)
                    || activeGate.getOpcode() != Opcodes.IFEQ) continue;
            // The IFEQ target ends the guarded block; positions are compared in the full
            // instruction list.
            int activeEnd = step.instructions.indexOf(activeGate.label);
            boolean healRecovery = false;
            boolean fullExit = false;
            for (int cursor = activeIndex + 2; cursor < code.size()
                    && step.instructions.indexOf(code.get(cursor)) < activeEnd; cursor++) {
                // Any call in the block counts if it is heal on this or reaches it through
                // helpers.
                if (code.get(cursor) instanceof MethodInsnNode call
                        && reachesHeal(flow, step, call, Set.of(0), new HashSet<>(), 0)) {
                    healRecovery = true;
                }
                // Matches this.getHealth(), this.getMaxHealth(), compare, IFLT. The nested block
                // ends at the IFLT target or at the end of the active block, whichever comes
                // first.
                if (cursor + 5 < code.size()
                        && code.get(cursor) instanceof VarInsnNode self
                        && self.getOpcode() == Opcodes.ALOAD
                        && self.var == 0
                        && code.get(cursor + 1) instanceof MethodInsnNode health
                        && named(health, "getHealth", "m_21223_", "()F")
                        && code.get(cursor + 2) instanceof VarInsnNode again
                        && again.getOpcode() == Opcodes.ALOAD
                        && again.var == 0
                        && code.get(cursor + 3) instanceof MethodInsnNode maximum
                        && named(maximum, "getMaxHealth", "m_21233_", "()F")
                        && (code.get(cursor + 4).getOpcode() == Opcodes.FCMPG
                        || code.get(cursor + 4).getOpcode() == Opcodes.FCMPL)
                        && code.get(cursor + 5) instanceof JumpInsnNode fullGate
                        && fullGate.getOpcode() == Opcodes.IFLT) {
                    int fullEnd = Math.min(activeEnd,
                            step.instructions.indexOf(fullGate.label));
                    for (int clearIndex = cursor + 6;
                         clearIndex < code.size()
                                 && step.instructions.indexOf(code.get(clearIndex)) < fullEnd;
                         clearIndex++) {
                        // The clear must be three adjacent instructions: ALOAD 0, ICONST_0, then
                        // the activation setter.
                        if (clearIndex >= 2
                                && code.get(clearIndex) instanceof MethodInsnNode clear
                                && same(clear, activation)
                                && code.get(clearIndex - 1).getOpcode() == Opcodes.ICONST_0
                                && code.get(clearIndex - 2) instanceof VarInsnNode receiver
                                && receiver.getOpcode() == Opcodes.ALOAD
                                && receiver.var == 0) fullExit = true;
                    }
                }
            }
            if (healRecovery && fullExit) return true;
        }
        return false;
    }

    /**
     * True when call is heal(F)V on a receiver traced to locals. It is also true when call is a
     * void method of the owner class that receives that reference, as receiver or object argument,
     * and whose body recursively holds such a call. Recursion stops at depth 4.
     */
    private static boolean reachesHeal(Flow flow, MethodNode method,
                                       MethodInsnNode call, Set<Integer> locals,
                                       Set<String> visited, int depth) {
        boolean instance = call.getOpcode() != Opcodes.INVOKESTATIC;
        if (named(call, "heal", "m_5634_", "(F)V")) {
            return instance && flow.self(method, call, -1, locals);
        }
        if (depth >= 4 || !call.owner.equals(flow.owner.name)
                || !Type.getReturnType(call.desc).equals(Type.VOID_TYPE)) return false;
        // Collects the callee's parameter slots that will hold the reference; long and double take
        // two slots, so an instance helper(long, T) puts it in slot 3.
        Set<Integer> passed = new HashSet<>();
        if (instance && flow.self(method, call, -1, locals)) passed.add(0);
        Type[] arguments = Type.getArgumentTypes(call.desc);
        int slot = instance ? 1 : 0;
        for (int index = 0; index < arguments.length; index++) {
            if (arguments[index].getSort() == Type.OBJECT
                    && flow.self(method, call, index, locals)) passed.add(slot);
            slot += arguments[index].getSize();
        }
        // The visited key includes the sorted slots, so one method reached with the reference in a
        // different parameter is still explored, while a repeat is cut off.
        if (passed.isEmpty() || !visited.add(call.name + call.desc + new TreeSet<>(passed))) return false;
        // Only methods declared on the owner class are followed, matched by exact name and
        // descriptor.
        MethodNode child = method(flow.owner, call.name, call.desc);
        if (child == null) return false;
        for (AbstractInsnNode nested : child.instructions) {
            if (nested instanceof MethodInsnNode invoke
                    && reachesHeal(flow, child, invoke, passed, visited, depth + 1)) return true;
        }
        return false;
    }

    /**
     * Looks in hurt for a this.active() check followed directly by IFEQ, whose guarded block holds
     * an IRETURN of the constant 0, so damage is refused while the stage is active.
     */
    private static boolean denialProof(ClassNode owner, Ref active) {
        MethodNode hurt = canonical(owner, "hurt", "m_6469_",
                "(Lnet/minecraft/world/damagesource/DamageSource;F)Z");
        if (hurt == null) return false;
        List<AbstractInsnNode> code = code(hurt);
        Flow flow = new Flow(owner);
        for (int activeIndex = 0; activeIndex + 1 < code.size(); activeIndex++) {
            if (!(code.get(activeIndex) instanceof MethodInsnNode readActive)
                    || !same(readActive, active)
                    || !flow.self(hurt, readActive, -1, Set.of(0))
                    || !(code.get(activeIndex + 1) instanceof JumpInsnNode activeGate)
                    || activeGate.getOpcode() != Opcodes.IFEQ) continue;
            int end = hurt.instructions.indexOf(activeGate.label);
            for (int index = activeIndex + 3; index < code.size()
                    && hurt.instructions.indexOf(code.get(index)) < end; index++) {
                if (code.get(index).getOpcode() == Opcodes.IRETURN
                        && flow.returnsFalse(hurt, code.get(index))) return true;
            }
        }
        return false;
    }

    /**
     * Static members only; no instances.
     */
    private RuntimeStageScanner() {
    }
}
