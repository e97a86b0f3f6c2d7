// Stand-in for Minecraft's net.minecraft.world.entity.monster.Slime: slime of a size (its box scaled to it) that hurts what it touches, making for the nearest player or iron golem.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Slime extends Mob implements Enemy {
    private static final EntityDataAccessor<Integer> ID_SIZE = SynchedEntityData.m_135353_(Slime.class, EntityDataSerializers.f_135028_);

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        this.m_6210_();
    }

    @Override
    protected void m_8099_() {
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    /** Makes for its target: touching it is the attack. */
    @Override
    protected void m_8024_() {
        LivingEntity target = this.m_5448_();
        if (target != null) this.f_21344_.m_5624_(target, 1.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ID_SIZE, 1);
    }

    public int m_33632_() { return this.f_19804_.m_135370_(ID_SIZE); }

    public void m_7839_(int size, boolean resetHealth) {
        this.f_19804_.m_135381_(ID_SIZE, Math.max(1, Math.min(size, 127)));
        this.m_21051_(Attributes.f_22276_).m_22100_(size * size);
        if (resetHealth) this.m_21153_(this.m_21233_());
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        if (ID_SIZE.equals(key)) this.m_6210_();
        super.m_7350_(key);
    }

    /** Its box grows with its size: a quarter of the type's per size step. */
    @Override
    public EntityDimensions m_6972_(Pose pose) { return super.m_6972_(pose).m_20390_(0.255F * this.m_33632_(), 0.255F * this.m_33632_()); }

    public boolean m_33633_() { return this.m_33632_() <= 1; }

    protected boolean m_7483_() { return !this.m_33633_() && !this.m_9236_().f_46443_; }

    protected float m_33638_() { return (float) this.m_21133_(Attributes.f_22281_); }

    protected void m_33637_(LivingEntity target) {
        if (this.m_6084_()) {
            int size = this.m_33632_();
            if (this.m_20280_(target) < 0.6D * size * 0.6D * size && this.m_142582_(target)
                    && target.m_6469_(this.m_269291_().m_269333_(this), this.m_33638_())) {
                this.m_21335_(target);
            }
        }
    }

    @Override
    public void m_7334_(Entity other) {
        super.m_7334_(other);
        if (other instanceof IronGolem golem && this.m_7483_()) this.m_33637_(golem);
    }

    @Override
    public void m_6123_(Player player) {
        if (this.m_7483_()) this.m_33637_(player);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Size", this.m_33632_() - 1);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.m_7839_(tag.m_128451_("Size") + 1, false);
    }
}
