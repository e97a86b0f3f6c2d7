// Stand-in for FML's ModLoader and the game's startup: mods.toml, the @Mod class, @EventBusSubscribers, lifecycle events, configs, then a server with a level and a player.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.jar.JarEntry;
import java.util.stream.Stream;
import host.launch.HostClassLoader;
import com.mojang.authlib.GameProfile;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegistryManager;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Boot {
    /** One @Mod.EventBusSubscriber found by scanning class bytes (FML's ModFileScanData entry). */
    public record Subscriber(String className, String modId, String bus, Set<String> dists) { }

    public final Dist dist;
    public final Path runDir = Path.of(System.getProperty("host.run", "run")).toAbsolutePath();
    public final List<ModContainer> mods = new ArrayList<>();
    public final List<Subscriber> subscribers = new ArrayList<>();
    public final List<String> registeredSubscribers = new ArrayList<>();
    public final Map<String, String> modClasses = new LinkedHashMap<>();
    /** FML's scan data: the scanned classes by the annotations they carry (annotation class name to class names). */
    public final Map<String, List<String>> annotated = new HashMap<>();
    public ModContainer mod;
    public MinecraftServer server;
    public ServerLevel level;
    private UUID playerId;
    private ServerPlayer firstPlayer;
    /** The physical client (client dist only). */
    public Client client;
    private Path world;

    Boot(Dist dist) { this.dist = dist; }

    /** FML's loading stages in order, then the (dedicated or integrated) server start and a player joining. */
    void start() {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(runDir);
        readModsToml();
        Language.load(loader(), mods.stream().map(ModContainer::getModId).toList()); // Forge's LanguageHook: each mod's en_us.json
        scan(System.getProperty("host.scan", "dev/belnerix"));
        // vanilla Bootstrap: the built-in entries register as their holder classes initialise
        for (String holder : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.item.enchantment.Enchantments", "net.minecraft.sounds.SoundEvents",
                "net.minecraft.world.effect.MobEffects", "net.minecraft.world.entity.EntityType"))
            if (loader().getResource(holder.replace('.', '/') + ".class") != null) load(holder);
        ModContainer forge = new ModContainer("forge", "47.2.0");
        ModList.get().add(forge);
        ModLoadingContext.setActiveContainer(forge);
        forge.setMod(new ForgeMod(forge.getEventBus()));
        if (dist == Dist.CLIENT) client = new Client(this);
        for (ModContainer container : mods) construct(container);
        mods.add(0, forge);
        loadConfigs(ModConfig.Type.COMMON);
        if (dist == Dist.CLIENT) loadConfigs(ModConfig.Type.CLIENT);
        IEventBus[] buses = mods.stream().map(ModContainer::getEventBus).toArray(IEventBus[]::new);
        RegistryManager.postRegisterEvents(buses); // per registry, to every mod's bus (forge first)
        ForgeHooks.postAttributeEvents(buses);
        for (ModContainer container : mods) container.getEventBus().post(new FMLCommonSetupEvent());
        if (client != null) client.register(mods);
        startServer();
        if (client != null) client.join(player());
    }

    /** MinecraftServer.runServer up to the first tick: commands and data (in the constructor), SERVER configs, the overworld, a player. */
    private void startServer() {
        boolean dedicated = dist == Dist.DEDICATED_SERVER;
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        DataPack pack = DataPack.load(loader()); // the world's data-driven registries and tags, before the server
        server = new MinecraftServer(world(), dedicated, dedicated ? null : profile.getName());
        if (!ServerLifecycleHooks.handleServerAboutToStart(server)) throw new IllegalStateException("server start cancelled");
        loadConfigs(ModConfig.Type.SERVER);
        Worldgen.load(server.m_177941_());
        pack.dimensions().forEach((key, stem) -> { // createLevels: one level per dimension, the overworld first
            ServerLevel created = new ServerLevel(server, key, stem, Long.getLong("host.seed", 0L));
            server.addLevel(created);
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(created));
        });
        level = server.m_129783_();
        if (!ServerLifecycleHooks.handleServerStarting(server)) throw new IllegalStateException("server start cancelled");
        ServerLifecycleHooks.handleServerStarted(server);
        playerId = profile.getId();
        firstPlayer = new ServerPlayer(server, level, profile);
        if (dedicated) server.m_6846_().op(profile); // the console's player may run operator commands
        if (!dedicated) NetworkRegistry.setLocalPlayer(this::player);
        server.m_6846_().placeNewPlayer(firstPlayer);
    }

    /** The joined player as the server now holds it (respawning or changing dimension replaces the object). */
    public ServerPlayer player() {
        ServerPlayer current = server.m_6846_().m_11259_(playerId);
        return current != null ? current : firstPlayer;
    }

    /** One game tick (MinecraftServer.tickServer: Forge's server/level tick events are posted there). */
    public void tick() {
        server.m_5705_(() -> true); // players post their own PlayerTickEvent in Player.m_8119_
        if (client != null) client.tick();
    }

    /** Commands.performPrefixedCommand as the player: what typing "/..." does. */
    public int command(String line) {
        return server.m_129892_().m_230957_(player().m_20203_(), line);
    }

    /** MinecraftServer.stopServer: stopping event, players saved, levels unloaded, stopped event. */
    public void stop() {
        ServerLifecycleHooks.handleServerStopping(server);
        server.m_7570_(false);
        for (ServerLevel l : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(l));
        ServerLifecycleHooks.handleServerStopped(server);
    }

    // ---- discovery ----------------------------------------------------------------------------------------

    private void readModsToml() {
        try {
            for (URL url : Collections.list(loader().getResources("META-INF/mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    List<? extends Config> entries = new TomlParser().parse(in).getOrElse("mods", List.of());
                    for (Config entry : entries) {
                        ModContainer container = new ModContainer(entry.get("modId"), entry.getOrElse("version", "0"));
                        mods.add(container);
                        ModList.get().add(container);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (mods.isEmpty()) throw new IllegalStateException("no META-INF/mods.toml on the class path");
        mod = mods.get(0);
        ModList.get().add(new ModContainer("minecraft", "1.20.1"));
        // FML lists every mod jar on the class path: the Photon (1.1.17) and LDLib stand-ins where their classes are
        if (loader().getResource("com/lowdragmc/photon/client/fx/FX.class") != null) ModList.get().add(new ModContainer("photon", "1.1.17"));
        if (loader().getResource("com/lowdragmc/lowdraglib/client/renderer/impl/IModelRenderer.class") != null) ModList.get().add(new ModContainer("ldlib", "0"));
    }

    /** Reads every class under the package path without loading it: @Mod classes and @Mod.EventBusSubscribers. */
    private void scan(String packagePath) {
        try {
            for (URL url : Collections.list(loader().getResources(packagePath))) {
                if (url.getProtocol().equals("file")) {
                    try (Stream<Path> files = Files.walk(Path.of(url.toURI()))) {
                        for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class")).sorted()::iterator)
                            scanClass(Files.readAllBytes(file));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    var jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (entry.getName().startsWith(packagePath) && entry.getName().endsWith(".class"))
                            try (InputStream in = jar.getInputStream(entry)) { scanClass(in.readAllBytes()); }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("class scan failed", e);
        }
    }

    private void scanClass(byte[] bytes) {
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            String name;
            @Override public void visit(int version, int access, String name, String sig, String sup, String[] itfs) { this.name = name.replace('/', '.'); }
            @Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                annotated.computeIfAbsent(org.objectweb.asm.Type.getType(desc).getClassName(), k -> new ArrayList<>()).add(name);
                boolean sub = desc.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;");
                if (!sub && !desc.equals("Lnet/minecraftforge/fml/common/Mod;")) return null;
                Map<String, Object> values = new HashMap<>();
                Set<String> dists = new LinkedHashSet<>();
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override public void visit(String key, Object value) { values.put(key, value); }
                    @Override public void visitEnum(String key, String d, String value) { values.put(key, value); }
                    @Override public AnnotationVisitor visitArray(String key) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override public void visitEnum(String k, String d, String value) { dists.add(value); }
                        };
                    }
                    @Override public void visitEnd() {
                        if (!sub) { modClasses.put((String) values.get("value"), name); return; }
                        if (dists.isEmpty()) dists.addAll(List.of("CLIENT", "DEDICATED_SERVER"));
                        subscribers.add(new Subscriber(name, (String) values.getOrDefault("modid", ""),
                                (String) values.getOrDefault("bus", "FORGE"), dists));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    // ---- construction -------------------------------------------------------------------------------------

    /** FMLModContainer.constructMod: the @Mod class with an FMLJavaModLoadingContext, then its automatic subscribers. */
    private void construct(ModContainer container) {
        String className = modClasses.get(container.getModId());
        if (className == null) throw new IllegalStateException("no @Mod(\"" + container.getModId() + "\") class found");
        ModLoadingContext.setActiveContainer(container);
        try {
            Class<?> modClass = Class.forName(className, true, loader());
            container.setMod(modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(container)));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException("constructing " + className + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("constructing " + className + " failed", e);
        }
        String side = dist == Dist.CLIENT ? "CLIENT" : "DEDICATED_SERVER";
        for (Subscriber s : subscribers) {
            if (!s.dists().contains(side) || !(s.modId().isEmpty() || s.modId().equals(container.getModId()))) continue;
            IEventBus bus = s.bus().equals("MOD") ? container.getEventBus() : MinecraftForge.EVENT_BUS;
            try {
                bus.register(Class.forName(s.className(), true, loader()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            registeredSubscribers.add(s.className());
        }
    }

    /** The world folder: host.world, or a fresh temporary one (tests), since a server always has one. */
    private Path world() {
        if (world == null) {
            String given = System.getProperty("host.world", "");
            try { world = given.isEmpty() ? Files.createTempDirectory("belnerix-world") : Path.of(given); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }
        return world;
    }

    /** ConfigTracker.loadConfigs: each registered config of that type read from (or written to) TOML. */
    void loadConfigs(ModConfig.Type type) {
        Path folder = type != ModConfig.Type.SERVER ? FMLPaths.CONFIGDIR.get() : world().resolve("serverconfig");
        for (ModContainer container : mods)
            for (ModConfig config : container.getConfigs())
                if (config.getType() == type) config.load(folder);
    }

    static ClassLoader loader() { return HostClassLoader.INSTANCE; }

    private static void load(String className) {
        try {
            Class.forName(className, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
