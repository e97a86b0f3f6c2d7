/*
 * A mirror copy of a captured creature or player, driven by the snapshot tag built in
 * MirrorSnapshot. The snapshot sits in synced entity data so that size, name and flags reach
 * clients, and configure turns it into attribute values and health. A snapshot with "Self" set
 * fights for its owner, with targets chosen each tick in fight(). Otherwise the mirror stays still
 * and passes the health it loses to the original entity, up to the snapshot's Budget. A mirror
 * that is uninitialized, such as after loading, or that MirrorService.valid rejects is removed on
 * its next server tick.
 */
package dev.belnerix.mirror;

import dev.belnerix.bosscore.BossRegistry;
import dev.belnerix.bulls.BullDefense;
import dev.belnerix.stymphalus.StymphalianBird;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class MirrorShade extends PathfinderMob implements OwnableEntity {
    /**
     * Snapshot tag synced to clients, read through snapshot() on both sides for size, flags and
     * reductions.
     */
    private static final EntityDataAccessor<CompoundTag> SNAPSHOT = SynchedEntityData.m_135353_(MirrorShade.class, EntityDataSerializers.f_135042_);
    /**
     * Set once the SNAPSHOT entry is registered in m_8097_, so reads that come earlier get an
     * empty tag instead of touching an undefined entry.
     */
    private boolean defined;
    /**
     * True only after configure and cleared by m_7378_; it gates damage, the health cap and
     * ticking.
     */
    private boolean initialized;
    private long until;
    /**
     * Game-time gates for the next sword swing and the next path request.
     */
    private long nextAttack;
    private long nextPath;
    /**
     * Game time until which a self mirror ignores damage after being hurt at a titan tier.
     */
    private long titanImmuneUntil;
    private int recoveryTicks;
    private UUID assist;
    /**
     * Total health actually removed from the original through transfer damage, never above
     * budget().
     */
    private double transferred;
    /**
     * True only while the parent damage call inside m_6469_ runs.
     */
    private boolean applyingHit;
    /**
     * Dedup key of recent hits mapped to the game tick they landed; entries older than two ticks
     * are pruned on each hit.
     */
    private final Map<String, Long> recent = new HashMap<>();
    /**
     * Projectile UUIDs whose hits were already accepted; new projectile hits are refused once it
     * holds 1024 entries.
     */
    private final Map<UUID, Long> projectiles = new HashMap<>();
    /**
     * Per-boss reachability results, each valid for 20 ticks.
     */
    private final Map<UUID, Reach> reach = new HashMap<>();

    public MirrorShade(EntityType<? extends MirrorShade> type, Level world) {
        super(type, world);
        this.m_21530_();
        this.m_274367_(1f);
        this.f_21364_ = 0;
    }

    /**
     * Adds every registered attribute to the mob defaults, so that any attribute key in a snapshot
     * has an instance configure can set.
     */
    public static AttributeSupplier.Builder attributes() {
        AttributeSupplier.Builder builder = Mob.m_21552_();

        for (Attribute attr : ForgeRegistries.ATTRIBUTES.getValues()) {
            builder.m_22266_(attr);
        }

        return builder;
    }

    @Override
    protected void m_8099_() {
        // Only a float goal is registered; movement and attacks come from fight() on the server
        // tick.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SNAPSHOT, new CompoundTag());
        this.defined = true;
    }

    public CompoundTag snapshot() {
        return this.defined ? this.f_19804_.m_135370_(SNAPSHOT) : new CompoundTag();
    }

    public boolean isSelf() {
        return this.snapshot().m_128471_("Self");
    }

    public UUID ownerId() {
        return this.snapshot().m_128403_("Owner") ? this.snapshot().m_128342_("Owner") : new UUID(0L, 0L);
    }

    public UUID m_21805_() {
        return this.ownerId();
    }

    public LivingEntity m_269323_() {
        return this.owner();
    }

    /**
     * Resolves ownerId through the server; returns null on a client level or when no player with
     * that UUID is found.
     */
    public ServerPlayer owner() {
        return this.m_9236_() instanceof ServerLevel level ? level.m_7654_().m_6846_().m_11259_(this.ownerId()) : null;
    }

    public long deadline() {
        return this.until;
    }

    public double transferred() {
        return this.transferred;
    }

    public double budget() {
        return this.snapshot().m_128459_("Budget");
    }

    /**
     * Must run after spawning. It publishes the snapshot with Until added and passes true to
     * m_21557_ for enemy mirrors. Then it sets the base value of each attribute key found in the
     * registry, skipping unknown keys. Health is set last, through super so the enemy cap is
     * bypassed, and clamped to the new maximum; for example, InitialHealth 30 with max health 20
     * gives 20.
     */
    public void configure(CompoundTag snapshot, long deadline) {
        snapshot.m_128356_("Until", deadline);
        this.f_19804_.m_135381_(SNAPSHOT, snapshot);
        this.m_21557_(!snapshot.m_128471_("Self"));
        this.until = deadline;
        CompoundTag attrs = snapshot.m_128469_("Attributes");

        for (String key : attrs.m_128431_()) {
            Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(key));
            AttributeInstance instance = attr == null ? null : this.m_21051_(attr);
            if (instance != null) {
                instance.m_22100_(attrs.m_128459_(key));
            }
        }

        super.m_21153_(Math.min(snapshot.m_128457_("InitialHealth"), this.m_21233_()));
        this.initialized = true;
        this.m_6210_();
        this.m_6593_(Component.m_237110_(this.isSelf() ? "entity.belnerix.self_mirror" : "entity.belnerix.enemy_mirror", new Object[]{snapshot.m_128461_("Name")}));
    }

    /**
     * Uses the snapshot's Width and Height when Width is present, else the parent's size for the
     * pose.
     */
    public EntityDimensions m_6972_(Pose pose) {
        CompoundTag snapshot = this.snapshot();
        return snapshot.m_128441_("Width")
                ? EntityDimensions.m_20395_(snapshot.m_128457_("Width"), snapshot.m_128457_("Height"))
                : super.m_6972_(pose);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Refreshes the size whenever the snapshot changes, on either side, once the entry exists.
        if (key == SNAPSHOT && this.defined) {
            this.m_6210_();
        }
    }

    public boolean m_142391_() {
        return false;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.initialized = false;
    }

    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    }

    @Override
    public boolean m_7301_(MobEffectInstance effect) {
        // Self mirrors accept no effects; enemy mirrors accept only harmful ones, and only when
        // the parent also allows them.
        return !this.isSelf() && effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL && super.m_7301_(effect);
    }

    @Override
    public void m_5634_(float amount) {
        if (this.isSelf()) {
            super.m_5634_(amount);
        }
    }

    @Override
    public void m_21153_(float health) {
        // After configure, an enemy mirror's health can only fall, so nothing restores what was
        // passed to the original; decreases and all self-mirror changes pass through.
        if (this.initialized && !this.isSelf() && health > this.m_21223_()) {
            return;
        }

        super.m_21153_(health);
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Allied with its owner, any mirror of the same owner, and whatever the parent treats as
        // allied.
        return other != null
                && (other.m_20148_().equals(this.ownerId()) || (other instanceof MirrorShade shade && shade.ownerId().equals(this.ownerId())) || super.m_7307_(other));
    }

    @Override
    protected float m_21161_(DamageSource source, float amount) {
        // Sources with the bypass tag keep their full amount; otherwise CombatRules reduces it
        // using this mirror's armor and toughness attributes.
        return source.m_269533_(DamageTypeTags.f_268490_)
                ? amount
                : CombatRules.m_19272_(amount, (float) this.m_21133_(Attributes.f_22284_), (float) this.m_21133_(Attributes.f_22285_));
    }

    @Override
    protected float m_6515_(DamageSource source, float amount) {
        float protected_ = super.m_6515_(source, amount);
        if (this.isSelf()) {
            return protected_;
        }

        // Enemy mirrors scale protected damage by one minus the stored reduction. For example, a
        // channeling BronzeBull snapshot stores 0.08 physical, so 10 physical damage becomes 9.2.
        return protected_ * (1f - this.snapshot().m_128457_(BullDefense.physical(source) ? "PhysicalReduction" : "OtherReduction"));
    }

    public boolean m_6469_(DamageSource source, float amount) {
        // Refused on clients, before configure, for invalid mirrors, for non-finite or
        // non-positive amounts, and for sources MirrorDamage marks absolute.
        if (this.m_9236_().f_46443_ || !this.initialized || !MirrorService.valid(this) || !Float.isFinite(amount) || amount <= 0f || MirrorDamage.absolute(source)) {
            return false;
        }

        ServerPlayer owner = this.owner();
        // A self mirror ignores hits from its owner and from the owner's other mirrors.
        if (source.m_7639_() != null) {
            if (source.m_7639_().m_20148_().equals(this.ownerId()) && this.isSelf()) {
                return false;
            }

            if (source.m_7639_() instanceof MirrorShade shade && shade.ownerId().equals(this.ownerId()) && this.isSelf()) {
                return false;
            }
        }

        LivingEntity original = MirrorService.original(owner, this.snapshot());
        // An enemy copy of a player can only be hurt when MirrorService.pvp allows both the owner
        // and any attacking player to fight that player.
        if (!this.isSelf() && original instanceof Player player) {
            if (!MirrorService.pvp(owner, player)) {
                return false;
            }

            if (source.m_7639_() instanceof ServerPlayer attacker && !MirrorService.pvp(attacker, player)) {
                return false;
            }
        }

        long now = this.m_9236_().m_46467_();
        if (this.isSelf() && now < this.titanImmuneUntil) {
            return false;
        }

        if (!this.isSelf()) {
            // Enemy mirrors build a dedup key from attacker, damage type and direct entity. Except
            // for a player hitting directly, the source object's identity hash is appended, so a
            // repeat is refused only when the same key lands again on the same tick.
            this.recent.entrySet().removeIf(entry -> entry.getValue() < now - 2L);
            String actor = source.m_7639_() == null ? "world" : source.m_7639_().m_20148_().toString();
            String type = source.m_269150_()
                    .m_203543_()
                    .<String>map(key -> key.m_135782_().toString())
                    .orElse(source.m_19385_());
            Entity direct = source.m_7640_();
            String key = actor
                    + "/"
                    + type
                    + "/"
                    + (direct == null ? "none" : direct.m_20148_());
            if (!(source.m_7639_() instanceof Player) || direct != source.m_7639_()) {
                key = key + "/" + System.identityHashCode(source);
            }

            // Each projectile can land only once; the map is checked before recent.
            if (source.m_7640_() instanceof Projectile projectile) {
                if (this.projectiles.containsKey(projectile.m_20148_()) || this.projectiles.size() >= 1024) {
                    return false;
                }

                this.projectiles.put(projectile.m_20148_(), now);
            } else if (this.recent.getOrDefault(key, -1L) == now) {
                return false;
            }

            this.recent.put(key, now);
            // f_19802_ is zeroed before and after the parent call for enemy mirrors, so the value
            // the parent leaves never carries over to the next hit.
            this.f_19802_ = 0;
        }

        float before = this.m_21223_();
        boolean damaged;
        this.applyingHit = true;

        try {
            damaged = super.m_6469_(source, amount);
        } finally {
            this.applyingHit = false;
            if (!this.isSelf()) {
                this.f_19802_ = 0;
            }
        }

        // Loss is measured from health before and after rather than from amount, so armor,
        // reductions and the health cap are all included.
        float loss = Math.max(0f, before - this.m_21223_());
        if (!this.isSelf() && loss > 0f && original != null && MirrorService.valid(owner, this.snapshot())) {
            // Sends at most the budget left. For example, with Budget 10, transferred 8 and loss
            // 5, only 2 is dealt to the original. transferred then grows by the health the
            // original really lost, so a blocked transfer uses no budget.
            float budget = (float) Math.min(loss, Math.max(0D, this.budget() - this.transferred));
            if (budget > 0f) {
                float originalBefore = original.m_21223_();
                original.m_6469_(new MirrorDamage.Transfer(this, original, budget), budget);
                this.transferred = Math.min(this.budget(), this.transferred + Math.min(budget, Math.max(0f, originalBefore - original.m_21223_())));
            }
        }

        if (loss > 0f && this.isSelf() && this.snapshot().m_128451_("Titan") > 0) {
            // Titan tier 2 gives 26 ticks of immunity after a damaging hit, tier 1 gives 20.
            this.titanImmuneUntil = now + 10L + (this.snapshot().m_128451_("Titan") == 2 ? 16L : 10L);
        }

        if (loss > 0f && this.m_6084_()) {
            // Event 61 makes clients spawn 8 hit particles.
            this.m_9236_().m_7605_(this, (byte)61);
        }

        return damaged;
    }

    /**
     * Takes up to current health and returns the remainder. For example, health 6 and amount 10
     * kill the mirror and return 4; with no health or no positive amount, it returns amount
     * unchanged.
     */
    public float absorbSettled(DamageSource source, float amount) {
        float absorbed = Math.min(this.m_21223_(), amount);
        if (absorbed <= 0f) {
            return amount;
        }

        // Applies the damage directly, bypassing the normal hurt path, and returns what is left over.
        this.m_21231_().m_289194_(source, absorbed);
        super.m_21153_(this.m_21223_() - absorbed);
        if (this.m_21223_() <= 0f) {
            this.m_6667_(source);
        } else {
            this.m_9236_().m_7605_(this, (byte)61);
        }

        return Math.max(0f, amount - absorbed);
    }

    /**
     * Empty override, so the parent's version of this step never runs for mirrors.
     */
    @Override
    protected void m_6668_(DamageSource source) {
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Server only: after the parent's death handling, it sends the 35-particle burst, plays
        // the break sound and removes the entity.
        if (this.m_9236_().f_46443_) {
            return;
        }

        super.m_6667_(source);
        this.m_9236_().m_7605_(this, (byte)60);
        this.m_5496_(MirrorModule.BREAK.get(), 0.8f, 1.0f);
        this.m_146870_();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Server removals of any reason notify MirrorService before the parent removal runs.
        if (!this.m_9236_().f_46443_) {
            MirrorService.removed(this);
        }

        super.m_142687_(reason);
    }

    /**
     * Client handler for the three mirror events: 60 spawns 35 particles, 61 spawns 8 and 62
     * spawns 6, each at a random point within the mirror's width and height.
     */
    public void m_7822_(byte id) {
        if (id != 60 && id != 61 && id != 62) {
            super.m_7822_(id);
        } else {
            int count = id == 60 ? 35 : id == 61 ? 8 : 6;

            for (int index = 0; index < count; index++) {
                this.m_9236_()
                        .m_7106_(
                                ParticleTypes.f_123810_,
                                this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * this.m_20205_(),
                                this.m_20186_() + this.f_19796_.m_188500_() * this.m_20206_(),
                                this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * this.m_20205_(),
                                (this.f_19796_.m_188500_() - 0.5D) * 0.14D,
                                this.f_19796_.m_188500_() * 0.08D,
                                (this.f_19796_.m_188500_() - 0.5D) * 0.14D
                        );
            }
        }
    }

    public void assist(LivingEntity target) {
        // Only self mirrors take assist targets, and only legal ones; zeroing nextPath lets the
        // next fight() path at once.
        if (this.isSelf() && MirrorService.combatTarget(this, target)) {
            this.assist = target.m_20148_();
            this.m_6710_(target);
            this.nextPath = 0L;
        }
    }

    private boolean legal(LivingEntity target) {
        return MirrorService.combatTarget(this, target);
    }

    /**
     * Answers from the cache while fresh. Flying mobs and StymphalianBird always count as
     * reachable. Otherwise a boss counts when within half of each width plus 3 blocks, e.g. widths
     * 2 and 0.6 give 4.3 blocks, or when its navigation builds a path to this mirror that m_77403_
     * accepts.
     */
    public boolean reachableFrom(Mob boss) {
        long now = this.m_9236_().m_46467_();
        Reach cached = this.reach.get(boss.m_20148_());
        if (cached != null && cached.until > now) {
            return cached.reachable;
        }

        boolean reachable = boss instanceof FlyingMob || boss instanceof StymphalianBird;
        if (!reachable) {
            double range = boss.m_20205_() * 0.5D + this.m_20205_() * 0.5D + 3.0D;
            reachable = boss.m_20280_(this) <= range * range;
            if (!reachable) {
                Path path = boss.m_21573_().m_6570_(this, 0);
                reachable = path != null && path.m_77403_();
            }
        }

        // Cleared wholesale when above 64 entries, to bound growth between the 20-tick prunes in
        // m_8119_.
        if (this.reach.size() > 64) {
            this.reach.clear();
        }

        this.reach.put(boss.m_20148_(), new Reach(now + 20L, reachable));
        return reachable;
    }

    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            return;
        }

        // Invalid mirrors vanish; the 35-particle event is sent only if one was configured.
        if (!this.initialized || !MirrorService.valid(this)) {
            if (this.initialized) {
                this.m_9236_().m_7605_(this, (byte)60);
            }

            this.m_146870_();
        } else {
            if (this.isSelf()) {
                int every = this.snapshot().m_128451_("RecoveryEvery");
                // Heals 1 every RecoveryEvery ticks; 0 disables it, and m_5634_ only heals self
                // mirrors.
                if (every > 0 && ++this.recoveryTicks >= every) {
                    this.recoveryTicks = 0;
                    this.m_5634_(1f);
                }

                if (!this.m_21525_()) {
                    this.fight();
                }
            } else {
                // Enemy mirrors stop navigation and drop any target every tick.
                this.m_21573_().m_26573_();
                this.m_6710_(null);
            }

            if (this.f_19797_ % 20 == 0) {
                this.reach.entrySet().removeIf(entry -> entry.getValue().until < this.m_9236_().m_46467_());
            }
        }
    }

    private void fight() {
        ServerPlayer owner = this.owner();
        long now = this.m_9236_().m_46467_();
        // 576 is 24 blocks squared: beyond that, the mirror drops combat and follows its owner,
        // repathing at most every 4 ticks.
        if (owner.m_20280_(this) > 576D) {
            this.m_6710_(null);
            if (now >= this.nextPath) {
                this.nextPath = now + 4L;
                MirrorPursuit.move(this, owner);
            }

            return;
        }

        // Target priority: the assist target, then its own attacker, the owner's hurt target, the
        // owner's attacker and its current target, each only if legal.
        LivingEntity target = this.assist != null
                && this.m_9236_() instanceof ServerLevel level
                && level.m_8791_(this.assist) instanceof LivingEntity candidate
                && this.legal(candidate)
                ? candidate
                : null;
        if (target == null && this.legal(this.m_21188_())) {
            target = this.m_21188_();
        }

        if (target == null && this.legal(owner.m_21214_())) {
            target = owner.m_21214_();
        }

        if (target == null && this.legal(owner.m_21188_())) {
            target = owner.m_21188_();
        }

        if (target == null && this.legal(this.m_5448_())) {
            target = this.m_5448_();
        }

        // Every fourth tick, falls back to the nearest visible legal entity within 24 blocks that
        // is an Enemy, a registered boss, or a mob targeting the owner or this mirror.
        if (target == null && this.f_19797_ % 4 == 0) {
            target = this.m_9236_()
                    .m_6443_(
                            LivingEntity.class,
                            this.m_20191_().m_82400_(24D),
                            candidate -> this.legal(candidate)
                                    && (candidate instanceof Enemy
                                            || BossRegistry.isBoss(candidate)
                                            || candidate instanceof Mob mob && (mob.m_5448_() == owner || mob.m_5448_() == this))
                                    && this.m_142582_(candidate)
                    )
                    .stream()
                    .min(Comparator.comparingDouble(this::m_20280_))
                    .orElse(null);
        }

        this.m_6710_(target);
        if (target == null) {
            // With no target, follows the owner when farther than 3 blocks and otherwise stops.
            if (this.m_20280_(owner) > 9D && now >= this.nextPath) {
                this.nextPath = now + 4L;
                MirrorPursuit.move(this, owner);
            } else if (this.m_20280_(owner) <= 9D) {
                this.m_21573_().m_26573_();
            }

            return;
        }

        // Yaw toward the target; the -90 turns atan2 into yaw, so a target straight along +Z gives
        // 0 degrees. The turn is capped at 60 degrees per tick.
        float desired = (float)Math.toDegrees(Math.atan2(target.m_20189_() - this.m_20189_(), target.m_20185_() - this.m_20185_())) - 90f;
        this.m_146922_(Mth.m_14148_(this.m_146908_(), desired, 60f));
        this.f_20883_ = this.m_146908_();
        this.m_21563_().m_24960_(target, 60f, 60f);
        Vec3 eye = this.m_146892_();
        AABB box = target.m_20191_();
        // Closest point on the target's box to the eye, so large targets can be hit at their edge
        // rather than their centre.
        Vec3 point = new Vec3(
                Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(eye.f_82480_, box.f_82289_, box.f_82292_),
                Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_)
        );
        // Within 3 blocks of that point and with line of sight, it stops and swings when the
        // 10-tick cooldown has passed and it faces within 20 degrees. Otherwise it paths to the
        // target.
        if (eye.m_82557_(point) <= 9D && this.m_142582_(target)) {
            this.m_21573_().m_26573_();
            if (now >= this.nextAttack && Math.abs(Mth.m_14177_(desired - this.m_146908_())) <= 20f) {
                this.nextAttack = now + 10L;
                this.m_6674_(InteractionHand.MAIN_HAND);
                float damage = MirrorDamage.swordDamage(target.m_21233_(), this.m_21233_());
                // Sound and the 6-particle event follow only when the target accepts the hit.
                if (damage > 0f && target.m_6469_(new MirrorDamage.Sword(this), damage)) {
                    this.m_5496_(MirrorModule.SWORD.get(), 0.6f, 1.1f);
                    this.m_9236_().m_7605_(this, (byte)62);
                }
            }
        } else if (now >= this.nextPath) {
            this.nextPath = now + 4L;
            MirrorPursuit.move(this, target);
        }
    }

    private record Reach(long until, boolean reachable) {
    }
}
