// Stand-in for Forge's net.minecraftforge.network.NetworkHooks: the entity spawn packet of modded entities and opening menus with extra data.
package net.minecraftforge.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    /** Forge's spawn message: which entity the client is to create (id, type and position are read from it). */
    public record SpawnEntity(Entity entity) implements Packet<ClientGamePacketListener> {}

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) { return new SpawnEntity(entity); }

    /** Opens a menu for the player on the server; the block position is the menu's extra data. */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
        player.m_5893_(containerSupplier);
    }
}
