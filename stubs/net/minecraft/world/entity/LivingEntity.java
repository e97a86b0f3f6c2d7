// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: entity with health, attributes, effects, equipment and the Forge hurt/heal/death path.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> f_20961_ = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135029_); // DATA_HEALTH_ID

    private final AttributeMap attributes;
    private final CombatTracker f_20944_ = new CombatTracker(this);
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);
    protected Brain<?> brain = new Brain<>();
    public int f_20916_;            // hurtTime
    public int f_20917_;            // hurtDuration
    public int f_20919_;            // deathTime
    public boolean f_20911_;        // swinging
    public InteractionHand f_20912_; // swingingArm
    public int f_20913_;            // swingTime
    public float f_20900_, f_20901_, f_20902_; // xxa, yya, zza
    public float f_20883_, f_20884_; // yBodyRot, yBodyRotO
    public float f_20885_, f_20886_; // yHeadRot, yHeadRotO
    protected boolean f_20899_;     // jumping
    protected Player f_20888_;      // lastHurtByPlayer
    protected int f_20889_;         // lastHurtByPlayerTime
    protected boolean f_20890_;     // dead
    protected float f_20898_;       // lastHurt
    protected int f_20891_;         // noActionTime
    private DamageSource f_20958_;  // lastDamageSource
    private long f_20930_;          // lastDamageStamp
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private float absorptionAmount;
    private float speed;
    protected ItemStack f_20935_ = ItemStack.f_41583_; // useItem
    protected int f_20936_;          // useItemRemaining
    private boolean effectsDirty = true;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.m_21153_(this.m_21233_());
        this.f_19850_ = true;
        this.m_274367_(0.6F);
        this.f_20883_ = this.m_146908_();
        this.f_20885_ = this.m_146908_();
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(f_20961_, 1.0F);
    }

    /**
     * Forge's swim speed, nametag distance, entity gravity and step height attributes are not
     * added here, unlike the Forge builder.
     */
    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    // ---- attributes ----
    public AttributeMap m_21204_() { return attributes; }
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }
    public double m_21172_(Attribute attribute) { return attributes.m_22185_(attribute); }
    public Brain<?> m_6274_() { return brain; }
    public MobType m_6336_() { return MobType.f_21640_; }
    public float m_6113_() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }

    // ---- health ----
    public float m_21223_() { return this.f_19804_.m_135370_(f_20961_); }
    public void m_21153_(float health) { this.f_19804_.m_135381_(f_20961_, Mth.m_14036_(health, 0.0F, this.m_21233_())); }
    public final float m_21233_() { return (float) this.m_21133_(Attributes.f_22276_); }
    public boolean m_21224_() { return this.m_21223_() <= 0.0F; }
    @Override
    public boolean m_6084_() { return !this.m_213877_() && this.m_21223_() > 0.0F; }
    public float m_6103_() { return absorptionAmount; }
    public void m_7911_(float amount) { absorptionAmount = Math.max(0.0F, amount); }
    public int m_21230_() { return Mth.m_14107_(this.m_21133_(Attributes.f_22284_)); }
    public CombatTracker m_21231_() { return f_20944_; }

    public void m_5634_(float amount) {
        amount = ForgeEventFactory.onLivingHeal(this, amount);
        if (amount <= 0) return;
        float health = this.m_21223_();
        if (health > 0.0F) this.m_21153_(health + amount);
    }

    // ---- tick ----
    @Override
    public void m_8119_() {
        if (ForgeHooks.onLivingTick(this)) return;
        super.m_8119_();
        this.updatingUsingItem();
        if (!this.m_9236_().f_46443_) this.detectEquipmentUpdates();
        this.m_8107_();
        this.f_20884_ = this.f_20883_;
        this.f_20886_ = this.f_20885_;
        this.f_20921_ = this.f_20922_;
        if (this.f_20911_) {
            // The swing always lasts 6 ticks in this stub; Minecraft shortens it with Haste and
            // lengthens it with Mining Fatigue.
            if (++this.f_20913_ >= 6) { this.f_20913_ = 0; this.f_20911_ = false; }
        } else this.f_20913_ = 0;
        this.f_20922_ = (float) this.f_20913_ / 6.0F;
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (this.m_21224_()) this.m_6153_();
        if (this.f_20916_ > 0) --this.f_20916_;
        if (this.f_19802_ > 0) --this.f_19802_;
        if (this.f_20889_ > 0) --this.f_20889_;
        else this.f_20888_ = null;
        if (this.lastHurtByMob != null && (!this.lastHurtByMob.m_6084_() || this.f_19797_ - this.lastHurtByMobTimestamp > 100)) this.m_6703_(null);
        this.tickEffects();
    }

    protected void m_6153_() {
        ++this.f_20919_;
        if (this.f_20919_ >= 20 && !this.m_9236_().f_46443_ && !this.m_213877_()) {
            this.m_9236_().m_7605_(this, (byte) 60);
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    public void m_8107_() {
        Vec3 v = this.m_20184_();
        double x = Math.abs(v.f_82479_) < 0.003D ? 0.0D : v.f_82479_;
        double y = Math.abs(v.f_82480_) < 0.003D ? 0.0D : v.f_82480_;
        double z = Math.abs(v.f_82481_) < 0.003D ? 0.0D : v.f_82481_;
        this.m_20334_(x, y, z);
        if (this.isImmobile()) {
            this.f_20899_ = false;
            this.f_20900_ = 0.0F;
            this.f_20902_ = 0.0F;
        } else if (!this.m_9236_().f_46443_) {
            this.serverAiStep();
        }
        // This stub jumps on every grounded tick while jumping is set, with no 10-tick jump delay
        // and no swimming up in water or lava, unlike Minecraft.
        if (this.f_20899_ && this.m_20096_()) this.m_6135_();
        this.f_20900_ *= 0.98F;
        this.f_20902_ *= 0.98F;
        this.m_7023_(new Vec3(this.f_20900_, this.f_20901_, this.f_20902_));
    }

    protected boolean isImmobile() { return this.m_21224_(); }

    protected void serverAiStep() { }

    protected void m_6135_() {
        Vec3 v = this.m_20184_();
        // No sprint jump boost is added here; Minecraft also pushes a sprinting entity forward by
        // 0.2 in the direction it faces.
        this.m_20334_(v.f_82479_, 0.42F + this.m_285755_(), v.f_82481_);
        this.f_19812_ = true;
        ForgeHooks.onLivingJump(this);
    }

    public float m_285755_() {
        return this.m_21023_(MobEffects.f_19603_) ? 0.1F * (this.m_21124_(MobEffects.f_19603_).m_19564_() + 1) : 0.0F;
    }

    public void m_7023_(Vec3 input) {
        // The gravity is fixed here, so Forge's entity gravity attribute has no effect in this
        // stub, unlike Forge.
        double gravity = 0.08D;
        if (this.m_20184_().f_82480_ <= 0.0D && this.m_21023_(MobEffects.f_19591_)) gravity = 0.01D;
        // Block friction is fixed at 0.6 in this stub, while Minecraft reads the friction of the
        // block below, so ice and slime blocks behave like ordinary ground here; water, lava and
        // elytra flight have no movement of their own either.
        float blockFriction = 0.6F;
        float friction = this.m_20096_() ? blockFriction * 0.91F : 0.91F;
        float moveSpeed = this.m_20096_() ? this.m_6113_() * (0.21600002F / (blockFriction * blockFriction * blockFriction)) : 0.02F;
        this.m_19920_(moveSpeed, input);
        this.m_6478_(MoverType.SELF, this.m_20184_());
        Vec3 v = this.m_20184_();
        double y = v.f_82480_;
        if (this.m_21023_(MobEffects.f_19620_)) y += (0.05D * (this.m_21124_(MobEffects.f_19620_).m_19564_() + 1) - y) * 0.2D;
        else if (!this.m_20068_()) y -= gravity;
        this.m_20334_(v.f_82479_ * friction, y * 0.98F, v.f_82481_ * friction);
        this.m_267651_(false);
    }

    public void m_19920_(float amount, Vec3 input) {
        double len = input.m_82556_();
        if (len < 1.0E-7D) return;
        Vec3 dir = (len > 1.0D ? input.m_82541_() : input).m_82490_(amount);
        float sin = Mth.m_14031_(this.m_146908_() * ((float) Math.PI / 180F)), cos = Mth.m_14089_(this.m_146908_() * ((float) Math.PI / 180F));
        this.m_20256_(this.m_20184_().m_82549_(new Vec3(dir.f_82479_ * cos - dir.f_82481_ * sin, dir.f_82480_, dir.f_82481_ * cos + dir.f_82479_ * sin)));
    }

    // ---- damage ----
    /** kill: a living entity is hurt by genericKill for everything it has, so its death (and what cancels it) runs. */
    @Override public void m_6074_() { this.m_6469_(this.m_269291_().m_287172_(), Float.MAX_VALUE); }
    /** Below the world a living entity takes void damage each tick instead of vanishing. */
    @Override
    protected void m_6088_() { this.m_6469_(this.m_269291_().m_269079_(net.minecraft.world.damagesource.DamageTypes.f_268724_), 4.0F); }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!ForgeHooks.onLivingAttack(this, source, amount)) return false;
        if (this.m_6673_(source)) return false;
        if (this.m_9236_().f_46443_) return false;
        if (this.m_21224_()) return false;
        if (source.m_269533_(DamageTypeTags.f_268745_) && this.m_21023_(MobEffects.f_19607_)) return false;
        // Unlike Minecraft, a sleeping entity is not woken here, and a raised shield never blocks
        // the damage, because this stub does no shield check.
        this.f_20891_ = 0;
        boolean fresh = true;
        if ((float) this.f_19802_ > 10.0F && !source.m_269533_(DamageTypeTags.f_273918_)) {
            if (amount <= this.f_20898_) return false;
            this.m_6475_(source, amount - this.f_20898_);
            this.f_20898_ = amount;
            fresh = false;
        } else {
            this.f_20898_ = amount;
            this.f_19802_ = 20;
            this.m_6475_(source, amount);
            this.f_20917_ = 10;
            this.f_20916_ = this.f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living) this.m_6703_(living);
            if (attacker instanceof Player player) {
                this.f_20889_ = 100;
                this.f_20888_ = player;
            }
        }
        if (fresh) {
            this.m_9236_().m_7605_(this, (byte) 2);
            this.m_5834_();
            if (attacker != null && !source.m_269533_(DamageTypeTags.f_268415_)) {
                double dx = attacker.m_20185_() - this.m_20185_(), dz = attacker.m_20189_() - this.m_20189_();
                while (dx * dx + dz * dz < 1.0E-4D) { dx = (Math.random() - Math.random()) * 0.01D; dz = (Math.random() - Math.random()) * 0.01D; }
                this.m_147240_(0.4F, dx, dz);
            }
        }
        if (this.m_21224_()) {
            if (!this.m_21262_(source)) {
                SoundEvent sound = this.m_5592_();
                if (fresh && sound != null) this.m_5496_(sound, 1.0F, 1.0F);
                this.m_6667_(source);
            }
        } else if (fresh) {
            SoundEvent sound = this.m_7975_(source);
            if (sound != null) this.m_5496_(sound, 1.0F, 1.0F);
        }
        this.f_20958_ = source;
        this.f_20930_ = this.m_9236_().m_46467_();
        return true;
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (!this.m_6673_(source)) {
            amount = ForgeHooks.onLivingHurt(this, source, amount);
            if (amount <= 0) return;
            amount = this.m_21161_(source, amount);
            amount = this.m_6515_(source, amount);
            float dealt = Math.max(amount - this.m_6103_(), 0.0F);
            this.m_7911_(this.m_6103_() - (amount - dealt));
            float absorbed = amount - dealt;
            dealt = ForgeHooks.onLivingDamage(this, source, dealt);
            if (dealt != 0.0F) {
                this.f_20944_.m_289194_(source, dealt);
                this.m_21153_(this.m_21223_() - dealt);
                this.m_7911_(this.m_6103_() - dealt);
            }
        }
    }

    protected float m_21161_(DamageSource source, float amount) {
        if (!source.m_269533_(DamageTypeTags.f_268490_)) {
            this.m_6472_(source, amount);
            amount = CombatRules.m_19272_(amount, (float) this.m_21230_(), (float) this.m_21133_(Attributes.f_22285_));
        }
        return amount;
    }

    protected float m_6515_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268437_)) return amount;
        if (this.m_21023_(MobEffects.f_19606_) && !source.m_269533_(DamageTypeTags.f_268630_)) {
            int reduction = (this.m_21124_(MobEffects.f_19606_).m_19564_() + 1) * 5;
            amount = Math.max(amount * (25 - reduction) / 25.0F, 0.0F);
        }
        if (amount <= 0.0F) return 0.0F;
        if (source.m_269533_(DamageTypeTags.f_268413_)) return amount;
        int protection = EnchantmentHelper.m_44856_(this.m_6168_(), source);
        if (protection > 0) amount = CombatRules.m_19269_(amount, (float) protection);
        return amount;
    }

    protected void m_6472_(DamageSource source, float amount) { }

    protected SoundEvent m_7975_(DamageSource source) { return null; }
    protected SoundEvent m_5592_() { return null; }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = ForgeHooks.onLivingKnockBack(this, (float) strength, x, z);
        if (event.isCanceled()) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0D - this.m_21133_(Attributes.f_22278_);
        if (strength > 0.0D) {
            this.f_19812_ = true;
            Vec3 v = this.m_20184_();
            Vec3 push = new Vec3(x, 0.0D, z).m_82541_().m_82490_(strength);
            this.m_20334_(v.f_82479_ / 2.0D - push.f_82479_, this.m_20096_() ? Math.min(0.4D, v.f_82480_ / 2.0D + strength) : v.f_82480_, v.f_82481_ / 2.0D - push.f_82481_);
        }
    }

    protected boolean m_21262_(DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) return false;
        ItemStack totem = null;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = this.m_21120_(hand);
            // No totem use event is posted in this stub, so the totem cannot be vetoed, unlike
            // Forge.
            if (held.m_150930_(Items.f_42747_)) {
                totem = held.m_41777_();
                held.m_41774_(1);
                break;
            }
        }
        if (totem != null) {
            this.m_21153_(1.0F);
            this.m_21219_();
            this.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 900, 1));
            this.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 1));
            this.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 800, 0));
            this.m_9236_().m_7605_(this, (byte) 35);
        }
        return totem != null;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        float[] ret = ForgeHooks.onLivingFall(this, distance, multiplier);
        if (ret == null) return false;
        distance = ret[0];
        multiplier = ret[1];
        boolean handled = super.m_142535_(distance, multiplier, source);
        MobEffectInstance jump = this.m_21124_(MobEffects.f_19603_);
        float boost = jump == null ? 0.0F : (float) (jump.m_19564_() + 1);
        // Types in the fall-damage-immune tag still take damage in this stub, and no fall sound
        // plays, unlike Minecraft.
        int damage = Mth.m_14167_((distance - 3.0F - boost) * multiplier);
        if (damage > 0) {
            this.m_6469_(source, (float) damage);
            return true;
        }
        return handled;
    }

    public void m_6667_(DamageSource source) {
        if (ForgeHooks.onLivingDeath(this, source)) return;
        if (!this.m_213877_() && !this.f_20890_) {
            Entity attacker = source.m_7639_();
            LivingEntity killer = this.m_21232_();
            if (killer != null) killer.m_5993_(this, 0, source);
            // This stub does not stop sleeping and places no wither rose, and it passes 0 as the
            // score instead of the entity's death score, unlike Minecraft.
            this.f_20890_ = true;
            this.f_20944_.m_19296_();
            if (this.m_9236_() instanceof ServerLevel server) {
                if (attacker == null || attacker.m_214076_(server, this)) this.m_6668_(source);
                this.m_9236_().m_7605_(this, (byte) 3);
            }
            this.m_20124_(Pose.DYING);
        }
    }

    public void m_5993_(Entity killed, int score, DamageSource source) { }

    public LivingEntity m_21232_() {
        if (this.f_20888_ != null) return this.f_20888_;
        return this.lastHurtByMob;
    }

    protected void m_6668_(DamageSource source) {
        Entity attacker = source.m_7639_();
        int looting = ForgeHooks.getLootingLevel(this, source, attacker instanceof LivingEntity killer ? EnchantmentHelper.m_44930_(killer) : 0);
        this.captureDrops(new ArrayList<>());
        boolean recentlyHit = this.f_20889_ > 0;
        // No loot table is rolled here; only the custom death loot hook runs, whereas Minecraft
        // also drops the type's loot table items.
        if (this.m_6125_() && this.m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46135_)) this.m_7472_(source, looting, recentlyHit);
        this.m_5907_();
        this.dropExperience();
        Collection<ItemEntity> drops = this.captureDrops(null);
        if (!ForgeHooks.onLivingDrops(this, source, drops, looting, recentlyHit)) drops.forEach(e -> this.m_9236_().m_7967_(e));
    }

    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) { }
    protected void m_5907_() { }

    protected void dropExperience() {
        // The mob loot game rule and whether the entity should drop experience are not checked
        // here, unlike Minecraft, so a recent player hit alone makes it drop.
        if (this.m_9236_() instanceof ServerLevel server && this.f_20889_ > 0) {
            int xp = ForgeEventFactory.getExperienceDrop(this, this.f_20888_, this.m_213860_());
            net.minecraft.world.entity.ExperienceOrb.m_147082_(server, this.m_20182_(), xp);
        }
    }

    public int m_213860_() { return 0; }

    public LivingEntity m_21188_() { return lastHurtByMob; }
    public int m_21213_() { return lastHurtByMobTimestamp; }
    public void m_6703_(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = this.f_19797_; }
    public LivingEntity m_21214_() { return lastHurtMob; }
    public void m_21335_(Entity target) {
        lastHurtMob = target instanceof LivingEntity l ? l : null;
        lastHurtMobTimestamp = this.f_19797_;
    }

    // ---- effects ----
    public boolean m_7301_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != Event.Result.DEFAULT) return event.getResult() == Event.Result.ALLOW;
        if (this.m_6336_() == MobType.f_21641_) {
            MobEffect effect = instance.m_19544_();
            return effect != MobEffects.f_19605_ && effect != MobEffects.f_19614_;
        }
        return true;
    }

    public final boolean m_7292_(MobEffectInstance instance) { return this.m_147207_(instance, null); }

    public boolean m_147207_(MobEffectInstance instance, Entity source) {
        if (!this.m_7301_(instance)) return false;
        MobEffectInstance old = this.activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            this.activeEffects.put(instance.m_19544_(), instance);
            this.onEffectAdded(instance, source);
            return true;
        } else if (old.m_19558_(instance)) {
            this.m_141973_(old, true, source);
            return true;
        }
        return false;
    }

    public void m_147215_(MobEffectInstance instance, Entity source) {
        if (this.m_7301_(instance)) {
            MobEffectInstance old = this.activeEffects.put(instance.m_19544_(), instance);
            if (old == null) this.onEffectAdded(instance, source);
            else this.m_141973_(instance, true, source);
        }
    }

    public boolean m_21023_(MobEffect effect) { return this.activeEffects.containsKey(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return this.activeEffects.get(effect); }
    public Collection<MobEffectInstance> m_21220_() { return this.activeEffects.values(); }

    public MobEffectInstance m_6234_(MobEffect effect) { return this.activeEffects.remove(effect); }

    public boolean m_21195_(MobEffect effect) {
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect))) return false;
        MobEffectInstance removed = this.m_6234_(effect);
        if (removed != null) {
            this.m_7285_(removed);
            return true;
        }
        return false;
    }

    public boolean m_21219_() {
        if (this.m_9236_().f_46443_) return false;
        boolean any = false;
        for (MobEffectInstance instance : List.copyOf(this.activeEffects.values())) {
            if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, instance.m_19544_()))) continue;
            if (this.activeEffects.remove(instance.m_19544_(), instance)) {
                this.m_7285_(instance);
                any = true;
            }
        }
        return any;
    }

    protected void tickEffects() {
        Iterator<MobEffect> it = this.activeEffects.keySet().iterator();
        try {
        while (it.hasNext()) {
            MobEffect effect = it.next();
            MobEffectInstance instance = this.activeEffects.get(effect);
            if (!instance.m_19552_(this, () -> this.m_141973_(instance, true, null))) {
                if (!this.m_9236_().f_46443_ && !MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance))) {
                    it.remove();
                    this.m_7285_(instance);
                }
            } else if (instance.m_19557_() % 600 == 0) {
                this.m_141973_(instance, false, null);
            }
        }
        } catch (java.util.ConcurrentModificationException ignored) {
            // an effect tick changed the effect map (as in vanilla, the rest waits for the next tick)
        }
        if (this.effectsDirty) {
            if (!this.m_9236_().f_46443_) this.m_21210_();
            this.effectsDirty = false;
        }
    }

    protected void onEffectAdded(MobEffectInstance instance, Entity source) {
        this.effectsDirty = true;
        if (!this.m_9236_().f_46443_) instance.m_19544_().m_6385_(this, this.m_21204_(), instance.m_19564_());
    }

    protected void m_141973_(MobEffectInstance instance, boolean reapply, Entity source) {
        this.effectsDirty = true;
        if (reapply && !this.m_9236_().f_46443_) {
            MobEffect effect = instance.m_19544_();
            effect.m_6386_(this, this.m_21204_(), instance.m_19564_());
            effect.m_6385_(this, this.m_21204_(), instance.m_19564_());
        }
    }

    protected void m_7285_(MobEffectInstance instance) {
        this.effectsDirty = true;
        if (!this.m_9236_().f_46443_) instance.m_19544_().m_6386_(this, this.m_21204_(), instance.m_19564_());
    }

    // ---- equipment / hands ----
    public ItemStack m_6844_(EquipmentSlot slot) { return this.equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { this.equipment.put(slot, stack); }

    public Iterable<ItemStack> m_6168_() {
        List<ItemStack> list = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) list.add(this.m_6844_(slot));
        return list;
    }

    public ItemStack m_21205_() { return this.m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return this.m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack m_21120_(InteractionHand hand) { return this.m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { this.m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    private final Map<EquipmentSlot, ItemStack> lastEquipment = new java.util.EnumMap<>(EquipmentSlot.class);

    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = this.lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            ItemStack now = this.m_6844_(slot);
            if (!ItemStack.m_41728_(before, now)) {
                MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent(this, slot, before, now));
                if (!before.m_41619_()) this.attributes.m_22161_(before.m_41638_(slot));
                if (!now.m_41619_()) this.attributes.m_22178_(now.m_41638_(slot));
                this.lastEquipment.put(slot, now.m_41777_());
            }
        }
    }

    public void m_6674_(InteractionHand hand) {
        // The fixed threshold of 3 is half of this stub's fixed swing length; no swing animation
        // packet is broadcast, unlike Minecraft.
        if (!this.f_20911_ || this.f_20913_ >= 3 || this.f_20913_ < 0) {
            this.f_20913_ = -1;
            this.f_20911_ = true;
            this.f_20912_ = hand;
        }
    }

    // ---- item use ----
    public boolean m_6117_() { return !this.f_20935_.m_41619_(); }
    public ItemStack m_21211_() { return this.f_20935_; }
    public int m_21212_() { return this.f_20936_; }
    public int m_21252_() { return this.m_6117_() ? this.f_20935_.m_41779_() - this.f_20936_ : 0; }
    private InteractionHand useHand = InteractionHand.MAIN_HAND;
    public InteractionHand m_7655_() { return useHand; }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = this.m_21120_(hand);
        if (!stack.m_41619_() && !this.m_6117_()) {
            net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Start start = new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
            if (MinecraftForge.EVENT_BUS.post(start)) return;
            int duration = start.getDuration();
            if (duration <= 0) return;
            this.f_20935_ = stack;
            this.f_20936_ = duration;
            this.useHand = hand;
        }
    }

    private void updatingUsingItem() {
        if (!this.m_6117_()) return;
        if (!ItemStack.m_41656_(this.m_21120_(this.m_7655_()), this.f_20935_)) { this.m_5810_(); return; }
        net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick tick = new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick(this, this.f_20935_, this.f_20936_);
        if (MinecraftForge.EVENT_BUS.post(tick)) { this.m_5810_(); return; }
        this.f_20936_ = tick.getDuration();
        if (this.f_20936_ > 0) this.f_20935_.m_41731_(this.m_9236_(), this, this.f_20936_);
        // This stub completes the use even for items that act on release, such as bows, which
        // Minecraft only finishes when they are released.
        if (--this.f_20936_ <= 0 && !this.m_9236_().f_46443_) {
            ItemStack copy = this.f_20935_.m_41777_();
            net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Finish finish = new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, copy, this.f_20936_, this.f_20935_.m_41671_(this.m_9236_(), this));
            MinecraftForge.EVENT_BUS.post(finish);
            ItemStack result = finish.getResultStack();
            if (result != this.f_20935_) this.m_21008_(this.m_7655_(), result);
            this.m_5810_();
        }
    }

    public void m_21253_() {
        if (!this.f_20935_.m_41619_()) {
            if (!MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Stop(this, this.f_20935_, this.f_20936_)))
                this.f_20935_.m_41674_(this.m_9236_(), this, this.f_20936_);
        }
        this.m_5810_();
    }

    public void m_5810_() {
        this.f_20935_ = ItemStack.f_41583_;
        this.f_20936_ = 0;
    }

    // ---- misc ----
    public final WalkAnimationState f_267362_ = new WalkAnimationState(); // walkAnimation
    public float f_20921_, f_20922_; // oAttackAnim, attackAnim
    private int arrowCount;
    public boolean m_21222_() { return this.m_6336_() == MobType.f_21641_; }
    public boolean m_21254_() {
        return this.m_6117_() && !this.f_20935_.m_41619_() && this.f_20935_.canPerformAction(net.minecraftforge.common.ToolActions.SHIELD_BLOCK) && this.f_20935_.m_41779_() - this.f_20936_ >= 5;
    }
    public float m_21324_(float partial) {
        float delta = this.f_20922_ - this.f_20921_;
        if (delta < 0.0F) ++delta;
        return this.f_20921_ + delta * partial;
    }
    public int m_21234_() { return arrowCount; }
    public void m_21317_(int count) { arrowCount = count; }
    public boolean m_6162_() { return false; }
    /**
     * This stub runs the break event locally through the entity's own event handler; Minecraft
     * broadcasts the event through the level to watching clients.
     */
    public void m_21190_(InteractionHand hand) { this.m_7822_((byte) (hand == InteractionHand.MAIN_HAND ? 47 : 48)); }
    public ItemStack m_6298_(ItemStack weapon) { return ItemStack.f_41583_; }
    public boolean m_6779_(LivingEntity target) {
        return !(target instanceof Player player && this.m_9236_().m_46791_() == net.minecraft.world.Difficulty.PEACEFUL) && target.m_142066_();
    }
    public void m_21567_(float yya) { this.f_20901_ = yya; }
    public boolean m_6147_() { return false; }
    public boolean m_203441_(net.minecraft.world.level.material.FluidState fluid) { return false; }
    private int effectColor;
    protected void m_21218_() { this.effectColor = 0; }
    public void m_267651_(boolean includeHeight) {
        double dx = this.m_20185_() - this.f_19854_, dy = includeHeight ? this.m_20186_() - this.f_19855_ : 0.0D, dz = this.m_20189_() - this.f_19856_;
        float moved = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F;
        this.f_267362_.m_267566_(Math.min(moved, 1.0F), 0.4F);
    }
    @Override
    public void m_8127_() {
        Entity vehicle = this.m_20202_();
        super.m_8127_();
        if (vehicle != null && vehicle != this.m_20202_() && !this.m_9236_().f_46443_) {
            Vec3 out = vehicle.m_7688_(this);
            this.m_6021_(out.f_82479_, out.f_82480_, out.f_82481_);
        }
    }
    @Override
    protected float m_6380_(Pose pose, EntityDimensions dims) { return this.m_6431_(pose, dims); }
    protected float m_6431_(Pose pose, EntityDimensions dims) { return dims.f_20378_ * 0.85F; }
    protected void m_21210_() {
        this.m_6842_(this.m_21023_(MobEffects.f_19609_));
        int color = 0;
        // The colour here is an XOR of the visible effects' colours kept in a private field;
        // Minecraft blends the colours weighted by amplifier and syncs the result.
        for (MobEffectInstance instance : this.activeEffects.values()) if (instance.m_19572_()) color ^= instance.m_19544_().m_19484_();
        this.effectColor = color;
    }
    protected boolean m_6125_() { return !this.m_6162_(); }
    @Override
    public Iterable<ItemStack> m_6167_() { return List.of(this.m_21205_(), this.m_21206_()); }
    public boolean m_21255_() { return this.m_20291_(7); }
    private net.minecraft.core.BlockPos sleepingPos;
    public boolean m_5803_() { return sleepingPos != null; }
    /** Lies down in the bed at pos (the host's bed use). */
    public void sleepIn(net.minecraft.core.BlockPos pos) {
        // Only the position and pose are stored here; Minecraft also marks the bed occupied, moves
        // the entity onto the bed and stops its motion.
        this.sleepingPos = pos;
        this.m_20124_(Pose.SLEEPING);
    }
    public void m_5796_() {
        this.sleepingPos = null;
        this.m_20124_(Pose.STANDING);
    }
    public boolean m_142066_() { return true; }
    @Override
    public boolean m_6087_() { return !this.m_213877_(); }
    @Override
    public boolean m_6094_() { return this.m_6084_() && !this.m_5833_(); }
    @Override
    public float m_6080_() { return this.f_20885_; }
    @Override
    public void m_5616_(float rot) { this.f_20885_ = rot; }
    @Override
    public void m_5618_(float rot) { this.f_20883_ = rot; }
    public boolean m_142582_(Entity other) {
        // Entities in different levels are not rejected first, unlike Minecraft.
        Vec3 from = new Vec3(this.m_20185_(), this.m_20188_(), this.m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        return to.m_82554_(from) <= 128.0D && this.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }


    // ---- NBT ----
    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", this.m_21223_());
        tag.m_128376_("HurtTime", (short) this.f_20916_);
        tag.m_128405_("HurtByTimestamp", this.lastHurtByMobTimestamp);
        tag.m_128376_("DeathTime", (short) this.f_20919_);
        tag.m_128350_("AbsorptionAmount", this.m_6103_());
        tag.m_128365_("Attributes", this.m_21204_().m_22180_());
        if (!this.activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance instance : this.activeEffects.values()) list.add(instance.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", list);
        }
        // Equipment is saved under an "Equipment" list keyed by slot enum names, a layout of this
        // stub only; Minecraft's mobs write "ArmorItems" and "HandItems" lists instead.
        ListTag items = new ListTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = this.equipment.get(slot);
            if (stack != null && !stack.m_41619_()) {
                CompoundTag entry = stack.m_41739_(new CompoundTag());
                entry.m_128359_("Slot", slot.name());
                items.add(entry);
            }
        }
        if (!items.isEmpty()) tag.m_128365_("Equipment", items);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        this.m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128425_("Attributes", 9) && this.m_9236_() != null && !this.m_9236_().f_46443_) this.m_21204_().m_22168_(tag.m_128437_("Attributes", 10));
        if (tag.m_128425_("ActiveEffects", 9)) {
            ListTag list = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < list.size(); ++i) {
                MobEffectInstance instance = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (instance != null) this.activeEffects.put(instance.m_19544_(), instance);
            }
        }
        if (tag.m_128425_("Health", 99)) this.m_21153_(tag.m_128457_("Health"));
        this.f_20916_ = tag.m_128448_("HurtTime");
        this.f_20919_ = tag.m_128448_("DeathTime");
        this.lastHurtByMobTimestamp = tag.m_128451_("HurtByTimestamp");
        if (tag.m_128425_("Equipment", 9)) {
            ListTag items = tag.m_128437_("Equipment", 10);
            for (int i = 0; i < items.size(); i++) {
                CompoundTag entry = items.m_128728_(i);
                try {
                    this.equipment.put(EquipmentSlot.valueOf(entry.m_128461_("Slot")), ItemStack.m_41712_(entry));
                } catch (IllegalArgumentException ignored) { }
            }
        }
    }
}
