/*
 * Plays a looping battle theme while OrionHud.active() reports a fight, fading it in and out, and
 * gives way whenever MediaClient.musicOwned() is true. At the end of each client tick where
 * m_91104_() is false, tick discards a finished sound or one not reported playing for over 20
 * ticks. It then follows the same boss by UUID while that boss is still listed, and otherwise the
 * nearest one. tick only sets BattleSound.target; the sound's own update moves f_119573_ toward it
 * and stops at silence.
 */
package dev.belnerix.orionextras.client;

import dev.belnerix.media.client.MediaClient;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.orionextras.OrionSounds;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OrionMusic {
    private static BattleSound sound;
    private static UUID boss;
    public static int starts;
    public static boolean active;

    public static boolean owned() { return sound != null && !sound.m_7801_(); }
    public static int instances() { return owned() ? 1 : 0; }
    public static float gain() { return owned() ? sound.m_7769_() : 0.0F; }
    public static boolean audible() { return owned() && Minecraft.m_91087_().m_91106_()
            .m_120403_(sound) && gain() > 0 && Minecraft.m_91087_().f_91066_
            .m_92147_(SoundSource.MUSIC) > 0; }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91104_()) return;

        if (sound != null) {
            if (sound.m_7801_()) { sound.stopNow(); sound = null; }
            else if (!mc.m_91106_().m_120403_(sound) && ++sound.age > 20){ sound.stopNow(); sound = null; }
        }
        if (MediaClient.musicOwned()) {
            if (sound != null) { sound.stopNow(); sound = null; }
            active = false;
            boss = null;
            return;
        }
        var bots = OrionHud.active();
        OrionEntity selected = bots.stream().filter(b -> b.m_20148_().equals(boss)).findFirst()
                .orElse(bots.isEmpty() ? null : bots.get(0));
        active = selected != null;
        // A music level of zero takes the else branch, which fades the theme out and forgets the
        // boss.
        if (active && mc.f_91066_.m_92147_(SoundSource.MUSIC) > 0) {
            boss = selected.m_20148_();
            if (sound == null) {
                // Only when no BattleSound exists is one created and counted in starts; an
                // existing one just gets its target raised again.
                mc.m_91397_().m_120186_(); // stop vanilla music before the battle theme starts
                sound = new BattleSound();
                mc.m_91106_().m_120367_(sound);
                ++starts;
            }
            sound.target = .72F;
        } else {
            boss = null;
            if (sound != null) sound.target = 0;
        }
    }

    private static final class BattleSound extends AbstractTickableSoundInstance {
        float target; int age;
        BattleSound() {
            super(OrionSounds.BATTLE, SoundSource.MUSIC, RandomSource.m_216327_());
            // f_119573_ starts at .001, the same floor at which a zero target stops the sound.
            f_119578_ = true; f_119579_ = 0; f_119582_ = true;
            f_119580_ = SoundInstance.Attenuation.NONE; f_119573_ = .001F; f_119574_ = 1;
        }
        @Override public boolean m_7784_() { return true; }
        @Override public void m_7788_() {
            // Each update moves at most +0.025 or -0.04. From .001 to .72 takes 29 updates, and
            // from .72 to the stop floor takes 18.
            f_119573_ += Math.max(-.04F, Math.min(.025F, target - f_119573_));
            if (target == 0 && f_119573_ <= .001F) stopNow();
        }
        void stopNow() {
            // Both tick and m_7788_ end the sound through this method, so m_119609_ and the
            // m_120399_ call on the manager always run together.
            m_119609_(); Minecraft.m_91087_().m_91106_().m_120399_(this);
        }
    }

    private OrionMusic() {
    }
}
