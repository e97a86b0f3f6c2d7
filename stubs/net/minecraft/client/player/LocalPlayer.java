// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's own player, moved by its movement input and sending its moves to the server.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.world.entity.player.Abilities;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft f_108619_;
    /** connection */
    public final ClientPacketListener f_108617_;
    /** input */
    public Input f_108618_ = new Input();
    /** Ticks left in which a second press of jump toggles flight (jumpTriggerTime). */
    private int jumpTriggerTime;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
    }

    /**
     * aiStep: the input follows the held movement keys (KeyboardInput.tick), then Forge's MovementInputUpdateEvent sees it;
     * a fresh jump press soon after another toggles flight for a player who may fly; flying, jump rises and sneak sinks;
     * forward with sprint held sprints; the input moves the player; landing ends flight.
     */
    @Override
    public void m_8107_() {
        var options = f_108619_.f_91066_;
        boolean wasJumping = f_108618_.f_108572_;
        f_108618_.f_108567_ = impulse(options.f_92085_.m_90857_(), options.f_92087_.m_90857_());
        f_108618_.f_108566_ = impulse(options.f_92086_.m_90857_(), options.f_92088_.m_90857_());
        f_108618_.f_108572_ = options.f_92089_.m_90857_();
        f_108618_.f_108573_ = options.f_92090_.m_90857_();
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        Abilities abilities = m_150110_();
        if (jumpTriggerTime > 0) --jumpTriggerTime;
        if (abilities.f_35936_ && !wasJumping && f_108618_.f_108572_ && !m_20159_()) {
            if (jumpTriggerTime == 0) jumpTriggerTime = 7;
            else {
                abilities.f_35935_ = !abilities.f_35935_;
                m_6885_();
                jumpTriggerTime = 0;
            }
        }
        if (abilities.f_35935_ && !m_20159_()) {
            int vertical = (f_108618_.f_108572_ ? 1 : 0) - (f_108618_.f_108573_ ? 1 : 0);
            if (vertical != 0) m_20256_(m_20184_().m_82520_(0.0D, vertical * abilities.getFlyingSpeed() * 3.0F, 0.0D));
        }
        boolean forward = f_108618_.f_108567_ > 0.0F;
        if (!m_20142_() && forward && options.f_92091_.m_90857_() && !m_20159_() && !m_6117_() && (m_36324_().m_38702_() > 6 || abilities.f_35936_))
            sprint(true);
        else if (m_20142_() && (!forward || f_19862_)) sprint(false);
        f_20900_ = f_108618_.f_108566_;
        f_20902_ = f_108618_.f_108567_;
        f_20899_ = f_108618_.f_108572_;
        super.m_8107_();
        if (m_20096_() && abilities.f_35935_ && !m_7500_() && !m_5833_()) {
            abilities.f_35935_ = false;
            m_6885_();
        }
    }

    /** tick, then sendPosition: a player on foot sends where he now is (a rider is moved with his mount by the server). */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_20159_()) send(new ServerboundMovePlayerPacket.PosRot(m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_(), m_20096_()));
    }

    /** onUpdateAbilities: the client's flight goes to the server. */
    @Override
    public void m_6885_() { send(new ServerboundPlayerAbilitiesPacket(m_150110_())); }

    private void sprint(boolean on) {
        m_6858_(on);
        send(new ServerboundPlayerCommandPacket(on ? ServerboundPlayerCommandPacket.Action.START_SPRINTING : ServerboundPlayerCommandPacket.Action.STOP_SPRINTING));
    }

    private void send(Packet<?> packet) { if (f_108619_.f_91072_ != null) f_108619_.f_91072_.toServer.accept(packet); }

    private static float impulse(boolean positive, boolean negative) { return positive == negative ? 0f : positive ? 1f : -1f; }
}
