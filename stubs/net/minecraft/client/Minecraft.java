// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton holding player, level, options, screen, timer and (inert) renderers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;
    /** ON_OSX */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");

    /** level, player, gameMode, screen */
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public MultiPlayerGameMode f_91072_;
    public Screen f_91080_;
    /** options, font, gui, gameRenderer, levelRenderer, particleEngine */
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final Gui f_91065_;
    public final GameRenderer f_91063_;
    public final LevelRenderer f_91060_;
    public final ParticleEngine f_91061_;
    public Entity cameraEntity;
    public ClientPacketListener connection;
    public Overlay overlay;
    public boolean paused;
    /** Host: cursor position in GUI coordinates (screens get it as mouseX/mouseY). */
    public double mouseX, mouseY;
    /** partial tick of the frame being rendered, set by the host's frame loop */
    public float partialTick;

    private final Window window = new Window(854, 480);
    private final RenderTarget mainTarget = new TextureTarget(854, 480, true, f_91002_);
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(f_91062_, entityModels);
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemRenderer itemRenderer = new ItemRenderer(new net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer(blockEntityRenderDispatcher, entityModels));
    private final net.minecraft.client.color.item.ItemColors itemColors = new net.minecraft.client.color.item.ItemColors();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public Minecraft(ResourceManager resourceManager) {
        instance = this;
        this.resourceManager = resourceManager;
        this.textureManager = new TextureManager(resourceManager);
        this.f_91065_ = new net.minecraftforge.client.gui.overlay.ForgeGui(this);
        this.f_91063_ = new GameRenderer(this);
        this.f_91060_ = new LevelRenderer(this);
        this.f_91061_ = new ParticleEngine(textureManager);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this, itemRenderer, entityModels, f_91062_);
    }

    /** getInstance */
    public static Minecraft m_91087_() { return instance; }
    /** useShaderTransparency: "Fabulous" graphics, never on here */
    public static boolean m_91085_() { return false; }
    /** useAmbientOcclusion */
    public static boolean m_91405_() { return true; }

    /** getFrameTime: partial tick */
    public float m_91296_() { return partialTick; }
    public boolean m_91104_() { return paused; }
    public Window m_91268_() { return window; }
    public RenderTarget m_91385_() { return mainTarget; }
    public ResourceManager m_91098_() { return resourceManager; }
    public TextureManager m_91097_() { return textureManager; }
    public SoundManager m_91106_() { return soundManager; }
    public MusicManager m_91397_() { return musicManager; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public EntityModelSet m_167973_() { return entityModels; }
    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    /** getItemColors (the mod calls it by this name) */
    public net.minecraft.client.color.item.ItemColors getItemColors() { return itemColors; }
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }
    public ModelManager m_91304_() { return modelManager; }
    public LanguageManager m_91102_() { return languageManager; }
    public ClientPacketListener m_91403_() { return connection; }
    public Overlay m_91265_() { return overlay; }
    /** getCameraEntity */
    public Entity m_91288_() { return cameraEntity != null ? cameraEntity : f_91074_; }
    /** getTextureAtlas */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) { return ((net.minecraft.client.renderer.texture.TextureAtlas) textureManager.m_118506_(atlas))::m_118316_; }

    /** setScreen: removes the old screen, initialises the new one at the window's GUI size */
    public void m_91152_(Screen screen) {
        if (screen != null && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.Opening(f_91080_, screen))) return;
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** tick: one client tick (queued tasks, screen, level entities, particles, sounds, music). Forge tick events are the host's. */
    public void m_91398_() {
        runTasks();
        if (f_91080_ != null) f_91080_.m_86600_();
        paused = f_91080_ != null && f_91080_.m_7043_();
        if (f_91080_ == null && f_91074_ != null) {
            pick(1f);
            while (f_91066_.f_92092_.m_90859_()) m_91152_(new net.minecraft.client.gui.screens.inventory.InventoryScreen(f_91074_));
            while (f_91066_.keyTogglePerspective.m_90859_()) { // the next camera: first person, third person back, third person front
                CameraType[] types = CameraType.values();
                f_91066_.m_92157_(types[(f_91066_.m_92176_().ordinal() + 1) % types.length]);
            }
            while (f_91066_.f_92094_.m_90859_()) // the drop key throws one of the held item (LocalPlayer.drop sends DROP_ITEM)
                f_91072_.toServer.accept(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.DROP_ITEM, net.minecraft.core.BlockPos.f_121853_, net.minecraft.core.Direction.DOWN));
            if (!f_91074_.m_6117_()) usedByKey = false;
            else if (usedByKey && !f_91066_.f_92095_.m_90857_()) { f_91072_.m_105277_(f_91074_); usedByKey = false; } // the use key let go
            while (f_91066_.f_92096_.m_90859_())
                if (startAttack() && f_91077_ instanceof net.minecraft.world.phys.EntityHitResult hit) f_91072_.m_105223_(f_91074_, hit.m_82443_());
            while (f_91066_.f_92095_.m_90859_()) {
                if (!startUseItem()) continue;
                for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values())
                    if (!f_91074_.m_21120_(hand).m_41619_() && f_91072_.m_233721_(f_91074_, hand).m_19077_()) { usedByKey = true; break; }
            }
        }
        if (!paused && f_91073_ != null) {
            f_91073_.tickEntities();
            f_91061_.m_107388_();
        }
        soundManager.m_120389_(paused);
        musicManager.m_120183_();
    }

    /** Host: the item in use was started by the use key (held until it is let go); the console's use word holds it until release. */
    private boolean usedByKey;

    /** hitResult: what the crosshair points at, updated each tick by pick */
    public net.minecraft.world.phys.HitResult f_91077_;

    /** pick (vanilla GameRenderer.pick): the block or entity within reach along the view (entities nearer than the block win) */
    public void pick(float partialTick) {
        Entity viewer = m_91288_();
        if (viewer == null || f_91073_ == null) { f_91077_ = null; return; }
        double reach = 4.5;
        f_91077_ = viewer.m_19907_(reach, partialTick, false);
        net.minecraft.world.phys.Vec3 eye = viewer.m_20299_(partialTick);
        double best = f_91077_.m_82450_().m_82557_(eye);
        if (f_91077_.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS) best = 3.0 * 3.0;
        net.minecraft.world.phys.Vec3 end = eye.m_82549_(viewer.m_20252_(partialTick).m_82490_(Math.sqrt(best)));
        for (Entity e : f_91073_.m_104735_()) {
            if (e == viewer || e.m_5833_() || !e.m_6087_()) continue;
            var hit = e.m_20191_().m_82400_(e.m_6143_()).m_82371_(eye, end);
            if (hit.isPresent() && hit.get().m_82557_(eye) < best) {
                best = hit.get().m_82557_(eye);
                f_91077_ = new net.minecraft.world.phys.EntityHitResult(e, hit.get());
            }
        }
    }

    /** startAttack: Forge's click event, then the empty-swing event when nothing is hit. True when the attack goes ahead (the tick then attacks a hit entity through the game mode). */
    public boolean startAttack() {
        if (f_91074_ == null) return false;
        var click = new net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, net.minecraft.world.InteractionHand.MAIN_HAND);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(click)) {
            if (click.shouldSwingHand()) f_91074_.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
            return false;
        }
        pick(partialTick);
        if (f_91077_ == null || f_91077_.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS)
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickEmpty(f_91074_));
        f_91074_.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        return true;
    }

    /** startUseItem: Forge's click event per hand; true when use goes ahead for some hand (the tick then uses the item through the game mode). */
    public boolean startUseItem() {
        if (f_91074_ == null) return false;
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            var click = new net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, hand);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(click)) {
                if (click.shouldSwingHand()) f_91074_.m_6674_(hand);
                return false;
            }
            if (!f_91074_.m_21120_(hand).m_41619_()) return true;
        }
        return false;
    }

    /** isSameThread */
    public boolean m_18695_() { return Thread.currentThread() == thread; }
    /** execute: runs now on the client thread, else queues for the next tick */
    public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else synchronized (tasks) { tasks.add(task); }
    }
    /** Runs queued tasks; the host calls this each client tick. */
    public void runTasks() {
        Runnable r;
        while (true) {
            synchronized (tasks) { r = tasks.poll(); }
            if (r == null) return;
            r.run();
        }
    }
}
