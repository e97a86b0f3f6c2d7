package dev.belnerix.combat.ex.runtime;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Records, per method, the lines holding virtual LivingEntity health reads and the static
 * adapter calls that were already present, so later substitutions can be recognised.
 */
public final class HealthDispatchTransform implements ILaunchPluginService, Opcodes {
    private static final String LIVING = "net/minecraft/world/entity/LivingEntity";
    public static final String ADAPTER_DESCRIPTOR = "(Lnet/minecraft/world/entity/LivingEntity;)F";
    private record Method(String owner, String name, String descriptor) {}
    private record Calls(Set<Integer> virtualLines, Set<Method> originalStatic) {}
    private static final Map<Method, Calls> ORIGINS = new ConcurrentHashMap<>();

    @Override public String name() { return "belnerix_health_dispatch"; }
    @Override public EnumSet<Phase> handlesClass(Type classType, boolean isEmpty) {
        return isEmpty ? EnumSet.noneOf(Phase.class) : EnumSet.of(Phase.BEFORE);
    }
    /**
     * Returns false so the class is only recorded, never modified.
     */
    @Override public boolean processClass(Phase phase, ClassNode node, Type classType) {
        if (phase == Phase.BEFORE) capture(node);
        return false;
    }

    /**
     * A second capture after mixins merges with the first, so lines from either pass are kept,
     * while adapters stay those of the first pass.
     */
    public static void afterMixins(ClassNode node) { capture(node); }
    private static void capture(ClassNode node) {
        for (MethodNode method : node.methods) {
            int line = -1;
            Set<Integer> virtualGets = new HashSet<>();
            Set<Method> originalAdapters = new HashSet<>();
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof LineNumberNode l) line = l.line;
                if (!(insn instanceof MethodInsnNode call)) continue;
                if (call.getOpcode() == INVOKEVIRTUAL && call.owner.equals(LIVING)
                        && (call.name.equals("getHealth") || call.name.equals("m_21223_"))
                        && call.desc.equals("()F") && line >= 0) {
                    virtualGets.add(line);
                }
                // Any static call with the adapter descriptor counts, whatever its owner or name.
                boolean publicAccessor = call.getOpcode() == INVOKESTATIC
                        && call.desc.equals(ADAPTER_DESCRIPTOR);
                if (publicAccessor) originalAdapters.add(
                        new Method(call.owner, call.name, call.desc));
            }
            // Methods without virtual health reads leave no entry; repeated captures union the
            // lines and keep the first recorded static set.
            if (!virtualGets.isEmpty()) ORIGINS.merge(new Method(node.name, method.name, method.desc),
                    new Calls(Set.copyOf(virtualGets), Set.copyOf(originalAdapters)),
                    (a, b) -> { Set<Integer> v = new HashSet<>(a.virtualLines); v.addAll(b.virtualLines);
                        Set<Method> s = new HashSet<>(a.originalStatic);
                        return new Calls(Set.copyOf(v), Set.copyOf(s)); });
        }
    }

    /** Whether a static adapter call at the given line stands in for a recorded virtual health read. */
    public static boolean substituted(String originalHost, String originalMethod,
            String originalDescriptor, int originalLine, String currentHostOrOwner,
            String currentMethodOrName, String currentDescriptor) {
        // True only when the original method had a virtual health read at that line and the
        // current static target was not already present; dotted or slashed host names are both
        // accepted.
        if (!ADAPTER_DESCRIPTOR.equals(currentDescriptor)) return false;
        Calls calls = ORIGINS.get(new Method(originalHost.replace('.', '/'), originalMethod, originalDescriptor));
        boolean virtual = calls != null && calls.virtualLines.contains(originalLine);
        return virtual && !calls.originalStatic.contains(new Method(
                currentHostOrOwner.replace('.', '/'), currentMethodOrName, currentDescriptor));
    }
}
