// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: arrow flight, block/entity hits, piercing, pickup.
package net.minecraft.world.entity.projectile;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;
        public static Pickup m_36808_(int ordinal) { return ordinal < 0 || ordinal > values().length ? DISALLOWED : values()[ordinal]; }
    }

    private static final EntityDataAccessor<Byte> ID_FLAGS = SynchedEntityData.m_135353_(AbstractArrow.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> PIERCE_LEVEL = SynchedEntityData.m_135353_(AbstractArrow.class, EntityDataSerializers.f_135027_);
    private BlockState lastState;
    protected boolean f_36703_;                 // inGround
    protected int f_36704_;                     // inGroundTime
    public Pickup f_36705_ = Pickup.DISALLOWED; // pickup
    public int f_36706_;                        // shakeTime
    private int life;
    private double baseDamage = 2.0D;
    private int knockback;
    private IntOpenHashSet piercingIgnoreEntityIds;
    private List<Entity> piercedAndKilledEntities;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        this.m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1F, shooter.m_20189_(), level);
        this.m_5602_(shooter);
        if (shooter instanceof Player) this.f_36705_ = Pickup.ALLOWED;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(ID_FLAGS, (byte) 0);
        this.f_19804_.m_135372_(PIERCE_LEVEL, (byte) 0);
    }

    @Override
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        super.m_6686_(x, y, z, velocity, inaccuracy);
        this.life = 0;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        boolean noPhysics = this.m_36797_();
        Vec3 motion = this.m_20184_();
        if (this.f_19860_ == 0.0F && this.f_19859_ == 0.0F) {
            double horizontal = motion.m_165924_();
            this.m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180F / Math.PI)));
            this.m_146926_((float) (Mth.m_14136_(motion.f_82480_, horizontal) * (180F / Math.PI)));
            this.f_19859_ = this.m_146908_();
            this.f_19860_ = this.m_146909_();
        }
        BlockPos pos = this.m_20183_();
        BlockState state = this.m_9236_().m_8055_(pos);
        if (!state.m_60795_() && !noPhysics) {
            VoxelShape shape = state.m_60812_(this.m_9236_(), pos);
            if (!shape.m_83281_()) {
                Vec3 here = this.m_20182_();
                for (AABB box : shape.m_83299_()) {
                    if (box.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_82390_(here)) {
                        this.f_36703_ = true;
                        break;
                    }
                }
            }
        }
        if (this.f_36706_ > 0) --this.f_36706_;
        // Fire is put out only in water here; Minecraft's arrow also puts it out in rain and in
        // powder snow.
        if (this.m_20069_()) this.m_20095_();
        if (this.f_36703_ && !noPhysics) {
            if (this.lastState != state && this.m_9236_().m_45772_(new AABB(this.m_20182_(), this.m_20182_()).m_82400_(0.06D))) {
                this.f_36703_ = false;
                this.m_20256_(motion.m_82542_(this.f_19796_.m_188501_() * 0.2F, this.f_19796_.m_188501_() * 0.2F, this.f_19796_.m_188501_() * 0.2F));
                this.life = 0;
            } else if (!this.m_9236_().f_46443_) {
                this.tickDespawn();
            }
            ++this.f_36704_;
            return;
        }
        this.f_36704_ = 0;
        Vec3 from = this.m_20182_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        while (!this.m_213877_()) {
            EntityHitResult entityHit = this.findHitEntity(from, to);
            if (entityHit != null) hit = entityHit;
            if (hit != null && hit.m_6662_() == HitResult.Type.ENTITY) {
                Entity target = ((EntityHitResult) hit).m_82443_();
                Entity owner = this.m_19749_();
                if (target instanceof Player victim && owner instanceof Player attacker && !attacker.m_7099_(victim)) {
                    hit = null;
                    entityHit = null;
                }
            }
            if (hit != null && hit.m_6662_() != HitResult.Type.MISS && !noPhysics) {
                ProjectileImpactEvent.ImpactResult result = ForgeEventFactory.onProjectileImpactResult(this, hit);
                if (result == ProjectileImpactEvent.ImpactResult.SKIP_ENTITY) {
                    if (hit.m_6662_() != HitResult.Type.ENTITY) {
                        this.m_6532_(hit);
                        this.f_19812_ = true;
                        break;
                    }
                    hit = null;
                } else if (result == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE) {
                    this.m_146870_();
                    entityHit = null;
                } else {
                    if (result == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT) this.m_36767_((byte) 0);
                    this.m_6532_(hit);
                    this.f_19812_ = true;
                }
            }
            if (entityHit == null || this.m_36796_() <= 0) break;
            hit = null;
        }
        // Minecraft spawns crit particles on the client each tick for a crit arrow, but this stub
        // spawns no particles.
        if (this.m_213877_()) return;
        motion = this.m_20184_();
        double nx = this.m_20185_() + motion.f_82479_, ny = this.m_20186_() + motion.f_82480_, nz = this.m_20189_() + motion.f_82481_;
        double horizontal = motion.m_165924_();
        if (noPhysics) this.m_146922_((float) (Mth.m_14136_(-motion.f_82479_, -motion.f_82481_) * (180F / Math.PI)));
        else this.m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180F / Math.PI)));
        this.m_146926_((float) (Mth.m_14136_(motion.f_82480_, horizontal) * (180F / Math.PI)));
        this.m_146926_(m_37273_(this.f_19860_, this.m_146909_()));
        this.m_146922_(m_37273_(this.f_19859_, this.m_146908_()));
        float drag = this.m_20069_() ? this.m_6882_() : 0.99F;
        this.m_20256_(motion.m_82490_(drag));
        if (!this.m_20068_() && !noPhysics) {
            Vec3 v = this.m_20184_();
            this.m_20334_(v.f_82479_, v.f_82480_ - 0.05D, v.f_82481_);
        }
        this.m_6034_(nx, ny, nz);
    }

    protected void tickDespawn() {
        ++this.life;
        if (this.life >= 1200) this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        Entity target = result.m_82443_();
        float speed = (float) this.m_20184_().m_82553_();
        int damage = Mth.m_14165_(Mth.m_14008_((double) speed * this.baseDamage, 0.0D, 2.147483647E9D));
        if (this.m_36796_() > 0) {
            if (this.piercingIgnoreEntityIds == null) this.piercingIgnoreEntityIds = new IntOpenHashSet(5);
            if (this.piercedAndKilledEntities == null) this.piercedAndKilledEntities = new ArrayList<>(5);
            if (this.piercingIgnoreEntityIds.size() >= this.m_36796_() + 1) {
                this.m_146870_();
                return;
            }
            this.piercingIgnoreEntityIds.add(target.m_19879_());
        }
        if (this.m_36792_()) {
            long bonus = this.f_19796_.m_188503_(damage / 2 + 2);
            damage = (int) Math.min(bonus + (long) damage, 2147483647L);
        }
        Entity owner = this.m_19749_();
        DamageSource source;
        if (owner == null) {
            source = this.m_269291_().m_269418_(this, this);
        } else {
            source = this.m_269291_().m_269418_(this, owner);
            if (owner instanceof LivingEntity living) living.m_21335_(target);
        }
        boolean enderman = target.m_6095_() == EntityType.f_20566_;
        int fire = target.m_20094_();
        if (this.m_6060_() && !enderman) target.m_20254_(5);
        if (target.m_6469_(source, (float) damage)) {
            if (enderman) return;
            if (target instanceof LivingEntity living) {
                if (!this.m_9236_().f_46443_ && this.m_36796_() <= 0) living.m_21317_(living.m_21234_() + 1);
                if (this.knockback > 0) {
                    double resist = Math.max(0.0D, 1.0D - living.m_21133_(Attributes.f_22278_));
                    Vec3 push = this.m_20184_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_((double) this.knockback * 0.6D * resist);
                    if (push.m_82556_() > 0.0D) living.m_5997_(push.f_82479_, 0.1D, push.f_82481_);
                }
                if (!this.m_9236_().f_46443_ && owner instanceof LivingEntity livingOwner) {
                    EnchantmentHelper.m_44823_(living, livingOwner);
                    EnchantmentHelper.m_44896_(livingOwner, living);
                }
                this.doPostHurtEffects(living);
                // This stub only fills the list. Minecraft also reads it, together with the
                // crossbow flag, to fire the killed-by-crossbow advancement trigger for a
                // server-player owner, and this stub has no such trigger.
                if (!target.m_6084_() && this.piercedAndKilledEntities != null) this.piercedAndKilledEntities.add(living);
            }
            // Minecraft also sends a game event packet to a server-player owner when the arrow
            // hurts another player, and this stub sends no such notice.
            this.m_5496_(this.getHitGroundSoundEvent(), 1.0F, 1.2F / (this.f_19796_.m_188501_() * 0.2F + 0.9F));
            if (this.m_36796_() <= 0) this.m_146870_();
        } else {
            target.m_7311_(fire);
            this.m_20256_(this.m_20184_().m_82490_(-0.1D));
            this.m_146922_(this.m_146908_() + 180.0F);
            this.f_19859_ += 180.0F;
            if (!this.m_9236_().f_46443_ && this.m_20184_().m_82556_() < 1.0E-7D) {
                if (this.f_36705_ == Pickup.ALLOWED) this.m_5552_(this.m_7941_(), 0.1F);
                this.m_146870_();
            }
        }
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        this.lastState = this.m_9236_().m_8055_(hit.m_82425_());
        super.m_8060_(hit);
        Vec3 delta = hit.m_82450_().m_82492_(this.m_20185_(), this.m_20186_(), this.m_20189_());
        this.m_20256_(delta);
        Vec3 back = delta.m_82541_().m_82490_(0.05D);
        this.m_20343_(this.m_20185_() - back.f_82479_, this.m_20186_() - back.f_82480_, this.m_20189_() - back.f_82481_);
        this.m_5496_(this.getHitGroundSoundEvent(), 1.0F, 1.2F / (this.f_19796_.m_188501_() * 0.2F + 0.9F));
        this.f_36703_ = true;
        this.f_36706_ = 7;
        this.m_36762_(false);
        this.m_36767_((byte) 0);
        this.m_36793_(false);
        this.resetPiercedEntities();
    }

    private void resetPiercedEntities() {
        if (this.piercedAndKilledEntities != null) this.piercedAndKilledEntities.clear();
        if (this.piercingIgnoreEntityIds != null) this.piercingIgnoreEntityIds.clear();
    }

    protected SoundEvent getHitGroundSoundEvent() { return this.soundEvent; }

    /**
     * This stub keeps the sound fixed. Minecraft's class has a public setter for it, so crossbow
     * shots use their own hit sound, resets it to the plain arrow-hit sound on a block hit, and
     * saves it under "SoundEvent".
     */
    private SoundEvent soundEvent = net.minecraft.sounds.SoundEvents.f_11685_;

    protected void doPostHurtEffects(LivingEntity target) { }

    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        return ProjectileUtil.m_37304_(this.m_9236_(), this, from, to, this.m_20191_().m_82369_(this.m_20184_()).m_82400_(1.0D), this::m_5603_);
    }

    @Override
    protected boolean m_5603_(Entity target) {
        return super.m_5603_(target) && (this.piercingIgnoreEntityIds == null || !this.piercingIgnoreEntityIds.contains(target.m_19879_()));
    }

    @Override
    public void m_6123_(Player player) {
        if (!this.m_9236_().f_46443_ && (this.f_36703_ || this.m_36797_()) && this.f_36706_ <= 0) {
            boolean taken = this.f_36705_ == Pickup.ALLOWED && player.m_150109_().m_36054_(this.m_7941_())
                    || this.f_36705_ == Pickup.CREATIVE_ONLY && player.m_150110_().f_35937_
                    || this.m_36797_() && this.m_19749_() != null && this.m_19749_().m_20148_().equals(player.m_20148_());
            // Minecraft also calls the player's take method, for the pickup animation, before
            // discarding; this stub only discards.
            if (taken) this.m_146870_();
        }
    }

    protected abstract ItemStack m_7941_();

    protected float m_6882_() { return 0.6F; }

    public void m_36781_(double damage) { this.baseDamage = damage; }
    public double m_36789_() { return this.baseDamage; }
    public void m_36735_(int knockback) { this.knockback = knockback; }
    public int m_150123_() { return this.knockback; }

    private void setFlag(int bit, boolean on) {
        byte flags = this.f_19804_.m_135370_(ID_FLAGS);
        this.f_19804_.m_135381_(ID_FLAGS, (byte) (on ? flags | bit : flags & ~bit));
    }

    public void m_36762_(boolean crit) { setFlag(1, crit); }
    public boolean m_36792_() { return (this.f_19804_.m_135370_(ID_FLAGS) & 1) != 0; }
    public void m_36793_(boolean crossbow) { setFlag(4, crossbow); }
    public boolean m_36795_() { return (this.f_19804_.m_135370_(ID_FLAGS) & 4) != 0; }
    /**
     * Nothing in this stub sets flag 2 or the no-physics field, whereas Minecraft's setNoPhysics
     * sets both.
     */
    public boolean m_36797_() { return !this.m_9236_().f_46443_ ? this.f_19794_ : (this.f_19804_.m_135370_(ID_FLAGS) & 2) != 0; }
    public void m_36767_(byte pierce) { this.f_19804_.m_135381_(PIERCE_LEVEL, pierce); }
    public byte m_36796_() { return this.f_19804_.m_135370_(PIERCE_LEVEL); }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Minecraft also writes the block the arrow is lodged in under "inBlockState" and reads it
        // back into lastState on load, but this stub neither saves nor loads it.
        tag.m_128376_("life", (short) this.life);
        tag.m_128344_("shake", (byte) this.f_36706_);
        tag.m_128379_("inGround", this.f_36703_);
        tag.m_128344_("pickup", (byte) this.f_36705_.ordinal());
        tag.m_128347_("damage", this.baseDamage);
        tag.m_128379_("crit", this.m_36792_());
        tag.m_128344_("PierceLevel", this.m_36796_());
        tag.m_128379_("ShotFromCrossbow", this.m_36795_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.life = tag.m_128448_("life");
        this.f_36706_ = tag.m_128445_("shake") & 255;
        this.f_36703_ = tag.m_128471_("inGround");
        if (tag.m_128425_("damage", 99)) this.baseDamage = tag.m_128459_("damage");
        this.f_36705_ = Pickup.m_36808_(tag.m_128445_("pickup"));
        this.m_36762_(tag.m_128471_("crit"));
        this.m_36767_(tag.m_128445_("PierceLevel"));
        this.m_36793_(tag.m_128471_("ShotFromCrossbow"));
    }
}
