/*
 * Keeps copies of captured class nodes for entity-like classes and serves them by internal name,
 * reading the class file resource when nothing was captured. capture filters and copies incoming
 * nodes; of and named consult the live map first.
 */
package dev.belnerix.combat.ex.runtime;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/** Bounded runtime mirror of captured class nodes, falling back to the class file resource. */
public final class RuntimeClassView {
	/**
	 * Keyed by internal name with slashes; of converts the binary name before the lookup.
	 */
	private static final Map<String, ClassNode> LIVE = new ConcurrentHashMap<>();

	public static void capture(ClassNode node) {
		// Capture is skipped once 256 entries are held, for net/minecraft classes, and for classes
		// declaring none of the listed health, aiStep or canUse signatures.
		if (LIVE.size() >= 256 || node.name.startsWith("net/minecraft/") || node.methods.stream().noneMatch(m ->
			(m.name.equals("getHealth") || m.name.equals("m_21223_")) && m.desc.equals("()F")
				|| (m.name.equals("aiStep") || m.name.equals("m_8107_")) && m.desc.equals("()V")
				|| (m.name.equals("canUse") || m.name.equals("m_8036_")) && m.desc.equals("()Z"))) {
			return;
		}
		// Copying through accept keeps the stored node separate from later changes to the passed
		// node.
		ClassNode copy = new ClassNode();
		node.accept(copy);
		LIVE.put(node.name, copy);
	}

	/**
	 * Class-file fallback, parsed once per Class and kept as an Optional so a missing or
	 * unreadable resource is not retried.
	 */
	private static final ClassValue<Optional<ClassNode>> ORIGINAL = new ClassValue<>() {
		@Override
		protected Optional<ClassNode> computeValue(Class<?> type) {
			try (InputStream in = type.getResourceAsStream("/" + type.getName().replace('.', '/') + ".class")) {
				if (in == null) {
					return Optional.empty();
				}
				ClassNode node = new ClassNode();
				new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
				return Optional.of(node);
			} catch (Exception failure) {
				return Optional.empty();
			}
		}
	};

	public static ClassNode of(Class<?> type) {
		ClassNode live = LIVE.get(type.getName().replace('.', '/'));
		return live != null ? live : ORIGINAL.get(type).orElse(null);
	}

	public static ClassNode named(String name, ClassLoader loader) {
		ClassNode live = LIVE.get(name);
		if (live != null) {
			return live;
		}
		// ClassLoader resource names take no leading slash, unlike Class.getResourceAsStream;
		// results read here are not cached.
		try (InputStream in = loader.getResourceAsStream(name + ".class")) {
			if (in == null) {
				return null;
			}
			ClassNode node = new ClassNode();
			new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			return node;
		} catch (Exception failure) {
			return null;
		}
	}

	private RuntimeClassView() {}
}
