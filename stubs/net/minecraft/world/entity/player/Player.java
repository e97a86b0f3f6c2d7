// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: player: inventory, abilities, food, experience, Forge attack and damage paths.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.player.CriticalHitEvent;

public abstract class Player extends LivingEntity {
    protected static final EntityDataAccessor<Byte> f_36089_ = SynchedEntityData.m_135353_(Player.class, EntityDataSerializers.f_135027_); // DATA_PLAYER_MODE_CUSTOMISATION
    protected static final EntityDataAccessor<Byte> f_36090_ = SynchedEntityData.m_135353_(Player.class, EntityDataSerializers.f_135027_); // DATA_PLAYER_MAIN_HAND

    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer f_36094_ = new PlayerEnderChestContainer(); // enderChestInventory
    public final InventoryMenu f_36095_;     // inventoryMenu
    public AbstractContainerMenu f_36096_;   // containerMenu
    protected FoodData f_36097_ = new FoodData(); // foodData
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    public int f_36078_;      // experienceLevel
    public int f_36079_;      // totalExperience
    public float f_36080_;    // experienceProgress
    protected int f_36085_;   // attackStrengthTicker (field name kept as vanilla's)
    private int sleepCounter;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.m_20084_(profile.getId());
        this.gameProfile = profile;
        this.f_36095_ = new InventoryMenu(this.inventory, !level.f_46443_, this);
        this.f_36096_ = this.f_36095_;
        this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1F).m_22266_(Attributes.f_22283_)
                .m_22266_(Attributes.f_22286_);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(f_36089_, (byte) 0);
        this.f_19804_.m_135372_(f_36090_, (byte) 1);
    }

    // ---- accessors ----
    public Inventory m_150109_() { return inventory; }
    public FoodData m_36324_() { return f_36097_; }
    public Abilities m_150110_() { return abilities; }
    public ItemCooldowns m_36335_() { return cooldowns; }
    public GameProfile m_36316_() { return gameProfile; }
    public PlayerEnderChestContainer m_36327_() { return f_36094_; }
    public abstract boolean m_5833_();
    public abstract boolean m_7500_();
    /** mayBuild */
    public boolean m_36326_() { return this.abilities.f_35938_; }
    public boolean m_36325_() { return this.m_21223_() > 0.0F && this.m_21223_() < this.m_21233_(); }
    public int m_36318_() { return sleepCounter; }
    public boolean m_36317_() { return this.m_5803_() && this.sleepCounter >= 100; }
    public boolean m_36170_(PlayerModelPart part) { return (this.f_19804_.m_135370_(f_36089_) & part.m_36446_()) == part.m_36446_(); }
    /**
     * Always true in this stub; the game's Player returns false when both players are on the same
     * team and that team does not allow friendly fire.
     */
    public boolean m_7099_(Player other) { return true; }
    public void m_6885_() { }
    public void m_5661_(Component message, boolean actionBar) { }
    public void m_36246_(net.minecraft.stats.Stat<?> stat) { }
    public void m_36321_() { this.m_20115_(7, true); this.m_20115_(7, false); }
    public boolean m_36298_(BlockState state) { return !state.m_60834_() || this.inventory.m_36056_().m_41735_(state); }

    /**
     * The position, face and stack are ignored here. The game's Player also allows use when the
     * stack may be placed on that block in adventure mode.
     */
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) { return this.abilities.f_35938_; }

    public boolean canReach(Entity entity, double padding) {
        double reach = this.m_21133_(ForgeMod.ENTITY_REACH.get()) + padding;
        AABB box = entity.m_20191_();
        Vec3 eye = this.m_146892_();
        double dx = Math.max(Math.max(box.f_82288_ - eye.f_82479_, 0.0D), eye.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - eye.f_82480_, 0.0D), eye.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - eye.f_82481_, 0.0D), eye.f_82481_ - box.f_82293_);
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    @Override
    public HumanoidArm m_5737_() { return this.f_19804_.m_135370_(f_36090_) == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return this.inventory.m_36056_();
        if (slot == EquipmentSlot.OFFHAND) return this.inventory.f_35976_.get(0);
        return slot.m_20743_() == EquipmentSlot.Type.ARMOR ? this.inventory.f_35975_.get(slot.m_20749_()) : ItemStack.f_41583_;
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // Only the slot is written here. The game's Player passes each change through its equip
        // handling, which plays the equip sound.
        if (slot == EquipmentSlot.MAINHAND) this.inventory.f_35974_.set(this.inventory.f_35977_, stack);
        else if (slot == EquipmentSlot.OFFHAND) this.inventory.f_35976_.set(0, stack);
        else if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) this.inventory.f_35975_.set(slot.m_20749_(), stack);
    }

    @Override
    public Iterable<ItemStack> m_6168_() { return this.inventory.f_35975_; }

    // ---- tick ----
    @Override
    public void m_8119_() {
        // Forge posts PlayerTickEvent START/END around the player's own tick (side follows the level).
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
        this.f_19794_ = this.m_5833_();
        if (this.m_5803_()) ++this.sleepCounter;
        else this.sleepCounter = 0;
        super.m_8119_();
        if (!this.m_9236_().f_46443_ && this.f_36096_ != null && !this.f_36096_.m_6875_(this)) {
            this.m_6915_();
            this.f_36096_ = this.f_36095_;
        }
        ++this.f_36085_;
        this.inventory.m_36068_();
        this.cooldowns.m_41518_();
        if (!this.m_9236_().f_46443_) this.f_36097_.tick(this);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
    }

    public void m_6915_() { this.f_36096_ = this.f_36095_; }

    /** Wakes the player (Forge PlayerWakeUpEvent first). */
    public void m_6145_(boolean wakeImmediately, boolean updateLevel) {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerWakeUpEvent(this, wakeImmediately, updateLevel));
        super.m_5796_();
        this.sleepCounter = wakeImmediately ? 0 : 100;
    }

    @Override
    public void m_5796_() { this.m_6145_(true, true); }

    /** Opens the provider's menu (server side) and makes it the current container menu. */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        // In the game, Player.openMenu only returns an empty result and menus are opened by
        // ServerPlayer. This stub opens the menu in Player itself, on either side, and sends
        // nothing to a client.
        if (provider == null) return java.util.OptionalInt.empty();
        if (this.f_36096_ != this.f_36095_) this.m_6915_();
        int id = ++this.containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(id, this.inventory, this);
        if (menu == null) return java.util.OptionalInt.empty();
        this.f_36096_ = menu;
        return java.util.OptionalInt.of(id);
    }

    private int containerCounter;

    /** Right-click on an entity: the entity's own interaction first, then the held item's. */
    public net.minecraft.world.InteractionResult m_36157_(Entity target, InteractionHand hand) {
        // A spectator gets PASS here with nothing else done. The game's Player first opens the
        // target's menu when the target is a menu provider.
        if (this.m_5833_()) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResult forge = ForgeHooks.onInteractEntity(this, target, hand);
        if (forge != null) return forge;
        ItemStack stack = this.m_21120_(hand);
        ItemStack copy = stack.m_41777_();
        net.minecraft.world.InteractionResult result = target.m_6096_(this, hand);
        if (result.m_19077_()) {
            if (this.abilities.f_35937_ && stack == this.m_21120_(hand) && stack.m_41613_() < copy.m_41613_()) stack.m_41764_(copy.m_41613_());
            return result;
        }
        if (!stack.m_41619_() && target instanceof LivingEntity living) {
            if (this.abilities.f_35937_) stack = copy;
            net.minecraft.world.InteractionResult used = stack.m_41647_(this, living, hand);
            if (used.m_19077_()) {
                if (stack.m_41619_() && !this.abilities.f_35937_) this.m_21008_(hand, ItemStack.f_41583_);
                return used;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    @Override
    protected boolean isImmobile() { return super.isImmobile() || this.m_5803_(); }

    @Override
    public void m_7023_(Vec3 input) {
        double x = this.m_20185_(), y = this.m_20186_(), z = this.m_20189_();
        if (this.abilities.f_35935_ && !this.m_20159_()) {
            double vy = this.m_20184_().f_82480_;
            super.m_7023_(input);
            Vec3 v = this.m_20184_();
            this.m_20334_(v.f_82479_, vy * 0.6D, v.f_82481_);
            this.f_19789_ = 0.0F;
        } else {
            super.m_7023_(input);
        }
        this.checkMovementStatistics(this.m_20185_() - x, this.m_20186_() - y, this.m_20189_() - z);
    }

    public void checkMovementStatistics(double dx, double dy, double dz) { }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_6084_() && !this.m_5833_() && !this.m_9236_().f_46443_) {
            // Of the game's Player aiStep, only the touching of nearby entities is kept here.
            for (Entity e : this.m_9236_().m_6249_(this, this.m_20191_().m_82377_(1.0D, 0.5D, 1.0D), x -> !x.m_213877_())) e.m_6123_(this);
        }
    }

    // ---- experience ----
    public int m_36323_() {
        if (this.f_36078_ >= 30) return 112 + (this.f_36078_ - 30) * 9;
        return this.f_36078_ >= 15 ? 37 + (this.f_36078_ - 15) * 5 : 7 + this.f_36078_ * 2;
    }

    public void m_6756_(int amount) {
        net.minecraftforge.event.entity.player.PlayerXpEvent.XpChange xp = new net.minecraftforge.event.entity.player.PlayerXpEvent.XpChange(this, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(xp)) return;
        amount = xp.getAmount();
        this.f_36080_ += (float) amount / (float) this.m_36323_();
        this.f_36079_ = Mth.m_14045_(this.f_36079_ + amount, 0, Integer.MAX_VALUE);
        while (this.f_36080_ < 0.0F) {
            float f = this.f_36080_ * (float) this.m_36323_();
            if (this.f_36078_ > 0) {
                this.m_6749_(-1);
                this.f_36080_ = 1.0F + f / (float) this.m_36323_();
            } else {
                this.m_6749_(-1);
                this.f_36080_ = 0.0F;
            }
        }
        while (this.f_36080_ >= 1.0F) {
            this.f_36080_ = (this.f_36080_ - 1.0F) * (float) this.m_36323_();
            this.m_6749_(1);
            this.f_36080_ /= (float) this.m_36323_();
        }
    }

    public void m_6749_(int levels) {
        // Unlike the game's Player, no level-up sound is played when the level reaches a multiple
        // of five.
        this.f_36078_ += levels;
        if (this.f_36078_ < 0) {
            this.f_36078_ = 0;
            this.f_36080_ = 0.0F;
            this.f_36079_ = 0;
        }
    }

    @Override
    public float m_6113_() { return (float) this.m_21133_(Attributes.f_22279_); }

    // ---- damage ----
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!ForgeHooks.onPlayerAttack(this, source, amount)) return false;
        if (this.m_6673_(source)) return false;
        if (this.abilities.f_35934_ && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
        this.f_20891_ = 0;
        if (this.m_21224_()) return false;
        if (source.m_7639_() instanceof LivingEntity && !(source.m_7639_() instanceof Player) && source.m_7640_() == source.m_7639_()) {
            Difficulty difficulty = this.m_9236_().m_46791_();
            if (difficulty == Difficulty.PEACEFUL) amount = 0.0F;
            if (difficulty == Difficulty.EASY) amount = Math.min(amount / 2.0F + 1.0F, amount);
            if (difficulty == Difficulty.HARD) amount = amount * 3.0F / 2.0F;
        }
        return amount == 0.0F ? false : super.m_6469_(source, amount);
    }

    @Override
    protected void m_6475_(DamageSource source, float amount) {
        if (!this.m_6673_(source)) {
            amount = ForgeHooks.onLivingHurt(this, source, amount);
            if (amount <= 0) return;
            amount = this.m_21161_(source, amount);
            amount = this.m_6515_(source, amount);
            float dealt = Math.max(amount - this.m_6103_(), 0.0F);
            this.m_7911_(this.m_6103_() - (amount - dealt));
            dealt = ForgeHooks.onLivingDamage(this, source, dealt);
            if (dealt != 0.0F) {
                this.m_36399_(source.m_19377_());
                this.m_21231_().m_289194_(source, dealt);
                this.m_21153_(this.m_21223_() - dealt);
            }
        }
    }

    @Override
    protected void m_6472_(DamageSource source, float amount) {
        this.inventory.m_150072_(source, amount, new int[]{0, 1, 2, 3});
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return super.m_7975_(source);
    }

    public void m_36399_(float exhaustion) {
        if (!this.abilities.f_35934_ && !this.m_9236_().f_46443_) this.f_36097_.addExhaustion(exhaustion);
    }

    public void m_36384_(boolean efficiency) {
        // The efficiency argument is ignored and the cooldown is always applied. The game's Player
        // applies it only on a random roll whose chance rises with efficiency, and it also
        // broadcasts an entity event.
        this.m_36335_().m_41524_(net.minecraft.world.item.Items.f_42740_, 100);
        this.m_5810_();
    }

    // ---- attack ----
    public float m_36333_() { return (float) (1.0D / this.m_21133_(Attributes.f_22283_) * 20.0D); }
    public float m_36403_(float partial) { return Mth.m_14036_(((float) this.f_36085_ + partial) / this.m_36333_(), 0.0F, 1.0F); }
    public void m_36334_() { this.f_36085_ = 0; }

    public void m_5706_(Entity target) {
        if (!ForgeHooks.onPlayerAttackTarget(this, target)) return;
        if (!target.m_6097_() || target.m_7313_(this)) return;
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        float bonus = EnchantmentHelper.m_44833_(this.m_21205_(), target instanceof LivingEntity living ? living.m_6336_() : MobType.f_21640_);
        float strength = this.m_36403_(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        bonus *= strength;
        if (damage > 0.0F || bonus > 0.0F) {
            boolean charged = strength > 0.9F;
            boolean sprintHit = false;
            float knockback = (float) this.m_21133_(Attributes.f_22282_) + EnchantmentHelper.m_44894_(this);
            if (this.m_20142_() && charged) {
                ++knockback;
                sprintHit = true;
            }
            boolean crit = charged && this.f_19789_ > 0.0F && !this.m_20096_() && !this.m_20069_() && !this.m_21023_(MobEffects.f_19610_)
                    && !this.m_20159_() && target instanceof LivingEntity && !this.m_20142_();
            CriticalHitEvent hitResult = ForgeHooks.getCriticalHit(this, target, crit, crit ? 1.5F : 1.0F);
            crit = hitResult != null;
            if (crit) damage *= hitResult.getDamageModifier();
            damage += bonus;
            boolean sweep = false;
            if (charged && !crit && !sprintHit && this.m_20096_()) {
                sweep = this.m_21120_(InteractionHand.MAIN_HAND).canPerformAction(net.minecraftforge.common.ToolActions.SWORD_SWEEP);
            }
            float healthBefore = 0.0F;
            boolean lit = false;
            int fireAspect = EnchantmentHelper.m_44914_(this);
            if (target instanceof LivingEntity living) {
                healthBefore = living.m_21223_();
                if (fireAspect > 0 && !target.m_6060_()) {
                    lit = true;
                    target.m_20254_(1);
                }
            }
            Vec3 targetMotion = target.m_20184_();
            boolean hurt = target.m_6469_(this.m_269291_().m_269075_(this), damage);
            // This stub plays no sounds and spawns no crit particles during an attack, and it
            // records no damage statistics, unlike the game's Player.
            if (hurt) {
                if (knockback > 0.0F) {
                    float yaw = this.m_146908_() * ((float) Math.PI / 180F);
                    if (target instanceof LivingEntity living) living.m_147240_(knockback * 0.5F, Mth.m_14031_(yaw), -Mth.m_14089_(yaw));
                    else target.m_5997_(-Mth.m_14031_(yaw) * knockback * 0.5F, 0.1D, Mth.m_14089_(yaw) * knockback * 0.5F);
                    this.m_20256_(this.m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
                    this.m_6858_(false);
                }
                if (sweep) {
                    float sweepDamage = 1.0F + EnchantmentHelper.m_44821_(this) * damage;
                    AABB area = target.m_20191_().m_82377_(1.0D, 0.25D, 1.0D);
                    double reach = this.m_21133_(ForgeMod.ENTITY_REACH.get());
                    for (LivingEntity other : this.m_9236_().m_45976_(LivingEntity.class, area)) {
                        if (other != this && other != target && !this.m_7307_(other) && (!(other instanceof ArmorStand stand) || !stand.m_31677_())
                                && this.m_20280_(other) < reach * reach) {
                            other.m_147240_(0.4F, Mth.m_14031_(this.m_146908_() * ((float) Math.PI / 180F)), -Mth.m_14089_(this.m_146908_() * ((float) Math.PI / 180F)));
                            other.m_6469_(this.m_269291_().m_269075_(this), sweepDamage);
                        }
                    }
                    this.sweepAttack();
                }
                if (target instanceof net.minecraft.server.level.ServerPlayer && target.f_19864_) {
                    target.f_19864_ = false;
                    target.m_20256_(targetMotion);
                }
                this.m_21335_(target);
                if (target instanceof LivingEntity living) EnchantmentHelper.m_44823_(living, this);
                EnchantmentHelper.m_44896_(this, target);
                ItemStack weapon = this.m_21205_();
                Entity victim = target instanceof PartEntity<?> part ? part.getParent() : target;
                if (!this.m_9236_().f_46443_ && !weapon.m_41619_() && victim instanceof LivingEntity living) {
                    ItemStack copy = weapon.m_41777_();
                    weapon.hurtEnemy(living, this);
                    if (weapon.m_41619_()) {
                        ForgeEventFactory.onPlayerDestroyItem(this, copy, InteractionHand.MAIN_HAND);
                        this.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                    }
                }
                if (target instanceof LivingEntity && fireAspect > 0) target.m_20254_(fireAspect * 4);
                this.m_36399_(0.1F);
            } else if (lit) {
                target.m_20095_();
            }
        }
        this.m_36334_();
    }

    public void sweepAttack() {
        if (this.m_9236_() instanceof ServerLevel server) {
            double dx = -Mth.m_14031_(this.m_146908_() * ((float) Math.PI / 180F)), dz = Mth.m_14089_(this.m_146908_() * ((float) Math.PI / 180F));
            server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123766_, this.m_20185_() + dx, this.m_20227_(0.5D), this.m_20189_() + dz, 0, dx, 0.0D, dz, 0.0D);
        }
    }

    /** Respawn point check: a forced point or one standing on a solid block (no bed/anchor logic). */
    public static java.util.Optional<Vec3> m_36130_(ServerLevel level, BlockPos pos, float angle, boolean forced, boolean keepInventory) {
        BlockState below = level.m_8055_(pos.m_7495_());
        boolean free = level.m_8055_(pos).m_60812_(level, pos).m_83281_() && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_();
        if (forced || free && !below.m_60795_()) return java.util.Optional.of(new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D));
        return java.util.Optional.empty();
    }

    // ---- items ----
    public ItemStack m_6298_(ItemStack weapon) {
        if (!(weapon.m_41720_() instanceof ProjectileWeaponItem bow)) return ItemStack.f_41583_;
        ItemStack held = ProjectileWeaponItem.m_43010_(this, bow.m_6442_());
        if (!held.m_41619_()) return held;
        Predicate<ItemStack> supported = bow.m_6437_();
        for (int i = 0; i < this.inventory.m_6643_(); ++i) {
            ItemStack stack = this.inventory.m_8020_(i);
            if (supported.test(stack)) return stack;
        }
        return this.abilities.f_35937_ ? new ItemStack(Items.f_42412_) : ItemStack.f_41583_;
    }

    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        return ForgeHooks.onPlayerTossEvent(this, stack, traceItem);
    }

    public ItemEntity m_7197_(ItemStack stack, boolean randomly, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(this.m_9236_(), this.m_20185_(), this.m_20188_() - 0.3D, this.m_20189_(), stack);
        item.m_32010_(40);
        if (traceItem) item.m_32052_(this.m_20148_());
        if (randomly) {
            float f = this.f_19796_.m_188501_() * 0.5F, g = this.f_19796_.m_188501_() * ((float) Math.PI * 2F);
            item.m_20334_(-Mth.m_14031_(g) * f, 0.2D, Mth.m_14089_(g) * f);
        } else {
            float yaw = this.m_146908_() * ((float) Math.PI / 180F), pitch = this.m_146909_() * ((float) Math.PI / 180F);
            // The game's Player adds a small random spread to this throw. Here the motion comes
            // only from yaw and pitch.
            item.m_20334_(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch) * 0.3F, -Mth.m_14031_(pitch) * 0.3F + 0.1F, Mth.m_14089_(yaw) * Mth.m_14089_(pitch) * 0.3F);
        }
        return item;
    }

    @Override
    protected void m_5907_() {
        // Before dropping everything, the game's Player destroys items that carry the curse of
        // vanishing. This stub drops them too.
        if (!this.m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) this.inventory.m_36071_();
    }

    @Override
    public int m_213860_() {
        if (this.m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_) || this.m_5833_()) return 0;
        return Math.min(this.f_36078_ * 7, 100);
    }

    // ---- NBT ----
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Fewer keys are written than by the game's Player, which also saves Score, XpSeed and
        // shoulder entities, among other values.
        tag.m_128365_("Inventory", this.inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", this.inventory.f_35977_);
        tag.m_128376_("SleepTimer", (short) this.sleepCounter);
        tag.m_128350_("XpP", this.f_36080_);
        tag.m_128405_("XpLevel", this.f_36078_);
        tag.m_128405_("XpTotal", this.f_36079_);
        this.f_36097_.m_38719_(tag);
        this.abilities.m_35945_(tag);
        tag.m_128365_("EnderItems", this.f_36094_.m_7927_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.m_20084_(this.gameProfile.getId());
        this.inventory.m_36035_(tag.m_128437_("Inventory", 10));
        this.inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        this.sleepCounter = tag.m_128448_("SleepTimer");
        this.f_36080_ = tag.m_128457_("XpP");
        this.f_36078_ = tag.m_128451_("XpLevel");
        this.f_36079_ = tag.m_128451_("XpTotal");
        this.f_36097_.m_38715_(tag);
        this.abilities.m_35950_(tag);
        if (tag.m_128425_("EnderItems", 9)) this.f_36094_.m_7797_(tag.m_128437_("EnderItems", 10));
    }

    @Override
    public Component m_7755_() { return Component.m_237113_(this.gameProfile.getName()); }
}
