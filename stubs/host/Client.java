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
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import mezz.jei.api.JeiPlugin;
import mezz.jei.library.Jei;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.IItemDecorator;
import net.minecraftforge.client.ItemDecoratorHandler;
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
    /** JEI's stand-in, with what the mod's JEI plugins registered. */
    public Jei jei;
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
        ItemDecoratorHandler.init(itemDecorators);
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
        jei = Jei.start(boot.annotated.getOrDefault(JeiPlugin.class.getName(), List.of()), Boot.loader()); // JEI's client start
    }

    /** The local player seeing the integrated server's world (same profile as the server player). */
    void join(ServerPlayer serverPlayer) {
        GameProfile profile = serverPlayer.m_36316_();
        level = new ClientLevel(Level.f_46428_, serverPlayer.m_284548_());
        ClientPacketListener connection = new ClientPacketListener(command -> boot.command("/" + command));
        connection.addPlayer(profile.getId(), profile.getName());
        minecraft.f_91073_ = level;
        minecraft.connection = connection;
        minecraft.f_91072_ = new MultiPlayerGameMode(minecraft);
        minecraft.f_91072_.toServer = packet -> { // handled by the server player's connection, as the integrated server does
            if (packet instanceof ServerboundInteractPacket interact) this.serverPlayer.f_8906_.handleInteract(interact);
            else if (packet instanceof ServerboundUseItemPacket use) this.serverPlayer.f_8906_.handleUseItem(use);
            else if (packet instanceof ServerboundPlayerActionPacket action) this.serverPlayer.f_8906_.handlePlayerAction(action);
            else if (packet instanceof ServerboundMovePlayerPacket move) this.serverPlayer.f_8906_.handleMovePlayer(move);
            else if (packet instanceof ServerboundPlayerAbilitiesPacket abilities) this.serverPlayer.f_8906_.handlePlayerAbilities(abilities);
            else if (packet instanceof ServerboundPlayerCommandPacket command) this.serverPlayer.f_8906_.handlePlayerCommand(command);
        };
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
        player.m_20234_(serverPlayer.m_19879_()); // the login packet gives the client its player's entity id
        minecraft.f_91074_ = player;
        level.m_7967_(player);
        serverPlayer.f_8906_.clientSink = packet -> { if (packet instanceof SimpleChannel.ChannelPacket<?> message) message.handle(); };
    }

    /** ClientPacketListener.handleRespawn: the server replaced the player or moved him to another dimension, so the client makes a new LocalPlayer; Forge's Clone event. */
    private void respawn(ServerPlayer replacement) {
        LocalPlayer old = player;
        old.m_146870_();
        if (replacement.m_9236_().m_46472_() != level.m_46472_()) { // a new level for the new dimension; its entities come anew
            copies.clear();
            level = new ClientLevel(replacement.m_9236_().m_46472_(), replacement.m_284548_());
            minecraft.f_91073_ = level;
        }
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
        copies.clear();
    }

    /** Minecraft.tick between Forge's ClientTickEvent START and END. */
    void tick() {
        if (player != null && (boot.player() != serverPlayer || serverPlayer.m_9236_().m_46472_() != level.m_46472_())) respawn(boot.player()); // a respawn or another dimension
        sync();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.m_91398_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** One rendered frame (nothing is drawn: render calls only record) between RenderTickEvent START and END. */
    public void frame(float partialTick) {
        sync();
        minecraft.partialTick = partialTick;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        minecraft.f_91063_.render(partialTick, System.nanoTime(), true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
    }

    // ---- the integrated server's world as its packets bring it to this client -----------------------------

    /** The server player's motion at the last sync (it changes only where the server pushes him). */
    private Vec3 motionSeen;

    /** The client level's copy of each server entity, by entity id. */
    private final Map<Integer, Entity> copies = new HashMap<>();

    /**
     * What the client's packet listener does with a tick's packets (Minecraft.runTick handles them before ticking
     * and rendering): the level's time; a copy of each entity of the player's level made by its type (added,
     * moved, its data, health and riding; removed when gone); the local player following the server player
     * (position, look, inventory, held item, use, effects, game mode); the boss bars the player sees.
     */
    public void sync() {
        if (player == null || serverPlayer == null) return;
        ServerLevel from = serverPlayer.m_284548_();
        ClientLevel to = level;
        from.blockUpdates = pos -> to.blockUpdated(pos);
        level.setTime(from.m_46467_(), from.m_46468_());
        Set<Integer> present = new HashSet<>();
        for (Entity e : from.m_142646_().m_142273_()) {
            if (e instanceof ServerPlayer) continue;
            Entity copy = copies.get(e.m_19879_());
            if (copy == null) {
                copy = e.m_6095_().m_20615_(level);
                if (copy == null) continue;
                copy.m_20234_(e.m_19879_());
                copy.m_20084_(e.m_20148_());
                move(e, copy);
                copy.m_146867_();
                copy.m_20088_().assignChanged(e.m_20088_());
                if (!level.addEntity(copy)) continue;
                copies.put(e.m_19879_(), copy);
            }
            present.add(e.m_19879_());
        }
        for (Iterator<Map.Entry<Integer, Entity>> it = copies.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Entity> entry = it.next();
            if (present.contains(entry.getKey())) continue;
            level.removeEntity(entry.getValue(), Entity.RemovalReason.DISCARDED);
            it.remove();
        }
        for (Entity e : from.m_142646_().m_142273_()) {
            Entity copy = copies.get(e.m_19879_());
            if (copy != null && !(e instanceof ServerPlayer)) follow(e, copy);
        }
        // The local player moves himself; the server's position or motion for him comes back only where the server changed it (teleport, motion packets).
        Vec3 own = player.m_20182_().equals(serverPlayer.m_20182_()) ? player.m_20184_() : Vec3.f_82478_;
        follow(serverPlayer, player);
        if (serverPlayer.m_20184_().equals(motionSeen)) player.m_20256_(own);
        motionSeen = serverPlayer.m_20184_();
        Abilities local = player.m_150110_(), granted = serverPlayer.m_150110_(); // the abilities packet
        local.f_35934_ = granted.f_35934_; local.f_35935_ = granted.f_35935_; local.f_35936_ = granted.f_35936_; local.f_35937_ = granted.f_35937_;
        player.spectator = serverPlayer.m_5833_();
        player.creative = serverPlayer.m_7500_();
        Inventory mine = player.m_150109_(), theirs = serverPlayer.m_150109_();
        for (int slot = 0; slot < theirs.m_6643_(); slot++)
            if (!ItemStack.m_41728_(mine.m_8020_(slot), theirs.m_8020_(slot))) mine.m_6836_(slot, theirs.m_8020_(slot).m_41777_());
        mine.f_35977_ = theirs.f_35977_;
        for (MobEffectInstance effect : serverPlayer.m_21220_()) { // the effect packets a player gets about itself
            MobEffectInstance had = player.m_21124_(effect.m_19544_());
            if (had == null || had.m_19564_() != effect.m_19564_() || Math.abs(had.m_19557_() - effect.m_19557_()) > 1)
                player.m_147215_(new MobEffectInstance(effect), null);
        }
        for (MobEffectInstance had : List.copyOf(player.m_21220_()))
            if (!serverPlayer.m_21023_(had.m_19544_())) player.m_6234_(had.m_19544_());
        if (serverPlayer.m_6117_() && !player.m_6117_()) player.m_6672_(serverPlayer.m_7655_());
        else if (!serverPlayer.m_6117_() && player.m_6117_()) player.m_21253_(); // released (or finished) on the server
        Set<UUID> bars = new HashSet<>();
        var overlay = minecraft.f_91065_.m_93090_();
        for (ServerBossEvent bar : ServerBossEvent.SEEN)
            if (bar.m_8323_() && bar.m_8324_().contains(serverPlayer)) { overlay.show(bar); bars.add(bar.m_18860_()); }
        overlay.retain(bars);
    }

    private static void move(Entity from, Entity to) {
        to.m_6034_(from.m_20185_(), from.m_20186_(), from.m_20189_());
        to.m_146922_(from.m_146908_());
        to.m_146926_(from.m_146909_());
        to.m_5616_(from.m_6080_());
        if (from instanceof LivingEntity l) to.m_5618_(l.f_20883_);
    }

    /** The move, motion, data, attribute and passenger packets for one entity. */
    private void follow(Entity from, Entity to) {
        if (from.m_20202_() == null) move(from, to);
        else { to.m_146922_(from.m_146908_()); to.m_146926_(from.m_146909_()); to.m_5616_(from.m_6080_()); }
        to.m_20256_(from.m_20184_());
        to.m_6853_(from.m_20096_());
        if (!Objects.equals(to.m_7770_(), from.m_7770_())) to.m_6593_(from.m_7770_());
        to.m_20088_().assignChanged(from.m_20088_());
        if (from instanceof LivingEntity l && to instanceof LivingEntity c) {
            Set<AttributeInstance> synced = new LinkedHashSet<>(l.m_21204_().m_22145_());
            AttributeInstance maxHealth = l.m_21051_(Attributes.f_22276_);
            if (maxHealth != null) synced.add(maxHealth);
            for (AttributeInstance attribute : synced) {
                AttributeInstance mine = c.m_21204_().m_22146_(attribute.m_22099_());
                if (mine != null) mine.m_22102_(attribute);
            }
        }
        Entity vehicle = from.m_20202_() == null ? null : from.m_20202_() == serverPlayer ? player : copies.get(from.m_20202_().m_19879_());
        if (vehicle != to.m_20202_()) {
            if (vehicle == null) to.m_8127_();
            else to.m_7998_(vehicle, true);
        }
        if (vehicle != null) to.m_6034_(from.m_20185_(), from.m_20186_(), from.m_20189_());
    }

    // ---- the client's own input words ----------------------------------------------------------------------

    /** tooltip: the held item's lines as hovering shows them (Screen.getTooltipFromItem: getTooltipLines, then ItemTooltipEvent). */
    public List<String> tooltip() {
        sync();
        return player.m_21205_().getTooltipLines(player, TooltipFlag.f_256752_).stream().map(Component::getString).toList();
    }

    /** key: presses key mappings (several at once, comma-separated), holds them for some ticks (the client consumes their clicks and reads them as down), releases them, and lets one tick see them up. */
    public String key(String names, int ticks) {
        List<KeyMapping> mappings = new ArrayList<>();
        for (String name : names.split(",")) {
            KeyMapping mapping = KeyMapping.ALL.get(name);
            if (mapping == null) return "no key mapping " + name + "; known: " + KeyMapping.ALL.keySet();
            mappings.add(mapping);
        }
        mappings.forEach(m -> m.m_7249_(true));
        try {
            for (int i = 0; i < ticks; i++) boot.tick();
        } finally {
            mappings.forEach(m -> m.m_7249_(false));
        }
        boot.tick();
        return "pressed " + names + " for " + ticks + " tick(s)" + (minecraft.f_91080_ != null ? "; screen " + minecraft.f_91080_.getClass().getSimpleName() : "")
                + (mappings.contains(minecraft.f_91066_.keyTogglePerspective) ? "; camera " + minecraft.f_91066_.m_92176_() : "");
    }

    /** press: a left click on a button of the open screen (by its number, from 1, or its label), pressed and let go at its centre. */
    public String press(String which) {
        Screen screen = minecraft.f_91080_;
        if (screen == null) return "no screen open";
        List<AbstractButton> buttons = screen.children().stream().filter(c -> c instanceof AbstractButton b && b.f_93624_).map(c -> (AbstractButton) c).toList();
        AbstractButton button = buttons.stream().filter(b -> b.m_6035_().getString().equalsIgnoreCase(which)).findFirst()
                .orElse(which.matches("\\d+") && Integer.parseInt(which) >= 1 && Integer.parseInt(which) <= buttons.size() ? buttons.get(Integer.parseInt(which) - 1) : null);
        if (button == null) return "no button " + which + " on " + screen.getClass().getSimpleName() + "; buttons: "
                + String.join(", ", java.util.stream.IntStream.range(0, buttons.size()).mapToObj(i -> (i + 1) + " " + buttons.get(i).m_6035_().getString()).toList());
        double x = button.m_252754_() + button.m_5711_() / 2.0, y = button.m_252907_() + button.m_93694_() / 2.0;
        screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
        return "pressed " + button.m_6035_().getString() + (minecraft.f_91080_ != null ? "; screen " + minecraft.f_91080_.getClass().getSimpleName() : "; screen closed");
    }

    /** swing: a left click (Minecraft.startAttack): in the air, Forge's LeftClickEmpty; then the arm swings. */
    public String swing() {
        sync();
        boolean attacked = minecraft.startAttack();
        HitResult hit = minecraft.f_91077_;
        String at = hit == null || hit.m_6662_() == HitResult.Type.MISS ? "the air"
                : hit instanceof net.minecraft.world.phys.BlockHitResult b ? "block " + b.m_82425_().m_123341_() + " " + b.m_82425_().m_123342_() + " " + b.m_82425_().m_123343_()
                : "entity " + ((net.minecraft.world.phys.EntityHitResult) hit).m_82443_().m_19879_();
        return (attacked ? "swung at " : "click cancelled at ") + at + (player.f_20911_ ? " (arm swinging)" : "");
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
