// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's own player with its movement input.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft f_108619_;
    /** connection */
    public final ClientPacketListener f_108617_;
    /** input */
    public Input f_108618_ = new Input();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
    }

    /** aiStep: the input follows the held movement keys (KeyboardInput.tick), then Forge's MovementInputUpdateEvent sees it */
    @Override
    public void m_8107_() {
        var options = f_108619_.f_91066_;
        f_108618_.f_108567_ = impulse(options.f_92085_.m_90857_(), options.f_92087_.m_90857_());
        f_108618_.f_108566_ = impulse(options.f_92086_.m_90857_(), options.f_92088_.m_90857_());
        f_108618_.f_108572_ = options.f_92089_.m_90857_();
        f_108618_.f_108573_ = options.f_92090_.m_90857_();
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        super.m_8107_();
    }

    private static float impulse(boolean positive, boolean negative) { return positive == negative ? 0f : positive ? 1f : -1f; }
}
