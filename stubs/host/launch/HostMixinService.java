// Stand-in for FML's mixin service (MixinServiceModLauncher): tells sponge-mixin how to read class bytes, load classes and where configs live.
package host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.*;
import org.spongepowered.asm.util.ReEntranceLock;

public final class HostMixinService implements IMixinService, IMixinServiceBootstrap, IGlobalPropertyService,
        IClassProvider, IClassBytecodeProvider {
    static volatile String side = "SERVER";
    private static IMixinTransformerFactory factory;
    /**
     * Global properties live in this static map, whereas the ModLauncher mixin service keeps them
     * on modlauncher's blackboard.
     */
    private static final Map<String, Object> PROPERTIES = new ConcurrentHashMap<>();
    private static final Map<String, ILogger> LOGGERS = new ConcurrentHashMap<>();
    private final ReEntranceLock lock = new ReEntranceLock(1);

    static IMixinTransformer createTransformer() { return factory.createTransformer(); }
    private static ClassLoader loader() { return HostClassLoader.INSTANCE; }

    // IMixinServiceBootstrap
    @Override public String getName() { return "Host"; }
    @Override public String getServiceClassName() { return HostMixinService.class.getName(); }
    @Override public void bootstrap() { }

    // IMixinService
    @Override public boolean isValid() { return true; }
    @Override public void prepare() { }
    @Override public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.PREINIT; }
    @Override public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory f) factory = f;
    }
    @Override public void init() { }
    @Override public void beginPhase() { }
    @Override public void checkEnv(Object bootSource) { }
    @Override public ReEntranceLock getReEntranceLock() { return lock; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() {
        return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault");
    }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual("host"); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    @Override public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }
    @Override public String getSideName() { return side; }
    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_8; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_17; }
    @Override public ILogger getLogger(String name) { return LOGGERS.computeIfAbsent(name, Log::new); }

    // IClassProvider
    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader()); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, HostMixinService.class.getClassLoader());
    }

    // IClassBytecodeProvider: bytes as they sit on the class path, untransformed.
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES);
    }
    /**
     * The runTransformers flag is ignored, so every node is read from the untransformed class file
     * on the parent's class path even when a transformed one is asked for.
     */
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
        byte[] bytes = HostClassLoader.bytes(name.replace('.', '/'));
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, flags);
        return node;
    }

    // IGlobalPropertyService
    private record Key(String name) implements IPropertyKey { }
    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(IPropertyKey key) { return (T) PROPERTIES.get(((Key) key).name); }
    @Override public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(((Key) key).name, value); }
    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(IPropertyKey key, T def) { return (T) PROPERTIES.getOrDefault(((Key) key).name, def); }
    @Override public String getPropertyString(IPropertyKey key, String def) {
        Object value = PROPERTIES.get(((Key) key).name);
        return value != null ? value.toString() : def;
    }

    /** Mixin log lines: WARN and above always, the rest with -Dhost.mixin.debug=true. */
    private static final class Log extends LoggerAdapterAbstract {
        Log(String id) { super(id); }
        @Override public String getType() { return "host"; }
        @Override public void catching(Level level, Throwable t) { log(level, "Catching", t); }
        @Override public void log(Level level, String message, Object... params) {
            if (level.ordinal() > Level.WARN.ordinal() && !Boolean.getBoolean("host.mixin.debug")) return;
            Throwable t = params.length > 0 && params[params.length - 1] instanceof Throwable th ? th : null;
            for (Object p : params) message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(p)));
            // Lines are printed straight to standard error, where the ModLauncher service logs
            // through log4j. Each {} is filled in order by the params, including a trailing
            // throwable.
            System.err.println("[mixin/" + level + "] " + message);
            if (t != null && level.ordinal() <= Level.WARN.ordinal()) t.printStackTrace();
        }
        @Override public void log(Level level, String message, Throwable t) { log(level, message, new Object[] { t }); }
        /**
         * The throwable is returned without being logged, whereas log4j's throwing logs it at
         * ERROR.
         */
        @Override public <T extends Throwable> T throwing(T t) { return t; }
    }
}
