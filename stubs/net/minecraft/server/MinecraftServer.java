// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: holds levels by dimension, players, commands, data resources; ticks them and runs queued tasks.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer implements CommandSource, Executor {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(MinecraftServer.class);

    private final Path worldDir;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ResourceManager resourceManager;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final net.minecraft.world.level.storage.loot.LootDataManager lootData;
    private final Commands commands;
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureManager;
    private final RegistryAccess.Frozen registries = RegistryAccess.m_206165_(BuiltInRegistries.f_257047_).m_203557_();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    /** Console output of the server's own command source, one line per message. */
    public final List<String> consoleLog = new ArrayList<>();
    private String singleplayerName;
    private int tickCount;
    private boolean stopped;

    /**
     * A server writing its world under worldDir (null: nothing is written); dedicated or integrated
     * (owned by singleplayerName). Builds the command tree (RegisterCommandsEvent) and loads data
     * resources from the classpath (AddReloadListenerEvent listeners run here).
     */
    public MinecraftServer(Path worldDir, boolean dedicated, String singleplayerName) {
        ProfilerFiller profiler = net.minecraft.util.profiling.InactiveProfiler.f_18554_;
        this.worldDir = worldDir;
        CompoundTag levelData = readLevelData();
        if (levelData != null) net.minecraftforge.common.ForgeHooks.readAdditionalLevelSaveData(levelData);
        this.dedicated = dedicated;
        this.singleplayerName = singleplayerName;
        this.playerList = new PlayerList(this);
        this.resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, MinecraftServer.class.getClassLoader());
        this.lootData = new net.minecraft.world.level.storage.loot.LootDataManager(resourceManager);
        this.structureManager = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager(resourceManager, BuiltInRegistries.f_256975_.m_255303_());
        this.commands = new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED, new CommandBuildContext() {});
        List<PreparableReloadListener> listeners = new ArrayList<>();
        listeners.add(advancements);
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        listeners.addAll(event.getListeners());
        for (PreparableReloadListener listener : listeners) PreparableReloadListener.runNow(listener, resourceManager, profiler);
    }

    /** Adds a level under its dimension key (the host creates levels at boot). */
    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> m_129785_() { return Collections.unmodifiableCollection(levels.values()); }

    public PlayerList m_6846_() { return playerList; }

    public Commands m_129892_() { return commands; }

    public ServerAdvancementManager m_129889_() { return advancements; }

    public ResourceManager m_177941_() { return resourceManager; }

    /** getLootData: loot tables, read as they are first asked for. */
    public net.minecraft.world.level.storage.loot.LootDataManager m_278653_() { return lootData; }

    /** Structure templates, read from data/<ns>/structures/ on demand. */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_236738_() { return structureManager; }

    public RegistryAccess.Frozen m_206579_() { return registries; }

    public Path m_129843_(LevelResource resource) { return worldDir == null ? null : worldDir.resolve(resource.m_78187_()).normalize(); }

    public int m_129921_() { return tickCount; }

    public boolean m_129799_() { return true; }

    public net.minecraft.world.Difficulty m_129910_() { return net.minecraft.world.Difficulty.NORMAL; }

    public boolean m_6982_() { return dedicated; }

    public boolean m_129792_() { return !dedicated; }

    public boolean m_7779_(GameProfile profile) { return !dedicated && profile.getName().equals(singleplayerName); }

    /** Permission level of a player: 4 for the singleplayer owner or an operator, else 0. */
    public int m_129944_(GameProfile profile) {
        return m_7779_(profile) || playerList.isOp(profile) ? 4 : 0;
    }

    public boolean m_129918_() { return stopped; }

    public boolean m_18695_() { return Thread.currentThread() == serverThread; }

    /** Queues a task for the server thread; it runs during the next tick. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    private void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** One server tick: queued tasks, then every level (with Forge's tick events), then tasks queued meanwhile. */
    public void m_5705_(BooleanSupplier hasTime) {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        runAllTasks();
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.m_8793_(hasTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        runAllTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Saves players, every level's chunks and saved data, then stops (m_129918_ turns true). */
    public void m_7570_(boolean wait) {
        playerList.m_11302_();
        for (ServerLevel level : levels.values()) {
            level.m_7726_().f_8325_.saveAllChunks();
            level.m_8895_().m_78151_();
        }
        if (worldDir != null) { // level.dat keeps what else is in it and takes Forge's registry snapshot
            CompoundTag levelData = readLevelData();
            if (levelData == null) levelData = new CompoundTag();
            net.minecraftforge.common.ForgeHooks.writeAdditionalLevelSaveData(levelData);
            try {
                java.nio.file.Files.createDirectories(worldDir);
                net.minecraft.nbt.NbtIo.m_128944_(levelData, worldDir.resolve("level.dat").toFile());
            } catch (java.io.IOException e) {
                LOGGER.warn("Failed to save level.dat", e);
            }
        }
        stopped = true;
    }

    /** The world's level.dat, or null when there is none (or it cannot be read). */
    private CompoundTag readLevelData() {
        java.io.File file = worldDir == null ? null : worldDir.resolve("level.dat").toFile();
        if (file == null || !file.isFile()) return null;
        try {
            return net.minecraft.nbt.NbtIo.m_128937_(file);
        } catch (java.io.IOException e) {
            LOGGER.warn("Failed to read level.dat", e);
            return null;
        }
    }

    /** The console's command source (permission 4, at the overworld origin). */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, Vec3.f_82478_, new Vec2(0.0F, 0.0F), m_129783_(), 4, "Server", Component.m_237113_("Server"), this, null);
    }

    @Override public void m_213846_(Component message) {
        consoleLog.add(message.getString());
        LOGGER.info(message.getString());
    }

    @Override public boolean m_6999_() { return true; }

    @Override public boolean m_7028_() { return true; }

    @Override public boolean m_6102_() { return !dedicated; }
}
