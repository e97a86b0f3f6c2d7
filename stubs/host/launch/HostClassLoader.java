// Stand-in for modlauncher's TransformingClassLoader: defines the mod's and the stand-ins' classes itself, running the launch plugins (mixin first) on each.
package host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService.Phase;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Use as the system class loader (-Djava.system.class.loader=host.launch.HostClassLoader) so tests and
 * host.Main see the transformed classes, or through {@link Launch}. Classes defined before {@link #start}
 * (the host's own entry classes) are not transformed.
 */
public final class HostClassLoader extends ClassLoader {
    static { registerAsParallelCapable(); }
    /**
     * Classes are split here by name prefix, whereas modlauncher's loader decides by the module
     * layer that holds each package. A listed class the parent lacks is still defined here, as a
     * class mixin generates.
     */
    private static final String[] PARENT = { "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "com.llamalad7.", "org.objectweb.", "com.google.", "it.unimi.", "org.joml.", "org.slf4j.", "com.electronwill.",
            "org.lwjgl.", "io.netty.", "org.jetbrains.", "org.intellij.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
            "org.apache.", "org.checkerframework.", "junit.", "cpw.mods.modlauncher.", "host.launch." };
    public static HostClassLoader INSTANCE;
    private static IMixinTransformer transformer;
    private static volatile boolean started, starting;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    public HostClassLoader(ClassLoader parent) {
        super("host", parent);
        INSTANCE = this;
    }

    public static boolean started() { return started; }
    public static String side() { return HostMixinService.side; }

    /**
     * Boots sponge-mixin (our service, MixinExtras, the [[mixins]] configs of every META-INF/mods.toml) for a side
     * ("CLIENT"/"SERVER") and the launch plugins named in META-INF/services; from then on every class defined
     * here is transformed. Called by host.Host.boot, or by the first game class loaded (side from -Dhost.dist).
     */
    public static synchronized void start(String side) throws Exception {
        if (started || starting) return;
        starting = true;
        List<String> mixinConfigs = new ArrayList<>();
        for (URL url : Collections.list(INSTANCE.getResources("META-INF/mods.toml"))) {
            try (InputStream in = url.openStream()) {
                CommentedConfig toml = new TomlParser().parse(in);
                List<? extends Config> mixins = toml.getOrElse("mixins", List.of());
                for (Config mixin : mixins) mixinConfigs.add(mixin.get("config"));
            }
        }
        HostMixinService.side = side;
        System.setProperty("mixin.service", HostMixinService.class.getName());
        System.setProperty("mixin.bootstrapService", HostMixinService.class.getName());
        MixinBootstrap.init();
        transformer = HostMixinService.createTransformer();
        com.llamalad7.mixinextras.MixinExtrasBootstrap.init();
        MemberRemapper remapper = new MemberRemapper();
        for (String config : mixinConfigs) {
            Mixins.addConfiguration(config);
            JsonObject json = json(config);
            JsonObject refmap = json != null && json.has("refmap") ? json(json.get("refmap").getAsString()) : null;
            if (refmap != null && refmap.get("host:members") instanceof JsonArray rows) {
                for (JsonElement row : rows) {
                    JsonArray r = row.getAsJsonArray();
                    remapper.add(r.get(0).getAsString(), r.get(1).getAsString(), r.get(2).getAsString(), r.get(3).getAsString());
                }
            }
        }
        MixinEnvironment.getDefaultEnvironment().getRemappers().add(remapper);
        Method goTo = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        goTo.setAccessible(true);
        goTo.invoke(null, MixinEnvironment.Phase.INIT);
        goTo.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // Like modlauncher: the mixin plugin first, then the services found on the class path. The plugin classes
        // load untransformed (modlauncher keeps them in its service layer); transforming starts after them.
        Map<String, ILaunchPluginService> plugins = new LinkedHashMap<>();
        plugins.put("mixin", new MixinPlugin());
        for (String name : services("cpw.mods.modlauncher.serviceapi.ILaunchPluginService")) {
            if (name.startsWith("org.spongepowered.")) continue; // replaced by MixinPlugin
            ILaunchPluginService plugin = (ILaunchPluginService) Class.forName(name, true, INSTANCE)
                    .getConstructor().newInstance();
            plugins.put(plugin.name(), plugin);
        }
        new Launcher(plugins);
        started = true;
    }

    private static JsonObject json(String resource) throws IOException {
        try (InputStream in = INSTANCE.getResourceAsStream(resource)) {
            return in == null ? null : JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Class names listed in every META-INF/services/<service> file on the class path. */
    public static List<String> services(String service) throws IOException {
        List<String> names = new ArrayList<>();
        for (URL url : Collections.list(INSTANCE.getResources("META-INF/services/" + service))) {
            try (InputStream in = url.openStream()) {
                // The bytes are decoded with the platform default charset, while ServiceLoader
                // requires provider files to be UTF-8.
                for (String line : new String(in.readAllBytes()).split("\\R")) {
                    line = line.replaceAll("#.*", "").trim();
                    if (!line.isEmpty() && !names.contains(line)) names.add(line);
                }
            }
        }
        return names;
    }

    static byte[] bytes(String internalName) {
        try (InputStream in = INSTANCE.getParent().getResourceAsStream(internalName + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean delegated(String name) {
        for (String prefix : PARENT) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (delegated(name)) {
                    try {
                        c = getParent().loadClass(name);
                    } catch (ClassNotFoundException missing) {
                        c = define(name, null, missing); // mixin-generated (synthetic) classes
                    }
                } else {
                    // Unlike modlauncher, which boots before any game class loads, here the first
                    // class outside host. and the distmarker package starts mixin. The side comes
                    // from -Dhost.dist and falls back to SERVER for any value other than CLIENT.
                    if (!started && !starting && !name.startsWith("host.") && !name.startsWith("net.minecraftforge.api.distmarker.")) {
                        try {
                            start("CLIENT".equalsIgnoreCase(System.getProperty("host.dist")) ? "CLIENT" : "SERVER");
                        } catch (Exception e) {
                            throw new IllegalStateException("host launch failed", e);
                        }
                    }
                    c = define(name, getParent().getResource(name.replace('.', '/') + ".class"), null);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> define(String name, URL url, ClassNotFoundException missing) throws ClassNotFoundException {
        byte[] bytes = null;
        if (url != null) {
            try (InputStream in = url.openStream()) { bytes = in.readAllBytes(); } catch (IOException e) { throw new ClassNotFoundException(name, e); }
        }
        if (started) bytes = transform(name, bytes);
        if (bytes == null) throw missing != null ? missing : new ClassNotFoundException(name);
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            try { definePackage(name.substring(0, dot), null, null, null, null, null, null, null); } catch (IllegalArgumentException raced) { }
        }
        return defineClass(name, bytes, 0, bytes.length, url == null ? null : domain(url, name.replace('.', '/')));
    }

    private ProtectionDomain domain(URL url, String name) {
        String s = url.toString();
        String root = s.startsWith("jar:") ? s.substring(4, s.indexOf("!/")) : s.substring(0, s.length() - name.length() - 6);
        return domains.computeIfAbsent(root, r -> {
            try { return new ProtectionDomain(new CodeSource(new URL(r), (java.security.cert.Certificate[]) null), null, this, null); }
            catch (IOException e) { return null; }
        });
    }

    /** modlauncher's order: plugins asked per class which phases they handle; BEFORE ones run, then AFTER ones. */
    private byte[] transform(String name, byte[] bytes) {
        Type type = Type.getObjectType(name.replace('.', '/'));
        boolean empty = bytes == null;
        List<ILaunchPluginService> before = new ArrayList<>(), after = new ArrayList<>();
        for (ILaunchPluginService plugin : Launcher.INSTANCE.plugins().values()) {
            EnumSet<Phase> phases = plugin.handlesClass(type, empty);
            if (phases.contains(Phase.BEFORE)) before.add(plugin);
            if (phases.contains(Phase.AFTER)) after.add(plugin);
        }
        if (before.isEmpty() && after.isEmpty()) return bytes;
        ClassNode node = new ClassNode();
        if (!empty) new ClassReader(bytes).accept(node, ClassReader.EXPAND_FRAMES);
        boolean changed = false;
        // Modlauncher also runs the ITransformer transformers of its transformation services
        // between the BEFORE and AFTER plugins, but this stub runs only the plugins.
        for (ILaunchPluginService plugin : before) changed |= plugin.processClass(Phase.BEFORE, node, type);
        for (ILaunchPluginService plugin : after) changed |= plugin.processClass(Phase.AFTER, node, type);
        if (!changed) return bytes;
        if (node.name == null) return null;
        // Frames and maxes are always recomputed, where modlauncher picks the ClassWriter flags
        // from the compute flags its plugins return.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
            @Override protected String getCommonSuperClass(String a, String b) { return commonSuper(a, b); }
        };
        node.accept(writer);
        return writer.toByteArray();
    }

    /** Common superclass from class bytes only, so computing frames never loads a class. */
    private static String commonSuper(String a, String b) {
        // ASM's default getCommonSuperClass loads both classes through a class loader. This walks
        // superclass names read from the parent's untransformed class files instead, and counts a
        // class file it cannot find as a direct subclass of Object that is not an interface.
        List<String> chain = new ArrayList<>();
        for (String s = a; s != null; s = header(s)[0]) chain.add(s);
        if (isInterface(a) || isInterface(b)) return "java/lang/Object";
        for (String s = b; s != null; s = header(s)[0]) if (chain.contains(s)) return s;
        return "java/lang/Object";
    }

    private static final Map<String, String[]> HEADERS = new ConcurrentHashMap<>();
    private static String[] header(String internal) {
        return HEADERS.computeIfAbsent(internal, n -> {
            byte[] b = "java/lang/Object".equals(n) ? null : bytes(n);
            if (b == null) return new String[] { "java/lang/Object".equals(n) ? null : "java/lang/Object", "0" };
            ClassReader r = new ClassReader(b);
            return new String[] { r.getSuperName(), String.valueOf(r.getAccess()) };
        });
    }
    private static boolean isInterface(String internal) { return (Integer.parseInt(header(internal)[1]) & Opcodes.ACC_INTERFACE) != 0; }

    private static final Map<String, Set<String>> MIXED = new ConcurrentHashMap<>();

    /** Mixins applied so far, by target class (a target's mixins apply when it loads). */
    public static Map<String, Set<String>> appliedMixins() { return new TreeMap<>(MIXED); }

    /** The mixins merged into a node, from the @MixinMerged marks mixin leaves on what it adds. */
    private static Set<String> merged(ClassNode node) {
        Set<String> names = new TreeSet<>();
        List<List<AnnotationNode>> marks = new ArrayList<>();
        node.methods.forEach(m -> { marks.add(m.invisibleAnnotations); marks.add(m.visibleAnnotations); });
        node.fields.forEach(f -> { marks.add(f.invisibleAnnotations); marks.add(f.visibleAnnotations); });
        for (List<AnnotationNode> list : marks)
            if (list != null) for (AnnotationNode a : list)
                if (a.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;") && a.values != null)
                    for (int i = 0; i + 1 < a.values.size(); i += 2) if ("mixin".equals(a.values.get(i))) names.add((String) a.values.get(i + 1));
        return names;
    }

    /** sponge-mixin as modlauncher's "mixin" launch plugin: applies mixins and generates synthetic classes. */
    private static final class MixinPlugin implements ILaunchPluginService {
        @Override public String name() { return "mixin"; }
        @Override public EnumSet<Phase> handlesClass(Type classType, boolean isEmpty) {
            return classType.getInternalName().startsWith("host/") ? EnumSet.noneOf(Phase.class) : EnumSet.of(Phase.AFTER);
        }
        @Override public boolean processClass(Phase phase, ClassNode node, Type classType) {
            MixinEnvironment env = MixinEnvironment.getCurrentEnvironment();
            String name = classType.getClassName();
            if (node.name == null) return transformer.generateClass(env, name, node);
            boolean changed = transformer.transformClass(env, name, node);
            Set<String> merged = changed ? merged(node) : Set.of();
            if (!merged.isEmpty()) MIXED.put(name, merged);
            return changed;
        }
    }
}
