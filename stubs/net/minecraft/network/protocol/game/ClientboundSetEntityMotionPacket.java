// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket: an entity's velocity for clients.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final Vec3 motion;

    /**
     * Keeps the raw velocity, while vanilla clamps each axis to ±3.9 and scales it by 8000.
     */
    public ClientboundSetEntityMotionPacket(Entity entity) {
        this.id = entity.m_19879_();
        this.motion = entity.m_20184_();
    }

    @Override public String toString() { return "SetEntityMotion[" + id + " " + motion + "]"; }
}
