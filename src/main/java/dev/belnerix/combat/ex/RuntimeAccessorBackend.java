/*
 * Finds a reflective health writer for each entity class from the plans RuntimeHealthTrace
 * derives, and uses one as a backend only when exactly one plan's reader agrees with the entity's
 * observed health. Each constructed backend resolves its plan's writer method and reader parameter
 * type through the entity class's loader. Resolved candidates are cached per class. commit invokes
 * the writer with arguments laid out by the plan, checks the result, restores the previous value
 * if anything fails, and then copies the committed health into ex$writeHealth.
 */
package dev.belnerix.combat.ex;

import dev.belnerix.combat.ex.runtime.RuntimeHealthTrace;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.objectweb.asm.Type;

public final class RuntimeAccessorBackend implements ExHealthBackend {
    private final RuntimeHealthTrace.Plan plan;
    private final Method writer;
    private final Class<?> targetType;

    /**
     * Any reflective or accessibility failure here is thrown, so the cache skips the plan instead
     * of keeping a half-built backend.
     */
    private RuntimeAccessorBackend(
            Class<?> target, RuntimeHealthTrace.Plan plan)
            throws ReflectiveOperationException {
        this.plan = plan;
        ClassLoader loader = target.getClassLoader();
        // The first parameter type of the reader descriptor becomes the class an entity must be an
        // instance of for this plan to match.
        targetType = type(Type.getArgumentTypes(
                plan.reader().descriptor())[0], loader);
        Class<?> owner = Class.forName(plan.writer().owner().replace(
                '/', '.'), false, loader);
        Type[] parameters = Type.getArgumentTypes(plan.writer().descriptor());
        Class<?>[] classes = new Class<?>[parameters.length];
        for (int i = 0; i < classes.length; i++) classes[i] = type(parameters[i], loader);
        writer = owner.getDeclaredMethod(plan.writer().name(), classes);
        if (!writer.trySetAccessible()) {
            throw new IllegalAccessException("Native write wrapper inaccessible");
        }
    }

    /**
     * Computed once per entity class. The health getter is looked up by "getHealth" and then by
     * "m_21223_", and plans are traced from its declaring class; if neither name exists, the list
     * is empty and select always falls back.
     */
    private static final ClassValue<List<RuntimeAccessorBackend>> CACHE =
            new ClassValue<>() {
                @Override
                protected List<RuntimeAccessorBackend> computeValue(Class<?> type) {
                    try {
                        Method getter;
                        try {
                            getter = type.getMethod("getHealth");
                        } catch (NoSuchMethodException unmapped) {
                            getter = type.getMethod("m_21223_");
                        }
                        List<RuntimeAccessorBackend> result = new ArrayList<>();
                        for (var plan : RuntimeHealthTrace.plans(
                                getter.getDeclaringClass())) {
                            try {
                                result.add(new RuntimeAccessorBackend(type, plan));
                            } catch (ReflectiveOperationException | LinkageError unusable) {
                                // Plans that cannot be resolved are skipped.
                            }
                        }
                        // The list is copied immutably because it is shared by every entity of the
                        // class.
                        return List.copyOf(result);
                    } catch (NoSuchMethodException missing) {
                        return List.of();
                    }
                }
            };

    public static ExHealthBackend select(
            LivingEntity entity, ExHealthBackend fallback) {
        List<RuntimeAccessorBackend> candidates =
                CACHE.get(entity.getClass());
        if (candidates.isEmpty()) return fallback;
        // One observation is taken and reused for every candidate, so all plans are compared
        // against the same health snapshot.
        RuntimeHealthTrace.Observation observation =
                RuntimeHealthTrace.observe(entity, entity::m_21223_);
        RuntimeAccessorBackend selected = null;
        for (var candidate : candidates) {
            if (!candidate.matches(entity, observation)) continue;
            // A second match makes the choice ambiguous, so the fallback is used instead of
            // guessing between writers.
            if (selected != null) return fallback;
            selected = candidate;
        }
        return selected == null ? fallback : selected;
    }

    private boolean matches(
            LivingEntity entity,
            RuntimeHealthTrace.Observation observation) {
        Float read = observation.reads().get(
                RuntimeHealthTrace.readerKey(plan));
        // The plan's reader value must be finite and non-negative, m_21233_ must be finite and
        // positive, and the reader must agree with the observed health within 0.002, e.g. 19.999
        // against 20.0 matches.
        return targetType.isInstance(entity) && read != null
                && Float.isFinite(read) && read >= 0
                && Float.isFinite(entity.m_21233_())
                && entity.m_21233_() > 0
                && Float.isFinite(observation.health())
                && Math.abs(read - observation.health()) < 0.002f;
    }

    @Override
    public String id() {
        return "runtime_native_accessor";
    }

    @Override
    public boolean needsIsolatedNativeCall() {
        return true;
    }

    @Override
    public boolean usesSynchedHealthReceipts() {
        return false;
    }

    @Override
    public float read(LivingEntity entity) {
        return NativeHealthDispatch.health(entity);
    }

    @Override
    public boolean supports(LivingEntity entity) {
        return matches(entity, RuntimeHealthTrace.observe(
                entity, entity::m_21223_));
    }

    @Override
    public void commit(LivingEntity entity, float health) {
        ExSettlement.requireCommit(entity);
        // Preconditions: the plan still matches, and the target is finite and within 0 to
        // m_21233_; otherwise nothing is written.
        if (!supports(entity) || !Float.isFinite(health)
                || health < 0 || health > entity.m_21233_()) {
            throw new IllegalStateException("Invalid runtime accessor commitment");
        }
        // Kept so a failed or unverified write can be undone.
        float previous = NativeHealthDispatch.health(entity);
        try {
            write(entity, health);
            // The write must both keep the plan matching and land within 0.002 of the request, or
            // it counts as a failure and is rolled back.
            if (!supports(entity) || Math.abs(
                    NativeHealthDispatch.health(entity) - health) > 0.002f) {
                throw new IllegalStateException(
                        "Native accessor did not commit requested health");
            }
        } catch (RuntimeException failure) {
            try {
                write(entity, previous);
            } catch (RuntimeException rollback) {
                // A failing rollback is attached to the original failure, so the first error is
                // the one reported.
                failure.addSuppressed(rollback);
            }
            throw failure;
        }
        ((ExLivingAccess) entity).ex$writeHealth(
                NativeHealthDispatch.health(entity));
    }

    private void write(LivingEntity entity, float health) {
        // Arguments follow the plan's order: "health" takes the requested value, "entity" takes
        // the entity, and any other kind passes the plan's constant.
        Object[] arguments = new Object[plan.arguments().size()];
        for (int i = 0; i < arguments.length; i++) {
            var argument = plan.arguments().get(i);
            arguments[i] = switch (argument.kind()) {
                case "health" -> health;
                case "entity" -> entity;
                default -> argument.constant();
            };
        }
        try {
            // Static writers are invoked without a receiver; instance writers run on the entity
            // itself.
            writer.invoke(plan.staticWriter() ? null : entity, arguments);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Native accessor write failed", failure);
        }
    }

    @Override
    public void afterNative(LivingEntity entity, DamageSource source) {
        ExSettlement.requireCommit(entity);
        // After native damage, the native value is copied into ex$writeHealth only while the
        // entity is still accepted by this plan.
        if (!entity.m_213877_() && supports(entity)) {
            ((ExLivingAccess) entity).ex$writeHealth(
                    NativeHealthDispatch.health(entity));
        }
    }

    private static Class<?> type(Type type, ClassLoader loader)
            throws ClassNotFoundException {
        // Primitive sorts map to primitive classes, because Class.forName cannot load them by
        // name; every other type is loaded without initialization through the given loader.
        return switch (type.getSort()) {
            case Type.BOOLEAN -> boolean.class;
            case Type.BYTE -> byte.class;
            case Type.CHAR -> char.class;
            case Type.SHORT -> short.class;
            case Type.INT -> int.class;
            case Type.FLOAT -> float.class;
            case Type.LONG -> long.class;
            case Type.DOUBLE -> double.class;
            default -> Class.forName(type.getClassName(), false, loader);
        };
    }
}
