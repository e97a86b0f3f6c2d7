// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's server connection; handles serverbound packets, records sent ones.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.api.Event;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private final MinecraftServer server;
    public ServerPlayer f_9743_;
    /** Every packet sent to this player, in order. */
    public final List<Packet<?>> sent = new ArrayList<>();
    /** Optional in-process client end; receives each sent packet. */
    public Consumer<Packet<?>> clientSink;
    /** Last position the server accepted for the player (moves far from it are refused). */
    private double lastGoodX, lastGoodY, lastGoodZ;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
        player.f_8906_ = this;
        m_9953_();
    }

    /** Takes the player's current position as the last good one (after the server moved it). */
    public void m_9953_() {
        lastGoodX = f_9743_.m_20185_();
        lastGoodY = f_9743_.m_20186_();
        lastGoodZ = f_9743_.m_20189_();
    }

    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
        if (clientSink != null) clientSink.accept(packet);
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        teleport(x, y, z, yRot, xRot, Collections.emptySet());
    }

    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
        m_9953_();
    }

    /**
     * Applies a client move; one more than 10 blocks from the last good position is refused (the player is sent back).
     * The fall the move makes is the player's (doCheckFallDamage), unless he flies.
     */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        double x = packet.m_134129_(f_9743_.m_20185_()), y = packet.m_134140_(f_9743_.m_20186_()), z = packet.m_134146_(f_9743_.m_20189_());
        double dx = x - lastGoodX, dy = y - lastGoodY, dz = z - lastGoodZ;
        if (dx * dx + dy * dy + dz * dz > 100.0 && !f_9743_.m_7500_()) {
            m_9774_(lastGoodX, lastGoodY, lastGoodZ, f_9743_.m_146908_(), f_9743_.m_146909_());
            return;
        }
        double fallen = y - f_9743_.m_20186_();
        f_9743_.m_7678_(x, y, z, packet.m_134131_(f_9743_.m_146908_()), packet.m_134142_(f_9743_.m_146909_()));
        f_9743_.m_6853_(packet.m_134139_());
        if (f_9743_.m_150110_().f_35935_) f_9743_.f_19789_ = 0.0F;
        else f_9743_.doCheckFallDamage(fallen, packet.m_134139_());
        f_9743_.checkMovementStatistics(dx, dy, dz);
        m_9953_();
    }

    /** A client starts or stops flight; only a player who may fly flies. */
    public void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet) {
        f_9743_.m_150110_().f_35935_ = packet.isFlying() && f_9743_.m_150110_().f_35936_;
    }

    public void handleUseItem(ServerboundUseItemPacket packet) {
        InteractionHand hand = packet.m_134712_();
        ItemStack stack = f_9743_.m_21120_(hand);
        if (stack.m_41619_() || f_9743_.m_5833_() || f_9743_.m_36335_().m_41519_(stack.m_41720_())) return;
        InteractionResult forge = net.minecraftforge.common.ForgeHooks.onItemRightClick(f_9743_, hand);
        if (forge != null) return;
        InteractionResultHolder<ItemStack> result = stack.m_41682_(f_9743_.m_9236_(), f_9743_, hand);
        ItemStack after = result.m_19095_();
        if (after != stack || after.m_41619_()) f_9743_.m_21008_(hand, after);
    }

    /**
     * ServerPlayerGameMode.useItemOn: Forge's RightClickBlock event, then the block's use (unless a sneaking player
     * holds something, or the event denies it), then the item's useOn (unless the item cools down or the event denies it).
     */
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        InteractionHand hand = packet.m_134703_();
        BlockHitResult hit = packet.m_134706_();
        ServerLevel level = f_9743_.m_284548_();
        if (f_9743_.m_5833_()) return;
        var event = net.minecraftforge.common.ForgeHooks.onRightClickBlock(f_9743_, hand, hit.m_82425_(), hit);
        if (event.isCanceled()) return;
        ItemStack stack = f_9743_.m_21120_(hand);
        boolean holding = !f_9743_.m_21205_().m_41619_() || !f_9743_.m_21206_().m_41619_();
        boolean bypass = f_9743_.m_6144_() && holding;
        if (event.getUseBlock() == Event.Result.ALLOW || event.getUseBlock() != Event.Result.DENY && !bypass) {
            InteractionResult used = level.m_8055_(hit.m_82425_()).m_60664_(level, f_9743_, hand, hit);
            if (used.m_19077_()) return;
        }
        if (event.getUseItem() == Event.Result.DENY) return;
        if (event.getUseItem() == Event.Result.ALLOW || !stack.m_41619_() && !f_9743_.m_36335_().m_41519_(stack.m_41720_())) {
            int count = stack.m_41613_();
            stack.m_41661_(new UseOnContext(f_9743_, hand, hit));
            if (f_9743_.m_7500_()) stack.m_41764_(count);
        }
    }

    /** The last interact packet refused as out of reach (the host's console says so; the game tells the player nothing). */
    public ServerboundInteractPacket outOfReach;

    public void handleInteract(ServerboundInteractPacket packet) {
        Entity target = packet.m_179603_(f_9743_.m_284548_());
        if (target == null || target == f_9743_ || f_9743_.m_21224_()) return; // a dead player acts again once respawned
        if (!f_9743_.canReach(target, 3)) { outOfReach = packet; return; } // beyond the entity reach (with Forge's 3-block allowance for lag)
        if (packet.isAttack()) f_9743_.m_5706_(target);
        else f_9743_.m_36157_(target, packet.hand());
    }

    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        switch (packet.m_134283_()) {
            case RELEASE_USE_ITEM -> f_9743_.m_21253_();
            case SWAP_ITEM_WITH_OFFHAND -> {
                ItemStack off = f_9743_.m_21120_(InteractionHand.OFF_HAND);
                f_9743_.m_21008_(InteractionHand.OFF_HAND, f_9743_.m_21120_(InteractionHand.MAIN_HAND));
                f_9743_.m_21008_(InteractionHand.MAIN_HAND, off);
            }
            case DROP_ITEM, DROP_ALL_ITEMS -> {
                var inventory = f_9743_.m_150109_();
                ItemStack held = inventory.m_8020_(inventory.f_35977_);
                int n = packet.m_134283_() == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS ? held.m_41613_() : 1;
                ItemStack dropped = inventory.m_7407_(inventory.f_35977_, n);
                if (!dropped.m_41619_()) f_9743_.m_36176_(dropped, true); // the drop key names the thrower
            }
            case START_DESTROY_BLOCK, STOP_DESTROY_BLOCK -> {
                // Blocks break at once (no mining progress); Forge's BreakEvent may veto it.
                ServerLevel level = f_9743_.m_284548_();
                var pos = packet.m_134280_();
                var event = new net.minecraftforge.event.level.BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), f_9743_);
                if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) level.m_46953_(pos, !f_9743_.m_7500_(), f_9743_);
            }
            default -> { }
        }
    }

    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        int slot = packet.m_134499_();
        if (slot >= 0 && slot < 9) f_9743_.m_150109_().f_35977_ = slot;
    }

    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        if (f_9743_.m_7500_()) f_9743_.m_150109_().m_6836_(packet.m_134561_(), packet.m_134564_());
    }

    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        switch (packet.m_134292_()) {
            case PRESS_SHIFT_KEY -> f_9743_.m_20260_(true);
            case RELEASE_SHIFT_KEY -> f_9743_.m_20260_(false);
            case START_SPRINTING -> f_9743_.m_6858_(true);
            case STOP_SPRINTING -> f_9743_.m_6858_(false);
        }
    }

    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        var menu = f_9743_.f_36096_;
        if (menu.f_38840_ != packet.m_134193_() || !menu.m_6875_(f_9743_)) return;
        menu.clicked(packet.m_134195_(), packet.quickMove(), f_9743_);
        menu.m_38946_();
    }
}
