// Stand-in for Minecraft's net.minecraft.world.BossEvent: a boss bar's id, name, progress, colour and overlay.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

/**
 * The three flags have setters but no getters here, and the overlay is set only by the
 * constructor. Vanilla offers getters for all four and a setter for the overlay.
 */
public abstract class BossEvent {
    private final UUID id;
    /** name */ protected Component f_18840_;
    /** progress */ protected float f_146638_ = 1.0F;
    /** color */ protected BossBarColor f_18841_;
    /** overlay */ protected BossBarOverlay f_18842_;
    /** darkenScreen, playBossMusic, createWorldFog */ protected boolean f_18843_, f_18844_, f_18845_;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) { this.id = id; this.f_18840_ = name; this.f_18841_ = color; this.f_18842_ = overlay; }

    /** getId */ public UUID m_18860_() { return id; }
    /** getName */ public Component m_18861_() { return f_18840_; }
    /** setName */ public void m_6456_(Component name) { f_18840_ = name; }
    /** getProgress */ public float m_142717_() { return f_146638_; }
    /** setProgress */ public void m_142711_(float p) { f_146638_ = p; }
    /** getColor */ public BossBarColor m_18862_() { return f_18841_; }
    /** setColor */ public void m_6451_(BossBarColor c) { f_18841_ = c; }
    /** setDarkenScreen */ public BossEvent m_7003_(boolean v) { f_18843_ = v; return this; }
    /** setPlayBossMusic */ public BossEvent m_7005_(boolean v) { f_18844_ = v; return this; }
    /** setCreateWorldFog */ public BossEvent m_7006_(boolean v) { f_18845_ = v; return this; }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
