// Stand-in for Minecraft's net.minecraft.world.entity.Mob: AI-driven living entity with goals, navigation, controls and target.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public int f_21364_;                         // xpReward
    protected final GoalSelector f_21345_;       // goalSelector
    protected final GoalSelector f_21346_;       // targetSelector
    protected LookControl f_21365_;              // lookControl
    protected MoveControl f_21342_;              // moveControl
    protected JumpControl f_21343_;              // jumpControl
    protected PathNavigation f_21344_;           // navigation
    private final BodyRotationControl bodyRotationControl;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21345_ = new GoalSelector();
        this.f_21346_ = new GoalSelector();
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.bodyRotationControl = this.m_7560_();
        this.f_21344_ = this.m_6037_(level);
        if (level != null && !level.f_46443_) this.m_8099_();
    }

    protected void m_8099_() { }

    protected BodyRotationControl m_7560_() { return new BodyRotationControl(this); }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D).m_22266_(Attributes.f_22282_);
    }

    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation m_21573_() { return f_21344_; }
    public MoveControl m_21566_() { return f_21342_; }
    public LookControl m_21563_() { return f_21365_; }
    public JumpControl m_21569_() { return f_21343_; }

    public LivingEntity m_5448_() { return target; }

    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) this.target = event.getNewTarget();
    }

    public void m_21530_() { persistenceRequired = true; }
    public boolean m_21532_() { return persistenceRequired; }
    public void m_21557_(boolean noAi) { this.noAi = noAi; }
    public boolean m_21525_() { return noAi; }
    public boolean m_6785_(double distanceSqr) { return true; }
    public boolean m_6573_(Player player) { return !(this instanceof net.minecraft.world.entity.monster.Enemy); }
    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        this.m_21564_(speed);
    }

    public void m_21564_(float zza) { this.f_20902_ = zza; }
    public void m_21570_(float xxa) { this.f_20900_ = xxa; }
    public void m_21455_(boolean sendPacket, boolean dropLead) { }
    private final net.minecraft.world.entity.ai.sensing.Sensing sensing = new net.minecraft.world.entity.ai.sensing.Sensing(this);
    private boolean canPickUpLoot;
    private final java.util.Map<EquipmentSlot, Float> dropChances = new java.util.EnumMap<>(EquipmentSlot.class);
    public net.minecraft.world.entity.ai.sensing.Sensing m_21574_() { return sensing; }
    public boolean m_21515_() { return !this.noAi && !this.m_9236_().f_46443_; }
    public void m_21553_(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    @Override
    protected void m_5907_() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = this.m_6844_(slot);
            float chance = dropChances.getOrDefault(slot, 0.085F);
            // Minecraft rolls each slot's drop chance at random. Here a slot drops only when its
            // chance exceeds 1, so a slot left at the 0.085 default never drops.
            if (!stack.m_41619_() && chance > 1.0F) {
                this.m_19983_(stack);
                this.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }
    public void m_6862_(boolean jumping) { this.f_20899_ = jumping; }

    @Override
    public int m_213860_() { return f_21364_; }

    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        // Minecraft's Mob also adds a random follow-range bonus and may make the mob left-handed
        // here. This stub only returns the data.
        return data;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!this.m_6084_()) return InteractionResult.PASS;
        // Minecraft handles lead use before and after this call. This stub skips that.
        return this.m_6071_(player, hand);
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    protected void pickUpItem(ItemEntity item) {
        this.m_7938_(item, item.m_32055_().m_41613_());
        // Minecraft equips an item only if the mob would take it over what it holds, and it may
        // leave part of the stack. Here the whole stack always fills the main hand and the item
        // entity is always discarded.
        this.m_8061_(EquipmentSlot.MAINHAND, item.m_32055_());
        item.m_146870_();
    }

    public void m_7938_(Entity item, int count) { }

    @Override
    protected boolean isImmobile() { return super.isImmobile() || this.noAi; }

    @Override
    @SuppressWarnings("unchecked")
    protected final void serverAiStep() {
        ++this.f_20891_;
        this.sensing.m_26789_();
        // Minecraft's Mob leaves brain ticking to subclasses and runs full goal selection only
        // every other tick. Here the brain and both selectors tick in full every time.
        if (this.m_9236_() instanceof net.minecraft.server.level.ServerLevel server) ((net.minecraft.world.entity.ai.Brain<Mob>) this.brain).tick(server, this);
        this.f_21346_.m_25373_();
        this.f_21345_.m_25373_();
        this.f_21344_.m_7638_();
        this.m_8024_();
        this.f_21342_.m_8126_();
        this.f_21365_.m_8128_();
        this.f_21343_.m_8124_();
    }

    protected void m_8024_() { }

    /** Melee hit: attack damage (+ enchant bonus) as mob attack, knockback, fire aspect. */
    public boolean m_7327_(Entity target) {
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        float knockback = (float) this.m_21133_(Attributes.f_22282_);
        if (target instanceof LivingEntity living) {
            damage += net.minecraft.world.item.enchantment.EnchantmentHelper.m_44833_(this.m_21205_(), living.m_6336_());
            knockback += (float) net.minecraft.world.item.enchantment.EnchantmentHelper.m_44894_(this);
        }
        int fire = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44914_(this);
        if (fire > 0) target.m_20254_(fire * 4);
        boolean hurt = target.m_6469_(this.m_269291_().m_269333_(this), damage);
        if (hurt) {
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                float yaw = this.m_146908_() * ((float) Math.PI / 180F);
                living.m_147240_(knockback * 0.5F, net.minecraft.util.Mth.m_14031_(yaw), -net.minecraft.util.Mth.m_14089_(yaw));
                this.m_20256_(this.m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
            }
            this.m_21335_(target);
        }
        return hurt;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Minecraft ticks body rotation every tick through head turning. Here it runs only on
        // every fifth server tick.
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 5 == 0) this.bodyRotationControl.m_8121_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Minecraft also saves loot pickup, equipment, drop chances, lead and handedness. This
        // stub saves only these two flags.
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
    }
}
