/*
 * Rewrites non-static hurt(DamageSource, float) methods, or their SRG-named form, in classes
 * outside the game, platform and this mod, as they load. Math.min limits on the incoming damage
 * are rerouted through static hooks on NativeDamageScope when they are shown to feed a health
 * minus damage subtraction. install registers this plugin and a HealthDispatchTransform into
 * ModLauncher's plugin map, and processClass then runs transform on a copy of each candidate
 * class. transform gathers the health getter's sources with healthReaders, follows the damage
 * through static calls with scan, and records what it proves in the shared static maps and sets.
 * plan hands a root's plan to runtime code only once the root is wrapped and every one of its caps
 * has a clamp call.
 */
package dev.belnerix.combat.ex.runtime;

import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.damagesource.DamageSource;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

public final class NativeDamageTransform implements ILaunchPluginService, Opcodes {

	/**
	 * Identifies a method by internal owner, name and descriptor. key() gives the owner.namedesc
	 * form used for ROOTS, PATCHED, the health reader keys and the string passed to the hooks.
	 */
	public record Ref(String owner, String name, String desc) {

		public String key() { return this.owner + "." + this.name + this.desc; }
	}

	/**
	 * A proven Math.min site. ordinal counts Math.min(FF)F calls in the method's instruction
	 * order, entitySlot is the local holding the entity, damageOperand is 0 when the damage is the
	 * left operand and 1 when it is the right, and path runs from the root down to method.
	 */
	public record Cap(Ref method, int ordinal, int entitySlot, int damageOperand,
			java.util.List<Ref> path) { }

	public record Plan(Ref root, Set<Cap> caps) { }

	/**
	 * Classifies a traced value. damage and entity hold only if every source path has them;
	 * constants lists the numbers it may equal and is empty if any path is not a constant; caps
	 * are the Math.min sites the damage already passed.
	 */
	private record Flow(boolean damage, boolean entity, Set<Double> constants, Set<Cap> caps) {

		static Flow other() { return new Flow(false, false, Set.of(), Set.of()); }

		static Flow number(double value) {
			return new Flow(false, false, Set.of(value), Set.of());
		}
	}

	/**
	 * Root key to plan, read by plan().
	 */
	private static final Map<String, Plan> ROOTS = new ConcurrentHashMap<>();
	/**
	 * Owner class to the caps located in its methods; its keys also make processClass take classes
	 * that have no hurt method.
	 */
	private static final Map<String, Set<Cap>> CAPS = new ConcurrentHashMap<>();
	/**
	 * Caps whose clamp call was actually inserted.
	 */
	private static final Set<Cap> INSTALLED = ConcurrentHashMap.newKeySet();
	/**
	 * Root keys whose hurt method got the enter/exit wrapping.
	 */
	private static final Set<String> PATCHED = ConcurrentHashMap.newKeySet();
	private static final String HOOK = "dev/belnerix/combat/ex/runtime/NativeDamageScope";
	/**
	 * Set only after the map swap succeeds, so a failed attempt can be retried by a later call.
	 */
	private static boolean installed;

	public static synchronized void install() {
		if (installed) return;
		try {
			Field launchField = Launcher.class.getDeclaredField("launchPlugins");
			launchField.setAccessible(true);
			Object handler = launchField.get(Launcher.INSTANCE);
			Field pluginsField = handler.getClass().getDeclaredField("plugins");
			pluginsField.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<String, ILaunchPluginService> old =
					(Map<String, ILaunchPluginService>) pluginsField.get(handler);
			// The existing map is copied rather than changed, so its entries keep their order and
			// both new plugins come after them.
			LinkedHashMap<String, ILaunchPluginService> next = new LinkedHashMap<>(old);
			next.put("belnerix_native_damage", new NativeDamageTransform());
			next.put("belnerix_health_dispatch", new HealthDispatchTransform());
			pluginsField.set(handler, next);
			installed = true;
		} catch (ReflectiveOperationException | RuntimeException error) {
			// On failure nothing is registered and installed stays false.
			System.err.println("[EX Native] load-time hook unavailable: "
					+ error.getClass().getSimpleName());
		}
	}

	/**
	 * Finds the public hurt method that applies to type, inherited ones included, and looks up the
	 * plan under its declaring class. Returns null when there is no such method, no recorded plan,
	 * no wrapped root, or any cap without an inserted clamp, so callers never see a half-applied
	 * plan.
	 */
	public static Plan plan(Class<?> type) {
		try {
			Method method;
			try {
				method = type.getMethod("hurt", DamageSource.class, float.class);
			} catch (NoSuchMethodException names) {
				// Fall back to the SRG name of the same method.
				method = type.getMethod("m_6469_", DamageSource.class, float.class);
			}
			String key = method.getDeclaringClass().getName().replace('.', '/')
					+ "." + method.getName()
					+ "(Lnet/minecraft/world/damagesource/DamageSource;F)Z";
			Plan plan = ROOTS.get(key);
			if (plan == null || !PATCHED.contains(plan.root.key()) ||
					!INSTALLED.containsAll(plan.caps)) return null;
			return plan;
		} catch (ReflectiveOperationException noMethod) {
			return null;
		}
	}

	@Override public String name() { return "belnerix_native_damage"; }

	/**
	 * Asks for the AFTER phase for every non-empty eligible class; processClass decides whether
	 * anything in it is relevant.
	 */
	@Override
	public EnumSet<ILaunchPluginService.Phase> handlesClass(Type classType, boolean isEmpty) {
		return !isEmpty && eligible(classType.getInternalName())
				? EnumSet.of(ILaunchPluginService.Phase.AFTER)
				: EnumSet.noneOf(ILaunchPluginService.Phase.class);
	}

	/**
	 * The same prefix test also limits which superclasses, getters and callees are read and
	 * followed.
	 */
	private static boolean eligible(String name) {
		return !name.startsWith("java/") && !name.startsWith("javax/") &&
				!name.startsWith("jdk/") && !name.startsWith("sun/") &&
				!name.startsWith("net/minecraft/") &&
				!name.startsWith("net/minecraftforge/") &&
				!name.startsWith("org/") && !name.startsWith("cpw/") &&
				!name.startsWith("dev/belnerix/");
	}

@Override
	public boolean processClass(ILaunchPluginService.Phase phase, ClassNode node, Type classType) {
		if (phase != ILaunchPluginService.Phase.AFTER) return false;
		// A class is a candidate when it declares the hurt method with this exact descriptor, or
		// when an earlier root registered caps inside it.
		boolean canonical = node.methods.stream().anyMatch(m -> (m.name.equals("hurt")
				|| m.name.equals("m_6469_")) &&
				m.desc.equals("(Lnet/minecraft/world/damagesource/DamageSource;F)Z"));
		if (!canonical && !CAPS.containsKey(node.name)) return false;
		// Transform a working copy and only take its methods when the transform succeeds.
		ClassNode edited = new ClassNode();
		node.accept(edited);
		if (!transform(edited)) return false;
		// Only the methods list is taken from the copy; returning true reports the class as
		// changed.
		node.methods = edited.methods;
		return true;
	}

	/**
	 * Two passes over the copy. First each instance hurt method is scanned and, if caps are
	 * proven, recorded and wrapped. Then each cap registered for this class, including ones just
	 * added, gets a clamp call. Returns true if either pass changed a method.
	 */
	private static boolean transform(ClassNode node) {
		try {
		boolean changed = false;
		for (MethodNode method : node.methods) {
			if ((!method.name.equals("hurt") && !method.name.equals("m_6469_")) ||
					!method.desc.equals("(Lnet/minecraft/world/damagesource/DamageSource;F)Z") ||
					(method.access & Opcodes.ACC_STATIC) != 0) continue;
			Ref root = new Ref(node.name, method.name, method.desc);
			// A method that already calls enter was wrapped earlier and is left alone.
			if (hooked(method, "enter")) continue;
			Set<String> healthReaders = new HashSet<>();
			// Health readers come from this class's bytes as a class loader resource, not from the
			// copy being edited; an unreadable resource skips the method.
			ClassNode entity = read(node.name);
			if (entity == null) continue;
			healthReaders(entity, healthReaders, new HashSet<>(), 0);
			Set<Cap> proven = new LinkedHashSet<>();
			// The damage starts in local 2 and the entity, this, in local 0, matching an instance
			// method taking (DamageSource, float).
			scan(node, root, 2, 0, Flow.other(), new HashSet<>(), proven,
					healthReaders, java.util.List.of(root), 0);
			if (proven.isEmpty()) continue;
			Plan plan = new Plan(root, Set.copyOf(proven));
			ROOTS.put(root.key(), plan);
			// Caps are indexed by the class owning their Math.min call, which may be this class or
			// a callee's.
			for (Cap cap : proven) {
				CAPS.computeIfAbsent(cap.method.owner, key ->
						ConcurrentHashMap.newKeySet()).add(cap);
			}
			// wrapRoot adds no Math.min calls, so the ordinals scan recorded still line up with
			// the second pass over this same method.
			wrapRoot(method, root);
			PATCHED.add(root.key());
			changed = true;
			// Prints each recorded plan when the belnerix.ex.audit system property is true.
			if (Boolean.getBoolean("belnerix.ex.audit")) {
				System.out.println("EX_NATIVE_PLAN " + root + " caps=" + proven);
			}
		}

		Map<Ref, java.util.List<Cap>> grouped = new LinkedHashMap<>();
		for (Cap cap : CAPS.getOrDefault(node.name, Set.of())) {
			grouped.computeIfAbsent(cap.method, key -> new java.util.ArrayList<>()).add(cap);
		}
		for (Map.Entry<Ref, java.util.List<Cap>> entry : grouped.entrySet()) {
			MethodNode method = method(node, entry.getKey());
			// A method already calling clamp is skipped so it is never clamped twice.
			if (method == null || hooked(method, "clamp")) continue;
			int ordinal = 0;
			// Counted with the same mathMin test and order as scan, so ordinal n here is the call
			// scan numbered n.
			for (AbstractInsnNode instruction : method.instructions.toArray()) {
				if (!(instruction instanceof MethodInsnNode call) || !mathMin(call)) continue;
				int currentOrdinal = ordinal++;
				java.util.List<Cap> sites = entry.getValue().stream()
						.filter(cap -> cap.ordinal == currentOrdinal).toList();
				if (sites.isEmpty()) continue;
				Cap cap = sites.get(0);
				// If caps from different roots disagree on the entity slot or damage operand for
				// this call, it stays unclamped.
				if (sites.stream().anyMatch(other -> other.entitySlot != cap.entitySlot
						|| other.damageOperand != cap.damageOperand)) continue;
				// Two fresh locals keep the min operands. The stores pop b (the right operand) and
				// then a, and the loads push them back in the same order, so Math.min still gets
				// its original arguments.
				int a = method.maxLocals++;
				int b = method.maxLocals++;
				InsnList setup = new InsnList();
				setup.add(new VarInsnNode(FSTORE, b));
				setup.add(new VarInsnNode(FSTORE, a));
				setup.add(new VarInsnNode(FLOAD, a));
				setup.add(new VarInsnNode(FLOAD, b));
				method.instructions.insertBefore(instruction, setup);

				InsnList clamp = new InsnList();
				// The damage operand, the entity and the method key go on top of the min result,
				// and clamp(result, damage, entity, key) replaces it. For Math.min(amount, 20f)
				// with damageOperand 0, the saved left operand a is passed as the damage.
				clamp.add(new VarInsnNode(FLOAD, cap.damageOperand == 0 ? a : b));
				clamp.add(new VarInsnNode(ALOAD, cap.entitySlot));
				clamp.add(new LdcInsnNode(cap.method.key()));
				clamp.add(new MethodInsnNode(INVOKESTATIC, HOOK, "clamp",
						"(FFLjava/lang/Object;Ljava/lang/String;)F", false));
				method.instructions.insert(instruction, clamp);
				method.maxStack += 4;
				// Every cap at this ordinal counts as installed, so plan() accepts each root that
				// depends on this site.
				INSTALLED.addAll(sites);
				changed = true;
			}
		}
		return changed;
		} catch (Exception | LinkageError error) {
			// Any failure rejects the whole working copy.
			if (Boolean.getBoolean("belnerix.ex.audit")) {
				System.out.println("EX_NATIVE_REJECT " + node.name + " " + error);
			}
			return false;
		}
	}

	private static boolean hooked(MethodNode method, String name) {
		for (AbstractInsnNode instruction : method.instructions) {
			if (instruction instanceof MethodInsnNode call &&
					call.owner.equals(HOOK) && call.name.equals(name)) return true;
		}
		return false;
	}

	private static boolean mathMin(MethodInsnNode call) {
		return call.owner.equals("java/lang/Math") && call.name.equals("min") &&
				call.desc.equals("(FF)F");
	}

	/**
	 * Matches by name and descriptor only; the Ref owner is not checked, so the caller must pass
	 * the right class.
	 */
	private static MethodNode method(ClassNode node, Ref ref) {
		return node.methods.stream()
				.filter(method -> method.name.equals(ref.name) && method.desc.equals(ref.desc))
				.findFirst().orElse(null);
	}

	/**
	 * Reads a class as a resource of this class's loader and parses it without stack map frames;
	 * null on a missing resource or any failure, which callers treat as nothing to follow.
	 */
	private static ClassNode read(String owner) {
		try (InputStream input = NativeDamageTransform.class.getClassLoader()
				.getResourceAsStream(owner + ".class")) {
			if (input == null) return null;
			ClassNode result = new ClassNode();
			new ClassReader(input).accept(result, ClassReader.SKIP_FRAMES);
			return result;
		} catch (Exception ignored) {
			return null;
		}
	}

	private static String member(AbstractInsnNode instruction) {
		return instruction instanceof MethodInsnNode call ? call.owner + "." + call.name + call.desc :
				instruction instanceof FieldInsnNode field ? field.owner + "." + field.name + field.desc :
				"";
	}

	/**
	 * Collects what a float getHealth, or its SRG name, returns. If the class declares the getter,
	 * its key and the float fields and eligible float calls feeding its returns are added.
	 * Otherwise eligible superclasses are tried, stopping past depth eight.
	 */
	private static void healthReaders(ClassNode node, Set<String> result,
									  Set<String> visited, int depth) throws AnalyzerException {
		if (depth > 8) return;
		MethodNode getter = node.methods.stream()
				.filter(method -> (method.name.equals("getHealth") || method.name.equals("m_21223_")) &&
						method.desc.equals("()F")).findFirst().orElse(null);
		if (getter != null) {
			result.add(node.name + "." + getter.name + getter.desc);
			readReturns(node, getter, result, visited, depth);
		} else if (node.superName != null && eligible(node.superName)) {
			ClassNode superType = read(node.superName);
			if (superType != null) healthReaders(superType, result, visited, depth + 1);
		}
	}

	/**
	 * Analyzes the method and traces the value returned by each FRETURN back to its origins;
	 * visited limits each method to one visit, which stops recursive getters.
	 */
	private static void readReturns(ClassNode node, MethodNode method, Set<String> result,
									Set<String> visited, int depth) throws AnalyzerException {
		if (depth > 10 || !visited.add(node.name + "." + method.name + method.desc) ||
				(method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 ||
				method.instructions.size() == 0) return;
		// The ASM Analyzer walks tryCatchBlocks, so it must not be null.
		if (method.tryCatchBlocks == null) method.tryCatchBlocks = new java.util.ArrayList<>();
		Frame<SourceValue>[] frames = new Analyzer<>(new SourceInterpreter())
				.analyze(node.name, method);
		for (AbstractInsnNode instruction : method.instructions) {
			if (instruction.getOpcode() != Opcodes.FRETURN) continue;
			// frames[i] is the state before instruction i, so the returned float is the top entry;
			// unreachable returns have no frame.
			Frame<SourceValue> frame = frames[method.instructions.indexOf(instruction)];
			if (frame == null) continue;
			readOrigin(frame.getStack(frame.getStackSize() - 1), method, frames, result,
					visited, new HashSet<>(), depth + 1);
		}
	}

	/**
	 * Loads lead to the local's sources, and stores and casts lead to the value they consume.
	 * Float field reads are recorded, and eligible float-returning calls are recorded and their
	 * own returns traced. Any other source ends that branch without adding anything.
	 */
	private static void readOrigin(SourceValue value, MethodNode method, Frame<SourceValue>[] frames,
								   Set<String> result, Set<String> visited,
								   Set<AbstractInsnNode> seen, int depth) throws AnalyzerException {
		if (depth > 20) return;
		for (AbstractInsnNode instruction : value.insns) {
			if (!seen.add(instruction)) continue;
			Frame<SourceValue> frame = frames[method.instructions.indexOf(instruction)];
			int opcode = instruction.getOpcode();
			if (instruction instanceof VarInsnNode load &&
					(opcode == FLOAD || opcode == ALOAD)) {
				readOrigin(frame.getLocal(load.var), method, frames, result, visited, seen, depth + 1);
			} else if (opcode == Opcodes.FSTORE || opcode == Opcodes.ASTORE ||
					opcode == Opcodes.CHECKCAST) {
				readOrigin(frame.getStack(frame.getStackSize() - 1), method, frames, result, visited, seen, depth + 1);
			} else if (instruction instanceof FieldInsnNode field &&
					opcode == GETFIELD && field.desc.equals("F")) {
				result.add(member(instruction));
			} else if (instruction instanceof MethodInsnNode call &&
					Type.getReturnType(call.desc).equals(Type.FLOAT_TYPE) &&
					eligible(call.owner)) {
				result.add(member(instruction));
				ClassNode owner = read(call.owner);
				MethodNode child = owner == null ? null : method(owner,
						new Ref(call.owner, call.name, call.desc));
				if (child != null) readReturns(owner, child, result, visited, depth + 1);
			}
		}
	}

	/**
	 * True only when every source path ends in a health reader, passing through float loads and
	 * stores. A constant, a parameter, any other instruction, a revisited one or depth over thirty
	 * gives false. With h = getHealth(), the FLOAD of h traces through its FSTORE to the getHealth
	 * call and yields true.
	 */
	private static boolean healthOrigin(SourceValue value, MethodNode method, Frame<SourceValue>[] frames,
										Set<String> readers, Set<AbstractInsnNode> seen, int depth) {
		if (depth > 30 || value.insns.isEmpty()) return false;
		for (AbstractInsnNode instruction : value.insns) {
			if (!seen.add(instruction)) return false;
			if (readers.contains(member(instruction))) continue;
			Frame<SourceValue> frame = frames[method.instructions.indexOf(instruction)];
			int opcode = instruction.getOpcode();
			if (instruction instanceof VarInsnNode load && opcode == FLOAD) {
				if (!healthOrigin(frame.getLocal(load.var), method, frames, readers, seen, depth + 1)) return false;
			} else if (opcode == FSTORE) {
				if (!healthOrigin(frame.getStack(frame.getStackSize() - 1), method, frames, readers, seen, depth + 1)) return false;
			} else return false;
		}
		return true;
	}

	/**
	 * Walks one method with the damage in damageSlot and the entity in entitySlot, -1 when
	 * unknown. Caps are proven where damage that passed through Math.min is subtracted from
	 * health. The walk descends into static callees and lambda targets that receive the damage,
	 * and inheritedAmount carries the caps gathered in callers.
	 */
	private static void scan(ClassNode node, Ref ref, int damageSlot, int entitySlot,
							 Flow inheritedAmount, Set<String> visiting, Set<Cap> proven,
							 Set<String> healthReaders, java.util.List<Ref> path, int depth) throws AnalyzerException {
		// visiting holds method and slot pairs on the current call chain only, so recursion stops
		// while other paths may scan the same method again; depth stops after eight nested calls.
		if (depth > 8 || !visiting.add(ref.key() + damageSlot)) return;
		try {
		MethodNode method = method(node, ref);
		if (method == null || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 ||
				method.instructions == null || method.instructions.size() == 0) return;
		if (method.tryCatchBlocks == null) method.tryCatchBlocks = new ArrayList<>();
		Frame<SourceValue>[] frames = new Analyzer<>(new SourceInterpreter())
				.analyze(node.name, method);
		// Numbered exactly as transform's clamp pass counts them.
		Map<AbstractInsnNode, Integer> ordinals = new IdentityHashMap<>();
		int next = 0;
		for (AbstractInsnNode instruction : method.instructions) {
			if (instruction instanceof MethodInsnNode call && mathMin(call)) {
				ordinals.put(instruction, next++);
			}
		}

		class Trace {
			Flow get(SourceValue value) { return value(value, new HashSet<>(), 0); }

			/**
			 * A local set to 10f on one branch and 20f on another gives constants {10, 20}; if one
			 * branch is a call result, constants become empty. damage and entity survive only if
			 * every source has them, and caps are unioned.
			 */
			Flow value(SourceValue value, Set<AbstractInsnNode> nodes, int depth) {
				if (value == null || depth > 40 || value.insns.isEmpty()) return Flow.other();
				Flow result = null;
				for (AbstractInsnNode instruction : value.insns) {
					// Already-visited sources are skipped, which ends cycles through locals
					// carried around loops.
					if (!nodes.add(instruction)) continue;
					Flow one = one(instruction, nodes, depth + 1);
					if (result == null) {
						result = one;
					} else {
						Set<Double> constants = new HashSet<>(result.constants);
						constants.addAll(one.constants);
						Set<Cap> caps = new HashSet<>(result.caps);
						caps.addAll(one.caps);
						result = new Flow(result.damage && one.damage,
								result.entity && one.entity,
								result.constants.isEmpty() || one.constants.isEmpty() ? Set.of() : constants,
								caps);
					}
				}
				return result == null ? Flow.other() : result;
			}

			Flow one(AbstractInsnNode instruction, Set<AbstractInsnNode> nodes, int depth) {
				Frame<SourceValue> frame = frames[method.instructions.indexOf(instruction)];
				int opcode = instruction.getOpcode();
				if (instruction instanceof VarInsnNode load &&
						(opcode == FLOAD || opcode == ALOAD)) {
					SourceValue local = frame.getLocal(load.var);
					// A local with no source instructions holds the value passed in; it is the
					// damage or entity only in the slot this scan was given, and the damage then
					// carries the caller's caps.
					if (local.insns.isEmpty()) {
						return load.var == damageSlot ? new Flow(true, false, Set.of(), inheritedAmount.caps) :
								load.var == entitySlot ? new Flow(false, true, Set.of(), Set.of()) : Flow.other();
					}
					return value(local, nodes, depth + 1);
				}
				// Stores, casts and DUP take the value on top of the stack before they run.
				if (opcode == Opcodes.FSTORE || opcode == Opcodes.ASTORE ||
						opcode == Opcodes.CHECKCAST || opcode == Opcodes.DUP) {
					return value(frame.getStack(frame.getStackSize() - 1), nodes, depth + 1);
				}
				if (instruction instanceof LdcInsnNode load && load.cst instanceof Number number) {
					return Flow.number(number.doubleValue());
				}
				if (opcode >= Opcodes.FCONST_0 && opcode <= Opcodes.FCONST_2) {
					return Flow.number(opcode - Opcodes.FCONST_0);
				}
				if (instruction instanceof MethodInsnNode call &&
						call.owner.equals("java/lang/Math") &&
						(call.name.equals("min") || call.name.equals("max")) &&
						call.desc.equals("(FF)F")) {
					// Each operand gets its own copy of the visited set so one side's visits
					// cannot hide the other's.
					Flow left = value(frame.getStack(frame.getStackSize() - 2), new HashSet<>(nodes), depth + 1);
					Flow right = value(frame.getStack(frame.getStackSize() - 1), new HashSet<>(nodes), depth + 1);
					// Exactly one operand must carry the damage amount.
					if (left.damage == right.damage) return Flow.other();
					Flow damage = left.damage ? left : right;
					Flow cap = left.damage ? right : left;
					Set<Cap> caps = new HashSet<>(damage.caps);
					// Only min with a known entity and a positive finite constant limit on every
					// path records a cap. For Math.min(amount, 20.0F) as the method's first min,
					// this gives ordinal 0 and damageOperand 0. Math.max, or a limit read from a
					// field, adds no cap but still passes on the caps inside the damage.
					if (entitySlot >= 0 && call.name.equals("min") &&
							!cap.constants.isEmpty() &&
							cap.constants.stream().allMatch(value -> Double.isFinite(value) && value > 0)) {
						caps.add(new Cap(ref, ordinals.get(instruction), entitySlot,
								left.damage ? 0 : 1, java.util.List.copyOf(path)));
					}
					return new Flow(true, false, Set.of(), caps);
				}
				// Any other instruction, arithmetic included, does not carry the damage amount.
				return Flow.other();
			}
		}

		Trace trace = new Trace();
		for (AbstractInsnNode instruction : method.instructions) {
			Frame<SourceValue> frame = frames[method.instructions.indexOf(instruction)];
			if (frame == null) continue;
			// health - damage: the caps on the damage operand are proven when the left side is read from health.
			if (instruction.getOpcode() == Opcodes.FSUB) {
				// In getHealth() - Math.min(amount, 20f) the subtrahend is the top entry and the
				// minuend the one below it, so the cap at that Math.min becomes proven.
				Flow right = trace.get(frame.getStack(frame.getStackSize() - 1));
				if (right.damage && healthOrigin(frame.getStack(frame.getStackSize() - 2),
						method, frames, healthReaders, new HashSet<>(), 0)) {
					proven.addAll(right.caps);
				}
			}

			// Only static calls and static lambda targets are followed, so the callee's parameters
			// start at local 0 with no receiver.
			Ref callee = null;
			Type[] argumentTypes = null;
			boolean skipReceiver = true;
			int argumentBase = 0;
			// The arguments are the last entries on the stack; analyzer frames hold one entry per
			// value whatever its size.
			if (instruction instanceof MethodInsnNode call &&
					call.getOpcode() == INVOKESTATIC && eligible(call.owner)) {
				callee = new Ref(call.owner, call.name, call.desc);
				argumentTypes = Type.getArgumentTypes(call.desc);
				argumentBase = frame.getStackSize() - argumentTypes.length;
			}
			// The captured values on the stack map to the leading parameters of the first eligible
			// static implementation handle, so dynamic.desc supplies their types.
			if (instruction instanceof org.objectweb.asm.tree.InvokeDynamicInsnNode dynamic &&
					dynamic.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")) {
				for (Object argument : dynamic.bsmArgs) {
					if (argument instanceof org.objectweb.asm.Handle handle &&
							handle.getTag() == Opcodes.H_INVOKESTATIC && eligible(handle.getOwner())) {
						callee = new Ref(handle.getOwner(), handle.getName(), handle.getDesc());
						argumentTypes = Type.getArgumentTypes(dynamic.desc);
						argumentBase = frame.getStackSize() - argumentTypes.length;
						break;
					}
				}
			}
			if (callee == null || argumentTypes == null) continue;
			// slot turns argument positions into callee locals: for (Object, double, float) the
			// float lands in local 3, because the double takes two.
			int nextDamage = -1, nextEntity = -1, slot = 0;
			Flow damage = null;
			for (int i = 0; i < argumentTypes.length; i++) {
				Flow value = trace.get(frame.getStack(argumentBase + i));
				if (argumentTypes[i].equals(Type.FLOAT_TYPE) && value.damage) {
					// Two float arguments carrying damage make the target ambiguous, so the call
					// is not followed.
					if (nextDamage >= 0) { nextDamage = -2; break; }
					nextDamage = slot;
					damage = value;
				}
				if (value.entity) nextEntity = slot;
				slot += argumentTypes[i].getSize();
			}
			// Followed only if one float argument carries the damage and either the entity is
			// passed along or the damage already carries caps to prove further down.
			if (nextDamage < 0 || nextEntity < 0 && damage.caps.isEmpty()) continue;

			// Calls into the class being transformed use the in-memory node; other owners are read
			// from their resources and skipped if unreadable.
			ClassNode child = callee.owner.equals(node.name) ? node : read(callee.owner);
			if (child != null) {
				java.util.List<Ref> childPath = new java.util.ArrayList<>(path);
				childPath.add(callee);
				scan(child, callee, nextDamage, nextEntity, damage, visiting,
						proven, healthReaders, childPath, depth + 1);
			}
		}
		} finally {
			visiting.remove(ref.key() + damageSlot);
		}
	}

	/**
	 * Calls enter(this, source, amount, rootKey) at the start and keeps the returned scope, then
	 * replaces local 2 with amount(scope, amount). Before each IRETURN the result is parked while
	 * exit(scope) runs. A catch-all handler at the end calls exit(scope) and rethrows.
	 */
	private static void wrapRoot(MethodNode method, Ref root) {
		int scope = method.maxLocals++;
		int result = method.maxLocals++;
		int error = method.maxLocals++;
		LabelNode start = new LabelNode();
		LabelNode end = new LabelNode();
		LabelNode handler = new LabelNode();

		InsnList setup = new InsnList();
		setup.add(new VarInsnNode(ALOAD, 0));
		setup.add(new VarInsnNode(ALOAD, 1));
		setup.add(new VarInsnNode(FLOAD, 2));
		setup.add(new LdcInsnNode(root.key()));
		setup.add(new MethodInsnNode(INVOKESTATIC, HOOK, "enter",
				"(Ljava/lang/Object;Ljava/lang/Object;FLjava/lang/String;)Ljava/lang/Object;", false));
		setup.add(new VarInsnNode(ASTORE, scope));
		// The protected range begins after enter, so an exception thrown by enter itself skips the
		// handler.
		setup.add(start);
		setup.add(new VarInsnNode(ALOAD, scope));
		setup.add(new VarInsnNode(FLOAD, 2));
		setup.add(new MethodInsnNode(INVOKESTATIC, HOOK, "amount", "(Ljava/lang/Object;F)F", false));
		setup.add(new VarInsnNode(FSTORE, 2));
		method.instructions.insert(setup);

		for (AbstractInsnNode instruction : method.instructions.toArray()) {
			if (instruction.getOpcode() != IRETURN) continue;
			InsnList exit = new InsnList();
			exit.add(new VarInsnNode(ISTORE, result));
			exit.add(new VarInsnNode(ALOAD, scope));
			exit.add(new MethodInsnNode(INVOKESTATIC, HOOK, "exit",
					"(Ljava/lang/Object;)V", false));
			exit.add(new VarInsnNode(ILOAD, result));
			method.instructions.insertBefore(instruction, exit);
		}
		// end precedes handler, so the handler code lies outside its own range.
		method.instructions.add(end);
		method.instructions.add(handler);
		method.instructions.add(new VarInsnNode(ASTORE, error));
		method.instructions.add(new VarInsnNode(ALOAD, scope));
		method.instructions.add(new MethodInsnNode(INVOKESTATIC, HOOK, "exit",
				"(Ljava/lang/Object;)V", false));
		method.instructions.add(new VarInsnNode(ALOAD, error));
		method.instructions.add(new org.objectweb.asm.tree.InsnNode(ATHROW));
		method.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, null));
		method.maxStack += 5;
	}
}
