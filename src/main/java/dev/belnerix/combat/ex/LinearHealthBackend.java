/*
 * Uses symbolic bytecode analysis to prove that an entity class's health getter returns
 * slope*field + maxScale*maxHealth + offset. The field is a single numeric field reached through a
 * chain of instance fields, and commit sets health by solving that expression for the field value.
 * CACHE runs the analysis once per class. select uses the cached backend only while supports finds
 * the expression agreeing with the live native read within 0.002. analyze runs the getter and any
 * helpers it calls through an ASM Analyzer whose interpreter admits constants, field reads,
 * negation, conversions, addition, subtraction and scaling by constants, and aborts on anything
 * else.
 */
package dev.belnerix.combat.ex;

import dev.belnerix.combat.ex.runtime.RuntimeClassView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.Interpreter;
import org.objectweb.asm.tree.analysis.Value;

public final class LinearHealthBackend implements ExHealthBackend, Opcodes {
    /**
     * Chain of reflected fields from the entity to a value; an empty list denotes the entity
     * itself.
     */
    private record Path(List<Field> fields) {
        Object owner(Object root) throws IllegalAccessException {
            Object o = root;
            // owner stops one field short of the end so commit can call set on the object that
            // holds the leaf field.
            for (int i = 0; i < fields.size() - 1; ++i) o = fields.get(i).get(o);
            return o;
        }

        Field leaf() {
            return fields.get(fields.size() - 1);
        }

        double read(Object root) throws IllegalAccessException {
            // Expects the leaf to hold a boxed number; a non-numeric leaf throws
            // ClassCastException, which supports catches and treats as unsupported.
            return ((Number) leaf().get(owner(root))).doubleValue();
        }

        Object object(Object root) throws IllegalAccessException {
            Object o = root;
            for (Field f : fields) o = f.get(o);
            return o;
        }

        Path append(Field field) {
            ArrayList<Field> xs = new ArrayList<>(fields);
            xs.add(field);
            // Each append builds a new immutable list, so paths sharing a prefix never alias each
            // other.
            return new Path(List.copyOf(xs));
        }
    }

    /**
     * Abstract value for the analyzer. A non-null object means a reference reached by that path;
     * otherwise the value is slope*store + maxScale*maxHealth + offset, with store the one numeric
     * field or null for a pure constant. A NaN slope marks an unknown value.
     */
    private record V(int size, Path object, Path store, double slope,
            double maxScale, double offset) implements Value {
        public int getSize() {
            return size;
        }

        boolean numeric() {
            // Fails for references and for unknowns, since unknown carries a NaN slope.
            return object == null && Double.isFinite(slope) && Double.isFinite(maxScale) && Double.isFinite(offset);
        }

        static V unknown(int size) {
            return new V(size, null, null, Double.NaN, 0, 0);
        }

        static V num(double offset, int size) {
            // Constants have zero slope and maxScale, so num(2, 1) is the expression 0*store +
            // 0*max + 2 in one slot.
            return new V(size, null, null, 0, 0, offset);
        }

        static V obj(Path path) {
            return new V(1, path, null, 0, 0, 0);
        }
    }

    private final V expression;

    private LinearHealthBackend(V e) {
        this.expression = e;
    }

    /**
     * Computed once per class; any exception or linkage error during analysis caches an empty
     * result for that class.
     */
    private static final ClassValue<Optional<LinearHealthBackend>> CACHE = new ClassValue<>() {
        @Override protected Optional<LinearHealthBackend> computeValue(Class<?> type) {
            try {
                Method m;
                try {
                    // Tries the mapped name and then the SRG name, so either runtime naming is
                    // found; getMethod only sees public methods.
                    m = type.getMethod("getHealth");
                } catch (NoSuchMethodException e) {
                    m = type.getMethod("m_21223_");
                }
                // The vanilla getter or a hidden class gives nothing to analyze, so no backend.
                if (m.getDeclaringClass() == LivingEntity.class
                        || m.getDeclaringClass().isHidden())
                    return Optional.empty();
                // Starts from the getter with the receiver as the empty path, no arguments, a
                // fresh visiting set and depth 0.
                V result = analyze(
                        m.getDeclaringClass().getName().replace('.', '/'),
                        m.getName(), "()F", V.obj(new Path(List.of())),
                        List.of(), type.getClassLoader(), new HashSet<>(), 0
                );
                // A constant or max-only result has no field to write, and slope 0 would make the
                // solve in commit divide by zero.
                if (result == null || !result.numeric()
                        || result.store == null || result.slope == 0)
                    return Optional.empty();
                // The stored field must be writable per instance.
                Field field = result.store.leaf();
                if (Modifier.isFinal(field.getModifiers())
                        || Modifier.isStatic(field.getModifiers()))
                    return Optional.empty();
                return Optional.of(new LinearHealthBackend(result));
            } catch (Exception | LinkageError ex) {
                return Optional.empty();
            }
        }
    };

    public static ExHealthBackend select(LivingEntity entity,
            ExHealthBackend fallback) {
        // One cached backend serves every instance of the class, so supports is still checked
        // against this particular entity.
        Optional<LinearHealthBackend> backend = CACHE.get(entity.getClass());
        if (backend.isPresent() && backend.get().supports(entity))
            return backend.get();
        return fallback;
    }

    @Override public String id() {
        return "proven_affine_numeric_field";
    }

    /**
     * Commits write the proven field directly, so synched receipts are not used and the native
     * call is isolated.
     */
    @Override public boolean usesSynchedHealthReceipts() {
        return false;
    }

    @Override public boolean needsIsolatedNativeCall() {
        return true;
    }

    @Override public float read(LivingEntity entity) {
        return NativeHealthDispatch.health(entity);
    }

    @Override public boolean supports(LivingEntity entity) {
        try {
            // Example: a getter returning max - damage has slope -1, maxScale 1 and offset 0. With
            // damage 5 and max 20, want is 15, which must lie in [0, max] and match the native
            // read within 0.002.
            double raw = expression.store.read(entity);
            double want = expression.slope * raw
                    + expression.maxScale * entity.m_21233_()
                    + expression.offset;
            return Double.isFinite(raw) && Double.isFinite(want)
                    && want >= 0D && want <= entity.m_21233_()
                    && Math.abs(want - read(entity)) < 0.002;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override public void commit(LivingEntity entity, float hp) {
        ExSettlement.requireCommit(entity);
        if (!supports(entity) || !Float.isFinite(hp)
                || hp < 0 || hp > entity.m_21233_())
            throw new IllegalStateException("Invalid affine health commitment");
        // Inverts the affine form as raw = (hp - maxScale*max - offset) / slope; with slope -1,
        // maxScale 1, max 20 and hp 12, raw is 8.
        double raw = ((double) hp
                - expression.maxScale * entity.m_21233_()
                - expression.offset) / expression.slope;
        Field field = expression.store.leaf();
        Class<?> type = field.getType();
        Object value;
        // The solved value must fit the field type. Float narrowing can overflow to infinity, and
        // int fields accept only whole, in-range values, so a raw of 7.5 for an int field throws.
        if (type == float.class) {
            float narrowed = (float) raw;
            if (!Float.isFinite(narrowed))
                throw new IllegalStateException("Overflow");
            value = narrowed;
        } else if (type == double.class) {
            if (!Double.isFinite(raw))
                throw new IllegalStateException("Overflow");
            value = raw;
        } else if (type == int.class && raw == Math.rint(raw)
                && raw >= Integer.MIN_VALUE && raw <= Integer.MAX_VALUE) {
            value = (int) raw;
        } else
            throw new IllegalStateException(
                    "Requested health is not exactly representable");
        try {
            Object owner = expression.store.owner(entity);
            // The old value is kept so that a write whose native read does not land within 0.002
            // of hp is restored before throwing.
            Object old = field.get(owner);
            field.set(owner, value);
            if (!supports(entity)
                    || Math.abs(read(entity) - hp) > 0.002) {
                field.set(owner, old);
                throw new IllegalStateException("Affine commit verification failed");
            }
            ((ExLivingAccess) entity).ex$writeHealth(read(entity));
        } catch (IllegalAccessException ex) {
            // Reflection access failures are wrapped as IllegalStateException like the other
            // commit failures.
            throw new IllegalStateException(ex);
        }
    }

    private static V analyze(String owner, String name, String desc, V receiver,
            List<? extends V> arguments, ClassLoader loader,
            Set<String> visiting, int depth) throws Exception {
        // Caps helper and superclass hops at 10; deeper chains return null, which callers treat as
        // unproven.
        if (depth > 10) return null;
        String key = owner + name + desc;
        if (!visiting.add(key)) return null; // recursion is never proof
        try {
            ClassNode classNode = RuntimeClassView.named(owner, loader);
            if (classNode == null) return null;
            MethodNode found = classNode.methods.stream()
                    .filter(candidate -> candidate.name.equals(name)
                            && candidate.desc.equals(desc))
                    .findFirst().orElse(null);
            // A method absent from this class is looked up in the superclass with the same
            // receiver and arguments, costing one depth level.
            if (found == null) return classNode.superName == null?null:analyze(classNode.superName,name,desc,receiver,arguments,loader,visiting,depth+1);
            MethodNode method = found;
            Map<Integer, V> parameters = new HashMap<>();
            int slot = 0;
            // Maps local slots to entry values: slot 0 is the receiver for instance methods, and
            // doubles and longs take two slots, so for desc (DF)F the arguments sit in slots 1 and
            // 3.
            if ((found.access & ACC_STATIC) == 0) parameters.put(slot++, receiver);
            Type[] ts = Type.getArgumentTypes(desc);
            for (int i = 0; i < ts.length; ++i) {
                parameters.put(slot, arguments.get(i));
                slot += ts[i].getSize();
            }
            Interpreter<V> interpreter = new Interpreter<>(ASM9) {
                public V newValue(Type type) {
                    return type == Type.VOID_TYPE ? null
                            : V.unknown(type == null ? 1 : type.getSize());
                }

                public V newParameterValue(boolean instance, int local, Type type) {
                    // Parameters with no bound value start as unknown.
                    return parameters.getOrDefault(local, newValue(type));
                }

                public V newOperation(AbstractInsnNode insn) throws AnalyzerException {
                    int op = insn.getOpcode();
                    if (op == ACONST_NULL) return V.unknown(1);
                    // ICONST_M1 sits one below ICONST_0, so op - ICONST_0 yields -1 through 5.
                    if (op >= ICONST_M1 && op <= ICONST_5)
                        return V.num(op - ICONST_0, 1);
                    if (op >= FCONST_0 && op <= FCONST_2)
                        return V.num(op - FCONST_0, 1);
                    if (op >= DCONST_0 && op <= DCONST_1)
                        return V.num(op - DCONST_0, 2);
                    // BIPUSH and SIPUSH carry their constant in the operand.
                    if (insn instanceof IntInsnNode i) return V.num(i.operand, 1);
                    if (insn instanceof LdcInsnNode l && l.cst instanceof Number n)
                        return V.num(n.doubleValue(),
                                l.cst instanceof Double || l.cst instanceof Long?2:1);
                    // Any other source, such as GETSTATIC or NEW, aborts the analysis.
                    throw new AnalyzerException(insn, "Unsupported constant or global source");
                }

                public V copyOperation(AbstractInsnNode insn, V value) {
                    return value;
                }

                public V unaryOperation(AbstractInsnNode insn, V value)
                        throws AnalyzerException {
                    int op = insn.getOpcode();
                    // A field read on a path-tracked reference is resolved by reflection from the
                    // instruction's owner class and must be made accessible, or the analysis
                    // aborts.
                    if (op == GETFIELD && value.object != null) {
                        try {
                            FieldInsnNode fieldInsn = (FieldInsnNode) insn;
                            Class<?> owningClass = Class.forName(
                                    fieldInsn.owner.replace('/', '.'),
                                    false, loader);
                            Field declared = owningClass.getDeclaredField(fieldInsn.name);
                            if (!declared.trySetAccessible())
                                throw new IllegalAccessException();
                            Path path = value.object.append(declared);
                            Type type = Type.getType(fieldInsn.desc);
                            // Object fields extend the path; only float, double and int fields
                            // become numeric sources.
                            if (type.getSort() == Type.OBJECT) return V.obj(path);
                            // Field types other than these fall through to the final
                            // unsupported-operation throw.
                            if (type == Type.FLOAT_TYPE || type == Type.DOUBLE_TYPE
                                    || type == Type.INT_TYPE)
                                return new V(type.getSize(), null, path, 1.0, 0.0, 0.0);
                        } catch (Exception e) {
                            throw new AnalyzerException(insn, "Inaccessible path", e);
                        }
                    }
                    if (op == CHECKCAST) return value;
                    if (op == INEG || op == DNEG || op == FNEG)
                        return scale(value, -1D);
                    // Conversions among float, double and int only change the slot size, and the
                    // affine expression carries over unchanged; F2I and other narrowing to int are
                    // rejected.
                    if (op == F2D || op == I2D)
                        return new V(2, value.object, value.store,
                                value.slope, value.maxScale, value.offset);
                    if (op == D2F || op == I2F)
                        return new V(1, value.object, value.store,
                                value.slope, value.maxScale, value.offset);
                    // Returns and single-operand branches consume their operand and produce no
                    // value.
                    if (op == ARETURN || op == DRETURN || op == FRETURN
                            || op == IRETURN || op == IFNONNULL || op == IFNULL
                            || (op >= IFEQ && op <= IFLE)) return null;
                    throw new AnalyzerException(insn, "Unsupported unary operation");
                }

                public V binaryOperation(AbstractInsnNode insn, V left, V right)
                        throws AnalyzerException {
                    int op = insn.getOpcode();
                    if (op == IADD || op == DADD || op == FADD)
                        return combine(left, right, 1D);
                    if (op == ISUB || op == DSUB || op == FSUB)
                        return combine(left, right, -1D);
                    if (op == FMUL || op == DMUL) {
                        // Multiplication stays affine only when one side is a constant; 0.5F times
                        // the max term gives maxScale 0.5.
                        if (constant(left)) return scale(right, left.offset);
                        if (constant(right)) return scale(left, right.offset);
                    }
                    // Division is admitted only by a nonzero constant and becomes multiplication
                    // by its reciprocal.
                    if ((op == FDIV || op == DDIV) && constant(right)
                            && right.offset != 0)
                        return scale(left, 1D / right.offset);
                    // Comparisons yield an unknown value; any arithmetic on it stays unknown and
                    // fails the numeric check at the end.
                    if (op == FCMPG || op == FCMPL
                            || op == DCMPG || op == DCMPL) return V.unknown(1);
                    if (op >= IF_ICMPEQ && op <= IF_ACMPNE) return null;
                    throw new AnalyzerException(insn, "Nonlinear, multiple-source or mutating operation");
                }

                public V ternaryOperation(AbstractInsnNode insn, V array,
                        V index, V value) throws AnalyzerException {
                    throw new AnalyzerException(insn, "Mutation");
                }

                public V naryOperation(AbstractInsnNode insn, List<? extends V> values)
                        throws AnalyzerException {
                    if (!(insn instanceof MethodInsnNode call))
                        throw new AnalyzerException(insn, "Dynamic invocation");
                    // The receiver's own maximum health is the only admitted maximum term.
                    if (call.desc.equals("()F") && (call.name.equals("getMaxHealth")
                            || call.name.equals("m_21233_")) && values.size() == 1
                            && values.get(0).object() != null
                            && values.get(0).object().fields.isEmpty())
                        return new V(1, null, null, 0, 1, 0);
                    // The vanilla health getter yields no usable expression.
                    if (call.owner.equals("net/minecraft/world/entity/LivingEntity")
                            && call.desc.equals("()F")
                            && (call.name.equals("getHealth")
                            || call.name.equals("m_21223_")))
                        return V.unknown(1);
                    // Other calls into the JDK or Minecraft are not analyzed and abort the proof.
                    if (call.owner.startsWith("java/")
                            || call.owner.startsWith("net/minecraft/"))
                        throw new AnalyzerException(insn, "Unproven external call");
                    // Remaining calls are analyzed recursively: an instance call passes values[0]
                    // as the receiver and the rest as arguments, so a helper called on this keeps
                    // the path.
                    boolean stat = call.getOpcode() == Opcodes.INVOKESTATIC;
                    try {
                        V result = analyze(call.owner, call.name, call.desc,
                                stat?null:values.get(0),
                                values.subList(stat?0:1, values.size()),
                                loader, visiting, depth + 1);
                        if (result != null) return result;
                    } catch (Exception e) {
                        throw new AnalyzerException(insn, "Helper rejected", e);
                    }
                    // A helper whose analysis returns null, through depth, recursion or a missing
                    // class, is rejected.
                    throw new AnalyzerException(insn, "Unknown helper");
                }

                public void returnOperation(AbstractInsnNode insn,
                        V value, V expected) {}

                public V merge(V left, V right) {
                    // At branch joins a value survives only when both paths agree exactly;
                    // otherwise it becomes unknown.
                    return left.equals(right) ? left : V.unknown(left.size);
                }
            };
            // Interpreter AnalyzerExceptions propagate out of analyze, and CACHE turns them into
            // an empty result.
            Frame<V>[] frames = new Analyzer<>(interpreter)
                    .analyze(classNode.name, method);
            V result = null;
            for (AbstractInsnNode insn : found.instructions) {
                int op = insn.getOpcode();
                if (op != IRETURN && op != ARETURN && op != FRETURN
                        && op != DRETURN) continue;
                Frame<V> frame = frames[found.instructions.indexOf(insn)];
                // Unreachable returns have no frame and are ignored.
                if (frame == null) continue;
                V top = frame.getStack(frame.getStackSize() - 1);
                // Every return must denote the same affine expression. A branch evaluating
                // max/2 must not make the backend accept an unproven max/3.
                if (result != null && !result.equals(top)) return null;
                result = top;
            }
            // A method with no reachable return leaves result null, which callers treat as
            // unproven.
            return result;
        } finally {
            // Removing the key lets the same helper be analyzed again on a separate call path;
            // only recursion through itself is refused.
            visiting.remove(key);
        }
    }

    private static boolean constant(V value) {
        // A pure constant: numeric, with no field and no max term.
        return value.numeric() && value.store == null && value.slope == 0D
                && value.maxScale == 0D;
    }

    private static V scale(V value, double factor) {
        // Scaling multiplies all three coefficients; scaling store - 2 by -1 gives -store + 2, and
        // an unknown stays unknown.
        return !value.numeric() ? V.unknown(value.size) : new V(value.size,
                null, value.store, value.slope * factor,
                value.maxScale * factor, value.offset * factor);
    }

    private static V combine(V left, V right, double sign) {
        // Sums need both sides numeric and at most one distinct field; field + max - 1 gives slope
        // 1, maxScale 1 and offset -1, while two different fields give unknown.
        if (!left.numeric() || !right.numeric()
                || left.store != null && right.store != null
                && !left.store.equals(right.store))
            return V.unknown(left.size);
        return new V(left.size, null, left.store != null ? left.store : right.store,
                left.slope + sign * right.slope,
                left.maxScale + sign * right.maxScale,
                left.offset + sign * right.offset);
    }
}
