// Stand-in for Minecraft's net.minecraft.world.entity.Entity: base of every entity: id, UUID, type, level, position, motion, NBT, tick.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.entity.PartEntity;

public abstract class Entity implements net.minecraft.world.level.entity.EntityAccess, net.minecraft.commands.CommandSource {
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy;
        private final boolean save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean m_146965_() { return destroy; }
        public boolean m_146966_() { return save; }
    }

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135027_);
    protected static final EntityDataAccessor<Pose> DATA_POSE = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135043_);
    private static final int FLAG_ONFIRE = 0, FLAG_SHIFT = 1, FLAG_SPRINTING = 3, FLAG_SWIMMING = 4, FLAG_INVISIBLE = 5, FLAG_GLOWING = 6, FLAG_FALL_FLYING = 7;

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = uuid.toString();
    private Level level;
    public double f_19854_, f_19855_, f_19856_;          // xo, yo, zo
    public double f_19790_, f_19791_, f_19792_;          // xOld, yOld, zOld
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    public float f_19859_, f_19860_;                     // yRotO, xRotO
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private boolean onGround;
    public boolean f_19862_, f_19863_;                   // horizontalCollision, verticalCollision
    public boolean f_19864_;                             // hurtMarked
    public boolean f_19812_;                             // hasImpulse
    public boolean f_19850_;                             // blocksBuilding
    public boolean f_19794_;                             // noPhysics
    public int f_19797_;                                 // tickCount
    public int f_19802_;                                 // invulnerableTime
    public float f_19789_;                               // fallDistance
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;
    private Entity.RemovalReason f_146795_;
    private EntityInLevelCallback f_146801_ = EntityInLevelCallback.f_156799_;
    private boolean isAddedToWorld;
    private CompoundTag persistentData;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private int remainingFireTicks;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean silent;
    private Component customName;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    protected boolean f_19798_;                          // wasTouchingWater

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.f_19804_.m_135372_(DATA_SHARED_FLAGS_ID, (byte) 0);
        this.f_19804_.m_135372_(DATA_POSE, Pose.STANDING);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        // Forge's constructor also posts EntityConstructing and gathers capabilities, and its
        // getEyeHeightForge posts an EntityEvent.Size that may change size and eye height; this
        // stub posts neither and uses the entity's own eye height.
        this.eyeHeight = this.getEyeHeightForge(Pose.STANDING, this.dimensions);
    }

    private float getEyeHeightForge(Pose pose, EntityDimensions dims) {
        return this.m_6380_(pose, dims);
    }

    // ---- identity ----
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; this.stringUUID = uuid.toString(); }
    public String m_20149_() { return stringUUID; }
    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public void m_284535_(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public SynchedEntityData m_20088_() { return f_19804_; }
    public DamageSources m_269291_() { return level.m_269111_(); }
    public boolean m_7306_(Entity other) { return this == other; }
    public Component m_7755_() { return customName != null ? customName : Component.m_237115_(type.m_20675_()); }
    /**
     * Minecraft adds team formatting, a hover tooltip and the UUID as insertion text, while this
     * stub returns the bare name.
     */
    public Component m_5446_() { return m_7755_(); }
    public boolean m_8077_() { return customName != null; }
    public Component m_7770_() { return customName; }
    public void m_6593_(Component name) { this.customName = name; }
    public Set<String> m_19880_() { return tags; }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    @Override public void m_213846_(Component message) { }
    @Override public boolean m_6999_() { return false; }
    @Override public boolean m_7028_() { return false; }
    @Override public boolean m_6102_() { return true; }
    protected int m_8088_() { return 0; }
    public net.minecraft.commands.CommandSourceStack m_20203_() {
        return new net.minecraft.commands.CommandSourceStack(this, m_20182_(), new net.minecraft.world.phys.Vec2(m_146909_(), m_146908_()),
                level instanceof ServerLevel server ? server : null, m_8088_(), m_7755_().getString(), m_5446_(), m_20194_(), this);
    }

    // ---- synched data ----
    protected abstract void m_8097_();

    public void m_7350_(EntityDataAccessor<?> key) {
        if (DATA_POSE.equals(key)) this.m_6210_();
    }

    protected boolean m_20291_(int flag) { return (f_19804_.m_135370_(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0; }
    protected void m_20115_(int flag, boolean set) {
        byte b = f_19804_.m_135370_(DATA_SHARED_FLAGS_ID);
        f_19804_.m_135381_(DATA_SHARED_FLAGS_ID, (byte) (set ? b | 1 << flag : b & ~(1 << flag)));
    }

    // ---- position / rotation ----
    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public double m_20227_(double fraction) { return position.f_82480_ + dimensions.f_20378_ * fraction; }
    public BlockPos m_20183_() { return blockPosition; }
    public BlockPos m_20097_() { return BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.2D, position.f_82481_); }
    public double m_20188_() { return position.f_82480_ + eyeHeight; }
    public float m_20192_() { return eyeHeight; }
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }
    public Vec3 m_20299_(float partial) {
        return new Vec3(Mth.m_14139_(partial, f_19854_, m_20185_()), Mth.m_14139_(partial, f_19855_, m_20186_()) + eyeHeight, Mth.m_14139_(partial, f_19856_, m_20189_()));
    }
    public Vec3 m_20318_(float partial) {
        return new Vec3(Mth.m_14139_(partial, f_19854_, m_20185_()), Mth.m_14139_(partial, f_19855_, m_20186_()), Mth.m_14139_(partial, f_19856_, m_20189_()));
    }
    public float m_146908_() { return yRot; }
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float m_146909_() { return xRot; }
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    public float m_6080_() { return 0.0F; }
    public void m_5616_(float yHeadRot) { }
    public void m_5618_(float yBodyRot) { }
    public float m_5675_(float partial) { return partial == 1.0F ? yRot : Mth.m_14179_(partial, f_19859_, yRot); }
    public float m_5686_(float partial) { return partial == 1.0F ? xRot : Mth.m_14179_(partial, f_19860_, xRot); }

    public final void m_20343_(double x, double y, double z) {
        if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) {
            position = new Vec3(x, y, z);
            BlockPos next = BlockPos.m_274561_(x, y, z);
            boolean sectionChanged = (next.m_123341_() >> 4) != (blockPosition.m_123341_() >> 4) || (next.m_123342_() >> 4) != (blockPosition.m_123342_() >> 4)
                    || (next.m_123343_() >> 4) != (blockPosition.m_123343_() >> 4);
            blockPosition = next;
            if (sectionChanged) f_146801_.m_142044_();
        }
    }
    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        m_20011_(m_142242_());
    }
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_20343_(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        m_146922_(yRot); m_146926_(xRot);
        f_19859_ = yRot; f_19860_ = xRot;
        m_20011_(m_142242_());
    }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, m_146908_(), m_146909_()); }
    /** Teleport; into another level the entity is copied there and this one removed, as vanilla does. */
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        // Minecraft clamps xRot to between -90 and 90 before teleporting and moves passengers
        // along; this stub does neither.
        if (level == this.level) {
            m_7678_(x, y, z, yRot, xRot);
            m_5616_(yRot);
            return true;
        }
        m_8127_();
        Entity copy = m_6095_().m_20615_(level);
        if (copy == null) return false;
        copy.m_20361_(this);
        copy.m_7678_(x, y, z, yRot, xRot);
        copy.m_5616_(yRot);
        m_142467_(RemovalReason.CHANGED_DIMENSION);
        level.m_7967_(copy);
        return true;
    }

    public double m_20280_(Entity other) { return m_20275_(other.m_20185_(), other.m_20186_(), other.m_20189_()); }
    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    public final Vec3 m_20154_() { return m_20252_(1.0F); }
    public Vec3 m_20252_(float partial) { return m_20171_(m_5686_(partial), m_5675_(partial)); }
    protected final Vec3 m_20171_(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F), g = -yRot * ((float) Math.PI / 180F);
        float h = Mth.m_14089_(g), i = Mth.m_14031_(g), j = Mth.m_14089_(f), k = Mth.m_14031_(f);
        return new Vec3(i * j, -k, h * j);
    }

    // ---- size ----
    public final AABB m_20191_() { return bb; }
    public final void m_20011_(AABB bb) { this.bb = bb; }
    protected AABB m_142242_() { return dimensions.m_20393_(position); }
    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }
    protected float m_6380_(Pose pose, EntityDimensions dims) { return dims.f_20378_ * 0.85F; }
    /**
     * Minecraft posts the Forge size event here and nudges a grown entity out of blocks after the
     * size change; this stub only swaps dimensions, eye height and box.
     */
    public void m_6210_() {
        EntityDimensions next = m_6972_(m_20089_());
        this.dimensions = next;
        this.eyeHeight = getEyeHeightForge(m_20089_(), next);
        m_20011_(m_142242_());
    }
    public float m_20205_() { return dimensions.f_20377_; }
    public float m_20206_() { return dimensions.f_20378_; }
    public Pose m_20089_() { return f_19804_.m_135370_(DATA_POSE); }
    public void m_20124_(Pose pose) { f_19804_.m_135381_(DATA_POSE, pose); m_6210_(); }

    // ---- motion ----
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 v) { this.deltaMovement = v; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    /** lerpMotion: the client takes the motion the server sent. */
    public void m_6001_(double x, double y, double z) { m_20334_(x, y, z); }
    public void m_5997_(double x, double y, double z) { m_20256_(m_20184_().m_82520_(x, y, z)); f_19812_ = true; }
    public void m_7334_(Entity other) {
        if (m_20365_(other) || other.f_19794_ || f_19794_) return;
        double dx = other.m_20185_() - m_20185_(), dz = other.m_20189_() - m_20189_();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d >= 0.01D) {
            d = Math.sqrt(d);
            dx /= d; dz /= d;
            double s = Math.min(1.0D, 1.0D / d) * 0.05D;
            dx *= s; dz *= s;
            if (!m_20160_() && m_6094_()) m_5997_(-dx, 0.0D, -dz);
            if (!other.m_20160_() && other.m_6094_()) other.m_5997_(dx, 0.0D, dz);
        }
    }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean v) { noGravity = v; }

    /** Moves by delta against the collision boxes of the blocks around (Y, then X, then Z; step-up onto low blocks). */
    public void m_6478_(MoverType type, Vec3 delta) {
        if (f_19794_ || level == null) {
            m_6034_(m_20185_() + delta.f_82479_, m_20186_() + delta.f_82480_, m_20189_() + delta.f_82481_);
            return;
        }
        // Minecraft also collides with the world border and with hard entities, and after Y it
        // tries Z before X when the Z motion is larger; this stub checks block shapes only, always
        // goes X then Z, and makes one simplified step-up attempt.
        Vec3 moved = collide(m_20191_(), delta);
        boolean blockedX = moved.f_82479_ != delta.f_82479_, blockedZ = moved.f_82481_ != delta.f_82481_;
        boolean blockedDown = delta.f_82480_ < 0.0D && moved.f_82480_ != delta.f_82480_;
        if (maxUpStep > 0.0F && (blockedX || blockedZ) && (onGround || blockedDown)) {
            Vec3 up = collide(m_20191_(), new Vec3(delta.f_82479_, maxUpStep, delta.f_82481_));
            Vec3 down = collide(m_20191_().m_82386_(up.f_82479_, up.f_82480_, up.f_82481_), new Vec3(0.0D, -up.f_82480_ + delta.f_82480_, 0.0D));
            Vec3 stepped = up.m_82549_(down);
            if (stepped.m_165925_() > moved.m_165925_()) moved = stepped;
        }
        f_19862_ = moved.f_82479_ != delta.f_82479_ || moved.f_82481_ != delta.f_82481_;
        f_19863_ = moved.f_82480_ != delta.f_82480_;
        boolean landed = f_19863_ && delta.f_82480_ < 0.0D;
        m_6034_(m_20185_() + moved.f_82479_, m_20186_() + moved.f_82480_, m_20189_() + moved.f_82481_);
        m_6853_(landed);
        BlockPos below = m_20097_();
        m_7840_(moved.f_82480_, landed, level.m_8055_(below), below);
        Vec3 v = m_20184_();
        if (f_19862_) m_20334_(moved.f_82479_ != delta.f_82479_ ? 0.0D : v.f_82479_, v.f_82480_, moved.f_82481_ != delta.f_82481_ ? 0.0D : v.f_82481_);
        if (f_19863_) m_20256_(new Vec3(m_20184_().f_82479_, 0.0D, m_20184_().f_82481_));
    }

    private Vec3 collide(AABB box, Vec3 delta) {
        List<AABB> solids = new ArrayList<>();
        AABB area = box.m_82369_(delta).m_82400_(1.0E-7D);
        int x0 = Mth.m_14107_(area.f_82288_), x1 = Mth.m_14107_(area.f_82291_);
        int y0 = Mth.m_14107_(area.f_82289_) - 1, y1 = Mth.m_14107_(area.f_82292_);
        int z0 = Mth.m_14107_(area.f_82290_), z1 = Mth.m_14107_(area.f_82293_);
        for (int x = x0; x <= x1; ++x)
            for (int y = y0; y <= y1; ++y)
                for (int z = z0; z <= z1; ++z) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState st = level.m_8055_(p);
                    if (st.m_60795_()) continue;
                    for (AABB b : st.m_60812_(level, p).m_83299_()) solids.add(b.m_82386_(x, y, z));
                }
        double dy = delta.f_82480_, dx = delta.f_82479_, dz = delta.f_82481_;
        for (AABB b : solids) dy = clipY(b, box, dy);
        box = box.m_82386_(0.0D, dy, 0.0D);
        for (AABB b : solids) dx = clipX(b, box, dx);
        box = box.m_82386_(dx, 0.0D, 0.0D);
        for (AABB b : solids) dz = clipZ(b, box, dz);
        return new Vec3(dx, dy, dz);
    }

    private static double clipY(AABB b, AABB box, double d) {
        if (box.f_82291_ <= b.f_82288_ || box.f_82288_ >= b.f_82291_ || box.f_82293_ <= b.f_82290_ || box.f_82290_ >= b.f_82293_) return d;
        if (d > 0.0D && box.f_82292_ <= b.f_82289_ + 1.0E-7D) return Math.min(d, b.f_82289_ - box.f_82292_);
        if (d < 0.0D && box.f_82289_ >= b.f_82292_ - 1.0E-7D) return Math.max(d, b.f_82292_ - box.f_82289_);
        return d;
    }

    private static double clipX(AABB b, AABB box, double d) {
        if (box.f_82292_ <= b.f_82289_ || box.f_82289_ >= b.f_82292_ || box.f_82293_ <= b.f_82290_ || box.f_82290_ >= b.f_82293_) return d;
        if (d > 0.0D && box.f_82291_ <= b.f_82288_ + 1.0E-7D) return Math.min(d, b.f_82288_ - box.f_82291_);
        if (d < 0.0D && box.f_82288_ >= b.f_82291_ - 1.0E-7D) return Math.max(d, b.f_82291_ - box.f_82288_);
        return d;
    }

    private static double clipZ(AABB b, AABB box, double d) {
        if (box.f_82292_ <= b.f_82289_ || box.f_82289_ >= b.f_82292_ || box.f_82291_ <= b.f_82288_ || box.f_82288_ >= b.f_82291_) return d;
        if (d > 0.0D && box.f_82293_ <= b.f_82290_ + 1.0E-7D) return Math.min(d, b.f_82290_ - box.f_82293_);
        if (d < 0.0D && box.f_82290_ >= b.f_82293_ - 1.0E-7D) return Math.max(d, b.f_82293_ - box.f_82290_);
        return d;
    }

    protected void m_7840_(double dy, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            // Minecraft hands the landing to the block below (its fallOn), so hay bales or slime
            // blocks change the damage; this stub always applies fall damage with multiplier 1 and
            // the plain fall source.
            if (f_19789_ > 0.0F) m_142535_(f_19789_, 1.0F, m_269291_().m_268989_());
            f_19789_ = 0.0F;
        } else if (dy < 0.0D) {
            f_19789_ -= (float) dy;
        }
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    // ---- life cycle ----
    public void m_8119_() { m_6075_(); }

    public void m_6075_() {
        f_19854_ = m_20185_(); f_19855_ = m_20186_(); f_19856_ = m_20189_();
        f_19859_ = m_146908_(); f_19860_ = m_146909_();
        // Unlike Minecraft, water here never puts the fire out, and lava neither hurts nor
        // ignites; only the countdown and the 1-point fire damage every 20 ticks are kept.
        if (remainingFireTicks > 0) {
            if (m_5825_()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else {
                if (remainingFireTicks % 20 == 0 && !level.f_46443_) m_6469_(m_269291_().m_269549_(), 1.0F);
                remainingFireTicks--;
            }
        }
        if (!level.f_46443_) m_20115_(FLAG_ONFIRE, remainingFireTicks > 0);
        m_20101_();
        if (m_20186_() < level.m_141937_() - 64) m_6088_();
    }

    protected void m_6088_() { m_146870_(); }
    /**
     * Minecraft also emits an entity-die game event here; this stub only removes the entity.
     */
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    public boolean m_6084_() { return !m_213877_(); }
    public boolean m_213877_() { return f_146795_ != null; }
    public Entity.RemovalReason m_146911_() { return f_146795_; }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_142687_(Entity.RemovalReason reason) { m_142467_(reason); }
    public final void m_142467_(Entity.RemovalReason reason) {
        if (f_146795_ == null) f_146795_ = reason;
        if (f_146795_.m_146965_()) m_8127_();
        m_20197_().forEach(Entity::m_8127_);
        f_146801_.m_142472_(reason);
    }
    public void m_146912_() { f_146795_ = null; }
    @Override public void m_141960_(EntityInLevelCallback callback) { f_146801_ = callback; }
    public void onAddedToWorld() { isAddedToWorld = true; }
    public void onRemovedFromWorld() { isAddedToWorld = false; }
    public final boolean isAddedToWorld() { return isAddedToWorld; }
    public boolean isMultipartEntity() { return false; }
    public PartEntity<?>[] getParts() { return null; }

    public Entity changeDimension(ServerLevel dest, ITeleporter teleporter) {
        // Forge first posts EntityTravelToDimensionEvent and returns null if it is cancelled, and
        // the entity leaves its vehicle and riders; this stub does neither before asking the
        // teleporter.
        if (!(level instanceof ServerLevel) || m_213877_()) return null;
        // As Forge: the teleporter says where the entity arrives (default: where it stands, keeping its motion).
        net.minecraft.world.level.portal.PortalInfo info = teleporter.getPortalInfo(this, dest,
                d -> new net.minecraft.world.level.portal.PortalInfo(m_20182_(), m_20184_(), m_146908_(), m_146909_()));
        if (info == null) return null;
        Entity moved = teleporter.placeEntity(this, (ServerLevel) level, dest, m_146908_(), spawn -> {
            Entity copy = m_6095_().m_20615_(dest);
            if (copy != null) {
                copy.m_20361_(this);
                copy.m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, copy.m_146909_());
                copy.m_20256_(info.f_77677_);
                dest.m_7967_(copy);
            }
            return copy;
        });
        if (moved != null && moved != this) m_142467_(RemovalReason.CHANGED_DIMENSION);
        return moved;
    }

    private java.util.Collection<ItemEntity> captureDrops;
    public java.util.Collection<ItemEntity> captureDrops() { return captureDrops; }
    public java.util.Collection<ItemEntity> captureDrops(java.util.Collection<ItemEntity> value) {
        java.util.Collection<ItemEntity> old = captureDrops;
        captureDrops = value;
        return old;
    }
    public boolean m_214076_(ServerLevel level, LivingEntity killed) { return true; }
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
        return net.minecraftforge.network.NetworkHooks.getEntitySpawningPacket(this);
    }

    public void m_20361_(Entity other) {
        CompoundTag tag = other.m_20240_(new CompoundTag());
        tag.m_128473_("Dimension");
        m_20258_(tag);
    }

    // ---- damage / fire ----
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        m_5834_();
        return false;
    }
    protected void m_5834_() { f_19864_ = true; }
    public boolean m_6673_(DamageSource source) {
        return m_213877_() || invulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)
                || source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_) && m_5825_();
    }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean v) { invulnerable = v; }
    public boolean m_5825_() { return type.m_20672_(); }
    public int m_20094_() { return remainingFireTicks; }
    public void m_7311_(int ticks) { remainingFireTicks = ticks; }
    public void m_20254_(int seconds) {
        // Minecraft shortens this for living entities by their fire protection, while this stub
        // uses the full seconds times 20.
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) m_7311_(ticks);
    }
    public void m_20095_() { m_7311_(0); }
    public boolean m_6060_() { return !m_5825_() && (remainingFireTicks > 0 || level.f_46443_ && m_20291_(FLAG_ONFIRE)); }
    public boolean m_5833_() { return false; }
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_5829_() { return false; }
    public boolean m_6097_() { return true; }
    public boolean m_7307_(Entity other) { return false; }
    public boolean m_20069_() { return f_19798_; }
    private boolean inLava;
    public boolean m_20077_() { return inLava; }

    // ---- flags ----
    public boolean m_20145_() { return m_20291_(FLAG_INVISIBLE); }
    public void m_6842_(boolean v) { m_20115_(FLAG_INVISIBLE, v); }
    public boolean m_142038_() { return m_20291_(FLAG_GLOWING); }
    public void m_146915_(boolean v) { m_20115_(FLAG_GLOWING, v); }
    public boolean m_20142_() { return m_20291_(FLAG_SPRINTING); }
    public void m_6858_(boolean v) { m_20115_(FLAG_SPRINTING, v); }
    public boolean m_6144_() { return m_20291_(FLAG_SHIFT); }
    public void m_20260_(boolean v) { m_20115_(FLAG_SHIFT, v); }
    public boolean m_6047_() { return m_20089_() == Pose.CROUCHING; }
    public boolean m_6069_() { return m_20291_(FLAG_SWIMMING); }
    public boolean m_20067_() { return silent; }
    public void m_20225_(boolean v) { silent = v; }

    // ---- riding ----
    public Entity m_20202_() { return vehicle; }
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public List<Entity> m_20197_() { return List.copyOf(passengers); }
    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
    public LivingEntity m_6688_() { return null; }
    public boolean m_20365_(Entity other) { return m_20201_() == other.m_20201_(); }
    public Entity m_20201_() { Entity e = this; while (e.m_20159_()) e = e.m_20202_(); return e; }
    public boolean m_7998_(Entity vehicle, boolean force) {
        // Minecraft also refuses when this entity already sits anywhere up the vehicle's riding
        // chain, and it resets the pose to standing; this stub only blocks riding itself or the
        // same vehicle.
        if (vehicle == this.vehicle || vehicle == this) return false;
        if (!force && !vehicle.m_7310_(this)) return false;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, vehicle, level, true))) return false;
        if (m_20159_()) m_8127_();
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        return true;
    }
    public void m_8127_() {
        if (vehicle != null) {
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, vehicle, level, false))) return;
            Entity old = vehicle;
            vehicle = null;
            old.m_20351_(this);
        }
    }
    protected void m_20348_(Entity passenger) { passengers.add(passenger); }
    protected void m_20351_(Entity passenger) { passengers.remove(passenger); }
    public void m_20153_() { m_20197_().forEach(Entity::m_8127_); }

    // ---- hooks the game calls on every entity ----
    public RandomSource m_217043_() { return f_19796_; }
    private float maxUpStep;
    public float m_274421_() { return maxUpStep; }
    public void m_274367_(float step) { maxUpStep = step; }
    public void m_146867_() {
        f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
        f_19859_ = m_146908_(); f_19860_ = m_146909_();
    }
    public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(blockPosition); }
    public net.minecraft.core.Direction m_6350_() { return net.minecraft.core.Direction.m_122364_(m_146908_()); }
    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (vehicle != null) m_6034_(vehicle.m_20185_(), vehicle.m_20186_() + vehicle.m_6048_() + m_6049_(), vehicle.m_20189_());
    }
    public boolean m_142389_() { return false; }
    public boolean m_6072_() { return true; }
    public boolean m_6063_() { return true; }
    public boolean m_6051_() { return m_6060_() && !m_5833_(); }
    public AABB m_6921_() { return m_20191_(); }
    public void reviveCaps() { }
    public boolean m_271807_() { return m_6084_() && m_6087_(); }
    public boolean m_6109_() { return !level.f_46443_; }
    public boolean m_7313_(Entity attacker) { return false; }
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
    public void m_6123_(net.minecraft.world.entity.player.Player player) { }
    /**
     * Minecraft also multiplies the limit by the entity view-scale setting, while here it is
     * always 64 times the box size.
     */
    public boolean m_6783_(double distanceSqr) {
        double size = m_20191_().m_82309_() * 64.0D;
        if (Double.isNaN(size)) size = 1.0D;
        return distanceSqr < size * size;
    }
    public boolean m_6000_(double x, double y, double z) { return m_6783_(m_20275_(x, y, z)); }
    /**
     * Minecraft returns false for spectators and for teammates whose team can see friendly
     * invisibles, while this stub returns the invisible flag for every player.
     */
    public boolean m_20177_(net.minecraft.world.entity.player.Player player) { return m_20145_(); }
    public float m_6143_() { return 0.0F; }
    public void m_7822_(byte event) { }
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }
    /**
     * Minecraft counts players among all nested passengers and refuses saving only when exactly
     * one is found; this stub checks direct passengers and refuses for any number of them.
     */
    public boolean m_142391_() { return (f_146795_ == null || f_146795_.m_146966_()) && !m_20159_() && (!m_20160_() || !hasPlayerPassenger()); }
    private boolean hasPlayerPassenger() {
        for (Entity e : passengers) if (e instanceof net.minecraft.world.entity.player.Player) return true;
        return false;
    }
    public void m_6457_(net.minecraft.server.level.ServerPlayer player) { }
    public void m_6452_(net.minecraft.server.level.ServerPlayer player) { }
    public Iterable<ItemStack> m_6167_() { return List.of(); }
    public Iterable<ItemStack> m_6168_() { return List.of(); }
    public Iterable<ItemStack> m_20158_() {
        List<ItemStack> all = new ArrayList<>();
        m_6167_().forEach(all::add);
        m_6168_().forEach(all::add);
        return all;
    }
    public boolean m_20072_() { return m_20069_(); }
    private int airSupply = 300;
    public int m_6062_() { return 300; }
    public void m_20301_(int air) { airSupply = air; }
    public boolean m_20363_(Entity passenger) { return passengers.contains(passenger); }
    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }
    public double m_6048_() { return dimensions.f_20378_ * 0.75D; }
    public double m_6049_() { return 0.0D; }
    public Vec3 m_7688_(LivingEntity passenger) { return new Vec3(m_20185_(), m_20191_().f_82292_, m_20189_()); }
    /** Touching blocks: records which block positions the box overlaps (no block callbacks in this host). */
    protected void m_20101_() {
        AABB box = m_20191_();
        BlockPos min = BlockPos.m_274561_(box.f_82288_ + 1.0E-7D, box.f_82289_ + 1.0E-7D, box.f_82290_ + 1.0E-7D);
        BlockPos max = BlockPos.m_274561_(box.f_82291_ - 1.0E-7D, box.f_82292_ - 1.0E-7D, box.f_82293_ - 1.0E-7D);
        boolean water = false, lava = false;
        for (int x = min.m_123341_(); x <= max.m_123341_(); ++x)
            for (int y = min.m_123342_(); y <= max.m_123342_(); ++y)
                for (int z = min.m_123343_(); z <= max.m_123343_(); ++z) {
                    // Unlike Minecraft, overlapping any water or lava block counts whatever the
                    // fluid's height, and flowing fluid never pushes the entity.
                    net.minecraft.world.level.material.FluidState fluid = level.m_6425_(new BlockPos(x, y, z));
                    if (fluid.m_205070_(net.minecraft.tags.FluidTags.f_13131_)) water = true;
                    if (fluid.m_205070_(net.minecraft.tags.FluidTags.f_13132_)) lava = true;
                }
        f_19798_ = water;
        inLava = lava;
    }

    // ---- world helpers ----
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!m_20067_() && sound != null) level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch);
    }
    public net.minecraft.sounds.SoundSource m_5720_() { return net.minecraft.sounds.SoundSource.NEUTRAL; }
    public ItemEntity m_19998_(ItemLike item) { return m_19983_(new ItemStack(item)); }
    public ItemEntity m_19983_(ItemStack stack) { return m_5552_(stack, 0.0F); }
    public ItemEntity m_5552_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_() + yOffset, m_20189_(), stack);
        item.m_32060_();
        if (captureDrops != null) captureDrops.add(item);
        else level.m_7967_(item);
        return item;
    }

    public HitResult m_19907_(double reach, float partial, boolean fluid) {
        Vec3 from = m_20299_(partial);
        Vec3 to = from.m_82549_(m_20252_(partial).m_82490_(reach));
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluid ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- NBT ----
    public CompoundTag m_20240_(CompoundTag tag) {
        // Minecraft also writes Air, PortalCooldown, TicksFrozen and custom-name visibility, and
        // it nests riders under Passengers; none of these is saved here.
        tag.m_128365_("Pos", newDoubleList(m_20185_(), m_20186_(), m_20189_()));
        Vec3 v = m_20184_();
        tag.m_128365_("Motion", newDoubleList(v.f_82479_, v.f_82480_, v.f_82481_));
        ListTag rot = new ListTag();
        rot.add(FloatTag.m_128566_(m_146908_()));
        rot.add(FloatTag.m_128566_(m_146909_()));
        tag.m_128365_("Rotation", rot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", m_20148_());
        // Saved as plain text, whereas Minecraft stores the component as JSON; loading reads it
        // back as a literal, so any styling is lost.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (m_142038_()) tag.m_128379_("Glowing", true);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String s : tags) list.add(StringTag.m_129297_(s));
            tag.m_128365_("Tags", list);
        }
        m_7380_(tag);
        return tag;
    }

    public boolean m_20223_(CompoundTag tag) {
        if (m_213877_() && !f_146795_.m_146966_()) return false;
        String id = m_20078_();
        if (id == null) return false;
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }


    public final String m_20078_() {
        net.minecraft.resources.ResourceLocation key = EntityType.m_20613_(type);
        return type.m_20584_() && key != null ? key.toString() : null;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6), motion = tag.m_128437_("Motion", 6), rot = tag.m_128437_("Rotation", 5);
        if (pos.size() == 3) {
            // Minecraft also clamps x and z to ±3.0000512E7 and throws on non-finite positions,
            // while this stub clamps only y.
            m_20343_(pos.m_128772_(0), Mth.m_14008_(pos.m_128772_(1), -2.0E7D, 2.0E7D), pos.m_128772_(2));
            f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
        }
        // Minecraft zeroes any saved motion component above 10 in magnitude, while this stub takes
        // the values as stored.
        if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        if (rot.size() == 2) {
            m_146922_(rot.m_128775_(0)); m_146926_(rot.m_128775_(1));
            f_19859_ = m_146908_(); f_19860_ = m_146909_();
            m_5616_(m_146908_()); m_5618_(m_146908_());
        }
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) m_20084_(tag.m_128342_("UUID"));
        if (tag.m_128425_("CustomName", 8)) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        m_146915_(tag.m_128471_("Glowing"));
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData");
        if (tag.m_128425_("Tags", 9)) {
            tags.clear();
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        }
        m_20011_(m_142242_());
        m_7378_(tag);
    }

    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);

    protected ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double d : values) list.add(DoubleTag.m_128500_(d));
        return list;
    }

    @Override
    public String toString() {
        // Minecraft's form adds the level, rounds coordinates to two decimals and appends the
        // removal reason when one is set; this one prints raw doubles.
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + m_20185_() + ", y=" + m_20186_() + ", z=" + m_20189_() + "]";
    }
}
