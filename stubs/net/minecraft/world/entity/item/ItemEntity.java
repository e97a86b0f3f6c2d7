// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped item stack: gravity, pickup delay, merging, despawn, pickup by players.
package net.minecraft.world.entity.item;

import java.util.Objects;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.m_135353_(ItemEntity.class, EntityDataSerializers.f_135033_);
    private int age;
    private int pickupDelay;
    private int health = 5;
    private UUID thrower;
    private UUID target;
    public final float f_31983_;   // bobOffs
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        this.f_31983_ = this.f_19796_.m_188501_() * (float) Math.PI * 2.0F;
        this.m_146922_(this.f_19796_.m_188501_() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.f_46441_.m_188500_() * 0.2D - 0.1D, 0.2D, level.f_46441_.m_188500_() * 0.2D - 0.1D);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        this.m_6034_(x, y, z);
        this.m_20334_(dx, dy, dz);
        this.m_32045_(stack);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_ITEM, ItemStack.f_41583_);
    }

    @Override
    public void m_8119_() {
        if (this.m_32055_().m_41619_()) {
            this.m_146870_();
            return;
        }
        super.m_8119_();
        if (this.pickupDelay > 0 && this.pickupDelay != INFINITE_PICKUP_DELAY) --this.pickupDelay;
        Vec3 v = this.m_20184_();
        if (!this.m_20068_()) this.m_20256_(v.m_82520_(0.0D, -0.04D, 0.0D));
        if (!this.m_20096_() || this.m_20184_().m_165925_() > 1.0E-5F || (this.f_19797_ + this.m_19879_()) % 4 == 0) {
            this.m_6478_(MoverType.SELF, this.m_20184_());
            float friction = this.m_20096_() ? 0.6F * 0.98F : 0.98F;
            this.m_20256_(this.m_20184_().m_82542_(friction, 0.98D, friction));
            if (this.m_20096_()) {
                Vec3 w = this.m_20184_();
                if (w.f_82480_ < 0.0D) this.m_20256_(w.m_82542_(1.0D, -0.5D, 1.0D));
            }
        }
        boolean moved = Mth.m_14107_(this.f_19854_) != Mth.m_14107_(this.m_20185_()) || Mth.m_14107_(this.f_19855_) != Mth.m_14107_(this.m_20186_())
                || Mth.m_14107_(this.f_19856_) != Mth.m_14107_(this.m_20189_());
        if (this.f_19797_ % (moved ? 2 : 40) == 0 && !this.m_9236_().f_46443_ && this.isMergable()) this.mergeWithNeighbours();
        if (this.age != INFINITE_LIFETIME) ++this.age;
        if (!this.m_9236_().f_46443_ && this.age >= this.lifespan) this.m_146870_();
    }

    private void mergeWithNeighbours() {
        if (!this.isMergable()) return;
        for (ItemEntity other : this.m_9236_().m_6443_(ItemEntity.class, this.m_20191_().m_82377_(0.5D, 0.0D, 0.5D), e -> e != this && e.isMergable())) {
            if (other.isMergable()) {
                this.tryToMerge(other);
                if (this.m_213877_()) break;
            }
        }
    }

    private boolean isMergable() {
        ItemStack stack = this.m_32055_();
        return this.m_6084_() && this.pickupDelay != INFINITE_PICKUP_DELAY && this.age != INFINITE_LIFETIME && this.age < 6000 && stack.m_41613_() < stack.m_41741_();
    }

    private void tryToMerge(ItemEntity other) {
        ItemStack mine = this.m_32055_(), theirs = other.m_32055_();
        if (Objects.equals(this.target, other.target) && m_32026_(mine, theirs)) {
            if (theirs.m_41613_() < mine.m_41613_()) merge(this, mine, other, theirs);
            else merge(other, theirs, this, mine);
        }
    }

    public static boolean m_32026_(ItemStack a, ItemStack b) {
        if (!b.m_150930_(a.m_41720_())) return false;
        if (b.m_41613_() + a.m_41613_() > b.m_41741_()) return false;
        return ItemStack.m_150942_(a, b);
    }

    private static void merge(ItemEntity into, ItemStack intoStack, ItemEntity from, ItemStack fromStack) {
        int moved = Math.min(intoStack.m_41741_() - intoStack.m_41613_(), fromStack.m_41613_());
        ItemStack result = intoStack.m_41777_();
        result.m_41769_(moved);
        into.m_32045_(result);
        fromStack.m_41774_(moved);
        from.m_32045_(fromStack);
        into.pickupDelay = Math.max(into.pickupDelay, from.pickupDelay);
        into.age = Math.min(into.age, from.age);
        if (fromStack.m_41619_()) from.m_146870_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source)) return false;
        if (this.m_9236_().f_46443_ || this.m_213877_()) return false;
        this.m_5834_();
        this.health = (int) ((float) this.health - amount);
        if (this.health <= 0) this.m_146870_();
        return true;
    }

    @Override
    public void m_6123_(Player player) {
        if (this.m_9236_().f_46443_) return;
        ItemStack stack = this.m_32055_();
        int count = stack.m_41613_();
        ItemStack before = stack.m_41777_();
        if (this.pickupDelay == 0 && (this.target == null || this.target.equals(player.m_20148_())) && player.m_150109_().m_36054_(stack)) {
            ItemStack taken = before.m_41777_();
            taken.m_41764_(count - stack.m_41613_());
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.ItemPickupEvent(player, this, taken));
            if (stack.m_41619_()) {
                this.m_146870_();
                stack.m_41764_(count);
            }
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Health", (short) this.health);
        tag.m_128376_("Age", (short) this.age);
        tag.m_128376_("PickupDelay", (short) this.pickupDelay);
        tag.m_128405_("Lifespan", this.lifespan);
        if (this.thrower != null) tag.m_128362_("Thrower", this.thrower);
        if (this.target != null) tag.m_128362_("Owner", this.target);
        if (!this.m_32055_().m_41619_()) tag.m_128365_("Item", this.m_32055_().m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.health = tag.m_128448_("Health");
        this.age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) this.pickupDelay = tag.m_128448_("PickupDelay");
        if (tag.m_128441_("Lifespan")) this.lifespan = tag.m_128451_("Lifespan");
        if (tag.m_128403_("Owner")) this.target = tag.m_128342_("Owner");
        if (tag.m_128403_("Thrower")) this.thrower = tag.m_128342_("Thrower");
        this.m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (this.m_32055_().m_41619_()) this.m_146870_();
    }

    public ItemStack m_32055_() { return this.f_19804_.m_135370_(DATA_ITEM); }
    public void m_32045_(ItemStack stack) { this.f_19804_.m_135381_(DATA_ITEM, stack); }
    public void m_266426_(UUID target) { this.target = target; }
    public void m_32052_(UUID thrower) { this.thrower = thrower; }
    public Entity m_19749_() { return this.thrower != null && this.m_9236_() instanceof ServerLevel server ? server.m_8791_(this.thrower) : null; }
    public void m_32060_() { this.pickupDelay = 10; }
    public void m_32061_() { this.pickupDelay = 0; }
    public void m_32062_() { this.pickupDelay = INFINITE_PICKUP_DELAY; }
    public void m_32010_(int delay) { this.pickupDelay = delay; }
    /** setUnlimitedLifetime: the item never despawns of age. */
    public void m_149678_() { this.age = INFINITE_LIFETIME; }
    public float m_32008_(float partial) { return ((float) this.age + partial) / 20.0F + this.f_31983_; }
}
