// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundMovePlayerPacket: a client's position and/or rotation update.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public abstract class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
    protected final double x, y, z;
    protected final float yRot, xRot;
    protected final boolean onGround, hasPos, hasRot;

    protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean hasPos, boolean hasRot) {
        this.x = x; this.y = y; this.z = z;
        this.yRot = yRot; this.xRot = xRot;
        this.onGround = onGround; this.hasPos = hasPos; this.hasRot = hasRot;
    }

    public double m_134129_(double fallback) { return hasPos ? x : fallback; }

    public double m_134140_(double fallback) { return hasPos ? y : fallback; }

    public double m_134146_(double fallback) { return hasPos ? z : fallback; }

    public float m_134131_(float fallback) { return hasRot ? yRot : fallback; }

    public float m_134142_(float fallback) { return hasRot ? xRot : fallback; }

    public boolean m_134139_() { return onGround; }

    public static class Pos extends ServerboundMovePlayerPacket {
        public Pos(double x, double y, double z, boolean onGround) { super(x, y, z, 0, 0, onGround, true, false); }
    }

    public static class PosRot extends ServerboundMovePlayerPacket {
        public PosRot(double x, double y, double z, float yRot, float xRot, boolean onGround) { super(x, y, z, yRot, xRot, onGround, true, true); }
    }

    public static class Rot extends ServerboundMovePlayerPacket {
        public Rot(float yRot, float xRot, boolean onGround) { super(0, 0, 0, yRot, xRot, onGround, false, true); }
    }
}
