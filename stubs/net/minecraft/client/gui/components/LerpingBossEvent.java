// Stand-in for Minecraft's net.minecraft.client.gui.components.LerpingBossEvent: the client's copy of a boss bar, easing its shown progress toward the target.
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
    private static final long LERP_MILLIS = 100L;
    protected float f_93701_;
    protected long f_93702_;

    public LerpingBossEvent(UUID id, Component name, float progress, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay, boolean darkenScreen, boolean playMusic, boolean createWorldFog) {
        super(id, name, color, overlay);
        this.f_93701_ = progress;
        this.f_146638_ = progress;
        this.f_93702_ = System.currentTimeMillis();
        m_7003_(darkenScreen);
        m_7005_(playMusic);
        m_7006_(createWorldFog);
    }

    /** setProgress: the new target; the shown value eases toward it */
    @Override public void m_142711_(float progress) {
        this.f_146638_ = m_142717_();
        this.f_93701_ = progress;
        this.f_93702_ = System.currentTimeMillis();
    }
    /** Host: the progress being eased toward. */
    public float target() { return f_93701_; }
    /** getProgress */
    @Override public float m_142717_() {
        float t = Math.min(1f, (System.currentTimeMillis() - f_93702_) / (float) LERP_MILLIS);
        return f_146638_ + (f_93701_ - f_146638_) * t;
    }
}
