// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: registered kind of entity: factory, category, dimensions, spawn helpers.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    /**
     * This stub leaves the player type at the builder defaults of tracking range 5 and update
     * interval 3, while Minecraft registers the player with range 32 and interval 2.
     */
    public static final EntityType<Player> f_20532_ = register("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20698_().m_20716_().m_20699_(0.6F, 1.8F)); // PLAYER
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = register("item", Builder.<net.minecraft.world.entity.item.ItemEntity>m_20704_(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F)); // ITEM
    public static final EntityType<ExperienceOrb> f_20570_ = register("experience_orb", Builder.<ExperienceOrb>m_20704_(ExperienceOrb::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)); // EXPERIENCE_ORB
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = register("arrow", Builder.<net.minecraft.world.entity.projectile.Arrow>m_20704_(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)); // ARROW
    public static final EntityType<net.minecraft.world.entity.animal.Bee> f_20550_ = register("bee", Builder.<net.minecraft.world.entity.animal.Bee>m_20704_(net.minecraft.world.entity.animal.Bee::new, MobCategory.CREATURE).m_20699_(0.7F, 0.6F)); // BEE
    public static final EntityType<net.minecraft.world.entity.monster.EnderMan> f_20566_ = register("enderman", Builder.<net.minecraft.world.entity.monster.EnderMan>m_20704_(net.minecraft.world.entity.monster.EnderMan::new, MobCategory.MONSTER).m_20699_(0.6F, 2.9F)); // ENDERMAN
    public static final EntityType<net.minecraft.world.entity.animal.IronGolem> f_20460_ = register("iron_golem", Builder.<net.minecraft.world.entity.animal.IronGolem>m_20704_(net.minecraft.world.entity.animal.IronGolem::new, MobCategory.MISC).m_20699_(1.4F, 2.7F)); // IRON_GOLEM
    public static final EntityType<net.minecraft.world.entity.animal.goat.Goat> f_147035_ = register("goat", Builder.<net.minecraft.world.entity.animal.goat.Goat>m_20704_(net.minecraft.world.entity.animal.goat.Goat::new, MobCategory.CREATURE).m_20699_(0.9F, 1.3F)); // GOAT
    public static final EntityType<net.minecraft.world.entity.animal.Rabbit> f_20517_ = register("rabbit", Builder.<net.minecraft.world.entity.animal.Rabbit>m_20704_(net.minecraft.world.entity.animal.Rabbit::new, MobCategory.CREATURE).m_20699_(0.4F, 0.5F)); // RABBIT
    public static final EntityType<net.minecraft.world.entity.monster.Slime> f_20526_ = register("slime", Builder.<net.minecraft.world.entity.monster.Slime>m_20704_(net.minecraft.world.entity.monster.Slime::new, MobCategory.MONSTER).m_20699_(2.04F, 2.04F)); // SLIME
    public static final EntityType<net.minecraft.world.entity.monster.piglin.Piglin> f_20511_ = register("piglin", Builder.<net.minecraft.world.entity.monster.piglin.Piglin>m_20704_(net.minecraft.world.entity.monster.piglin.Piglin::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F)); // PIGLIN
    /**
     * No fire immunity is set here, unlike Minecraft, where the warden type is fire immune.
     */
    public static final EntityType<net.minecraft.world.entity.monster.warden.Warden> f_217015_ = register("warden", Builder.<net.minecraft.world.entity.monster.warden.Warden>m_20704_(net.minecraft.world.entity.monster.warden.Warden::new, MobCategory.MONSTER).m_20699_(0.9F, 2.9F)); // WARDEN
    public static final EntityType<net.minecraft.world.entity.projectile.ThrownPotion> f_20486_ = register("potion", Builder.<net.minecraft.world.entity.projectile.ThrownPotion>m_20704_(net.minecraft.world.entity.projectile.ThrownPotion::new, MobCategory.MISC).m_20699_(0.25F, 0.25F)); // POTION
    static { register("ender_dragon", Builder.<net.minecraft.world.entity.boss.enderdragon.EnderDragon>m_20704_(net.minecraft.world.entity.boss.enderdragon.EnderDragon::new, MobCategory.MONSTER).m_20699_(16.0F, 8.0F)); } // named by data only (/summon); the mod knows it as an EnderDragon (DragonAwakening, ThyrsusAdapters)
    static { register("ravager", Builder.<net.minecraft.world.entity.monster.Ravager>m_20704_(net.minecraft.world.entity.monster.Ravager::new, MobCategory.MONSTER).m_20699_(1.95F, 2.2F)); } // named by data only (/summon, spawn); the mod knows it as a Ravager (PatronTrials' war drums)

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final int updateInterval;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon, boolean fireImmune, EntityDimensions dimensions, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.m_122961_(BuiltInRegistries.f_256780_, id, builder.m_20712_(id));
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.f_256780_.m_7981_(type); }

    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key == null ? Optional.empty() : BuiltInRegistries.f_256780_.m_6612_(key);
    }

    public static Optional<EntityType<?>> m_20637_(CompoundTag tag) { return m_20632_(tag.m_128461_("id")); }

    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        return m_20637_(tag).map(type -> type.m_20615_(level)).map(entity -> {
            entity.m_20258_(tag);
            return entity;
        });
    }

    /** Builds the entity (and its passengers) from a saved tag, passing each through the transform. */
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> transform) {
        // An entity whose load throws is not caught here, so the exception reaches the caller;
        // Minecraft logs the failure and skips that entity instead.
        return m_20642_(tag, level).map(transform).map(entity -> {
            if (tag.m_128425_("Passengers", 9)) {
                net.minecraft.nbt.ListTag list = tag.m_128437_("Passengers", 10);
                for (int i = 0; i < list.size(); ++i) {
                    Entity passenger = m_20645_(list.m_128728_(i), level, transform);
                    if (passenger != null) passenger.m_7998_(entity, true);
                }
            }
            return entity;
        }).orElse(null);
    }

    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }

    /**
     * In this stub the player, alignToSurface and invertY arguments are ignored, and no saved
     * entity data from the stack is applied; Minecraft uses them to apply that data and to lift
     * the entity onto the block surface.
     */
    public T m_20592_(ServerLevel level, ItemStack stack, Player player, BlockPos pos, MobSpawnType reason, boolean alignToSurface, boolean invertY) {
        T entity = m_20615_(level);
        if (entity == null) return null;
        // The random yaw is left in 0 to 360 here, while Minecraft wraps it into -180 to 180; this
        // stub also plays no ambient sound for a new mob.
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.f_20885_ = mob.m_146908_();
            mob.f_20883_ = mob.m_146908_();
            net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn event = new net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn(mob, level, reason);
            if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) mob.m_6518_(level, level.m_6436_(mob.m_20183_()), reason, null, null);
            if (event.isSpawnCancelled()) return null;
        }
        if (stack != null && stack.m_41788_()) entity.m_6593_(stack.m_41786_());
        level.m_47205_(entity);
        return entity;
    }

    public MobCategory m_20674_() { return category; }
    /** clientTrackingRange, in chunks. */
    public int m_20681_() { return clientTrackingRange; }
    public boolean m_20584_() { return serialize; }
    public boolean m_20672_() { return fireImmune; }
    public EntityDimensions m_20680_() { return dimensions; }
    public boolean m_204039_(TagKey<EntityType<?>> tag) { return BuiltInRegistries.f_256780_.m_263177_(this).m_203656_(tag); }

    public String m_20675_() {
        if (descriptionId == null) descriptionId = net.minecraft.Util.m_137492_("entity", m_20613_(this));
        return descriptionId;
    }


    @Override
    public String toString() { return m_20675_(); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) { return new Builder<>((type, level) -> null, category); }

        public Builder<T> m_20699_(float width, float height) { dimensions = EntityDimensions.m_20395_(width, height); return this; }
        public Builder<T> m_20698_() { serialize = false; return this; }
        public Builder<T> m_20716_() { summon = false; return this; }
        public Builder<T> m_20719_() { fireImmune = true; return this; }
        public Builder<T> m_20702_(int range) { clientTrackingRange = range; return this; }
        public Builder<T> m_20717_(int interval) { updateInterval = interval; return this; }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, serialize, summon, fireImmune, dimensions, clientTrackingRange, updateInterval);
        }
    }
}
