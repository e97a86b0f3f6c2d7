// Stand-in for Minecraft's net.minecraft.server.level.ServerEntity: sends an entity's spawn data and changes to the players tracking it.
package net.minecraft.server.level;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerEntity {
    private final Entity f_8510_;
    private final Consumer<Packet<?>> broadcast;
    private Vec3 lastSentMovement = Vec3.f_82478_;

    public ServerEntity(Entity entity, Consumer<Packet<?>> broadcast) { this.f_8510_ = entity; this.broadcast = broadcast; }

    /** Sends the packets a player needs to start seeing the entity. */
    public void sendPairingData(ServerPlayer player, Consumer<Packet<ClientGamePacketListener>> send) {
        send.accept(new ClientboundSetEntityMotionPacket(f_8510_));
    }

    /** Sends the entity's motion to trackers when it changed since the last send or a hit marked it (the mark is then cleared). */
    public void sendChanges() {
        Vec3 now = f_8510_.m_20184_();
        if (f_8510_.f_19864_ || now.m_82557_(lastSentMovement) > 1.0E-7D) {
            lastSentMovement = now;
            broadcast.accept(new ClientboundSetEntityMotionPacket(f_8510_));
            f_8510_.f_19864_ = false;
        }
    }
}
