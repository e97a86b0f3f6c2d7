// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: a player as the client sees it (skin model and texture).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel f_108545_;
    /** Game mode as the server reports it (the host mirrors it). */
    public boolean spectator, creative;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0f, profile);
        this.f_108545_ = level;
    }

    @Override public boolean m_5833_() { return spectator; }
    @Override public boolean m_7500_() { return creative; }

    private PlayerInfo playerInfo() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(m_20148_());
    }
    /** getSkinTextureLocation */
    public ResourceLocation m_108560_() {
        PlayerInfo info = playerInfo();
        return info == null ? DefaultPlayerSkin.m_118627_(m_20148_()) : info.m_105337_();
    }
    /** getModelName: "slim" or "default", following the default skin choice */
    public String m_108564_() { return (m_20148_().hashCode() & 1) == 1 ? "slim" : "default"; }
}
