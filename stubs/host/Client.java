// Stand-in for the physical client's startup (Minecraft's constructor and Forge's ClientModLoader): the client registration events, then a local player joined to the integrated server.
package host;

import java.util.*;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.IItemDecorator;
import net.minecraftforge.client.event.*;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class Client {
    public final Minecraft minecraft;
    /** What the registration events collected, where no client stand-in keeps it. */
    public final Map<ResourceLocation, IGuiOverlay> overlays = new LinkedHashMap<>();
    public final List<ResourceLocation> overlayOrder = new ArrayList<>();
    public final List<ShaderInstance> shaders = new ArrayList<>();
    public final Set<ResourceLocation> additionalModels = new LinkedHashSet<>();
    public final Map<Item, List<IItemDecorator>> itemDecorators = new HashMap<>();
    public final Map<ResourceLocation, RegisterNamedRenderTypesEvent.RenderTypes> namedRenderTypes = new HashMap<>();
    public final Map<ResourceLocation, DimensionSpecialEffects> dimensionEffects = new HashMap<>();
    public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    public ClientLevel level;
    public LocalPlayer player;

    private final Boot boot;

    /** Minecraft exists before the mods are constructed (Minecraft.getInstance() works in their constructors). */
    Client(Boot boot) {
        this.boot = boot;
        minecraft = new Minecraft(new MultiPackResourceManager(PackType.CLIENT_RESOURCES, Boot.loader()));
    }

    /** Forge's client hooks in Minecraft's construction: the client registration events on every mod bus, client setup, then the first reload. */
    void register(List<ModContainer> mods) {
        Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new LinkedHashMap<>();
        postAll(mods, new RegisterClientReloadListenersEvent(reloadListeners::add));
        postAll(mods, new RegisterColorHandlersEvent.Item(minecraft.getItemColors()));
        postAll(mods, new EntityRenderersEvent.RegisterLayerDefinitions((layer, definition) -> minecraft.m_167973_().register(layer, definition.get())));
        postAll(mods, new EntityRenderersEvent.RegisterRenderers(entityRenderers, blockEntityRenderers));
        entityRenderers.forEach(Client::entityRenderer);
        blockEntityRenderers.forEach(Client::blockEntityRenderer);
        minecraft.m_91290_().m_6213_(minecraft.m_91098_()); // renderers built from the registered providers
        minecraft.m_167982_().m_6213_(minecraft.m_91098_());
        ((ForgeGui) minecraft.f_91065_).useOverlays(overlays, overlayOrder); // vanilla layers first, then the mods' around them
        postAll(mods, new RegisterGuiOverlaysEvent(overlays, overlayOrder));
        postAll(mods, new RegisterItemDecorationsEvent(itemDecorators));
        postAll(mods, new RegisterNamedRenderTypesEvent(namedRenderTypes));
        postAll(mods, new RegisterDimensionSpecialEffectsEvent(dimensionEffects));
        postAll(mods, new ModelEvent.RegisterAdditional(additionalModels));
        postAll(mods, new FMLClientSetupEvent());
        // The first resource reload: shaders, renderers (AddLayers once they exist), models, the mods' listeners.
        postAll(mods, new RegisterShadersEvent(minecraft.m_91098_(), shaders));
        postAll(mods, new EntityRenderersEvent.AddLayers(minecraft.m_91290_().m_114454_()));
        postAll(mods, new ModelEvent.ModifyBakingResult(minecraft.m_91304_().models()));
        for (PreparableReloadListener listener : reloadListeners)
            PreparableReloadListener.runNow(listener, minecraft.m_91098_(), InactiveProfiler.f_18554_);
    }

    /** The local player seeing the integrated server's world (same profile as the server player). */
    void join(ServerPlayer serverPlayer) {
        GameProfile profile = serverPlayer.m_36316_();
        level = new ClientLevel(Level.f_46428_);
        ClientPacketListener connection = new ClientPacketListener(command -> boot.command("/" + command));
        connection.addPlayer(profile.getId(), profile.getName());
        minecraft.f_91073_ = level;
        minecraft.connection = connection;
        minecraft.f_91072_ = new MultiPlayerGameMode(minecraft);
        follow(serverPlayer);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
        // The integrated server stopping disconnects this client first (Minecraft.clearLevel).
        MinecraftForge.EVENT_BUS.addListener((net.minecraftforge.event.server.ServerStoppingEvent e) -> leave());
    }

    /** The server player this client's LocalPlayer stands for (the server replaces it on respawn). */
    private ServerPlayer serverPlayer;

    /** A LocalPlayer for the server player, in the client level; mod channel packets the server sends it are delivered to the in-process client. */
    private void follow(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        player = new LocalPlayer(minecraft, level, serverPlayer.m_36316_(), minecraft.connection);
        minecraft.f_91074_ = player;
        level.m_7967_(player);
        serverPlayer.f_8906_.clientSink = packet -> { if (packet instanceof SimpleChannel.ChannelPacket<?> message) message.handle(); };
    }

    /** ClientPacketListener.handleRespawn: the server replaced the player, so the client makes a new LocalPlayer; Forge's Clone event. */
    private void respawn(ServerPlayer replacement) {
        LocalPlayer old = player;
        old.m_146870_();
        follow(replacement);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, player));
    }

    /** Minecraft.clearLevel on leaving the world (the server stopping): Forge's LoggingOut, then no player or level. */
    public void leave() {
        if (player == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        minecraft.f_91074_ = null;
        minecraft.f_91073_ = null;
        minecraft.f_91072_ = null;
        player = null;
        level = null;
        serverPlayer = null;
    }

    /** Minecraft.tick between Forge's ClientTickEvent START and END. */
    void tick() {
        if (player != null && boot.player() != serverPlayer) respawn(boot.player());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.m_91398_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** One rendered frame (nothing is drawn: render calls only record) between RenderTickEvent START and END. */
    public void frame(float partialTick) {
        minecraft.partialTick = partialTick;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        minecraft.f_91063_.render(partialTick, System.nanoTime(), true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
    }

    private static void postAll(List<ModContainer> mods, Event event) {
        for (ModContainer mod : mods) mod.getEventBus().post(event);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void entityRenderer(EntityType<?> type, EntityRendererProvider<?> provider) {
        EntityRenderers.m_174036_((EntityType) type, (EntityRendererProvider) provider);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void blockEntityRenderer(BlockEntityType<?> type, BlockEntityRendererProvider<?> provider) {
        BlockEntityRenderers.m_173590_((BlockEntityType) type, (BlockEntityRendererProvider) provider);
    }
}
