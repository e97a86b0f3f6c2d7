// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: an active effect: duration, amplifier, flags, hidden lower effect, ticking, NBT.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final MobEffect f_19502_;       // effect
    private int f_19503_;                   // duration
    private int f_19504_;                   // amplifier
    private boolean f_19506_;               // ambient
    private boolean f_19508_;               // visible
    private boolean f_19509_;               // showIcon
    private MobEffectInstance f_19510_;     // hiddenEffect

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) { this(effect, duration, amplifier, ambient, visible, showIcon, null); }

    /**
     * Unlike vanilla, no factor data, which drives the darkness effect's fade, is created or kept.
     */
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon, MobEffectInstance hidden) {
        this.f_19502_ = effect;
        this.f_19503_ = duration;
        this.f_19504_ = amplifier;
        this.f_19506_ = ambient;
        this.f_19508_ = visible;
        this.f_19509_ = showIcon;
        this.f_19510_ = hidden;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this.f_19502_ = other.f_19502_;
        this.setDetailsFrom(other);
        this.curativeItems = other.curativeItems == null ? null : new java.util.ArrayList<>(other.curativeItems);
    }

    void setDetailsFrom(MobEffectInstance other) {
        this.f_19503_ = other.f_19503_;
        this.f_19504_ = other.f_19504_;
        this.f_19506_ = other.f_19506_;
        this.f_19508_ = other.f_19508_;
        this.f_19509_ = other.f_19509_;
    }

    /** Merges a newly applied instance of the same effect; true when anything changed. */
    public boolean m_19558_(MobEffectInstance other) {
        // A different effect returns false with nothing changed, whereas vanilla only logs a
        // warning and merges anyway.
        if (this.f_19502_ != other.f_19502_) return false;
        boolean changed = false;
        if (other.f_19504_ > this.f_19504_) {
            if (other.isShorterDurationThan(this)) {
                MobEffectInstance hidden = this.f_19510_;
                this.f_19510_ = new MobEffectInstance(this);
                this.f_19510_.f_19510_ = hidden;
            }
            this.f_19504_ = other.f_19504_;
            this.f_19503_ = other.f_19503_;
            changed = true;
        } else if (this.isShorterDurationThan(other)) {
            if (other.f_19504_ == this.f_19504_) {
                this.f_19503_ = other.f_19503_;
                changed = true;
            } else if (this.f_19510_ == null) {
                this.f_19510_ = new MobEffectInstance(other);
            } else {
                this.f_19510_.m_19558_(other);
            }
        }
        if (!other.f_19506_ && this.f_19506_ || changed) {
            this.f_19506_ = other.f_19506_;
            changed = true;
        }
        if (other.f_19508_ != this.f_19508_) {
            this.f_19508_ = other.f_19508_;
            changed = true;
        }
        if (other.f_19509_ != this.f_19509_) {
            this.f_19509_ = other.f_19509_;
            changed = true;
        }
        return changed;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !this.m_267577_() && (this.f_19503_ < other.f_19503_ || other.m_267577_());
    }

    public MobEffect m_19544_() { return f_19502_; }
    public int m_19557_() { return f_19503_; }
    public int m_19564_() { return f_19504_; }
    public boolean m_19571_() { return f_19506_; }
    public boolean m_19572_() { return f_19508_; }
    public boolean m_19575_() { return f_19509_; }
    public boolean m_267577_() { return f_19503_ == INFINITE_DURATION; }
    public String m_19576_() { return f_19502_.m_19481_(); }

    private java.util.List<net.minecraft.world.item.ItemStack> curativeItems;
    /** Forge: items that cure this instance (the effect's own list unless set). */
    public java.util.List<net.minecraft.world.item.ItemStack> getCurativeItems() {
        if (curativeItems == null) curativeItems = f_19502_.getCurativeItems();
        return curativeItems;
    }
    public void setCurativeItems(java.util.List<net.minecraft.world.item.ItemStack> items) { this.curativeItems = items; }

    /** One tick: applies the effect when due, counts down, falls back to the hidden effect; false once used up. */
    public boolean m_19552_(LivingEntity entity, Runnable onHiddenExpired) {
        if (this.hasRemainingDuration()) {
            int tick = this.m_267577_() ? entity.f_19797_ : this.f_19503_;
            if (this.f_19502_.m_6584_(tick, this.f_19504_)) this.f_19502_.m_6742_(entity, this.f_19504_);
            this.tickDownDuration();
            if (this.f_19503_ == 0 && this.f_19510_ != null) {
                this.setDetailsFrom(this.f_19510_);
                this.f_19510_ = this.f_19510_.f_19510_;
                onHiddenExpired.run();
            }
        }
        return this.hasRemainingDuration();
    }

    private boolean hasRemainingDuration() { return this.m_267577_() || this.f_19503_ > 0; }

    private void tickDownDuration() {
        if (this.f_19510_ != null) this.f_19510_.tickDownDuration();
        if (!this.m_267577_()) --this.f_19503_;
    }

    public CompoundTag m_19555_(CompoundTag tag) {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(this.f_19502_);
        tag.m_128359_("forge:id", String.valueOf(id));
        tag.m_128344_("Amplifier", (byte) this.f_19504_);
        tag.m_128405_("Duration", this.f_19503_);
        tag.m_128379_("Ambient", this.f_19506_);
        tag.m_128379_("ShowParticles", this.f_19508_);
        tag.m_128379_("ShowIcon", this.f_19509_);
        // Curative items and factor data are not written, unlike Forge's save.
        if (this.f_19510_ != null) tag.m_128365_("HiddenEffect", this.f_19510_.m_19555_(new CompoundTag()));
        return tag;
    }

    public static MobEffectInstance m_19560_(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("forge:id"));
        MobEffect effect = id == null ? null : BuiltInRegistries.f_256974_.m_7745_(id);
        return effect == null ? null : loadSpecifiedEffect(effect, tag);
    }

    private static MobEffectInstance loadSpecifiedEffect(MobEffect effect, CompoundTag tag) {
        int amplifier = tag.m_128445_("Amplifier");
        int duration = tag.m_128451_("Duration");
        boolean ambient = tag.m_128471_("Ambient");
        boolean visible = !tag.m_128425_("ShowParticles", 1) || tag.m_128471_("ShowParticles");
        boolean showIcon = tag.m_128425_("ShowIcon", 1) ? tag.m_128471_("ShowIcon") : visible;
        MobEffectInstance hidden = tag.m_128425_("HiddenEffect", 10) ? loadSpecifiedEffect(effect, tag.m_128469_("HiddenEffect")) : null;
        // Curative items and factor data are not read back either.
        return new MobEffectInstance(effect, duration, Math.max(amplifier, 0), ambient, visible, showIcon, hidden);
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        if ((this.f_19503_ <= 32147 && other.f_19503_ <= 32147 || this.f_19506_ == other.f_19506_) && this.f_19506_ != other.f_19506_) return this.f_19506_ ? 1 : -1;
        // Differing ambient flags decide the order only when both durations are at most 32147;
        // every other case goes by colour alone, while vanilla also compares the ambient flag,
        // infinite duration and remaining duration before colour.
        return Integer.compare(this.f_19502_.m_19484_(), other.f_19502_.m_19484_());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MobEffectInstance other && f_19503_ == other.f_19503_ && f_19504_ == other.f_19504_
                && f_19506_ == other.f_19506_ && f_19502_.equals(other.f_19502_);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * (31 * f_19502_.hashCode() + f_19503_) + f_19504_) + (f_19506_ ? 1 : 0);
    }

    @Override
    public String toString() {
        // Vanilla also appends the particle and icon flags when they are off; this stub leaves
        // them out.
        return m_19576_() + (f_19504_ > 0 ? " x " + (f_19504_ + 1) : "") + ", Duration: " + (m_267577_() ? "infinite" : f_19503_);
    }
}
