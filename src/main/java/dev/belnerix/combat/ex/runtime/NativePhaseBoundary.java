/*
 * Derives, for each entity class, the health thresholds at which a tick method fires a one-shot
 * phase action, and reports the highest threshold still armed on a live entity. The cache reads
 * the bytecode of the owner class named by NativeDamageTransform's plan and collects float readers
 * behind getHealth. It then walks the void methods reachable from tick and aiStep and passes each
 * one to parse, which accepts only a guarded health-versus-ratio comparison whose action flips one
 * of its own guard fields. minimum evaluates each cached Stage reflectively, so a stage stops
 * counting once its latch field changes.
 */
package dev.belnerix.combat.ex.runtime;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Exact live two-phase native latch; absent the complete truth table, no boundary exists. */
public final class NativePhaseBoundary implements Opcodes {
	/**
	 * Identity key for a static float-returning call; record equality lets parse match a call site
	 * against the set gathered by readers.
	 */
	private record Ref(String owner, String name, String desc) {}

	/**
	 * One boolean precondition, read either from a field or from a no-argument accessor; exactly
	 * one of field and method is non-null, and expected is the value that lets execution fall
	 * through to the health check.
	 */
	private record Guard(Field field, Method method, boolean expected) {
		boolean test(Object entity) throws ReflectiveOperationException {
			return (field != null ? field.getBoolean(entity) : (Boolean) method.invoke(entity)) == expected;
		}
	}

	/**
	 * A parsed threshold whose ratio lies strictly between 0 and 1; strict marks an IFGE
	 * comparison, where the action runs only while health is below the product.
	 */
	private record Stage(float ratio, boolean strict, List<Guard> guards) {
		float boundary(LivingEntity entity) {
			try {
				for (Guard guard : guards) {
					if (!guard.test(entity)) {
						// A guard that no longer holds means the latch has already fired, so this
						// stage contributes nothing.
						return 0F;
					}
				}
				// Example: a ratio of 0.5 and an m_21233_ of 200 give 100; a strict stage returns
				// Math.nextDown(100F), the largest float health at which the IFGE branch still
				// falls through to the action.
				float value = entity.m_21233_() * ratio;
				return strict ? Math.nextDown(value) : value;
			} catch (ReflectiveOperationException failure) {
				// A reflective failure is treated the same as a fired latch.
				return 0F;
			}
		}
	}

	/**
	 * Computed once per entity class and shared afterwards; any exception or linkage error during
	 * analysis yields an empty list, so minimum returns 0 for that class.
	 */
	private static final ClassValue<List<Stage>> CACHE = new ClassValue<>() {
		@Override
		protected List<Stage> computeValue(Class<?> type) {
			try {
				NativeDamageTransform.Plan plan = NativeDamageTransform.plan(type);
				if (plan == null) {
					return List.of();
				}
				// The plan's owner is an internal name with slashes; the class is loaded without
				// initialization through the entity class's own loader.
				Class<?> owner = Class.forName(plan.root().owner().replace('/', '.'), false, type.getClassLoader());
				ClassNode node = read(owner);
				if (node == null) {
					return List.of();
				}
				// Static float calls made while computing health are gathered so that a tick
				// method reading health through such a helper still matches in parse.
				Set<Ref> readers = new HashSet<>();
				for (MethodNode method : node.methods) {
					if ((method.name.equals("getHealth") || method.name.equals("m_21223_")) && method.desc.equals("()F")) {
						readers(node, method, readers, new HashSet<>(), 0);
					}
				}
				// Holds the tick entry points plus every same-class no-argument void method they
				// call, up to five levels deep.
				Set<MethodNode> ticks = new HashSet<>();
				for (MethodNode method : node.methods) {
					if ((method.name.equals("tick") || method.name.equals("m_8119_") || method.name.equals("aiStep")
						|| method.name.equals("m_8107_")) && method.desc.equals("()V")) {
						reachable(node, method, ticks, 0);
					}
				}
				List<Stage> stages = new ArrayList<>();
				for (MethodNode method : ticks) {
					Stage stage = parse(owner, node, method, readers);
					if (stage != null) {
						stages.add(stage);
					}
				}
				return List.copyOf(stages);
			} catch (Exception | LinkageError failure) {
				return List.of();
			}
		}
	};

	/**
	 * Returns the highest boundary among stages that are still armed, or 0 when none apply; with
	 * stages at 100 and 50 where the first has already latched, the result is 50.
	 */
	public static float minimum(LivingEntity entity) {
		float value = 0F;
		for (Stage stage : CACHE.get(entity.getClass())) {
			value = Math.max(value, stage.boundary(entity));
		}
		return value;
	}

	private static ClassNode read(Class<?> owner) {
		try (InputStream in = owner.getResourceAsStream("/" + owner.getName().replace('.', '/') + ".class")) {
			if (in == null) {
				return null;
			}
			ClassNode node = new ClassNode();
			// Debug info and frames are skipped because only instructions and member signatures
			// are inspected.
			new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			return node;
		} catch (Exception failure) {
			return null;
		}
	}

	private static MethodNode method(ClassNode node, String name, String desc) {
		return node.methods.stream().filter(m -> m.name.equals(name) && m.desc.equals(desc)).findFirst().orElse(null);
	}

	/**
	 * Labels, line numbers and frames report opcode -1 and are dropped, so parse can address
	 * consecutive real instructions by fixed offsets.
	 */
	private static List<AbstractInsnNode> code(MethodNode method) {
		ArrayList<AbstractInsnNode> out = new ArrayList<>();
		for (AbstractInsnNode i : method.instructions) {
			if (i.getOpcode() >= 0) {
				out.add(i);
			}
		}
		return out;
	}

	/**
	 * The depth cap of 6 and the seen set stop recursion on call cycles; only same-class ()F
	 * callees are followed.
	 */
	private static void readers(ClassNode node, MethodNode method, Set<Ref> out, Set<MethodNode> seen, int depth) {
		if (depth > 6 || !seen.add(method)) {
			return;
		}
		for (AbstractInsnNode instruction : method.instructions) {
			if (!(instruction instanceof MethodInsnNode call)) {
				continue;
			}
			if (call.getOpcode() == INVOKESTATIC && Type.getReturnType(call.desc).equals(Type.FLOAT_TYPE)) {
				out.add(new Ref(call.owner, call.name, call.desc));
			}
			if (call.owner.equals(node.name) && call.desc.equals("()F")) {
				MethodNode target = method(node, call.name, call.desc);
				if (target != null) {
					readers(node, target, out, seen, depth + 1);
				}
			}
		}
	}

	private static void reachable(ClassNode node, MethodNode method, Set<MethodNode> seen, int depth) {
		if (depth > 5 || !seen.add(method)) {
			return;
		}
		for (AbstractInsnNode instruction : method.instructions) {
			if (instruction instanceof MethodInsnNode call && call.owner.equals(node.name) && call.desc.equals("()V")) {
				MethodNode target = method(node, call.name, call.desc);
				if (target != null) {
					reachable(node, target, seen, depth + 1);
				}
			}
		}
	}

	private static boolean self(AbstractInsnNode i) {
		// Local slot 0 holds this in an instance method.
		return i instanceof VarInsnNode v && v.getOpcode() == ALOAD && v.var == 0;
	}

	private static Stage parse(Class<?> owner, ClassNode node, MethodNode method, Set<Ref> readers)
		throws ReflectiveOperationException {
		List<AbstractInsnNode> xs = code(method);
		int p = 0;
		List<Guard> guards = new ArrayList<>();
		LabelNode rejected = null;
		// Consumes a leading run of three-instruction guards: this, a boolean read, then IFNE or
		// IFEQ; IFNE jumps away when the value is true, so its guard expects false.
		while (p + 2 < xs.size() && self(xs.get(p))) {
			AbstractInsnNode read = xs.get(p + 1);
			AbstractInsnNode branch = xs.get(p + 2);
			if (!(branch instanceof JumpInsnNode jump) || jump.getOpcode() != IFNE && jump.getOpcode() != IFEQ) {
				break;
			}
			Guard guard = null;
			if (read instanceof FieldInsnNode f && f.getOpcode() == GETFIELD && f.owner.equals(node.name)
				&& f.desc.equals("Z")) {
				Field field = owner.getDeclaredField(f.name);
				if (field.trySetAccessible()) {
					guard = new Guard(field, null, jump.getOpcode() != IFNE);
				}
			} else if (read instanceof MethodInsnNode c && c.owner.equals(node.name) && c.desc.equals("()Z")) {
				MethodNode accessor = method(node, c.name, c.desc);
				if (accessor != null && pureBoolean(accessor)) {
					Method m = owner.getDeclaredMethod(c.name);
					if (m.trySetAccessible()) {
						guard = new Guard(null, m, jump.getOpcode() != IFNE);
					}
				}
			}
			// Every guard must branch to the same rejected label; an unsupported read or a
			// different target discards the whole method.
			if (guard == null || rejected != null && rejected != jump.label) {
				return null;
			}
			guards.add(guard);
			rejected = jump.label;
			p += 3;
		}
		// After the guards the code must be exactly: this, health read, this, max-health read, a
		// float constant, FMUL, a float compare, IFGT or IFGE to the rejected label, then this and
		// a same-class void call.
		if (guards.isEmpty() || p + 9 >= xs.size() || !self(xs.get(p))
			|| !(xs.get(p + 1) instanceof MethodInsnNode health)) {
			return null;
		}
		boolean hp = health.desc.equals("()F") && (health.name.equals("getHealth") || health.name.equals("m_21223_"))
			|| readers.contains(new Ref(health.owner, health.name, health.desc));
		if (!hp || !self(xs.get(p + 2)) || !(xs.get(p + 3) instanceof MethodInsnNode max)
			|| !max.desc.equals("()F") || !(max.name.equals("getMaxHealth") || max.name.equals("m_21233_"))) {
			return null;
		}
		if (!(xs.get(p + 4) instanceof LdcInsnNode ratio) || !(ratio.cst instanceof Float f)
			|| !(f > 0F && f < 1F) || xs.get(p + 5).getOpcode() != FMUL) {
			return null;
		}
		int cmp = xs.get(p + 6).getOpcode();
		if (cmp != FCMPG && cmp != FCMPL) {
			return null;
		}
		if (!(xs.get(p + 7) instanceof JumpInsnNode jump) || jump.label != rejected
			|| jump.getOpcode() != IFGT && jump.getOpcode() != IFGE || !self(xs.get(p + 8))
			|| !(xs.get(p + 9) instanceof MethodInsnNode action) || !action.owner.equals(node.name)
			|| !action.desc.equals("()V")) {
			return null;
		}
		MethodNode writer = method(node, action.name, action.desc);
		if (writer == null) {
			return null;
		}
		List<AbstractInsnNode> writes = code(writer);
		boolean latch = false;
		// The action counts as a latch only if it stores a constant into a field guard with the
		// opposite of that guard's expected value; after it runs, the stage's guards fail and
		// boundary returns 0.
		for (int i = 0; i + 2 < writes.size(); i++) {
			if (self(writes.get(i)) && (writes.get(i + 1).getOpcode() == ICONST_0 || writes.get(i + 1).getOpcode() == ICONST_1)
				&& writes.get(i + 2) instanceof FieldInsnNode field && field.getOpcode() == PUTFIELD
				&& field.owner.equals(node.name) && field.desc.equals("Z")) {
				boolean value = writes.get(i + 1).getOpcode() == ICONST_1;
				for (Guard guard : guards) {
					if (guard.field != null && guard.field.getName().equals(field.name) && guard.expected != value) {
						latch = true;
					}
				}
			}
		}
		if (!latch) {
			return null;
		}
		// Set the system property belnerix.ex.audit to print each accepted stage.
		if (Boolean.getBoolean("belnerix.ex.audit")) {
			System.out.println("EX_NATIVE_TICK_BOUNDARY " + owner.getName() + " ratio=" + f);
		}
		return new Stage(f, jump.getOpcode() == IFGE, List.copyOf(guards));
	}

	/**
	 * Accepts an accessor only if its real instructions are loads, field reads, casts, IRETURN, or
	 * calls to SynchedEntityData get and Boolean.booleanValue; any other instruction rejects it.
	 */
	private static boolean pureBoolean(MethodNode method) {
		for (AbstractInsnNode i : method.instructions) {
			int op = i.getOpcode();
			if (op < 0 || op == ALOAD || op == GETFIELD || op == GETSTATIC || op == CHECKCAST || op == IRETURN) {
				continue;
			}
			if (i instanceof MethodInsnNode c && (c.owner.equals("net/minecraft/network/syncher/SynchedEntityData")
				&& (c.name.equals("get") || c.name.equals("m_135370_"))
				|| c.owner.equals("java/lang/Boolean") && c.name.equals("booleanValue"))) {
				continue;
			}
			return false;
		}
		return true;
	}

	private NativePhaseBoundary() {}
}
