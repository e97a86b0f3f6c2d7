/*
 * Chooses how health is read and written for a LivingEntity whose health getter may be overridden.
 * select returns the supplied attribute backend when the resolved getter is declared on
 * LivingEntity itself. Otherwise it asks SHAPES, which inspects that getter's bytecode once per
 * class and yields either a backend bound to one instance float field or the UNKNOWN fallback. A
 * bound backend reads health through NativeHealthDispatch and uses supports to check that the
 * field and that reading agree. commit writes the field and re-reads it to confirm the value
 * before mirroring it through ExLivingAccess.
 */
package dev.belnerix.combat.ex;

import dev.belnerix.combat.ex.runtime.RuntimeClassView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.FADD;
import static org.objectweb.asm.Opcodes.FDIV;
import static org.objectweb.asm.Opcodes.FMUL;
import static org.objectweb.asm.Opcodes.FNEG;
import static org.objectweb.asm.Opcodes.FREM;
import static org.objectweb.asm.Opcodes.FRETURN;
import static org.objectweb.asm.Opcodes.FSUB;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.INVOKEDYNAMIC;
import static org.objectweb.asm.Opcodes.NEW;
import static org.objectweb.asm.Opcodes.PUTFIELD;
import static org.objectweb.asm.Opcodes.PUTSTATIC;

/** Selects only the exact enclosing storage field read by this class's canonical health getter. */
public final class StructuralHealthBackend implements ExHealthBackend {
    /**
     * Instance float field the getter reads; inspect only binds one that is non-static, non-final
     * and made accessible.
     */
    private final Field field;
    /**
     * True when the getter returns a value minus the field, so the field holds the complement and
     * writes store m_21233_ minus the new health.
     */
    private final boolean health;

    private StructuralHealthBackend(Field field, boolean health) { this.field = field; this.health = health; }

    /**
     * Fallback when the getter is not matched: reads still go through NativeHealthDispatch, but
     * supports is false and commit throws, so nothing is written.
     */
    private static final ExHealthBackend UNKNOWN = new ExHealthBackend() {
        @Override public String id() { return "unrecognized_health_store"; }
        @Override public float read(LivingEntity entity) { return NativeHealthDispatch.health(entity); }
        @Override public boolean supports(LivingEntity entity) { return false; }
        @Override public void commit(LivingEntity entity, float health) { throw new IllegalStateException("Unrecognized store"); }
    };
    /**
     * Caches one result per class; an exception or linkage error is cached as empty, so a failed
     * class is not inspected again and select maps it to UNKNOWN.
     */
    private static final ClassValue<Optional<StructuralHealthBackend>> SHAPES = new ClassValue<>() {
        @Override protected Optional<StructuralHealthBackend> computeValue(Class<?> type) {
            try { return Optional.ofNullable(inspect(type)); } catch (Exception | LinkageError ignored) { return Optional.empty(); }
        }
    };

    public static ExHealthBackend select(LivingEntity entity, ExHealthBackend attribute) {
        try {
            if (getter(entity.getClass()).getDeclaringClass() == LivingEntity.class) return attribute;
            return SHAPES.get(entity.getClass()).map(x -> (ExHealthBackend) x).orElse(UNKNOWN);
        } catch (ReflectiveOperationException ignored) { return UNKNOWN; }
    }

    private static Method getter(Class<?> type) throws NoSuchMethodException {
        // getMethod also finds inherited public methods; the second name is tried only when
        // getHealth is absent, and a NoSuchMethodException from it makes select return UNKNOWN.
        try { return type.getMethod("getHealth"); } catch (NoSuchMethodException ignored) { return type.getMethod("m_21223_"); }
    }

    private static StructuralHealthBackend inspect(Class<?> type) throws Exception {
        Method runtime = getter(type);
        Class<?> owner = runtime.getDeclaringClass();
        // Bytecode comes from the class declaring the resolved getter, which may be a superclass
        // of the entity class.
        ClassNode node = RuntimeClassView.of(owner);
        if (node == null) return null;
        MethodNode method = node.methods.stream().filter(m -> m.name.equals(runtime.getName()) && m.desc.equals("()F")).findFirst().orElse(null);
        if (method == null) return null;
        int subs = 0;
        int returns = 0;
        FieldInsnNode read = null;
        int reads = 0;
        boolean direct = false;
        List<AbstractInsnNode> inst = new java.util.ArrayList<>();
        // Labels, line numbers and frames have opcode -1 and are dropped, so the neighbour checks
        // at i - 1 and i + 1 see real instructions.
        for (AbstractInsnNode insn : method.instructions) if (insn.getOpcode() >= 0) inst.add(insn);
        for (int i = 0; i < inst.size(); i++) {
            AbstractInsnNode insn = inst.get(i);
            int op = insn.getOpcode();
            // Any write, allocation, lambda or float arithmetic other than subtraction makes the
            // getter unrecognisable.
            if (op == PUTFIELD || op == PUTSTATIC || op == INVOKEDYNAMIC || op == NEW || op == FADD || op == FMUL || op == FDIV || op == FNEG || op == FREM) return null;
            if (op == FRETURN) returns++;
            if (op == FSUB) subs++;
            if (insn instanceof FieldInsnNode f && f.desc.equals("F")) {
                // Only float-typed field instructions count, and each must be a GETFIELD right
                // after ALOAD 0, so static reads or reads on another object are rejected.
                if (op != GETFIELD || i == 0 || !(inst.get(i - 1) instanceof VarInsnNode v) || v.getOpcode() != ALOAD || v.var != 0) return null;
                read = f; reads++;
                direct = i + 1 < inst.size() && inst.get(i + 1).getOpcode() == FRETURN;
            }
            if (insn instanceof MethodInsnNode call) {
                // Calls are accepted only if they take no arguments and return a value, or are the
                // three-float clamp overloads.
                boolean leaf = call.desc.startsWith("()") && !call.desc.endsWith("V");
                boolean allowed = call.owner.equals("net/minecraft/util/Mth") && call.desc.equals("(FFF)F") && (call.name.equals("clamp") || call.name.equals("m_14036_"));
                if (!leaf && !allowed) return null;
            }
        }
        // Example: ALOAD 0, GETFIELD h F, FRETURN gives reads 1, subs 0 and direct true, a plain
        // stored value; a getter ending GETFIELD d F, FSUB, FRETURN gives subs 1 and is checked
        // below.
        if (reads != 1 || returns < 1 || subs > 1 || (subs == 0 && !direct)) return null;
        // A single subtraction must directly follow the field read (max minus stored value).
        if (subs == 1) {
            int index = inst.indexOf(read);
            if (index + 1 >= inst.size() || inst.get(index + 1).getOpcode() != FSUB) return null;
        }
        // The owner is loaded uninitialised through the entity's loader and must be a supertype of
        // the entity class so getFloat(entity) works.
        Class<?> declaring = Class.forName(read.owner.replace('/', '.'), false, type.getClassLoader());
        if (!declaring.isAssignableFrom(type)) return null;
        // getDeclaredField searches only that class; a NoSuchFieldException reaches SHAPES and is
        // cached as empty.
        Field f = declaring.getDeclaredField(read.name);
        if (f.getType() != float.class || Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) return null;
        if (!f.trySetAccessible()) return null;
        return new StructuralHealthBackend(f, subs == 1);
    }

    @Override public String id() { return health ? "structural_max_minus_float" : "structural_float_health"; }
    @Override public boolean needsIsolatedNativeCall() { return true; }
    @Override public boolean usesSynchedHealthReceipts() { return false; }
    /**
     * Reads go through the native getter rather than the field, so supports and commit compare the
     * field against what the getter reports.
     */
    @Override public float read(LivingEntity entity) { return NativeHealthDispatch.health(entity); }
    @Override public boolean supports(LivingEntity entity) {
        try {
            // Example with inverted storage: max 20 and raw 5 give expected 15, clamped into
            // 0..max, and the native reading must lie within 0.002 of it.
            float raw = field.getFloat(entity), max = entity.m_21233_(), mixed = read(entity);
            float expected = Math.max(0.0F, Math.min(max, health ? max - raw : raw));
            return Float.isFinite(max) && max > 0.0F && Float.isFinite(raw) && raw >= 0.0F && Float.isFinite(mixed) && Math.abs(expected - mixed) < 0.002F;
        } catch (IllegalAccessException ignored) { return false; }
    }
    @Override public void commit(LivingEntity entity, float health) {
        ExSettlement.requireCommit(entity);
        // Health outside 0..m_21233_, non-finite health, or a field that no longer agrees with the
        // getter is refused before anything is written.
        if (!supports(entity) || !Float.isFinite(health) || health < 0.0F || health > entity.m_21233_()) throw new IllegalStateException("Invalid structural commitment");
        try {
            float oldRaw = field.getFloat(entity);
            // Inverted example: m_21233_ 20 and health 12 store 8.
            field.setFloat(entity, this.health ? entity.m_21233_() - health : health);
            float observed;
            // A re-read that throws, is non-finite or is off by more than 0.002 restores the old
            // field value before rethrowing, so a rejected commit leaves the field as it was.
            try {
                observed = read(entity);
                if (!Float.isFinite(observed) || Math.abs(observed - health) > 0.002F) throw new IllegalStateException("Structural verification failed");
            } catch (RuntimeException | LinkageError failure) {
                field.setFloat(entity, oldRaw);
                throw failure;
            }
            ((ExLivingAccess) entity).ex$writeHealth(observed);
        } catch (IllegalAccessException ex) { throw new IllegalStateException(ex); }
    }

    /**
     * After native damage handling, mirrors the getter's value through ExLivingAccess only while
     * the field still agrees and m_213877_ is false.
     */
    @Override public void afterNative(LivingEntity entity, DamageSource source) {
        ExSettlement.requireCommit(entity);
        if (supports(entity) && !entity.m_213877_()) ((ExLivingAccess) entity).ex$writeHealth(read(entity));
    }
}
